package ixvetec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Both previews through the sound-card stand-in of stubs/, which writes what it is given to the
   file that stub.audio.file names: Listen AY of a conversion, then Original SID of its tune. */
class PreviewTest {
  @TempDir Path dir;

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
  }

  /* 44.1 kHz 16-bit little-endian: true when some sample moves away from the first. */
  static boolean sounds(Path file) throws Exception {
    byte[] pcm = Files.readAllBytes(file);
    for (int i = 2; i + 1 < pcm.length; i += 2) if (pcm[i] != pcm[0] || pcm[i + 1] != pcm[1]) return true;
    return false;
  }

  @Test
  void listenAyAndOriginalSidPlayUntilStopped() throws Exception {
    Path sid = Tunes.sid(dir.resolve("t.sid"), "PSID", 0x1000, 0x1000, 0x100F, 0, 0,
        0xA9, 0x0F, 0x8D, 0x18, 0xD4, 0xA9, 0xF0, 0x8D, 0x06, 0xD4, 0xA9, 0x21, 0x8D, 0x04, 0xD4,
        0xE6, 0xFB, 0xA5, 0xFB, 0x8D, 0x01, 0xD4, 0x60);                   // play: pitch = ++$fb
    Conversion.Result r = Conversion.convert(sid, 1, 2, "Original", s -> { }, p -> { });
    for (int run = 0; run < 2; run++) {
      Path out = dir.resolve("preview" + run + ".raw");
      System.setProperty("stub.audio.file", out.toString());
      StringBuilder errors = new StringBuilder();
      AudioPreview ay = new AudioPreview();
      OriginalPreview original = new OriginalPreview();
      if (run == 0) ay.play(r, errors::append); else original.play(sid, 1, errors::append);
      BooleanSupplier playing = run == 0 ? ay::isPlaying : original::isPlaying;
      waitFor(() -> out.toFile().length() > 44100);
      assertTrue(playing.getAsBoolean(), "still playing after half a second: " + errors);
      if (run == 0) ay.stop(); else original.stop();
      waitFor(() -> !playing.getAsBoolean());
      assertFalse(playing.getAsBoolean());
      long length = out.toFile().length();
      Thread.sleep(200);
      assertTrue(length > 44100 && length == out.toFile().length(), "stopped after " + length + " bytes");
      assertTrue(sounds(out), "not silent");
    }
  }
}
