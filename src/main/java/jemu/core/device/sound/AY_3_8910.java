/*
 * General Instrument AY-3-8910 PSG clocked at 1 MHz: three square-wave tone channels, one 17-bit
 * noise generator, one envelope generator and the mixer. cycle() is one chip clock; every eighth
 * clock is a tick that advances the tone counters (a full square wave lasts 16 * period clocks),
 * and every second tick advances the noise and envelope counters (one noise shift or envelope step
 * every 16 * period clocks). outA, outB and outC hold each channel's current level on the
 * logarithmic volume curve.
 */
package jemu.core.device.sound;

public class AY_3_8910 extends SoundDevice {

	/**
	 * Register widths; the unused high bits of a write are dropped, as on the chip.
	 */
	protected static final int[] MASK = {
		0xff, 0x0f, 0xff, 0x0f, 0xff, 0x0f, 0x1f, 0xff, 0x1f, 0x1f, 0x1f, 0xff, 0xff, 0x0f
	};

	/**
	 * About 3 dB a step (a factor of the square root of 2) down from 156, so the three channels at
	 * full level times 70 stay within 16 bits; the lowest steps are kept one apart so every level
	 * stays distinct.
	 */
	protected static final int[] VOLUME = {
		0, 1, 2, 3, 4, 5, 7, 10, 14, 20, 28, 39, 55, 78, 110, 156
	};

	public int outA, outB, outC;

	protected int[] regs = new int[14];
	protected int prescale;
	protected boolean half;
	protected int[] toneCount = new int[3];
	protected int[] toneOut = new int[3];
	protected int noiseCount;
	protected int noiseShift = 1;
	protected int envCount;
	protected int envStep;
	protected boolean envAttack;
	protected boolean envHolding;

	public AY_3_8910() {
		super("AY-3-8910");
	}

	public void setRegister(int reg, int value) {
		regs[reg] = value & MASK[reg];
		if (reg == 13) {
			// Any write to the shape register restarts the envelope from its first step.
			envCount = 0;
			envStep = 0;
			envHolding = false;
			envAttack = (regs[13] & 0x04) != 0;
		}
	}

	public void cycle() {
		if (++prescale >= 8) {
			prescale = 0;
			for (int c = 0; c < 3; c++) {
				// A period of 0 counts as 1, like the chip.
				int period = Math.max(1, regs[c * 2] | regs[c * 2 + 1] << 8);
				if (++toneCount[c] >= period) {
					toneCount[c] = 0;
					toneOut[c] ^= 1;
				}
			}
			half = !half;
			if (half) {
				if (++noiseCount >= Math.max(1, regs[6])) {
					noiseCount = 0;
					// 17-bit LFSR, feedback from bits 0 and 3 into bit 16.
					noiseShift = (noiseShift >> 1) | (((noiseShift ^ (noiseShift >> 3)) & 1) << 16);
				}
				if (++envCount >= Math.max(1, regs[11] | regs[12] << 8)) {
					envCount = 0;
					stepEnvelope();
				}
			}
		}
		int level = envAttack ? envStep : 15 - envStep;
		int noise = noiseShift & 1;
		int mixer = regs[7];
		outA = output(0, mixer, noise, level);
		outB = output(1, mixer, noise, level);
		outC = output(2, mixer, noise, level);
	}

	protected int output(int c, int mixer, int noise, int envelope) {
		int tone = toneOut[c] | (mixer >> c & 1);
		int on = tone & (noise | (mixer >> (c + 3) & 1));
		int amplitude = regs[8 + c];
		return on == 0 ? 0 : VOLUME[(amplitude & 0x10) != 0 ? envelope : amplitude & 0x0f];
	}

	/**
	 * Shape bits: 8 continue, 4 attack, 2 alternate, 1 hold. Without continue the envelope ends
	 * at 0; with hold it stays at the last level (flipped when alternate is set); otherwise it
	 * repeats, reversing direction each time when alternate is set.
	 */
	protected void stepEnvelope() {
		if (envHolding || ++envStep <= 15) {
			return;
		}
		int shape = regs[13];
		envStep = 15;
		if ((shape & 0x08) == 0) {
			envHolding = true;
			envAttack = false;
		} else if ((shape & 0x01) != 0) {
			envHolding = true;
			if ((shape & 0x02) != 0) {
				envAttack = !envAttack;
			}
		} else {
			envStep = 0;
			if ((shape & 0x02) != 0) {
				envAttack = !envAttack;
			}
		}
	}
}
