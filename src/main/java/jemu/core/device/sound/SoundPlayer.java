/*
 * Abstract sink for emulated audio, also serving as a ComputerTimer. Subclasses supply the sample
 * rate, mono and stereo sample buffering, playback start and stop, resync and disposal. The base
 * class only stores an int format and converts a clock rate into the number of samples due per
 * tick.
 */
package jemu.core.device.sound;

import jemu.core.device.ComputerTimer;

public abstract class SoundPlayer implements ComputerTimer {

	/**
	 * Starts at 0; setFormat stores any int unchecked and the base class only hands it back
	 * through getFormat.
	 */
	protected int format=0;
	
	/**
	 * Gets the clock adder needed to produce samples at the sample rate
	 * @param cycles number of cycles per tick
	 * @param clocksPerSecond clocks per second
	 * @return adds required for clock tick to generate a sample
	 */
	public int getClockAdder(int cycles,int clocksPerSecond) {
		// Widening to long before multiplying stops cycles*sampleRate overflowing int; e.g. 20000
		// cycles at 44100 Hz with 1000000 clocks per second gives 882000000/1000000 = 882, with
		// any fraction truncated.
		return (int)(((long)cycles*getSampleRate())/clocksPerSecond);
	}
	
	/**
	 * Get the samples played per second
	 * @return samples played per second
	 */
	public abstract int getSampleRate();

	/**
	 * Add a sample to the buffer
	 * @param sample sample value
	 */
	public abstract void writeMono(int sample);

	/**
	 * Add a stereo sample to the buffer
	 * @param leftSample left channel sample value
	 * @param rightSample right channel sample value
	 */
	public abstract void writeStereo(int leftSample,int rightSample);

	/**
	 * Start playing the sound
	 */
	public abstract void play();
	
	/**
	 * Stop the sound
	 */
	public abstract void stop();

	/**
	 * Perform any synchronisation with the sound layer
	 */
	@Override
	public abstract void resync();

	/**
	 * Release resources used by the sound player
	 */
	public abstract void dispose();
	
	public void setFormat(int format) {
		this.format=format;
	}
	
	public int getFormat() {
		return format;
	}
}
