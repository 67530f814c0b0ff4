package jemu.core.cpu;

import jemu.core.device.Device;

/* PLACEHOLDER: to be replaced by the real CPU. */
public class MC6502 {
	public MC6502(int clockHz) { }
	public void setMemoryDevice(Device memory) { }
	public void setCycleDevice(Device device) { }
	public void setA(int value) { }
	public void setX(int value) { }
	public void setY(int value) { }
	public void setSP(int value) { }
	public void setPC(int value) { }
	public int getPC() { return 0; }
	public int getFlags() { return 0; }
	public void setFlags(int value) { }
	public long getCycles() { return 0; }
	public void step() { }
	public void setIRQ(int mask) { }
	public void clearIRQ(int mask) { }
	public void triggerNMI() { }
	public void releaseNMI() { }
}
