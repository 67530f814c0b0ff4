/*
 * Renders a SID tune into a 4-bit stereo sample stream at RATE and exports it as a folder of 16 KB
 * RAM banks with a CPC player. capture sets up the emulated machine, runs init once, then calls
 * the play routine once per timer or frame interval. Meanwhile the machine's audio hook feeds each
 * mixed left/right pair to a StereoResampler until it is full, and the result is then optionally
 * centered and packed two nibbles per byte. export reads that packed array from the Result, writes
 * player sources with generated constants and a bank port table, assembles them, and writes
 * CODE.BIN, one SAMP file per bank, a BASIC loader and a README.
 */
package ixvetec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import jemu.core.cpu.MC6502;
import jemu.core.device.sound.SID;
import jemu.system.c64.SIDFile;

final class HqDac {
  static final String PROFILE = "HQ DAC (4 MB, stereo)";
  static final int CAPACITY = 4 * 1024 * 1024;
  /**
   * RATE equals 1,000,000 / 74, so CAPACITY bytes last 4194304 / 13513.51 ≈ 310.38 seconds, the
   * figure logged when a capture is cut short.
   */
  static final double RATE = 13513.513513513513;

  static Conversion.Result capture(Path input, SIDFile sid, int subtune, int playSeconds,
                                   Consumer<String> log, IntConsumer progress) throws Exception {
    // subtune is 1-based here and is handed to init as A = subtune - 1.
    if (subtune < 1 || subtune > sid.getSongs()) throw new IOException("Invalid subtune.");
    int secondAddress = Conversion.secondAddress(input);
    if (sid.isRSID() && secondAddress != 0) throw new IOException("Dual-chip RSID is not supported.");
    // A value of 2 in flag bits 2–3 selects the 1022727 Hz clock and, further down, a 60 Hz call
    // rate; any other value gives 985248 Hz and 50 Hz.
    int clock = ((sid.getFlags() >> 2) & 3) == 2 ? SID.NTSC_CLOCK : SID.PAL_CLOCK;
    // RSID tunes get a RsidMachine that owns its own CPU and is driven by step(); all others use a
    // plain Memory driven by direct init and play calls.
    Conversion.Memory machine = sid.isRSID() ? new RsidMachine(sid, clock, subtune)
        : new Conversion.Memory(clock, ((sid.getFlags() >> 4) & 3) != 1);
    machine.stereo(((sid.getFlags() >> 4) & 3) != 1);
    // Only non-RSID images are copied into RAM at the load address; the RsidMachine receives the
    // SIDFile in its constructor instead.
    if (!sid.isRSID()) System.arraycopy(sid.getData(), 0, machine.ram,
        sid.getLoadAddress(), sid.getDataLength());
    if (secondAddress != 0) {
      // The second chip gets its own Memory, configured from flag bits 6–7 (or bits 4–5 when those
      // are unset) the way bits 4–5 configure the first, and the audio hook below averages the two.
      machine.second = new Conversion.Memory(clock, Conversion.secondModern(sid));
      machine.secondAddress = secondAddress;
      machine.second.stereo(Conversion.secondModern(sid));
    }
    MC6502 cpu = sid.isRSID() ? ((RsidMachine) machine).cpu : new MC6502(clock);
    if (!sid.isRSID()) {
      cpu.setMemoryDevice(machine);
      cpu.setA(subtune - 1);
      cpu.setFlags(0x34);
      // init runs with A = subtune - 1 and status 0x34; an init address of 0 falls back to the
      // load address.
      Conversion.call(cpu, machine, sid.getInitAddress() == 0 ? sid.getLoadAddress() : sid.getInitAddress());
    }
    int play = sid.getPlayAddress();
    // A play address of 0 on a non-RSID tune means init installed an interrupt handler, so the
    // little-endian vector at 0xFFFE/0xFFFF is read after init, then 0x314/0x315, and irq tells
    // invoke to call it as an interrupt.
    boolean irq = !sid.isRSID() && play == 0;
    if (irq) {
      play = (machine.ram[0xFFFE] & 255) | ((machine.ram[0xFFFF] & 255) << 8);
      if (play == 0) play = (machine.ram[0x314] & 255) | ((machine.ram[0x315] & 255) << 8);
      if (play == 0) throw new IOException("No IRQ handler installed.");
    }
    // Example: 600 seconds × 13513.51 = 8108108 samples, capped to 4194304; 60 seconds gives
    // 810810.
    int samples = (int) Math.min(CAPACITY, Math.floor(playSeconds * RATE));
    StereoResampler resampler = new StereoResampler(samples);
    // Each side of the second chip is averaged with the matching side of the first, which keeps
    // the mix within one chip's range.
    machine.audio = mem -> {
      double a = mem.stereoLeft.sample16();
      double c = mem.stereoRight.sample16();
      if (mem.second != null) {
        a = (a + mem.second.stereoLeft.sample16()) * 0.5;
        c = (c + mem.second.stereoRight.sample16()) * 0.5;
      }
      resampler.add(a, c);
    };
    log.accept(String.format(Locale.ROOT, "HQ stereo %.3f Hz: A + 0.75 B left, 0.75 B + C right; "
        + "4-MB RAM folder export.", RATE));
    log.accept("Each sample byte: low nibble left/AY A, high nibble right/AY C; "
        + "Stereo uses A/C; single-sided captures are centered on B after analysis. "
        + "Pure D418 digis retain their shared mono signal.");
    if (playSeconds * RATE > CAPACITY) {
      log.accept(String.format(Locale.ROOT, "4-MB capacity limits capture to %.2f seconds.",
          310.378496));
    }
    // Each subtune has one speed bit, and subtunes past 32 all share bit 31; a set bit takes the
    // interval from the CIA timer latch.
    boolean cia = ((sid.getSpeedFlags() >> Math.min(31, subtune - 1)) & 1L) != 0;
    long cycles = 0;
    while (!resampler.full()) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      if (machine instanceof RsidMachine) ((RsidMachine) machine).step();
      else {
        // The latch is read again before every call, so a tune that reprograms its timer changes
        // its rate. Example: latch 0x4CC7 = 19655 gives 19656 cycles; without the speed bit,
        // 985248 / 50 rounds to 19705.
        int interval = cia ? ((machine.ram[0xDC04] & 255) | ((machine.ram[0xDC05] & 255) << 8)) + 1
            : (int) Math.round(clock / (((sid.getFlags() >> 2) & 3) == 2 ? 60.0 : 50.0));
        if (interval < 500) throw new IOException("Extreme CIA rate is not supported.");
        long used = Conversion.invoke(cpu, machine, play, irq);
        // The rest of the interval is advanced after the play routine; if the routine overran the
        // interval, nothing is advanced.
        machine.advance((int) Math.max(0L, interval - used));
        cycles += Math.max(interval, used);
      }
      // Progress is reported about once per RATE output samples (one second of audio) and scaled
      // to at most 90; 100 is sent only after packing.
      if (resampler.size - resampler.report >= Math.max(1, (int) RATE)) {
        resampler.report = resampler.size;
        progress.accept(Math.min(90, (int) ((long) resampler.size * 90 / samples)));
      }
    }
    // Centering has to run before quantize, because it rewrites the left/right arrays that
    // quantize reads.
    boolean centered = resampler.centerSingleSide(log);
    byte[] packed = resampler.quantize();
    Conversion.Result result = new Conversion.Result();
    result.sid = sid;
    result.profile = PROFILE;
    result.hq = packed;
    result.hqCentered = centered;
    result.sampleRate = RATE;
    result.packed = packed;
    // The array is zero-filled, with 11 bytes per fiftieth of a second of audio; a full 4 MB gives
    // ceil(310.38 × 50) = 15519 frames, or 170709 bytes.
    result.frames = new byte[11 * (int) Math.ceil(packed.length / RATE * 50)];
    result.sourceHz = RATE;
    log.accept(String.format(Locale.ROOT, "HQ stereo: %.2f seconds, %d packed bytes / %d RAM banks.",
        packed.length / RATE, packed.length, (packed.length + 16383) / 16384));
    progress.accept(100);
    return result;
  }

  /**
   * Resamples input pairs, taken as 44100 per second, down to RATE with a 49-tap Hann-windowed
   * sinc until capacity outputs exist. Input is held in a 128-slot ring indexed by input & 127,
   * next is the fractional input position of the next output, and report holds the size at the
   * last progress report.
   */
  static final class StereoResampler {
    final double[] left;
    final double[] right;
    final double[][] ring = new double[2][128];
    long input;
    int size;
    int report;
    double next;

    StereoResampler(int capacity) {
      left = new double[capacity];
      right = new double[capacity];
    }

    boolean full() {
      return size == left.length;
    }

    void add(double a, double c) {
      if (full()) return;
      ring[0][(int) (input & 127)] = a;
      ring[1][(int) (input & 127)] = c;
      long index = input++;
      // An output is made only once input up to next + 24 has arrived, so every right-hand tap is
      // present; output 1 sits at 3.263 and waits for input index 27.
      while (!full() && index >= next + 24) {
        double fc = 0.14095728381442668;
        double sum = 0;
        double outA = 0;
        double outC = 0;
        // Taps run from floor(next) - 24 to floor(next) + 24, and x is each tap's distance from
        // the exact fractional position.
        int center = (int) Math.floor(next);
        for (int i = center - 24; i <= center + 24; i++) {
          double x = i - next;
          if (Math.abs(x) > 24) continue;
          double win = 0.5 + 0.5 * Math.cos(Math.PI * x / 24);
          // At x = 0 the sinc is set to 1, which avoids 0/0.
          double sinc = Math.abs(2 * fc * x) < 1e-10 ? 1
              : Math.sin(Math.PI * (2 * fc * x)) / (Math.PI * (2 * fc * x));
          double coeff = sinc * win;
          // All coefficients enter sum, so a constant input comes out unchanged; taps before input
          // 0 act as zero.
          sum += coeff;
          // The oldest tap lies at most about 52 inputs behind index, well within the 128 ring
          // slots.
          if (i >= 0 && index - i < 128) {
            outA += ring[0][i & 127] * coeff;
            outC += ring[1][i & 127] * coeff;
          }
        }
        left[size] = outA / sum;
        right[size] = outC / sum;
        // Output k sits at input position k × 44100 / RATE = k × 3.2634.
        next = ++size * 44100.0 / RATE;
      }
    }

    /**
     * Makes both sides equal when only one side carries signal, and returns true when it did.
     * export then selects the centered channel setting and describes AY B routing.
     */
    boolean centerSingleSide(Consumer<String> log) {
      if (size < 2) return false;
      double sumA = 0;
      double sumC = 0;
      double sqA = 0;
      double sqC = 0;
      for (int i = 0; i < size; i++) {
        if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
        sumA += left[i]; sumC += right[i]; sqA += left[i] * left[i]; sqC += right[i] * right[i];
      }
      // These are sums of squared deviations (size × variance); the clamp at 0 absorbs rounding.
      double varianceA = Math.max(0, sqA - sumA * sumA / size);
      double varianceC = Math.max(0, sqC - sumC * sumC / size);
      double hot = Math.max(varianceA, varianceC);
      double cold = Math.min(varianceA, varianceC);
      // No centering if the louder side averages under 1 squared unit per sample, or if the
      // quieter side has more than 1e-8 of its energy; with size 1000 and hot = 5e6, cold must not
      // exceed 0.05.
      if (hot < size || cold > hot * 1e-8) return false;
      boolean useLeft = varianceA > varianceC;
      for (int i = 0; i < size; i++) {
        if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
        double value = useLeft ? left[i] : right[i];
        left[i] = right[i] = value;
      }
      log.accept("Only " + (useLeft ? "left (SID A)" : "right (SID C)")
          + " carries audio across this capture: routed to center / CPC AY B.");
      return true;
    }

    byte[] quantize() {
      // peak starts at 1.0, so quiet captures are not amplified, and one shared peak keeps the
      // left/right balance.
      double peak = 1.0;
      for (int i = 0; i < size; i++) {
        if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
        peak = Math.max(peak, Math.max(Math.abs(left[i]), Math.abs(right[i])));
      }
      byte[] packed = new byte[size];
      for (int i = 0; i < size; i++) {
        if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
        // Left goes in the low nibble and right in the high nibble; after centering, both nibbles
        // are the same.
        packed[i] = (byte) (level(left[i] / peak) | (level(right[i] / peak) << 4));
      }
      return packed;
    }
  }

  /**
   * Maps -1..1 onto 1638.5..31128.5 around 16383.5 and returns the index of the nearest
   * SampleDac.LEVELS entry; on equal distance the lower index wins.
   */
  static int level(double value) {
    double sample = 16383.5 + Math.max(-1, Math.min(1, value)) * 14745.0;
    int best = 0;
    double error = Double.MAX_VALUE;
    for (int i = 0; i < 16; i++) {
      double candidate = Math.abs(SampleDac.LEVELS[i] - sample);
      if (candidate < error) {
        error = candidate;
        best = i;
      }
    }
    return best;
  }

  /**
   * Builds the 16-bit port word for one of 256 16 KB banks. The high byte drops by one every 32
   * banks, bank bits 2–4 move to bits 3–5, bits 0–1 stay put, and 0xC4 is always set. Examples:
   * bank 0 gives 0x7FC4, bank 5 gives 0x7FCD, bank 32 gives 0x7EC4.
   */
  static int bankPort(int bank) {
    return ((127 - (bank >> 5)) << 8) | 0xC4 | ((bank & 0x1C) << 1) | (bank & 3);
  }

  /**
   * Refuses an empty or oversized hq array before creating anything. The player must be assembled
   * before CODE.BIN is written, and the bank files use the same 16384-byte split as the generated
   * constants.
   */
  static Path export(Conversion.Result result, Path dir, Consumer<String> log) throws Exception {
    if (result.hq == null || result.hq.length == 0 || result.hq.length > CAPACITY) {
      throw new IOException("HQ sample must fit 4 MB.");
    }
    Files.createDirectories(dir);
    int banks = (result.hq.length + 16383) / 16384;
    int lastBytes = result.hq.length - (banks - 1) * 16384;
    // Example: 20000 bytes give 2 banks, 3616 bytes in the last bank and 1808 pairs, rounded up
    // for an odd count.
    int lastPairs = (lastBytes + 1) / 2;
    String generated = "HQ_BANKS equ " + banks + "\n"
        + "HQ_LAST_PAIRS equ " + lastPairs + "\n"
        + "HQ_CHANNELS equ #" + (result.hqCentered ? "0909" : "0a08") + "\n";
    Path source = dir.resolve("_source");
    Files.createDirectories(source);
    Files.write(source.resolve("hq.asm"), Exporter.resource("hq.asm"));
    Files.write(source.resolve("hq_config.asm"), generated.getBytes("UTF-8"));
    StringBuilder table = new StringBuilder();
    // The table always covers all 256 banks, whatever the number of banks in use.
    for (int bank = 0; bank < 256; bank++) {
      table.append(String.format(Locale.ROOT, "dw #%04x\n", bankPort(bank)));
    }
    Files.write(source.resolve("hq_banks.asm"), table.toString().getBytes("UTF-8"));
    Exporter.assemble(null, source, "hq.asm", "program.raw", log);
    byte[] player = Files.readAllBytes(source.resolve("program.raw"));
    Files.write(dir.resolve("CODE.BIN"), binary("CODE.BIN", player, 0x9000));
    for (int bank = 0; bank < banks; bank++) {
      byte[] data = new byte[16384];
      // Space after the last sample byte is filled with 0x99.
      Arrays.fill(data, (byte) 0x99);
      System.arraycopy(result.hq, bank * 16384, data, 0,
          Math.min(16384, result.hq.length - bank * 16384));
      String name = String.format(Locale.ROOT, "SAMP%03d.BIN", bank);
      Files.write(dir.resolve(name), binary(name, data, 0x4000));
    }
    // The loader starts the player at &9000, then for each bank calls &9003 with k before loading
    // the SAMP file to &4000. The file name is built to match SAMP%03d: for k = 7, STR$ gives "
    // 7", MID$ gives "7", "0007" is cut to "007".
    String basic = "10 MEMORY &3FFF:MODE 1:PRINT\"IXVETEC HQ STEREO / 4MB RAM\"\r\n"
        + "11 LOCATE 1,23:PRINT\"By Demo Crew\"\r\n"
        + "12 LOCATE 1,24:PRINT\"For retroISTANBUL Wild Compo\"\r\n"
        + "13 LOCATE 1,2\r\n"
        + "20 LOAD\"CODE.BIN\",&9000:CALL &9000\r\n"
        + "30 FOR k=0 TO " + (banks - 1) + "\r\n"
        + "40 CALL &9003,k\r\n"
        + "50 a$=\"SAMP\"+RIGHT$(\"000\"+MID$(STR$(k),2),3)+\".BIN\"\r\n"
        + "60 LOAD a$,&4000:LOCATE 1,2:PRINT\"Loaded bank\";k\r\n"
        + "70 NEXT k:CALL &9000\r\n"
        + "80 LOCATE 1,3:PRINT\"Playing - ESC stops between banks\":CALL &9006\r\n"
        + "90 LOCATE 1,4:PRINT\"SPACE: replay / ESC: finish\"\r\n"
        + "100 a$=INKEY$:IF a$=CHR$(27) THEN END\r\n"
        + "110 IF a$=\" \" THEN GOTO 80 ELSE GOTO 100\r\n";
    Files.write(dir.resolve("DISC.BAS"), basic.getBytes("US-ASCII"));
    Files.write(dir.resolve("README.txt"),
        ("IXVETEC HQ stereo\n"
        + result.sid.getTitle() + " / " + result.sid.getAuthor()
        + "\nStart RUN\"DISC\" on a CPC/Plus with enough Dk'tronics-compatible "
        + "expansion RAM (up to 4 MB + 64K base).\n"
        + "Keep all files together on mass storage (e.g. M4/Symbiface/emu directory). "
        + "This is not a 180K floppy image.\n"
        + "Routing: " + (result.hqCentered ? "centered mono on AY B (A/C silent)"
        : "stereo on AY A/C (B silent)") + ".\nEach SAMP file: 128-byte AMSDOS header "
        + "+ 16384 RAM bytes. Low nibble: AY A/left. High nibble: AY C/right. "
        + "Identical nibbles in centered mode feed AY B instead. FF is valid sample data, not an end marker.\n"
        + "Rate: " + RATE + " Hz, samples: " + result.hq.length + ", banks: " + banks
        + ". Last bank is length-limited; no padded silence is played.\n"
        + "Esc is checked between banks (about 1.22 seconds). Returns to BASIC; Space replays without loading again.\n"
        + "SID panning: A + 0.75B / 0.75B + C, independently filtered. Pure D418 digis remain shared mono.\n"
        + "4-bit AY levels; HQ means higher sample rate and anti-alias resampling, "
        + "not 16-bit output.\n").getBytes("UTF-8"));
    log.accept("Exported HQ RAM player folder: " + dir);
    return dir;
  }

  /**
   * Offset 26 is set to loadAt first, then bytes 0–66 are summed into the word at 67; the checksum
   * has to be computed after that write.
   */
  static byte[] binary(String name, byte[] data, int loadAt) throws IOException {
    byte[] file = Exporter.amsdos(name, data, loadAt);
    Exporter.word(file, 26, loadAt);
    int sum = 0;
    for (int i = 0; i < 67; i++) sum += file[i] & 255;
    Exporter.word(file, 67, sum);
    return file;
  }
}
