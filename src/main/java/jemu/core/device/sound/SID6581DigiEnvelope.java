/*
 * 6581 output level for a $D418 value while the voices held at constant input (test bit + pulse)
 * have envelopes below 255. SID6581DigiDac's table holds the all-255 levels: column 0 of every
 * row is the base where no voice reaches the mixer, and the row with bit 7 (voice 3 off) set
 * leaves only the filtered voices 1 and 2. So a row's rise above the base splits into the
 * filtered share (half each for voices 1 and 2) and voice 3's direct share, and each share scales
 * linearly with its voice's envelope.
 */
package jemu.core.device.sound;

final class SID6581DigiEnvelope {
	private SID6581DigiEnvelope() {
	}

	static int output(int modeVolume, int envelope1, int envelope2, int envelope3) {
		int base = SID6581DigiDac.output(modeVolume & 0xf0);
		int filtered = SID6581DigiDac.output(modeVolume | 0x80) - base;
		int direct = SID6581DigiDac.output(modeVolume) - base - filtered;
		return base + (filtered * (envelope1 + envelope2) + direct * 2 * envelope3) / 510;
	}
}
