package jemu.core.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jemu.core.device.Device;
import org.junit.jupiter.api.Test;

class MC6502Test {

	private final int[] ram = new int[65536];
	private int clocked;
	private final MC6502 cpu = new MC6502(985248);

	MC6502Test() {
		cpu.setMemoryDevice(new Device("RAM") {
			public int readByte(int address) {
				return ram[address];
			}

			public int writeByte(int address, int value) {
				return ram[address] = value;
			}
		});
		cpu.setCycleDevice(new Device("Clock") {
			public void cycle() {
				clocked++;
			}
		});
	}

	private void load(int address, int... code) {
		for (int i = 0; i < code.length; i++)
			ram[address + i] = code[i];
	}

	// Runs one step and checks the cycles it took and where PC went.
	private void step(int cycles, int pc) {
		long before = cpu.getCycles();
		cpu.step();
		assertEquals(cycles, cpu.getCycles() - before, "cycles");
		assertEquals(pc, cpu.getPC(), "PC");
	}

	@Test
	void cyclesCountPageCrossesAndTakenBranches() {
		load(0x0200, 0xa2, 0x01, 0xbd, 0xff, 0x10, 0xbd, 0x00, 0x10, 0x9d, 0xff, 0x10, 0xa0, 0x10,
			0xb1, 0x80, 0x95, 0xff, 0xd0, 0x00, 0xf0, 0x7f, 0xd0, 0x80);
		load(0x0197, 0x6c, 0xff, 0x10);
		load(0x1234, 0xfe, 0xff, 0x10);
		load(0x0080, 0xf0, 0x10);
		load(0x1000, 0x12, 0x77);
		load(0x10ff, 0x34, 0x56);
		cpu.setPC(0x0200);
		step(2, 0x0202);	// LDX #1
		step(5, 0x0205);	// LDA $10FF,X crosses
		step(4, 0x0208);	// LDA $1000,X does not
		step(5, 0x020b);	// STA $10FF,X: a write pays no cross cycle
		step(2, 0x020d);	// LDY #$10
		step(6, 0x020f);	// LDA ($80),Y crosses to $1100 (0x77)
		step(4, 0x0211);	// STA $FF,X wraps to $00
		assertEquals(0x77, ram[0x0000]);
		assertEquals(0, ram[0x0100]);
		step(3, 0x0213);	// BNE taken in page
		step(2, 0x0215);	// BEQ not taken
		step(4, 0x0197);	// BNE taken into the page before
		step(5, 0x1234);	// JMP ($10FF) takes the high byte from $1000, not $1100
		step(7, 0x1237);	// INC $10FF,X
		assertEquals(0x78, ram[0x1100]);
		assertEquals(cpu.getCycles(), clocked);
	}

	@Test
	void decimalAdcAndSbcGiveNmosResultsAndFlags() {
		// SED; CLC; LDA #$99; ADC #$01; STA $10; SEC; LDA #$00; SBC #$01; STA $11;
		// CLC; LDA #$58; ADC #$46; STA $12; SEC; LDA #$10; SBC #$01; STA $13
		load(0x0300, 0xf8, 0x18, 0xa9, 0x99, 0x69, 0x01, 0x85, 0x10, 0x38, 0xa9, 0x00, 0xe9, 0x01,
			0x85, 0x11, 0x18, 0xa9, 0x58, 0x69, 0x46, 0x85, 0x12, 0x38, 0xa9, 0x10, 0xe9, 0x01, 0x85, 0x13);
		cpu.setFlags(0);
		cpu.setPC(0x0300);
		int[] flags = new int[4];
		for (int i = 0; i < 4; i++) {
			for (int j = i == 0 ? 4 : 3; j > 0; j--)
				cpu.step();
			flags[i] = cpu.getFlags() & 0xc3;
			cpu.step();
		}
		// 99 + 01 = 00 carry, with Z from the binary sum and N from the unadjusted high digit
		assertEquals(0x00, ram[0x10]);
		assertEquals(0x81, flags[0]);
		// 00 - 01 = 99 borrow; flags from the binary difference $FF
		assertEquals(0x99, ram[0x11]);
		assertEquals(0x80, flags[1]);
		// 58 + 46 = 04 carry; N and V from the intermediate $A4
		assertEquals(0x04, ram[0x12]);
		assertEquals(0xc1, flags[2]);
		assertEquals(0x09, ram[0x13]);
		assertEquals(0x01, flags[3]);
	}

	@Test
	void interruptsBrkJsrAndTheirReturns() {
		load(0x0400, 0xea, 0xea, 0xea, 0xea, 0x00, 0xff, 0x20, 0x00, 0x60);
		load(0xfffa, 0x00, 0x50, 0, 0, 0x00, 0x40);
		load(0x4000, 0x40);
		load(0x5000, 0x40);
		load(0x6000, 0x60);
		cpu.setSP(0xff);
		cpu.setFlags(0x04);
		cpu.setPC(0x0400);
		// The IRQ line stays held while any mask bit is left; I masks it.
		cpu.setIRQ(1);
		cpu.setIRQ(2);
		cpu.clearIRQ(1);
		step(2, 0x0401);
		cpu.setFlags(0);
		step(7, 0x4000);
		assertEquals(0x04, cpu.getFlags() & 0x04);
		assertEquals(0x04, ram[0x1ff]);
		assertEquals(0x01, ram[0x1fe]);
		assertEquals(0x20, ram[0x1fd]);
		cpu.clearIRQ(2);
		step(6, 0x0401);
		assertEquals(0, cpu.getFlags() & 0x04);
		step(2, 0x0402);
		// NMI ignores I and is taken once per rising edge.
		cpu.setFlags(0x04);
		cpu.triggerNMI();
		step(7, 0x5000);
		step(6, 0x0402);
		cpu.triggerNMI();
		step(2, 0x0403);
		cpu.releaseNMI();
		cpu.triggerNMI();
		step(7, 0x5000);
		step(6, 0x0403);
		step(2, 0x0404);
		// BRK skips its signature byte and pushes B; JSR pushes its last byte, RTS returns past it.
		step(7, 0x4000);
		assertEquals(0x06, ram[0x1fe]);
		assertEquals(0x34, ram[0x1fd]);
		step(6, 0x0406);
		step(6, 0x6000);
		assertEquals(0x04, ram[0x1ff]);
		assertEquals(0x08, ram[0x1fe]);
		step(6, 0x0409);
	}

	@Test
	void stableUndocumentedOpcodes() {
		// LAX $20; SBX #$05; STX $30; DCP $21; PHP; ISC $22; STA $31; LDA #$85; ARR #$C0; PHP;
		// ANC #$40; PHP; LDA #$0F; SLO $23; STA $32; RRA $24; STA $33; LDA #$FF; NOP $00A9,X; SAX $34
		load(0x0500, 0xa7, 0x20, 0xcb, 0x05, 0x86, 0x30, 0xc7, 0x21, 0x08, 0xe7, 0x22, 0x85, 0x31,
			0xa9, 0x85, 0x6b, 0xc0, 0x08, 0x0b, 0x40, 0x08, 0xa9, 0x0f, 0x07, 0x23, 0x85, 0x32,
			0x67, 0x24, 0x85, 0x33, 0xa9, 0xff, 0x3c, 0xa9, 0x00, 0x87, 0x34);
		load(0x0020, 0x85, 0x86, 0xff, 0x81, 0x03);
		cpu.setSP(0xff);
		cpu.setFlags(0);
		cpu.setPC(0x0500);
		while (cpu.getPC() != 0x0526)
			cpu.step();
		assertEquals(0x80, ram[0x30]);	// (A & X) - 5
		assertEquals(0x85, ram[0x21]);	// DCP: $86 - 1, equal to A
		assertEquals(0x03, ram[0x1ff] & 0xc3);	// DCP's compare: Z and C
		assertEquals(0x00, ram[0x22]);
		assertEquals(0x85, ram[0x31]);	// ISC: $85 - $00 with carry set
		assertEquals(0xc1, ram[0x1fe] & 0xc3);	// ARR: $C0 with carry in, C = bit 6, V = bit 6 ^ bit 5
		assertEquals(0x40, ram[0x1fd] & 0xc3);	// ANC: $40, C = bit 7 clears
		assertEquals(0x02, ram[0x23]);	// SLO: $81 << 1 in memory, carry out
		assertEquals(0x0f, ram[0x32]);
		assertEquals(0x81, ram[0x24]);	// RRA: $03 >> 1 with carry in
		assertEquals(0x91, ram[0x33]);	// $0F + $81 + 1
		assertEquals(0x80, ram[0x34]);	// NOP abs,X skips its operand; SAX stores A & X
	}
}
