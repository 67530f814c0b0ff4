/*
 * NMOS 6502/6510 core. Every access goes through the memory device. After each instruction or
 * interrupt entry the cycle device is clocked once for every cycle that it took: the base count
 * from CYCLES, plus one when an indexed read crosses a page, plus one for a taken branch and one
 * more when it lands in another page. Clocking after the instruction keeps the core simple; chips
 * still see the real total, only the cycle inside the instruction where a write lands is lost.
 *
 * IRQ is a level: it is held while any bit given to setIRQ has not been cleared, and the I flag
 * masks it. NMI is latched on the rising edge of its line, so a line held high interrupts once.
 * ADC and SBC follow the NMOS decimal results. The stable undocumented opcodes are decoded beside
 * the documented ones. JAM and the unstable opcodes (ANE, LXA, SHA, SHX, SHY, TAS, LAS) leave PC on
 * the opcode and take no cycles, so a caller that watches getCycles sees the CPU stop.
 */
package jemu.core.cpu;

import jemu.core.device.Device;

public class MC6502 {

	protected static final int N = 0x80, V = 0x40, D = 0x08, I = 0x04, Z = 0x02, C = 0x01;

	protected static final int[] CYCLES = {
		7, 6, 0, 8, 3, 3, 5, 5, 3, 2, 2, 2, 4, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7,
		6, 6, 0, 8, 3, 3, 5, 5, 4, 2, 2, 2, 4, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7,
		6, 6, 0, 8, 3, 3, 5, 5, 3, 2, 2, 2, 3, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7,
		6, 6, 0, 8, 3, 3, 5, 5, 4, 2, 2, 2, 5, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7,
		2, 6, 2, 6, 3, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4,
		2, 6, 0, 6, 4, 4, 4, 4, 2, 5, 2, 5, 5, 5, 5, 5,
		2, 6, 2, 6, 3, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4,
		2, 5, 0, 5, 4, 4, 4, 4, 2, 4, 2, 4, 4, 4, 4, 4,
		2, 6, 2, 8, 3, 3, 5, 5, 2, 2, 2, 2, 4, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7,
		2, 6, 2, 8, 3, 3, 5, 5, 2, 2, 2, 2, 4, 4, 6, 6,
		2, 5, 0, 8, 4, 4, 6, 6, 2, 4, 2, 7, 4, 4, 7, 7
	};

	protected Device memory = new Device("No memory");
	protected Device cycleDevice;
	protected int clockHz;
	protected int a, x, y, sp = 0xff, pc, p = I;
	protected int irq;
	protected boolean nmiLine, nmiPending;
	protected int extra;
	protected long cycles;

	public MC6502(int clockHz) {
		this.clockHz = clockHz;
	}

	public void setMemoryDevice(Device memory) {
		this.memory = memory;
	}

	public void setCycleDevice(Device device) {
		cycleDevice = device;
	}

	public void setA(int value) {
		a = value & 0xff;
	}

	public void setX(int value) {
		x = value & 0xff;
	}

	public void setY(int value) {
		y = value & 0xff;
	}

	public void setSP(int value) {
		sp = value & 0xff;
	}

	public void setPC(int value) {
		pc = value & 0xffff;
	}

	public int getPC() {
		return pc;
	}

	// B and bit 5 exist only in pushed copies: B is not kept, bit 5 always reads 1.
	public int getFlags() {
		return p | 0x20;
	}

	public void setFlags(int value) {
		p = value & 0xcf;
	}

	public long getCycles() {
		return cycles;
	}

	public void setIRQ(int mask) {
		irq |= mask;
	}

	public void clearIRQ(int mask) {
		irq &= ~mask;
	}

	public void triggerNMI() {
		if (!nmiLine)
			nmiPending = true;
		nmiLine = true;
	}

	public void releaseNMI() {
		nmiLine = false;
	}

	public void step() {
		if (nmiPending) {
			nmiPending = false;
			interrupt(0xfffa);
			return;
		}
		if (irq != 0 && (p & I) == 0) {
			interrupt(0xfffe);
			return;
		}
		int op = fetch();
		int ea, v;
		extra = 0;
		switch (op) {
		// ORA, AND, EOR, ADC, CMP, SBC, LDA, STA in their eight modes (ea decodes them)
		case 0x01: case 0x05: case 0x09: case 0x0d: case 0x11: case 0x15: case 0x19: case 0x1d:
			a |= read(ea(op, true)); nz(a); break;
		case 0x21: case 0x25: case 0x29: case 0x2d: case 0x31: case 0x35: case 0x39: case 0x3d:
			a &= read(ea(op, true)); nz(a); break;
		case 0x41: case 0x45: case 0x49: case 0x4d: case 0x51: case 0x55: case 0x59: case 0x5d:
			a ^= read(ea(op, true)); nz(a); break;
		case 0x61: case 0x65: case 0x69: case 0x6d: case 0x71: case 0x75: case 0x79: case 0x7d:
			adc(read(ea(op, true))); break;
		case 0xc1: case 0xc5: case 0xc9: case 0xcd: case 0xd1: case 0xd5: case 0xd9: case 0xdd:
			compare(a, read(ea(op, true))); break;
		case 0xe1: case 0xe5: case 0xe9: case 0xed: case 0xf1: case 0xf5: case 0xf9: case 0xfd: case 0xeb:
			sbc(read(ea(op, true))); break;
		case 0xa1: case 0xa5: case 0xa9: case 0xad: case 0xb1: case 0xb5: case 0xb9: case 0xbd:
			a = read(ea(op, true)); nz(a); break;
		case 0x81: case 0x85: case 0x8d: case 0x91: case 0x95: case 0x99: case 0x9d:
			write(ea(op, false), a); break;

		// X and Y loads, stores and compares; LAX and SAX
		case 0xa2: case 0xa6: case 0xae: case 0xb6: case 0xbe:
			x = read(ea(op, true)); nz(x); break;
		case 0xa0: case 0xa4: case 0xac: case 0xb4: case 0xbc:
			y = read(ea(op, true)); nz(y); break;
		case 0x86: case 0x8e: case 0x96:
			write(ea(op, false), x); break;
		case 0x84: case 0x8c: case 0x94:
			write(ea(op, false), y); break;
		case 0xe0: case 0xe4: case 0xec:
			compare(x, read(ea(op, true))); break;
		case 0xc0: case 0xc4: case 0xcc:
			compare(y, read(ea(op, true))); break;
		case 0xa3: case 0xa7: case 0xaf: case 0xb3: case 0xb7: case 0xbf:
			a = x = read(ea(op, true)); nz(a); break;
		case 0x83: case 0x87: case 0x8f: case 0x97:
			write(ea(op, false), a & x); break;
		case 0x24: case 0x2c:
			v = read(ea(op, true));
			p = p & ~(N | V | Z) | v & (N | V) | ((a & v) == 0 ? Z : 0);
			break;

		// Read-modify-write: modify() does the NMOS dummy write of the old value, which is what
		// acknowledges a VIC interrupt in INC $D019 and ASL $D019.
		case 0x06: case 0x0e: case 0x16: case 0x1e:
			ea = ea(op, false); write(ea, asl(modify(ea))); break;
		case 0x26: case 0x2e: case 0x36: case 0x3e:
			ea = ea(op, false); write(ea, rol(modify(ea))); break;
		case 0x46: case 0x4e: case 0x56: case 0x5e:
			ea = ea(op, false); write(ea, lsr(modify(ea))); break;
		case 0x66: case 0x6e: case 0x76: case 0x7e:
			ea = ea(op, false); write(ea, ror(modify(ea))); break;
		case 0xe6: case 0xee: case 0xf6: case 0xfe:
			ea = ea(op, false); v = (modify(ea) + 1) & 0xff; nz(v); write(ea, v); break;
		case 0xc6: case 0xce: case 0xd6: case 0xde:
			ea = ea(op, false); v = (modify(ea) - 1) & 0xff; nz(v); write(ea, v); break;
		case 0x0a: a = asl(a); break;
		case 0x2a: a = rol(a); break;
		case 0x4a: a = lsr(a); break;
		case 0x6a: a = ror(a); break;

		// SLO, RLA, SRE, RRA, DCP, ISC: a shift or step in memory, then an ALU op with A
		case 0x03: case 0x07: case 0x0f: case 0x13: case 0x17: case 0x1b: case 0x1f:
			ea = ea(op, false); v = asl(modify(ea)); write(ea, v); a |= v; nz(a); break;
		case 0x23: case 0x27: case 0x2f: case 0x33: case 0x37: case 0x3b: case 0x3f:
			ea = ea(op, false); v = rol(modify(ea)); write(ea, v); a &= v; nz(a); break;
		case 0x43: case 0x47: case 0x4f: case 0x53: case 0x57: case 0x5b: case 0x5f:
			ea = ea(op, false); v = lsr(modify(ea)); write(ea, v); a ^= v; nz(a); break;
		case 0x63: case 0x67: case 0x6f: case 0x73: case 0x77: case 0x7b: case 0x7f:
			ea = ea(op, false); v = ror(modify(ea)); write(ea, v); adc(v); break;
		case 0xc3: case 0xc7: case 0xcf: case 0xd3: case 0xd7: case 0xdb: case 0xdf:
			ea = ea(op, false); v = (modify(ea) - 1) & 0xff; write(ea, v); compare(a, v); break;
		case 0xe3: case 0xe7: case 0xef: case 0xf3: case 0xf7: case 0xfb: case 0xff:
			ea = ea(op, false); v = (modify(ea) + 1) & 0xff; write(ea, v); sbc(v); break;

		// ANC, ALR, ARR (binary flags), SBX
		case 0x0b: case 0x2b:
			a &= fetch(); nz(a); p = p & ~C | a >> 7; break;
		case 0x4b:
			a = lsr(a & fetch()); break;
		case 0x6b:
			a = (a & fetch()) >> 1 | (p & C) << 7; nz(a);
			p = p & ~(C | V) | a >> 6 & C | (a ^ a << 1) & V;
			break;
		case 0xcb:
			v = (a & x) - fetch(); x = v & 0xff; nz(x); p = p & ~C | (v >= 0 ? C : 0); break;

		// Implied
		case 0xe8: x = (x + 1) & 0xff; nz(x); break;
		case 0xc8: y = (y + 1) & 0xff; nz(y); break;
		case 0xca: x = (x - 1) & 0xff; nz(x); break;
		case 0x88: y = (y - 1) & 0xff; nz(y); break;
		case 0xaa: x = a; nz(x); break;
		case 0x8a: a = x; nz(a); break;
		case 0xa8: y = a; nz(y); break;
		case 0x98: a = y; nz(a); break;
		case 0xba: x = sp; nz(x); break;
		case 0x9a: sp = x; break;
		case 0x48: push(a); break;
		case 0x68: a = pull(); nz(a); break;
		case 0x08: push(p | 0x30); break;
		case 0x28: p = pull() & 0xcf; break;
		case 0x18: p &= ~C; break;
		case 0x38: p |= C; break;
		case 0x58: p &= ~I; break;
		case 0x78: p |= I; break;
		case 0xb8: p &= ~V; break;
		case 0xd8: p &= ~D; break;
		case 0xf8: p |= D; break;

		// Branches
		case 0x10: branch((p & N) == 0); break;
		case 0x30: branch((p & N) != 0); break;
		case 0x50: branch((p & V) == 0); break;
		case 0x70: branch((p & V) != 0); break;
		case 0x90: branch((p & C) == 0); break;
		case 0xb0: branch((p & C) != 0); break;
		case 0xd0: branch((p & Z) == 0); break;
		case 0xf0: branch((p & Z) != 0); break;

		// Jumps, subroutines, interrupts. JSR pushes the address of its own last byte, RTS
		// returns one past the pulled address, RTI to the pulled address itself.
		case 0x4c:
			pc = fetch16(); break;
		case 0x6c:
			ea = fetch16();
			pc = read(ea) | read(ea & 0xff00 | (ea + 1) & 0xff) << 8;
			break;
		case 0x20:
			v = fetch(); push(pc >> 8); push(pc & 0xff); pc = v | read(pc) << 8; break;
		case 0x60:
			v = pull(); pc = ((v | pull() << 8) + 1) & 0xffff; break;
		case 0x40:
			p = pull() & 0xcf; v = pull(); pc = v | pull() << 8; break;
		case 0x00:
			pc = (pc + 1) & 0xffff; push(pc >> 8); push(pc & 0xff); push(p | 0x30); p |= I;
			pc = read(0xfffe) | read(0xffff) << 8;
			break;

		// NOPs of one, two and three bytes; the indexed ones still pay the page-cross cycle
		case 0xea: case 0x1a: case 0x3a: case 0x5a: case 0x7a: case 0xda: case 0xfa:
			break;
		case 0x80: case 0x82: case 0x89: case 0xc2: case 0xe2: case 0x04: case 0x44: case 0x64:
		case 0x14: case 0x34: case 0x54: case 0x74: case 0xd4: case 0xf4:
		case 0x0c: case 0x1c: case 0x3c: case 0x5c: case 0x7c: case 0xdc: case 0xfc:
			ea(op, true); break;

		default:
			pc = (pc - 1) & 0xffff;
			return;
		}
		clock(CYCLES[op] + extra);
	}

	protected void interrupt(int vector) {
		push(pc >> 8);
		push(pc & 0xff);
		push(p & ~0x10 | 0x20);
		p |= I;
		pc = read(vector) | read(vector + 1) << 8;
		clock(7);
	}

	protected void clock(int count) {
		cycles += count;
		if (cycleDevice != null)
			for (int i = 0; i < count; i++)
				cycleDevice.cycle();
	}

	/*
	 * Effective address from the mode bits (bits 2-4) that the ALU, load/store and RMW groups
	 * share. Mode 0 is (zp,X) for odd opcodes and immediate for even ones; zp,X and abs,X index by
	 * Y instead for LDX/STX/LAX/SAX (opcodes 10x1x x1x). A read that indexes across a page costs
	 * one more cycle.
	 */
	protected int ea(int op, boolean read) {
		int base;
		switch ((op >> 2) & 7) {
		case 0:
			if ((op & 1) == 0)
				return immediate();
			base = (fetch() + x) & 0xff;
			return read(base) | read((base + 1) & 0xff) << 8;
		case 1:
			return fetch();
		case 2:
			return immediate();
		case 3:
			return fetch16();
		case 4:
			base = fetch();
			return indexed(read(base) | read((base + 1) & 0xff) << 8, y, read);
		case 5:
			return (fetch() + ((op & 0xc2) == 0x82 ? y : x)) & 0xff;
		case 6:
			return indexed(fetch16(), y, read);
		default:
			return indexed(fetch16(), (op & 0xc2) == 0x82 ? y : x, read);
		}
	}

	protected int indexed(int base, int index, boolean read) {
		int address = (base + index) & 0xffff;
		if (read && ((address ^ base) & 0xff00) != 0)
			extra++;
		return address;
	}

	protected int immediate() {
		int address = pc;
		pc = (pc + 1) & 0xffff;
		return address;
	}

	protected int fetch() {
		return read(immediate());
	}

	protected int fetch16() {
		int low = fetch();
		return low | fetch() << 8;
	}

	protected void branch(boolean taken) {
		int offset = (byte)fetch();
		if (taken) {
			int target = (pc + offset) & 0xffff;
			extra += ((target ^ pc) & 0xff00) != 0 ? 2 : 1;
			pc = target;
		}
	}

	protected int read(int address) {
		return memory.readByte(address & 0xffff) & 0xff;
	}

	protected void write(int address, int value) {
		memory.writeByte(address & 0xffff, value & 0xff);
	}

	protected int modify(int address) {
		int value = read(address);
		write(address, value);
		return value;
	}

	protected void push(int value) {
		write(0x100 | sp, value);
		sp = (sp - 1) & 0xff;
	}

	protected int pull() {
		sp = (sp + 1) & 0xff;
		return read(0x100 | sp);
	}

	protected void nz(int value) {
		p = p & ~(N | Z) | value & N | (value == 0 ? Z : 0);
	}

	protected void compare(int register, int value) {
		int result = register - value;
		p = p & ~C | (result >= 0 ? C : 0);
		nz(result & 0xff);
	}

	protected int asl(int value) {
		p = p & ~C | value >> 7;
		value = (value << 1) & 0xff;
		nz(value);
		return value;
	}

	protected int rol(int value) {
		int carry = p & C;
		p = p & ~C | value >> 7;
		value = (value << 1 | carry) & 0xff;
		nz(value);
		return value;
	}

	protected int lsr(int value) {
		p = p & ~C | value & C;
		value >>= 1;
		nz(value);
		return value;
	}

	protected int ror(int value) {
		int carry = p & C;
		p = p & ~C | value & C;
		value = value >> 1 | carry << 7;
		nz(value);
		return value;
	}

	/*
	 * NMOS decimal ADC: Z comes from the binary sum, N and V from the high digit before its
	 * adjustment, C from the adjusted high digit.
	 */
	protected void adc(int value) {
		int carry = p & C;
		int sum = a + value + carry;
		int overflow = (~(a ^ value) & (a ^ sum) & 0x80) >> 1;
		if ((p & D) == 0) {
			a = sum & 0xff;
			nz(a);
			p = p & ~(C | V) | (sum > 0xff ? C : 0) | overflow;
			return;
		}
		int low = (a & 0x0f) + (value & 0x0f) + carry;
		if (low > 9)
			low += 6;
		int high = (a >> 4) + (value >> 4) + (low > 0x0f ? 1 : 0);
		p = p & ~(N | V | Z | C) | ((sum & 0xff) == 0 ? Z : 0) | high << 4 & N
			| (~(a ^ value) & (a ^ high << 4) & 0x80) >> 1;
		if (high > 9)
			high += 6;
		if (high > 0x0f)
			p |= C;
		a = (high << 4 | low & 0x0f) & 0xff;
	}

	/*
	 * NMOS decimal SBC: every flag comes from the binary difference, only A is adjusted.
	 */
	protected void sbc(int value) {
		int borrow = 1 - (p & C);
		int difference = a - value - borrow;
		p = p & ~(C | V) | (difference >= 0 ? C : 0) | ((a ^ value) & (a ^ difference) & 0x80) >> 1;
		nz(difference & 0xff);
		if ((p & D) != 0) {
			int low = (a & 0x0f) - (value & 0x0f) - borrow;
			int high = (a >> 4) - (value >> 4);
			if ((low & 0x10) != 0) {
				low -= 6;
				high--;
			}
			if ((high & 0x10) != 0)
				high -= 6;
			a = (high << 4 | low & 0x0f) & 0xff;
		} else
			a = difference & 0xff;
	}
}
