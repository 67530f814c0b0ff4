/*
 * Stands in for a sound card on machines without one, where AudioSystem.getSourceDataLine throws.
 * The test class path registers this provider through META-INF/services, so AudioPreview and
 * OriginalPreview get a SourceDataLine that takes any PCM format and plays nothing, but write()
 * blocks like a real line's: a line holds at most getBufferSize() bytes ahead of a clock that
 * runs at the format's frame rate while started, so a preview loop takes real time and Stop is
 * reached mid-playback as on a sound card. When the system property stub.audio.file names a file,
 * every accepted byte is appended to it so tests can read what would have been heard.
 */
package stubs.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stubs", "Paces PCM lines, plays nothing", "1") {};
  static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

  @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
  @Override public Mixer getMixer(Mixer.Info info) {
    if (info != null && info != INFO) throw new IllegalArgumentException("Not this provider's mixer: " + info);
    return new StandInMixer();
  }

  /** Open state, no controls and no events: what a Line needs and nobody here asks more of. */
  abstract static class Base implements Line {
    volatile boolean open;
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls: " + type); }
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
  }

  static final class StandInMixer extends Base implements Mixer {
    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    /** Any request a SourceDataLine answers, as long as every format it names is PCM. */
    @Override public boolean isLineSupported(Line.Info info) {
      if (!info.getLineClass().isAssignableFrom(SourceDataLine.class)) return false;
      if (info instanceof DataLine.Info) for (AudioFormat f : ((DataLine.Info) info).getFormats()) if (!pcm(f)) return false;
      return true;
    }
    @Override public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) throw new IllegalArgumentException("Only PCM source lines: " + info);
      return new StandInLine();
    }
    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    @Override public Line[] getSourceLines() { return new Line[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public void open() { open = true; }
    @Override public void close() { open = false; }
  }

  static boolean pcm(AudioFormat f) {
    return f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
  }

  /**
   * Frames count from open(): written is what write() took, and played follows the clock (base
   * frames from earlier starts plus the time since the last start), never past written. Every
   * wait is on this object, so close(), stop() and start() wake a blocked write() or drain().
   */
  static final class StandInLine extends Base implements SourceDataLine {
    AudioFormat format;
    int bufferFrames;
    boolean running;
    long written, base, startNanos;
    OutputStream file;

    @Override public Line.Info getLineInfo() { return LINE; }
    @Override public void open() { open(new AudioFormat(44100f, 16, 2, true, false)); }
    @Override public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
    @Override public synchronized void open(AudioFormat format, int bufferSize) {
      if (open) return;
      if (!pcm(format) || format.getFrameSize() <= 0 || format.getFrameRate() <= 0) throw new IllegalArgumentException("Not a PCM format: " + format);
      this.format = format;
      // Half a second when the caller leaves the size open, as a sound card's default would be.
      bufferFrames = Math.max(1, bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) (format.getFrameRate() / 2));
      written = base = 0; running = false;
      String name = System.getProperty("stub.audio.file");
      try { file = name == null || name.isEmpty() ? null : new FileOutputStream(name, true); }
      catch (IOException e) { throw new IllegalStateException("stub.audio.file: " + e.getMessage(), e); }
      open = true;
    }
    @Override public synchronized void close() {
      stop(); open = false;
      if (file != null) { try { file.close(); } catch (IOException ignored) {} file = null; }
      notifyAll();
    }
    @Override public synchronized void start() { if (open && !running) { running = true; startNanos = System.nanoTime(); notifyAll(); } }
    @Override public synchronized void stop() { if (running) { base = played(); running = false; notifyAll(); } }

    synchronized long played() {
      if (!running) return base;
      return Math.min(written, base + (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1e9));
    }

    /** Blocks until the buffered frames leave room for these (or, if longer than the buffer, until it is empty). */
    @Override public synchronized int write(byte[] b, int off, int len) {
      if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("Not whole frames: " + len);
      long frames = len / format.getFrameSize();
      if (!await(Math.max(0, bufferFrames - frames))) return 0;
      if (file != null) {
        try { file.write(b, off, len); } catch (IOException e) { throw new IllegalStateException("stub.audio.file: " + e.getMessage(), e); }
      }
      written += frames;
      return len;
    }

    /** Waits while more than limit frames are buffered; false when closed or interrupted first. */
    boolean await(long limit) {
      try {
        while (open && written - played() > limit) {
          long wait = running ? (long) Math.ceil((written - played() - limit) * 1000.0 / format.getFrameRate()) : 10;
          wait(Math.max(1, wait));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
      return open;
    }

    @Override public synchronized void drain() { if (running) await(0); }
    @Override public synchronized void flush() { if (open) { base = written = played(); if (running) startNanos = System.nanoTime(); notifyAll(); } }
    @Override public synchronized boolean isRunning() { return running; }
    @Override public synchronized boolean isActive() { return running && written > played(); }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferFrames * format.getFrameSize(); }
    @Override public synchronized int available() { return open ? (int) (bufferFrames - (written - played())) * format.getFrameSize() : 0; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return played(); }
    @Override public long getMicrosecondPosition() { return (long) (played() * 1e6 / format.getFrameRate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
  }
}
