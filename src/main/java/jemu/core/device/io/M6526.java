package jemu.core.device.io;

import jemu.core.device.Device;

/* PLACEHOLDER */
public class M6526 {
	public int readPort(int reg) { return 0; }
	public void writePort(int reg, int value) { }
	public void cycle() { }
	public void setInterruptDevice(Device d, int mask) { }
	public int getLatchA() { return 0; }
}
