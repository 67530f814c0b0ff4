/*
 * Drives AY_3_8910 through setRegister and one cycle() per clock and reads its channel outputs.
 * Tone periods are measured between rising edges, noise changes are checked against the noise
 * clock, and envelope shapes are sampled into strings of level indices. Each test works on a fresh
 * chip.
 */
package jemu.core.device.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AYTest {

	private final AY_3_8910 ay = new AY_3_8910();

	private void set(int... pairs) {
		for (int i = 0; i < pairs.length; i += 2)
			ay.setRegister(pairs[i], pairs[i + 1]);
	}

	@Test
	void toneGivesSquareWaveAtClockOver16TimesPeriodAndMixerDisables() {
		// A period 100 (625 Hz at 1 MHz), B period 0x123 from a high byte with unused bits set,
		// C tone and noise disabled so it holds its level; noise off for all.
		set(0, 100, 1, 0, 2, 0x23, 3, 0xf1, 7, 0x3c, 8, 15, 9, 15, 10, 9);
		// A period is the number of clocks between two successive rising edges, so the last full
		// cycle within the 40000 clocks is the one checked.
		int lastA = 0, lastB = 0, riseA = -1, riseB = -1, periodA = 0, periodB = 0;
		for (int t = 1; t <= 40000; t++) {
			ay.cycle();
			if (ay.outA > lastA) { if (riseA >= 0) periodA = t - riseA; riseA = t; }
			if (ay.outB > lastB) { if (riseB >= 0) periodB = t - riseB; riseB = t; }
			lastA = ay.outA; lastB = ay.outB;
			assertTrue(ay.outA == 0 || ay.outA == 156, "A is a square wave at full level");
			assertEquals(AY_3_8910.VOLUME[9], ay.outC, "disabled C holds its amplitude");
		}
		// 16 clocks per period unit: 16 * 100 = 1600. For B only the low nibble of the high byte
		// 0xF1 counts, which gives 0x123.
		assertEquals(1600, periodA);
		assertEquals(16 * 0x123, periodB);
		set(8, 0);
		ay.cycle();
		assertEquals(0, ay.outA, "volume 0 silences a running tone");
	}

	@Test
	void noiseTogglesOnlyOnItsClockAndOnlyWhereEnabled() {
		// Noise on A only (period 1: one shift every 16 clocks), tones off everywhere.
		set(6, 1, 7, 0x37, 8, 15, 9, 15);
		int last = -1, changes = 0, highs = 0;
		for (int t = 0; t < 16000; t++) {
			ay.cycle();
			if (last >= 0 && ay.outA != last) {
				changes++;
				// t counts from 0, so changes fall on clock numbers 8, 24, 40 and so on.
				assertEquals(8, (t + 1) % 16, "noise changes on its clock only");
			}
			last = ay.outA;
			if (ay.outA > 0) highs++;
			assertEquals(156, ay.outB, "B has tone and noise disabled");
		}
		assertTrue(changes > 200, "noise toggles: " + changes);
		assertTrue(highs > 4000 && highs < 12000, "noise is about half high: " + highs);
	}

	/** Envelope level index after each 16 * 256 clocks, period 256 from register 12. */
	private String envelope(int shape) {
		set(7, 0x3f, 8, 0x10, 11, 0, 12, 1, 13, shape);
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < 40; k++) {
			for (int t = 0; t < 4096; t++)
				ay.cycle();
			int level = 0;
			while (AY_3_8910.VOLUME[level] != ay.outA)
				level++;
			s.append(Integer.toHexString(level));
		}
		return s.toString();
	}

	private static String held(char level) {
		// 25 copies fill the 40 samples after a 15-step ramp.
		return new String(new char[25]).replace('\0', level);
	}

	@Test
	void envelopeShapesRepeatHoldAndAlternate() {
		assertEquals("edcba9876543210" + held('0'), envelope(0x00));
		assertEquals("123456789abcdef" + held('0'), envelope(0x04));
		assertEquals("edcba9876543210" + "0123456789abcdef" + "fedcba987", envelope(0x0a));
		assertEquals("edcba9876543210" + held('f'), envelope(0x0b));
		assertEquals("123456789abcdef" + "0123456789abcdef" + "012345678", envelope(0x0c));
		assertEquals("123456789abcdef" + held('f'), envelope(0x0d));
	}
}
