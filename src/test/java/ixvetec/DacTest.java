package ixvetec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DacTest {
  @TempDir Path dir;

  /* A CPC Plus around the test Z80: cartridge page 0 as lower ROM, page n in the upper ROM window
     (port &DF, value &80+n), expansion banks at &4000 (gate array values &C4..), and the AY as the
     PPI drives it. Time is counted as a CPC runs: every instruction stretched to whole
     microseconds (4 T-states), OUT (C) and IN (C) to 16. */
  static final class Cpc extends Z80Machine {
    final int[] ram = new int[0x10000];
    final byte[][] pages = new byte[32][];
    final Map<Integer, byte[]> banks = new HashMap<>();
    final List<long[]> writes = new ArrayList<>();   // {time, register, value}
    boolean lower = true, upper = true;
    byte[] mapped;
    int page, data, reg;
    long time;

    int read(int a) {
      if (a < 0x4000 && lower && pages[0] != null) return pages[0][a] & 255;
      if (a >= 0xC000 && upper && pages[page] != null) return pages[page][a - 0xC000] & 255;
      if (a >= 0x4000 && a < 0x8000 && mapped != null) return mapped[a - 0x4000] & 255;
      return ram[a];
    }
    void write(int a, int v) { if (a >= 0x4000 && a < 0x8000 && mapped != null) mapped[a - 0x4000] = (byte) v; else ram[a] = v; }
    int in(int port) { return 0xFF; }
    void out(int port, int v) {
      if ((port & 0xC000) == 0x4000) {
        if ((v & 0xC0) == 0x80) { lower = (v & 4) == 0; upper = (v & 8) == 0; }
        else if ((v & 0xC0) == 0xC0) mapped = banks.get(port & 0xFF00 | v);
      } else if (port >> 8 == 0xDF) page = v & 31;
      else if (port >> 8 == 0xF4) data = v;
      else if (port >> 8 == 0xF6 && (v & 0xC0) == 0xC0) reg = data;
      else if (port >> 8 == 0xF6 && (v & 0xC0) == 0x80) writes.add(new long[] {time, reg, data});
    }
    void tick() {
      int op = read(pc), next = read(pc + 1 & 0xFFFF), t = step() + 3 & ~3;
      time += op == 0xED && (next & 0xC6) == 0x40 ? 16 : t;
    }
    void until(int address) { for (long end = time + 100_000_000; pc != address; tick()) assertTrue(time < end, "stuck"); }
    void call(int address) {
      sp = 0xBFEE; ram[0xBFEE] = ram[0xBFEF] = 0; pc = address;
      until(0);
      assertEquals(0xBFF0, sp);
    }
  }

  /* A PSID: a sawtooth on voice 1 (left in HQ), whose pitch and $D418 volume the play routine
     steps, and a triangle on voice 3 (right). */
  Path tune() throws IOException {
    return Tunes.sid(dir.resolve("t.sid"), "PSID", 0x1000, 0x1000, 0x1024, 0, 0x14,
        0xA9, 0x0F, 0x8D, 0x18, 0xD4, 0xA9, 0xF0, 0x8D, 0x06, 0xD4,  // volume 15, sustain 15
        0xA9, 0x20, 0x8D, 0x01, 0xD4, 0xA9, 0x21, 0x8D, 0x04, 0xD4,  // pitch, sawtooth + gate
        0xA9, 0xF0, 0x8D, 0x14, 0xD4, 0xA9, 0x30, 0x8D, 0x0F, 0xD4,  // voice 3: sustain, pitch,
        0xA9, 0x11, 0x8D, 0x12, 0xD4,                                // triangle + gate
        0x60,
        0xE6, 0xFB, 0xA5, 0xFB, 0x8D, 0x01, 0xD4,                    // play: inc $fb, pitch = $fb
        0x29, 0x0F, 0x09, 0x08, 0x8D, 0x18, 0xD4, 0x60);             // volume 8 + ($fb & 7)
  }

  static int symbol(Path sym, String name) throws IOException {
    for (String line : Files.readAllLines(sym))
      if (line.startsWith(name + " #")) return Integer.parseInt(line.substring(name.length() + 2), 16);
    throw new AssertionError(name);
  }

  /* Boots a cartridge from reset up to the player's sample label and returns the machine. */
  static Cpc boot(byte[] cpr, int sample) {
    assertEquals("RIFF", new String(cpr, 0, 4, StandardCharsets.US_ASCII));
    assertEquals("AMS!", new String(cpr, 8, 4, StandardCharsets.US_ASCII));
    Cpc m = new Cpc();
    for (int i = 0, at = 12; at < cpr.length; i++, at += 8 + 0x4000) {
      assertEquals(String.format("cb%02d", i), new String(cpr, at, 4, StandardCharsets.US_ASCII));
      m.pages[i] = Arrays.copyOfRange(cpr, at + 8, at + 8 + 0x4000);
    }
    m.until(sample);
    return m;
  }

  /* Plays count samples (unless already played) and checks that register reg gets value(i) every
     period T-states; the first sample of each 16K page may come late (page change). */
  static void check(Cpc m, int reg, int period, int count, java.util.function.IntUnaryOperator value) {
    if (m.writes.isEmpty()) for (long end = m.time + (count + 10L) * period; m.time < end; ) m.tick();
    long last = -1;
    int i = 0;
    for (long[] w : m.writes) {
      if (w[1] != reg || i == count) continue;
      assertEquals(value.applyAsInt(i), w[2], "sample " + i);
      if (last >= 0) {
        if (i % 0x4000 != 0) assertEquals(period, w[0] - last, "spacing at " + i);
        else assertTrue(w[0] - last > period);
      }
      last = w[0];
      i++;
    }
    assertEquals(count, i);
  }

  @Test
  void sampleDacCartridgePlaysTheCapture() throws Exception {
    Conversion.Result r = Conversion.convert(tune(), 1, 2, SampleDac.PROFILE, s -> { }, p -> { });
    Path out = dir.resolve("t.cpr");
    Exporter.export(r, out, true, null, s -> { });
    Path src = dir.resolve("t.cpr_source");
    byte[] cpr = Files.readAllBytes(out), player = Files.readAllBytes(src.resolve("program.raw"));
    assertEquals(16384, r.dac.length);
    assertEquals(12 + 3 * (8 + 0x4000), cpr.length);
    Cpc m = boot(cpr, symbol(src.resolve("program.raw.sym"), "SAMPLE"));
    assertArrayEquals(player, Arrays.copyOfRange(m.pages[0], 0x1000, 0x1000 + player.length));
    assertArrayEquals(Files.readAllBytes(src.resolve("screen.raw")), m.pages[1]);
    assertArrayEquals(m.pages[1], Arrays.copyOfRange(toBytes(m.ram), 0xC000, 0x10000));
    assertTrue(IntStream.range(0, 0x4000).anyMatch(i -> m.pages[1][i] != 0), "title drawn");
    assertArrayEquals(r.dac, m.pages[2]);
    assertTrue(m.writes.stream().anyMatch(w -> w[1] == 7 && w[2] == 0x3F));
    assertTrue(m.writes.stream().anyMatch(w -> w[1] == 8 && w[2] == 0));
    assertTrue(IntStream.range(0, r.dac.length).map(i -> r.dac[i]).distinct().count() > 4, "a varied capture");
    m.writes.clear();
    // the only DAC page plays again after its end (page #82 after #82)
    check(m, 9, 500, 0x4000 + 40, i -> r.dac[i & 0x3FFF]);

    // The experiment assembles the template unspliced: low nibble to A, high nibble to B.
    Path exp = dir.resolve("exp");
    SampleExperiment.main(new String[] {tune().toString(), exp.toString()});
    byte[] dac = Files.readAllBytes(exp.resolve("sample.bin"));
    Cpc e = boot(Files.readAllBytes(exp.resolve("Living_on_Video_PCM.cpr")), symbol(exp.resolve("program.raw.sym"), "SAMPLE"));
    e.writes.clear();
    check(e, 8, 500, 0x4000 + 40, i -> dac[i] & 15);
    check(e, 9, 500, 0x4000 + 40, i -> dac[i] >> 4 & 15);
  }

  static byte[] toBytes(int[] ram) { byte[] b = new byte[ram.length]; for (int i = 0; i < b.length; i++) b[i] = (byte) ram[i]; return b; }

  @Test
  void hqFolderPlaysEveryBankAndReturns() throws Exception {
    Conversion.Result r = Conversion.convert(tune(), 1, 2, HqDac.PROFILE, s -> { }, p -> { });
    Path out = dir.resolve("hq");
    Exporter.exportFiles(r, out, s -> { });
    for (String name : new String[] {"CODE.BIN", "SAMP000.BIN", "SAMP001.BIN", "DISC.BAS", "README.txt"})
      assertTrue(Files.exists(out.resolve(name)), name);
    assertFalse(r.hqCentered);
    assertTrue(new String(Files.readAllBytes(out.resolve("DISC.BAS")), StandardCharsets.US_ASCII).contains("CALL &9006"));
    int banks = 2, played = 0x4000 + (r.hq.length - 0x4000 + 1) / 2 * 2;
    assertEquals(banks, (r.hq.length + 0x3FFF) / 0x4000);
    Cpc m = new Cpc();
    byte[] code = Files.readAllBytes(out.resolve("CODE.BIN"));
    for (int i = 128; i < code.length; i++) m.ram[0x9000 - 128 + i] = code[i] & 255;
    m.call(0x9000);
    // DISC.BAS: CALL &9003,k then LOAD the bank file to &4000 (BASIC passes IX -> k)
    for (int k = 0; k < banks; k++) {
      m.banks.put(HqDac.bankPort(k), new byte[0x4000]);
      m.ram[0xA000] = k; m.ram[0xA001] = 0; m.ix = 0xA000;
      m.call(0x9003);
      byte[] file = Files.readAllBytes(out.resolve(String.format("SAMP%03d.BIN", k)));
      for (int i = 0; i < 0x4000; i++) m.write(0x4000 + i, file[128 + i] & 255);
    }
    m.call(0x9000);
    assertNull(m.mapped);
    m.iff1 = true;
    int lo = r.hqCentered ? 9 : 8, hi = r.hqCentered ? 9 : 10;
    m.sp = 0xBFEE; m.pc = 0x9006;
    m.until(symbol(out.resolve("_source/program.raw.sym"), "PAIRS"));
    m.writes.clear();
    m.until(0);
    assertTrue(m.iff1, "interrupts back on");
    assertNull(m.mapped, "bank &C0 restored");
    assertEquals(2 * played + 3, m.writes.size());
    for (int i = 0; i < played; i++) {
      int b = i < r.hq.length ? r.hq[i] & 255 : 0x99;
      long[] a = m.writes.get(2 * i), c = m.writes.get(2 * i + 1);
      assertArrayEquals(new long[] {lo, b & 15, hi, b >> 4}, new long[] {a[1], a[2], c[1], c[2]}, "sample " + i);
      if (i > 0 && i % 0x4000 != 0) assertEquals(296, a[0] - m.writes.get(2 * i - 2)[0], "spacing at " + i);
    }
  }

  @Test
  void exportsRefuseWhatDoesNotFit() {
    Conversion.Result r = new Conversion.Result();
    r.dac = new byte[31 * 0x4000];
    assertEquals("Sample DAC exceeds cartridge capacity.", assertThrows(IOException.class,
        () -> Exporter.export(r, dir.resolve("x.cpr"), true, null, s -> { })).getMessage());
    r.dac = new byte[0x4000];
    assertEquals("Sample DAC needs a Plus/GX4000 CPR cartridge. Select CPR instead of DSK.", assertThrows(IOException.class,
        () -> Exporter.export(r, dir.resolve("x.dsk"), false, null, s -> { })).getMessage());
    Conversion.Result h = new Conversion.Result();
    h.hq = new byte[HqDac.CAPACITY + 1];
    assertEquals("HQ sample must fit 4 MB.", assertThrows(IOException.class,
        () -> Exporter.exportFiles(h, dir.resolve("hq"), s -> { })).getMessage());
  }
}
