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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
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
    ay(r, out, cpr, false, out.toAbsolutePath().resolveSibling(out.getFileName() + "_source"), log);
  }

  static void exportFiles(Conversion.Result r, Path directory, Consumer<String> log)
      throws Exception {
    if (r.hq != null) {
      HqDac.export(r, directory, log);
      return;
    }
    ay(r, directory, false, true, directory.resolve("_source"), log);
  }

  /*
   * The AY export. A cartridge holds the packed data from page &82 (at &C000), up to page &9F; a
   * 128K CPC holds it in its four extra 16K banks &C4-&C7 at &4000, which also keeps a disc well
   * within its 178K. The player finds the loop block through LOOP_BANK/LOOP_POINTER; ExportTest
   * reads those back and turns them into introBytes again, so they follow its formula exactly.
   * A directory target (exportFiles) gets the disc's files as they are plus README.txt.
   */
  private static void ay(Conversion.Result r, Path out, boolean cpr, boolean folder, Path source,
      Consumer<String> log) throws Exception {
    int pages = (r.packed.length + 16383) / 16384;
    if (cpr && pages > 30) throw new IOException("Packed AY data exceeds the cartridge's 30 data pages (480K).");
    if (!cpr && pages > 4) throw new IOException("Packed AY data exceeds the 64K of a CPC 128K's extra RAM. Select CPR instead.");
    int first = cpr ? 0x82 : 0xC4, window = cpr ? 0xC000 : 0x4000;
    Files.createDirectories(source);
    Files.write(source.resolve("player.asm"), resource("player.asm"));
    Files.write(source.resolve("music_generated.asm"), String.format(Locale.ROOT,
        "ROM equ %d\nTOTAL_FRAMES equ %d\nINTRO_FRAMES equ %d\nFIRST_BANK equ #%02x\n"
        + "LOOP_BANK equ #%02x\nLOOP_POINTER equ #%04x\n", cpr ? 1 : 0, r.count(), r.loop, first,
        first + r.introBytes / 16384, window + r.introBytes % 16384).getBytes("UTF-8"));
    Files.write(source.resolve("music_ay.raw"), r.frames);
    Files.write(source.resolve("music.pak"), r.packed);
    byte[] readme = ("IXVETEC AY\nTitle: " + r.sid.getTitle() + "\nProfile: " + r.profile + "\n"
        + String.format(Locale.ROOT, "%d frames at 50 Hz, loop from frame %d, %d packed bytes.\n",
        r.count(), r.loop, r.packed.length)
        + (cpr ? "Plus/GX4000 cartridge; reset to exit.\n" : "CPC 128K: RUN\"MUSIC\"; reset to exit.\n"))
        .getBytes("UTF-8");
    Files.write(source.resolve("README.txt"), readme);
    assemble(null, source, "player.asm", "player.raw", log);
    if (cpr) {
      // Page 0 is the lower ROM at reset: it copies the player to &8000 and runs it there. Page 1
      // stays empty so that page &82 + n is chunk cb(2 + n).
      Files.write(source.resolve("boot.asm"), ("org 0\ndi\nld hl,player\nld de,#8000\n"
          + "ld bc,player_end-player\nldir\njp #8000\nplayer:\nincbin \"player.raw\"\nplayer_end:\n")
          .getBytes("UTF-8"));
      assemble(null, source, "boot.asm", "boot.raw", log);
      ByteArrayOutputStream chunks = new ByteArrayOutputStream();
      chunks.write("AMS!".getBytes("US-ASCII"));
      for (int i = 0; i < pages + 2; i++) {
        byte[] page = new byte[16384];
        if (i == 0) {
          byte[] boot = Files.readAllBytes(source.resolve("boot.raw"));
          System.arraycopy(boot, 0, page, 0, boot.length);
        } else if (i > 1) System.arraycopy(r.packed, (i - 2) * 16384, page, 0,
            Math.min(16384, r.packed.length - (i - 2) * 16384));
        chunks.write(String.format(Locale.ROOT, "cb%02d", i).getBytes("US-ASCII"));
        le32(chunks, 16384);
        chunks.write(page);
      }
      ByteArrayOutputStream riff = new ByteArrayOutputStream();
      riff.write("RIFF".getBytes("US-ASCII"));
      le32(riff, chunks.size());
      chunks.writeTo(riff);
      Files.write(out, riff.toByteArray());
      log.accept("Exported AY cartridge: " + out);
      return;
    }
    // MUSIC.BAS is plain ASCII, which the CPC loads and runs like a tokenized program. HIMEM below
    // &4000 keeps BASIC out of the bank window; OUT selects each bank before its file loads.
    Map<String, byte[]> files = new LinkedHashMap<>();
    StringBuilder basic = new StringBuilder("10 MEMORY &3FFF\r\n20 LOAD\"CODE.BIN\",&8000\r\n");
    files.put("MUSIC.BAS", null);   // first in the directory; its text is complete after the loop
    files.put("CODE.BIN", amsdos("CODE.BIN", Files.readAllBytes(source.resolve("player.raw")), 0x8000));
    for (int i = 0; i < pages; i++) {
      String name = "DATA" + i + ".BIN";
      files.put(name, amsdos(name, Arrays.copyOfRange(r.packed, i * 16384,
          Math.min(r.packed.length, (i + 1) * 16384)), 0x4000));
      basic.append(30 + 10 * i).append(" OUT &7F00,&").append(Integer.toHexString(0xC4 + i)
          .toUpperCase(Locale.ROOT)).append(":LOAD\"").append(name).append("\",&4000\r\n");
    }
    basic.append(30 + 10 * pages).append(" OUT &7F00,&C0:CALL &8000\r\n");
    files.put("MUSIC.BAS", basic.toString().getBytes("US-ASCII"));
    if (!folder) {
      Files.write(out, disc(files));
      log.accept("Exported CPC 128K disc: " + out);
      return;
    }
    Files.createDirectories(out);
    for (Map.Entry<String, byte[]> file : files.entrySet())
      Files.write(out.resolve(file.getKey()), file.getValue());
    Files.write(out.resolve("README.txt"), readme);
    log.accept("Exported CPC 128K files: " + out);
  }

  /*
   * A standard DSK in the CPC DATA format: 40 tracks of 9 sectors &C1-&C9 (512 bytes), 1K blocks
   * counted from track 0 sector &C1, blocks 0-1 the 64-entry directory. Each entry is one 16K
   * extent (extent number at 12, 128-byte records at 15, block numbers from 16). The last record
   * of a file is padded with ^Z, which ends the ASCII BASIC file.
   */
  private static byte[] disc(Map<String, byte[]> files) {
    byte[] data = new byte[40 * 9 * 512];
    Arrays.fill(data, (byte) 0xE5);
    int block = 2, entry = 0;
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      byte[] bytes = file.getValue(), name = amsdos(file.getKey(), new byte[0], 0);
      int records = (bytes.length + 127) / 128;
      for (int extent = 0; extent * 128 < records; extent++, entry++) {
        int at = entry * 32, count = Math.min(128, records - extent * 128);
        Arrays.fill(data, at, at + 32, (byte) 0);
        System.arraycopy(name, 1, data, at + 1, 11);
        data[at + 12] = (byte) extent;
        data[at + 15] = (byte) count;
        for (int k = 0; k * 8 < count; k++, block++) {
          int from = (extent * 16 + k) * 1024, length = Math.min(1024, bytes.length - from);
          data[at + 16 + k] = (byte) block;
          System.arraycopy(bytes, from, data, block * 1024, length);
          if (length < 1024) Arrays.fill(data, block * 1024 + length,
              block * 1024 + (length + 127) / 128 * 128, (byte) 0x1A);
        }
      }
    }
    byte[] image = new byte[256 + 40 * 0x1300];
    byte[] header = "MV - CPCEMU Disk-File\r\nDisk-Info\r\nIXVETEC".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(header, 0, image, 0, header.length);
    image[0x30] = 40;
    image[0x31] = 1;
    word(image, 0x32, 0x1300);
    for (int track = 0; track < 40; track++) {
      int at = 256 + track * 0x1300;
      byte[] info = "Track-Info\r\n".getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(info, 0, image, at, info.length);
      image[at + 0x10] = (byte) track;
      image[at + 0x14] = 2;
      image[at + 0x15] = 9;
      image[at + 0x16] = 0x4E;
      image[at + 0x17] = (byte) 0xE5;
      for (int s = 0; s < 9; s++) {
        image[at + 0x18 + s * 8] = (byte) track;
        image[at + 0x1A + s * 8] = (byte) (0xC1 + s);
        image[at + 0x1B + s * 8] = 2;
      }
      System.arraycopy(data, track * 4608, image, at + 256, 4608);
    }
    return image;
  }
}
