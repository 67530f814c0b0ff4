/*
 * Device base that holds a SoundPlayer for subclasses to assign; getSoundPlayer returns null until
 * one does.
 */
package jemu.core.device.sound;

import jemu.core.device.Device;

public class SoundDevice extends Device {

	protected SoundPlayer player;

	public SoundDevice(String name) {
		super(name);
	}

	public SoundPlayer getSoundPlayer() {
		return player;
	}
}
