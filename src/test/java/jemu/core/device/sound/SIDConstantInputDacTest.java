package jemu.core.device.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SIDConstantInputDacTest {

	private final SID sid = new SID(985248, false);

	/** Output step when $D418 goes from one value to the other, after the output stage settles. */
	private int step(int from, int to) {
		sid.writePort(0x18, from);
		sid.clock(2000);
		int before = sid.lastOutput;
		sid.writePort(0x18, to);
		sid.clock(120);
		return sid.lastOutput - before;
	}

	private void control(int value) {
		for (int v = 0; v < 3; v++)
			sid.writePort(v * 7 + 4, value);
		sid.clock(60000);
	}

	@Test
	void volumeWritesFollowTheDacLevelsScaledByTheEnvelopes() {
		// Cutoff $7FF, no resonance, voices 1-2 to the filter; test bit + pulse + gate everywhere,
		// fastest rates, sustain full on voices 1-2 and zero on voice 3.
		sid.writePort(0x15, 7);
		sid.writePort(0x16, 0xff);
		sid.writePort(0x17, 0x03);
		for (int v = 0; v < 3; v++)
			sid.writePort(v * 7 + 6, v < 2 ? 0xf0 : 0x00);
		control(0x49);
		assertTrue(sid.uses6581ConstantInputDac());
		assertEquals(255, sid.voice[0].envelope);
		assertEquals(0, sid.voice[2].envelope);
		// Low-pass mode: voices 1-2 alone give row $9x of the table (voice 3 silent).
		int filteredOnly = SID6581DigiDac.output(0x9f) - SID6581DigiDac.output(0x90);
		assertEquals(filteredOnly, step(0x10, 0x1f), 300);
		// Voice 3 back at 255: all envelopes full give the table's own row $1x.
		sid.writePort(2 * 7 + 6, 0xf0);
		sid.writePort(2 * 7 + 4, 0x48);
		sid.writePort(2 * 7 + 4, 0x49);
		sid.clock(60000);
		assertEquals(255, sid.voice[2].envelope);
		int all = SID6581DigiDac.output(0x1f) - SID6581DigiDac.output(0x10);
		assertEquals(all, step(0x10, 0x1f), 300);
		assertEquals(SID6581DigiDac.output(0x0c) - SID6581DigiDac.output(0x03), step(0x03, 0x0c), 300);
		// Released to 0, no voice reaches the mixer and volume writes change nothing.
		control(0x48);
		assertEquals(0, sid.voice[0].envelope);
		assertEquals(0, step(0x10, 0x1f), 300);
	}
}
