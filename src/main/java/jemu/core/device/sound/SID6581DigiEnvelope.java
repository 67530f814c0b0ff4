package jemu.core.device.sound;

/* PLACEHOLDER */
final class SID6581DigiEnvelope {
	static int output(int modeVolume, int envelope1, int envelope2, int envelope3) { return 0; }
}
