/*
 * A timer that paces emulation against real time; resync drops the time it has fallen behind.
 */
package jemu.core.device;

public interface ComputerTimer {

	void resync();
}
