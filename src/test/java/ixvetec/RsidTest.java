package ixvetec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsidTest {
  @TempDir Path dir;

  /* An RSID with no ROM: init maps RAM under the ROMs ($01 = $35), points the IRQ ($FFFE) or NMI
     ($FFFA) vector at the handler, starts the chip's timer A every 19704 cycles (one PAL frame)
     with its interrupt enabled and idles. The handler acknowledges ICR, steps a counter and writes
     voice 1's frequency high byte 16 + 2 * (count & 15), so 16 tones repeat. */
  static Path tune(Path file, int cia, int vector) throws Exception {
    int[] code = new int[0x50];
    System.arraycopy(new int[] {0x78, 0xA9, 0x35, 0x85, 0x01, 0xA9, 0x40, 0x8D, vector, 0xFF, 0xA9, 0x10, 0x8D, vector + 1, 0xFF,
        0xA9, 0x0F, 0x8D, 0x18, 0xD4, 0xA9, 0xF0, 0x8D, 0x06, 0xD4, 0xA9, 0x11, 0x8D, 0x04, 0xD4,
        0xA9, 0xF7, 0x8D, 0x04, cia, 0xA9, 0x4C, 0x8D, 0x05, cia, 0xA9, 0x81, 0x8D, 0x0D, cia, 0xA9, 0x11, 0x8D, 0x0E, cia,
        0x58, 0x4C, 0x33, 0x10}, 0, code, 0, 54);
    System.arraycopy(new int[] {0xAD, 0x0D, cia, 0xE6, 0x02, 0xA5, 0x02, 0x29, 0x0F, 0x0A, 0x69, 0x10, 0x8D, 0x01, 0xD4, 0x40}, 0, code, 0x40, 16);
    return Tunes.sid(file, "RSID", 0x1000, 0x1000, 0, 0, 0, code);
  }

  @Test
  void cia1IrqTuneConvertsAndLoops() throws Exception {
    Conversion.Result result = Conversion.convert(tune(dir.resolve("irq.sid"), 0xDC, 0xFE), 1, 3, "Original", line -> { }, percent -> { });
    int count = result.frames.length / 11;
    // FrameLoopDetector finds the 16-frame cycle and the capture is cut at its end.
    assertEquals(16, count - result.loop);
    // One interrupt a frame: each frame holds the next of the 16 tones.
    for (int frame = 2; frame < count; frame++) {
      int now = ConversionTest.tone(result.frames, frame, 0), before = ConversionTest.tone(result.frames, frame - 1, 0);
      int step = 0;
      while (step < 16 && ConversionTest.period((16 + 2 * step) << 8) != before) step++;
      assertEquals(ConversionTest.period((16 + 2 * ((step + 1) % 16)) << 8), now, "frame " + frame);
    }
  }

  @Test
  void cia2NmiTuneTakesOneEdgeATimerUnderflow() throws Exception {
    // As RsidDebug runs it: one second at the PAL clock.
    RsidMachine machine = new RsidMachine(Conversion.inspect(tune(dir.resolve("nmi.sid"), 0xDD, 0xFA)), 985248, 1);
    while (machine.cycles < 985248) machine.step();
    assertEquals(50, machine.nmiEdges, 1);
    assertEquals(3 + machine.nmiEdges, machine.sidWrites);
  }
}
