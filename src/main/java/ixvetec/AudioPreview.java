/*
 * Plays a conversion result in real time on a daemon thread and feeds per-channel samples to an
 * optional ChannelDisplay. Each loop pass renders 882 output samples, writes them to a 44.1 kHz
 * 16-bit line and advances the frame counter. Output comes from one of three sources: an emulated
 * AY driven by 11 register bytes per frame, a nibble DAC sampled at 8000 Hz, or a packed stereo hq
 * stream. play always calls stop first, and a generation counter makes any older thread exit and
 * leave shared state alone.
 */
package ixvetec;

import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import jemu.core.device.sound.AY_3_8910;

/** Streams AY conversion results through real-time emulated AY-3-8910 while exposing channel data to the UI. */
public final class AudioPreview {
 ChannelDisplay display;
 private volatile boolean playing;
 private volatile int frame;
 /**
  * Incremented by every stop; a thread that sees a value other than the one it captured treats
  * itself as stale.
  */
 private volatile int generation;
 private volatile SourceDataLine line;
 private Thread thread;

 public void setDisplay(ChannelDisplay display) { this.display = display; }

 public boolean isPlaying() {
  return playing;
 }

 public int frame() {
  return frame;
 }

 public synchronized void stop() {
  generation++; playing = false;
  if (display != null) display.clear();
  if (line != null) { line.stop(); line.close(); line = null; }
  if (thread != null) thread.interrupt();
 }

 public synchronized void play(Conversion.Result result, Consumer<String> log) {
  stop();
  // The captured generation is compared in the loop condition, after opening the line and in the
  // finally block.
  final int myGeneration = generation; playing = true; frame = 0;
  if (display != null) {
   display.labels(result.hq == null ? new String[]{"AY A","AY B","AY C"} :
    result.hqCentered ? new String[]{"AY A (silent)","AY B / centered HQ DAC","AY C (silent)"} :
    new String[]{"AY A / left HQ DAC","AY B (silent)","AY C / right HQ DAC"});
   display.active = true;
  }
  thread = new Thread(() -> {
   SourceDataLine audio = null;
   try {
    AY_3_8910 ay = new AY_3_8910();
    if (ay.getSoundPlayer() != null) ay.getSoundPlayer().dispose();
    // The format is signed little-endian, mono for AY or DAC output, and stereo when hq data is
    // present.
    AudioFormat format = new AudioFormat(44100.0f, 16, result.hq == null ? 1 : 2, true, false);
    audio = AudioSystem.getSourceDataLine(format);
    audio.open(format, 3528);
    // A stop that arrives during open bumps the generation, so this thread quits before publishing
    // its line.
    if (myGeneration != generation) return;
    line = audio;
    audio.start();
    double cycleError = 0;
    double dcLeftPrevious = 0, dcLeftFiltered = 0, dcRightPrevious = 0, dcRightFiltered = 0;
    double dcMonoPrevious = 0, dcMonoFiltered = 0;
    long hqSample = 0;
    // One block holds 882 samples: 1764 bytes at 2 bytes each for mono, or 3528 bytes at 4 bytes
    // each for stereo.
    byte[] block = new byte[result.hq == null ? 1764 : 3528]; int emittedFrames = 0;
    while (playing && myGeneration == generation && !Thread.currentThread().isInterrupted()) {
     // Frame n uses bytes n*11 to n*11+10 as registers 0 to 10.
     if (result.dac == null && result.hq == null)
      for (int r = 0; r < 11; r++) ay.setRegister(r, result.frames[emittedFrames * 11 + r] & 0xff);
     for (int i = 0; i < 882; i++) {
      if (result.hq != null) {
       // With sampleRate 22050, each hq byte is used for two consecutive output samples. The index
       // wraps over the hq array.
       int index = (int) (hqSample++ * result.sampleRate / 44100.0) % result.hq.length;
       int packed = result.hq[index] & 0xff;
       double leftValue = SampleDac.LEVELS[packed & 15];
       double rightValue = SampleDac.LEVELS[packed >> 4];
       // A one-pole DC blocker, y = x - xPrev + 0.995*yPrev, removes the constant offset of the
       // LEVELS table values.
       double left = leftValue - dcLeftPrevious + 0.995 * dcLeftFiltered;
       double right = rightValue - dcRightPrevious + 0.995 * dcRightFiltered;
       dcLeftPrevious = leftValue; dcRightPrevious = rightValue;
       dcLeftFiltered = left; dcRightFiltered = right;
       if (display != null) {
        if (result.hqCentered) display.sample(0, left / 16384.0, 0);
        else display.sample(left / 16384.0, 0, right / 16384.0);
       }
       int leftSample = (int) Math.max(-32767, Math.min(32767, left));
       int rightSample = (int) Math.max(-32767, Math.min(32767, right));
       // Low byte first, matching the little-endian format.
       block[i * 4] = (byte) leftSample; block[i * 4 + 1] = (byte) (leftSample >> 8);
       block[i * 4 + 2] = (byte) rightSample; block[i * 4 + 3] = (byte) (rightSample >> 8);
       continue;
      }
      if (result.dac != null) {
       // Maps the output position onto 8000 Hz DAC time. For example, frame 1 with i = 0 gives
       // 882*8000/44100 = index 160.
       int sampleIndex = (int) ((emittedFrames * 882L + i) * 8000L / 44100L) % result.dac.length;
       int code = result.dac[sampleIndex] & 0xff;
       ay.setRegister(7, 0x3f); ay.setRegister(8, 0); ay.setRegister(9, code & 15); ay.setRegister(10, 0);
      }
      // AY clock cycles (1 MHz) per 44.1 kHz output sample
      cycleError += 1000000.0 / 44100.0;
      // Carrying the fraction alternates between 22 and 23 cycles, so about 22.676 cycles are run
      // per sample on average.
      int cycles = (int) cycleError;
      cycleError -= cycles;
      for (int j = 0; j < cycles; j++) ay.cycle();
      if (display != null) display.sample(ay.outA * 70.0 / 32768.0, ay.outB * 70.0 / 32768.0, ay.outC * 70.0 / 32768.0);
      double normalized = (ay.outA + ay.outB + ay.outC) * 70.0;
      if (result.dac != null) {
       int sampleIndex = (int) ((emittedFrames * 882L + i) * 8000L / 44100L) % result.dac.length;
       int code = result.dac[sampleIndex] & 0xff;
       normalized = SampleDac.LEVELS[code & 15];
      }
      double filtered = normalized - dcMonoPrevious + 0.995 * dcMonoFiltered;
      dcMonoPrevious = normalized; dcMonoFiltered = filtered;
      int value = (int) Math.max(-32767, Math.min(32767, filtered));
      block[i * 2] = (byte) value; block[i * 2 + 1] = (byte) (value >> 8);
     }
     audio.write(block, 0, block.length);
     // Reaching count() restarts at the loop frame rather than at 0.
     if (++emittedFrames >= result.count()) emittedFrames = result.loop;
     frame = emittedFrames;
    }
   } catch (Exception ex) {
    if (playing && myGeneration == generation) log.accept("Preview: " + ex.getMessage());
   } finally {
    if (audio != null) { audio.stop(); audio.close(); }
    // Only the current generation resets playing and the display, so a newer playback is not
    // cancelled.
    if (myGeneration == generation) { playing = false; if (display != null) display.clear(); }
   }
  }, "JEMU AY preview");
  thread.setDaemon(true);
  thread.start();
 }
}
