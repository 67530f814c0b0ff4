package ixvetec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class FrameLoopDetectorTest {
  /* Frames whose voice 0 plays note(f) at full level; the other voices stay silent. */
  static byte[] frames(int count, java.util.function.IntUnaryOperator note) {
    byte[] b = new byte[count * 11];
    for (int f = 0; f < count; f++) { int period = note.applyAsInt(f); b[f * 11] = (byte) period; b[f * 11 + 1] = (byte) (period >> 8); b[f * 11 + 8] = 15; }
    return b;
  }

  @Test
  void findsIntroAndPhraseAndRefusesWhatNeverRepeats() {
    // 37 frames of intro, then a 40-frame phrase of distinct notes, played four times.
    MusicalLoopDetector.Match m = FrameLoopDetector.find(frames(37 + 160, f -> f < 37 ? 3000 + f : 100 + (f - 37) % 40 * 7));
    assertEquals(37, m.start); assertEquals(77, m.end);
    // 40 notes of two frames; in the repeats every fourth note starts a frame late (inside the
    // 40-ms tolerance) and one frame is wrong (inside the 5%): still the same loop.
    m = FrameLoopDetector.find(frames(250, f -> f == 130 ? 4000 : 100 + f % 80 / 2 - (f >= 80 && f % 8 == 4 ? 1 : 0)));
    assertEquals(0, m.start); assertEquals(80, m.end);
    // Two periods only, a held note and random notes are no loop.
    assertNull(FrameLoopDetector.find(frames(100, f -> 100 + f % 40 * 7)));
    assertNull(FrameLoopDetector.find(frames(300, f -> 500)));
    Random random = new Random(1);
    assertNull(FrameLoopDetector.find(frames(300, f -> random.nextInt(4096))));
  }
}
