/*
 * MOS 6526 CIA, as far as C64 music players use it: the two 16-bit timers with their latches,
 * force-load, one-shot and timer B counting timer A underflows, and the interrupt control register
 * with its mask. Ports A/B read as $FF. The chip's interrupt line is raised through the device set
 * by setInterruptDevice when an enabled flag is pending and cleared when reading ICR clears it.
 */
package jemu.core.device.io;

import jemu.core.device.Device;

public class M6526 {
	final int[] regs = new int[16], latch = new int[2], counter = new int[2];
	int pending, mask;
	boolean asserted;
	Device interruptDevice;
	int interruptMask;

	public void setInterruptDevice(Device device, int mask) {
		interruptDevice = device;
		interruptMask = mask;
	}

	public int getLatchA() {
		return latch[0];
	}

	/** Raises or clears the line only when its level changes. */
	void updateIrq() {
		boolean line = (pending & mask) != 0;
		if (line == asserted || interruptDevice == null) return;
		asserted = line;
		if (line) interruptDevice.setInterrupt(interruptMask);
		else interruptDevice.clearInterrupt(interruptMask);
	}

	public int readPort(int r) { if(r>=4&&r<=7)return counter[(r-4)/2]>>>((r&1)*8)&255; if(r==13){int v=pending|((pending&mask)!=0?0x80:0);pending=0;updateIrq();return v;} return r==0||r==1?0xFF:regs[r]; }

	public void writePort(int r, int v) { if(r==13){if((v&0x80)!=0)mask|=v&31;else mask&=~(v&31);updateIrq();return;} if(r>=4&&r<=7){final int i=(r-4)/2;latch[i]=(r&1)==0?latch[i]&0xFF00|v:latch[i]&255|v<<8;if((r&1)!=0&&(regs[14+i]&1)==0)counter[i]=latch[i];} if(r==14||r==15){ if(r==14&&(v&0x20)!=0||r==15&&(v&0x60)==0x20) throw new IllegalStateException("RSID CIA external CNT clock is not supported."); if((v&0x10)!=0)counter[r-14]=latch[r-14]; v&=~0x10;} regs[r]=v; }

	int timer(int i, int c) { if((regs[14+i]&1)==0)return 0;int n=0; while(c>counter[i]){c-=counter[i]+1;counter[i]=latch[i];pending|=1<<i;n++; if((regs[14+i]&8)!=0){regs[14+i]&=~1;return n;}} counter[i]-=c;return n; }

	void advance(int n) { int u=timer(0,n); int src=regs[15]>>5&3; timer(1,src==0?n:src>=2?u:0); }

	/** One clock: both timers advance and a new pending flag may raise the line. */
	public void cycle() {
		advance(1);
		updateIrq();
	}
}
