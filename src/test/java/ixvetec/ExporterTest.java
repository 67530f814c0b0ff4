/*
 * Tests the exporter's CPC outputs by running them on a Z80 model. A cartridge is split into its
 * chunks and booted from reset. A disc image is unpacked through its directory, and the OUT, LOAD
 * and CALL statements of its MUSIC.BAS are replayed. In both cases the Cpc machine records each AY
 * register write made through the PPI, and plays() compares those writes frame by frame with the
 * capture, including the wrap back to the loop frame. The last test checks each export's size
 * limit.
 */
package ixvetec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExporterTest {
  @TempDir Path dir;

  /* A CPC around the test Z80: cartridge page 0 as lower ROM, page n at &C000 (port &DF, &80+n),
     128K banks &C4-&C7 at &4000, VSYNC on PPI port B bit 0 for the first 2048 T-states of every
     `frame` T-states, and the AY registers as the PPI writes them. */
  static final class Cpc extends Z80Machine {
    final byte[] ram = new byte[0x10000];
    /**
     * banks[0..3] are the gate-array values &C4-&C7; bank -1 means the &4000-&7FFF window shows
     * base RAM.
     */
    final byte[][] pages = new byte[32][], banks = {new byte[0x4000], new byte[0x4000], new byte[0x4000], new byte[0x4000]};
    final List<Integer> writes = new ArrayList<>();   // reg << 8 | value
    final List<Long> starts = new ArrayList<>();      // time of each register 0 write
    /**
     * Both ROMs start disabled; only the cartridge test turns the lower ROM on, so the disc tests
     * run their loaded code from RAM.
     */
    boolean lower, upper;
    int page, bank = -1, data, reg, frame = 19968;

    /**
     * Order of precedence: lower ROM, then upper ROM if that page exists, then the mapped bank,
     * then RAM.
     */
    int read(int a) {
      if (a < 0x4000 && lower) return pages[0][a] & 255;
      if (a >= 0xC000 && upper && pages[page] != null) return pages[page][a - 0xC000] & 255;
      return (a >= 0x4000 && a < 0x8000 && bank >= 0 ? banks[bank][a - 0x4000] : ram[a]) & 255;
    }
    /**
     * Writes never reach ROM, so a write under an enabled ROM lands in the RAM beneath it.
     */
    void write(int a, int v) { if (a >= 0x4000 && a < 0x8000 && bank >= 0) banks[bank][a - 0x4000] = (byte) v; else ram[a] = (byte) v; }
    /**
     * PPI port B bit 0 is VSYNC, set for the first 2048 cycles of each frame; with frame 19968,
     * cycle 40000 gives 40000 % 19968 = 64, so it reads &FF.
     */
    int in(int port) { return port >> 8 == 0xF5 && cycles % frame < 2048 ? 0xFF : 0xFE; }
    /**
     * Ports are decoded by their high byte only. &F6 must be exactly &C0 to latch the data as the
     * register number, and exactly &80 to record a write, so any other control value changes
     * nothing.
     */
    void out(int port, int v) {
      int hi = port >> 8;
      // Bit 2 clear enables the lower ROM and bit 3 clear enables the upper, so &89 enables only
      // the lower. A &C0-class value with bit 2 set maps bank v & 3 (&C5 gives bank 1); any other,
      // such as &C0, unmaps the window.
      if (hi == 0x7F && (v & 0xC0) == 0x80) { lower = (v & 4) == 0; upper = (v & 8) == 0; }
      else if (hi == 0x7F && (v & 0xC0) == 0xC0) bank = (v & 4) != 0 ? v & 3 : -1;
      else if (hi == 0xDF) page = v & 31;
      else if (hi == 0xF4) data = v;
      else if (hi == 0xF6 && v == 0xC0) reg = data;
      else if (hi == 0xF6 && v == 0x80) { writes.add(reg << 8 | data); if (reg == 0) starts.add(cycles); }
    }

    /* Runs until `frames` frames of registers 0-10 were written and checks them against the
       capture: every frame in order, then from the loop frame again after the last. */
    void plays(Conversion.Result r, int frames) {
      // The deadline of frames + 2 frame lengths turns a player that stops writing into a failure
      // that reports pc, instead of a hang.
      for (long end = cycles + (frames + 2L) * frame; writes.size() < frames * 11; step()) assertTrue(cycles < end, "stuck at " + pc);
      for (int k = 0; k < frames; k++) {
        // With count 300 and loop 20, k = 300 maps to frame 20, k = 579 to frame 299, and k = 580
        // back to 20.
        int f = k < r.count() ? k : r.loop + (k - r.count()) % (r.count() - r.loop);
        // Every frame must be exactly 11 writes, registers 0-10 in order, so a skipped or
        // reordered register shifts all later checks.
        for (int g = 0; g < 11; g++) assertEquals(g << 8 | r.frames[f * 11 + g] & 255, (int) writes.get(k * 11 + g), "frame " + k + " reg " + g);
      }
    }
  }

  /* A PSID with an intro: 20 ticks step the pitch byte through $FC, then $FB counts up forever,
     so the RAM state repeats 256 ticks later and the loop starts after the intro. */
  Path tune() throws IOException {
    // Play starts at &1010, after the 16 bytes of init. BCS jumps to the $FB counter once $FC
    // reaches 20.
    return Tunes.sid(dir.resolve("t.sid"), "PSID", 0x1000, 0x1000, 0x1010, 0, 0,
        0xA9, 0x0F, 0x8D, 0x18, 0xD4, 0xA9, 0xF0, 0x8D, 0x06, 0xD4, 0xA9, 0x11, 0x8D, 0x04, 0xD4, 0x60,
        0xA6, 0xFC, 0xE0, 0x14, 0xB0, 0x06, 0xE6, 0xFC, 0x8E, 0x01, 0xD4, 0x60,   // LDX $FC; CPX #20; BCS; INC $FC; STX $D401
        0xE6, 0xFB, 0xA5, 0xFB, 0x8D, 0x01, 0xD4, 0x60);                          // INC $FB; LDA $FB; STA $D401
  }

  @Test
  void cartridgePlaysEveryFrameAndLoops() throws Exception {
    Path sid = tune(), out = dir.resolve("t.cpr"), src = dir.resolve("t.cpr_source");
    Conversion.Result r = Conversion.convert(sid, 1, 8, "Original", s -> { }, p -> { });
    // Without both an intro and a loop, playing past count() would not exercise the wrap.
    assertTrue(r.loop > 0 && r.introBytes > 0 && r.loop < r.count(), "an intro and a loop");
    Exporter.export(r, out, true, null, s -> { });
    byte[] cpr = Files.readAllBytes(out);
    assertEquals("RIFFAMS!", new String(cpr, 0, 4, StandardCharsets.US_ASCII) + new String(cpr, 8, 4, StandardCharsets.US_ASCII));
    // The RIFF size excludes the 8-byte RIFF header and is little-endian; only its low three bytes
    // are compared.
    assertEquals(cpr.length - 8, cpr[4] & 255 | (cpr[5] & 255) << 8 | (cpr[6] & 255) << 16);
    Cpc m = new Cpc();
    // With the lower ROM on, execution from address 0 runs cartridge page 0.
    m.lower = true;
    // Each chunk is a cbNN ID, a 4-byte size and 16K of data, numbered from 0 in order, so chunks
    // start at 12 and step by 8 + 0x4000.
    for (int i = 0, at = 12; at < cpr.length; i++, at += 8 + 0x4000) {
      assertEquals(String.format("cb%02d", i), new String(cpr, at, 4, StandardCharsets.US_ASCII));
      m.pages[i] = Arrays.copyOfRange(cpr, at + 8, at + 8 + 0x4000);
    }
    m.plays(r, r.count() + 20);
    // Successive register 0 writes must lie one 19968-cycle frame apart, within 150 cycles, which
    // shows the player is paced by VSYNC.
    for (int k = 1; k < m.starts.size(); k++) assertEquals(19968, m.starts.get(k) - m.starts.get(k - 1), 150, "50 Hz at frame " + k);
    assertArrayEquals(r.frames, Files.readAllBytes(src.resolve("music_ay.raw")));
    assertTrue(Files.readAllLines(src.resolve("README.txt")).contains("Profile: Original"));

    // ExportTest rebuilds the Result from the source folder; its cartridge is the same.
    Path again = dir.resolve("again.cpr");
    // Runs ExportTest with the same java and classpath. Its output goes to log.txt, which becomes
    // the failure message if the exit code is not 0.
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "ixvetec.ExportTest", sid.toString(), src.toString(), again.toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
    assertEquals(0, p.waitFor(), new String(Files.readAllBytes(dir.resolve("log.txt")), StandardCharsets.UTF_8));
    assertArrayEquals(cpr, Files.readAllBytes(again));
  }

  /* Reads the files of a DATA-format DSK through its sector IDs and directory extents. */
  static Map<String, byte[]> files(byte[] dsk) {
    // The track size at 0x32-0x33 is used for every track.
    assertEquals("MV - CPCEMU Disk-File\r\nDisk-Info\r\n", new String(dsk, 0, 34, StandardCharsets.US_ASCII));
    // 40 tracks of nine 512-byte sectors.
    byte[] data = new byte[40 * 4608];
    for (int t = 0, at = 256; t < dsk[0x30]; t++, at += (dsk[0x32] & 255 | (dsk[0x33] & 255) << 8)) {
      assertEquals("Track-Info\r\n", new String(dsk, at, 12, StandardCharsets.US_ASCII));
      // The sector ID at 0x1A + 8s places each sector by ID rather than by stored order; ID &C3
      // lands 1024 bytes into its track.
      for (int s = 0; s < dsk[at + 0x15]; s++)
        System.arraycopy(dsk, at + 256 + s * 512, data, t * 4608 + ((dsk[at + 0x1A + s * 8] & 255) - 0xC1) * 512, 512);
    }
    Map<String, byte[]> files = new HashMap<>();
    // The directory is the first 2048 bytes: 64 entries of 32 bytes. Only user 0 is kept, so &E5
    // free entries are skipped.
    for (int at = 0; at < 2048; at += 32) {
      if (data[at] != 0) continue;
      String name = new String(data, at + 1, 8, StandardCharsets.US_ASCII).trim() + "." + new String(data, at + 9, 3, StandardCharsets.US_ASCII).trim();
      int extent = data[at + 12], records = data[at + 15] & 255;
      byte[] file = files.getOrDefault(name, new byte[0]);
      // Each extent covers 16K, so a file grows to the end of its furthest extent, whatever order
      // the entries come in.
      file = Arrays.copyOf(file, Math.max(file.length, extent * 16384 + records * 128));
      // Bytes 16-31 hold 1K block numbers counted from the start of the data; 20 records copy
      // 1024, 1024 and then 512 bytes.
      for (int k = 0; k * 8 < records; k++)
        System.arraycopy(data, (data[at + 16 + k] & 255) * 1024, file, extent * 16384 + k * 1024, Math.min(1024, records * 128 - k * 1024));
      files.put(name, file);
    }
    return files;
  }

  /* Runs MUSIC.BAS's statements against the machine: OUT, binary LOAD (header checked), CALL. */
  static void basic(Cpc m, Map<String, byte[]> files) {
    // Only the text before the first ^Z end-of-file byte is read.
    String text = new String(files.get("MUSIC.BAS"), StandardCharsets.US_ASCII).split("\u001a")[0];
    // Groups are 1 keyword, 3 file name, 4 first hex number, 6 second; MEMORY matches but does
    // nothing.
    Matcher s = Pattern.compile("(MEMORY|OUT|LOAD|CALL) ?(\"([A-Z0-9.]+)\",)?&(\\w+)(,&(\\w+))?").matcher(text);
    while (s.find()) {
      int value = Integer.parseInt(s.group(4), 16);
      if (s.group(1).equals("OUT")) m.out(value, Integer.parseInt(s.group(6), 16));
      // CALL only sets pc and the stack. Nothing runs until plays(), so the last CALL's address is
      // where execution starts, after every LOAD.
      if (s.group(1).equals("CALL")) { m.pc = value; m.sp = 0xBFF0; }
      if (!s.group(1).equals("LOAD")) continue;
      byte[] f = files.get(s.group(3));
      // AMSDOS header: bytes 0-66 are checksummed into 67-68, the load address is at 21-22, the
      // length at 24-25 and the name at 1-11; the body starts at 128.
      int sum = 0, length = f[24] & 255 | (f[25] & 255) << 8;
      for (int i = 0; i < 67; i++) sum += f[i] & 255;
      assertEquals(sum, f[67] & 255 | (f[68] & 255) << 8, s.group(3) + " checksum");
      assertEquals(value, f[21] & 255 | (f[22] & 255) << 8, s.group(3) + " load address");
      assertEquals(s.group(3), new String(f, 1, 8, StandardCharsets.US_ASCII).trim() + "." + new String(f, 9, 3, StandardCharsets.US_ASCII).trim());
      // m.write, so a LOAD to &4000 fills whichever bank the preceding OUT mapped.
      for (int i = 0; i < length; i++) m.write(value + i, f[128 + i] & 255);
    }
  }

  @Test
  void discAndFilesLoadEveryBankAndPlay() throws Exception {
    // Frames of noise hardly pack, so the data spans three banks and the loop starts in the second.
    Conversion.Result r = new Conversion.Result();
    r.sid = Conversion.inspect(tune());
    r.profile = "Metal";
    r.frames = new byte[2600 * 11];
    new Random(5).nextBytes(r.frames);
    r.loop = 1700;
    // Packing the intro and the loop separately puts the loop at the known offset introBytes.
    byte[] intro = Conversion.pack(Conversion.delta(r.frames, 0, r.loop)), loop = Conversion.pack(Conversion.delta(r.frames, r.loop, r.count()));
    r.introBytes = intro.length;
    r.packed = Arrays.copyOf(intro, intro.length + loop.length);
    System.arraycopy(loop, 0, r.packed, intro.length, loop.length);
    // Over 32K needs three 16K banks; an intro between 16K and 32K puts the loop in the second,
    // &C5.
    assertTrue(r.packed.length > 0x8000 && r.introBytes > 0x4000 && r.introBytes < 0x8000);
    Path dsk = dir.resolve("t.dsk"), folder = dir.resolve("files");
    Exporter.export(r, dsk, false, null, s -> { });
    Map<String, byte[]> files = files(Files.readAllBytes(dsk));
    assertEquals(Arrays.asList("CODE.BIN", "DATA0.BIN", "DATA1.BIN", "DATA2.BIN", "MUSIC.BAS"), new ArrayList<>(new java.util.TreeSet<>(files.keySet())));
    assertTrue(new String(Files.readAllBytes(dsk.resolveSibling("t.dsk_source/music_generated.asm")), StandardCharsets.UTF_8).contains("LOOP_BANK equ #c5"));
    Cpc m = new Cpc();
    m.frame = 10000;   // the timing is the cartridge test's; here a shorter frame saves time
    basic(m, files);
    // Three frames past the end check the jump back to frame 1700.
    m.plays(r, r.count() + 3);

    Exporter.exportFiles(r, folder, s -> { });
    Map<String, byte[]> loose = new HashMap<>();
    for (String name : files.keySet()) loose.put(name, Files.readAllBytes(folder.resolve(name)));
    // The disc copy is read in whole 128-byte records, so it can run longer than the loose file;
    // only the loose file's length is compared.
    for (String name : new String[] {"CODE.BIN", "DATA2.BIN"}) {
      byte[] file = loose.get(name);
      assertArrayEquals(file, Arrays.copyOf(files.get(name), file.length), name);
    }
    assertTrue(Files.readAllLines(folder.resolve("README.txt")).contains("Profile: Metal"));
    assertTrue(Files.exists(folder.resolve("_source/music.pak")));
    Cpc f = new Cpc();
    f.frame = 10000;
    basic(f, loose);
    f.plays(r, 30);
  }

  @Test
  void refusesDataThatDoesNotFit() {
    Conversion.Result r = new Conversion.Result();
    r.packed = new byte[30 * 0x4000 + 1];
    assertEquals("Packed AY data exceeds the cartridge's 30 data pages (480K).", assertThrows(IOException.class,
        () -> Exporter.export(r, dir.resolve("x.cpr"), true, null, s -> { })).getMessage());
    // 64K plus one byte fits a cartridge but not the four 128K banks, so the disc and folder
    // exports share this message.
    r.packed = new byte[4 * 0x4000 + 1];
    String disc = "Packed AY data exceeds the 64K of a CPC 128K's extra RAM. Select CPR instead.";
    assertEquals(disc, assertThrows(IOException.class, () -> Exporter.export(r, dir.resolve("x.dsk"), false, null, s -> { })).getMessage());
    assertEquals(disc, assertThrows(IOException.class, () -> Exporter.exportFiles(r, dir.resolve("x"), s -> { })).getMessage());
  }
}
