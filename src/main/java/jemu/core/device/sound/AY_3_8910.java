package jemu.core.device.sound;

/* PLACEHOLDER */
public class AY_3_8910 extends SoundDevice {
	public int outA, outB, outC;
	public AY_3_8910() { super("AY-3-8910"); }
	public void setRegister(int reg, int value) { }
	public void cycle() { }
}
