package ixvetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversionTest {
  @TempDir Path dir;

  /* init: $D418 = $0F, voice 1 sustain $F0 and triangle + gate; the caller appends the rest. */
  static final int[] INIT = {0xA9, 0x0F, 0x8D, 0x18, 0xD4, 0xA9, 0xF0, 0x8D, 0x06, 0xD4, 0xA9, 0x11, 0x8D, 0x04, 0xD4};

  /* The AY period that Conversion.map gives a SID frequency register on PAL. */
  static int period(int register) { return (int) Math.round(500_000 / (8.0 * register * 985_248 / (1 << 24))); }

  static int tone(byte[] frames, int frame, int voice) { return frames[frame * 11 + voice * 2] & 0xFF | (frames[frame * 11 + voice * 2 + 1] & 0xFF) << 8; }

  static Conversion.Result convert(Path sid) throws Exception { return Conversion.convert(sid, 1, 2, "Original", line -> { }, percent -> { }); }

  static int[] code(int[] tail) { return IntStream.concat(IntStream.of(INIT), IntStream.of(tail)).toArray(); }

  @Test
  void playStepsVoiceOneThroughItsTable() throws Exception {
    // play ($1010): LDX $FB; LDA $1030,X; STA $D400; LDA $1038,X; STA $D401; INX; TXA; AND #7; STA $FB; RTS
    int[] code = new int[0x40];
    System.arraycopy(code(new int[] {0x60}), 0, code, 0, 16);
    System.arraycopy(new int[] {0xA6, 0xFB, 0xBD, 0x30, 0x10, 0x8D, 0x00, 0xD4, 0xBD, 0x38, 0x10, 0x8D, 0x01, 0xD4,
        0xE8, 0x8A, 0x29, 0x07, 0x85, 0xFB, 0x60}, 0, code, 0x10, 21);
    for (int i = 0; i < 8; i++) code[0x38 + i] = 8 + 2 * i;
    byte[] frames = convert(Tunes.sid(dir.resolve("steps.sid"), "PSID", 0x1000, 0x1000, 0x1010, 0, 0, code)).frames;
    assertTrue(frames.length / 11 >= 24);
    // Each 50 Hz frame holds the next table entry, from whichever entry the first frame shows.
    int start = IntStream.range(0, 8).filter(k -> period(code[0x38 + k] << 8) == tone(frames, 1, 0)).findFirst().orElse(-1);
    assertTrue(start >= 0, "first period " + tone(frames, 1, 0));
    for (int frame = 1; frame < frames.length / 11; frame++)
      assertEquals(period(code[0x38 + (start + frame - 1) % 8] << 8), tone(frames, frame, 0), "frame " + frame);
  }

  @Test
  void decimalModeAndUndocumentedOpcodesComputeTheFrequencies() throws Exception {
    // LDA #$27; STA $FC; SED; CLC; LDA #$19; ADC #$28; CLD; STA $D401 (BCD $47);
    // LAX $FC; LDA #$6E; SBX #$07; STX $FD; DCP $FD; LDA $FD; STA $D408 (($6E & $27) - 7 - 1 = $1E); RTS
    int[] code = code(new int[] {0xA9, 0x27, 0x85, 0xFC, 0xF8, 0x18, 0xA9, 0x19, 0x69, 0x28, 0xD8, 0x8D, 0x01, 0xD4,
        0xA7, 0xFC, 0xA9, 0x6E, 0xCB, 0x07, 0x86, 0xFD, 0xC7, 0xFD, 0xA5, 0xFD, 0x8D, 0x08, 0xD4, 0x60});
    byte[] frames = convert(Tunes.sid(dir.resolve("ops.sid"), "PSID", 0x1000, 0x1000, 0x1000 + code.length - 1, 0, 0, code)).frames;
    int last = frames.length / 11 - 1;
    assertEquals(period(0x4700), tone(frames, last, 0));
    assertEquals(period(0x1E00), tone(frames, last, 1));
  }
}
