/*
 * Base of every emulated part: a named device that a CPU reads and writes as memory, that raises
 * and clears interrupt lines, and that may be clocked once per CPU cycle. The defaults read open bus
 * as 0xff and ignore the rest, so a subclass overrides only what it is.
 */
package jemu.core.device;

public class Device {

	protected String name;

	public Device(String name) {
		this.name = name;
	}

	public int readByte(int address) {
		return 0xff;
	}

	public int writeByte(int address, int value) {
		return value & 0xff;
	}

	public void setInterrupt(int mask) {
	}

	public void clearInterrupt(int mask) {
	}

	public void cycle() {
	}

	public String toString() {
		return name;
	}
}
