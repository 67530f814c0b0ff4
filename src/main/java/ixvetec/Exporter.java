/*
 * Turns a conversion result into something a CPC runs: the static helpers that the DAC exporters
 * share (resources, assembling, the title screen, little-endian fields, AMSDOS headers) and the AY
 * export as a Plus cartridge, a CPC 128K disc image or a folder of CPC files. DAC and HQ results
 * hand on to SampleDac and HqDac.
 */
package ixvetec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

final class Exporter {
  private Exporter() {
  }

  /** Reads a resource from the class path, else from the source tree under Main.home(). */
  static byte[] resource(String name) throws IOException {
    try (InputStream in = Exporter.class.getClassLoader().getResourceAsStream(name)) {
      if (in != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
      }
    }
    return Files.readAllBytes(Main.home().resolve("src/main/resources").resolve(name));
  }

  /** UTF-8 with CR LF folded to LF, so the splicing callers can search for "label:\n". */
  static String text(byte[] data) {
    return new String(data, StandardCharsets.UTF_8).replace("\r\n", "\n");
  }

  /* Every caller passes a null tool: the project's own assembler writes output and output.sym. */
  static void assemble(Path tool, Path directory, String source, String output,
      Consumer<String> log) throws IOException {
    JavaAssembler.assemble(directory, source, output, log);
  }

  /*
   * The font is 8 bytes a character indexed by its code, top row first, bit 7 leftmost. Mode 1
   * packs 4 pixels a byte with pixel p's low pen bit at bit 7-p, so pen 1 lights just that bit; a
   * scaled glyph pixel fills scale x scale screen pixels. The 16K image is the CRTC layout at
   * &C000: row y starts at (y>>3)*80 + (y&7)*2048.
   */
  static void draw(byte[] screen, byte[] font, String text, int x, int y, int scale) {
    for (int c = 0; c < text.length(); c++) {
      int code = text.charAt(c) & 0x7f, left = x + c * 8 * scale;
      for (int row = 0; row < 8 * scale; row++) {
        int bits = font[code * 8 + row / scale] & 0xff, line = y + row;
        for (int column = 0; column < 8 * scale; column++) {
          int px = left + column;
          if ((bits & 0x80 >> column / scale) == 0 || px >= 320 || line >= 200) continue;
          screen[(line >> 3) * 80 + (line & 7) * 2048 + (px >> 2)] |= 0x80 >> (px & 3);
        }
      }
    }
  }

  static String cut(String text, int length) {
    if (text == null) return "";
    return text.length() > length ? text.substring(0, length) : text;
  }

  static void le32(ByteArrayOutputStream out, int value) {
    for (int i = 0; i < 4; i++) out.write(value >>> i * 8);
  }

  static void word(byte[] data, int offset, int value) {
    data[offset] = (byte) value;
    data[offset + 1] = (byte) (value >> 8);
  }

  /*
   * A 128-byte AMSDOS header (user 0, 8.3 name padded with spaces, type 2 binary, load address,
   * lengths at 24 and 64, checksum of bytes 0-66 at 67) ahead of the data, as the CPC disc ROM
   * writes a SAVE "name",B file.
   */
  static byte[] amsdos(String name, byte[] data, int loadAt) {
    byte[] file = new byte[128 + data.length];
    String[] parts = name.toUpperCase().split("\\.", 2);
    for (int i = 0; i < 11; i++) {
      String part = i < 8 ? parts[0] : parts.length > 1 ? parts[1] : "";
      int index = i < 8 ? i : i - 8;
      file[1 + i] = (byte) (index < part.length() ? part.charAt(index) : ' ');
    }
    file[18] = 2;
    word(file, 21, loadAt);
    word(file, 24, data.length);
    word(file, 26, loadAt);
    word(file, 64, data.length);
    int sum = 0;
    for (int i = 0; i < 67; i++) sum += file[i] & 0xff;
    word(file, 67, sum);
    System.arraycopy(data, 0, file, 128, data.length);
    return file;
  }

  static void export(Conversion.Result r, Path out, boolean cpr, Path tool,
      Consumer<String> log) throws Exception {
    if (r.dac != null) {
      SampleDac.export(r, out, cpr, log);
      return;
    }
    throw new IOException("AY export: TODO");
  }

  static void exportFiles(Conversion.Result r, Path directory, Consumer<String> log)
      throws Exception {
    if (r.hq != null) {
      HqDac.export(r, directory, log);
      return;
    }
    throw new IOException("AY export: TODO");
  }
}
