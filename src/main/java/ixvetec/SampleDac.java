/*
 * Renders a SID tune to 8 kHz mono samples and packs them into a 16-kHz-per-bank AY volume DAC
 * cartridge. capture emulates the tune, collects 16-bit native samples through the Memory audio
 * callback, averages them down to RATE, trims long trailing silence, normalises to the peak and
 * maps each sample to one of sixteen AY volume steps. It returns a Result that export turns into a
 * CPR file. export splices a playback loop into the sample.asm template, assembles a boot loader
 * and player, draws a title screen, and writes bank 0 (boot plus player), bank 1 (screen) and then
 * one bank per 16384 DAC bytes.
 */
package ixvetec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import jemu.core.cpu.MC6502;
import jemu.core.device.sound.SID;
import jemu.system.c64.SIDFile;

final class SampleDac {
    /**
     * Output sample rate in Hz, so one DAC byte is played per 1/8000 second and 16384 bytes fill
     * 2.048 seconds.
     */
    static final int RATE = 8000;
    /**
     * Sixteen output levels on a 0 to 15 scale, one per volume step, rising from 0 to 15; only
     * used through LEVELS.
     */
    static final double[] CURVE = {
            0,0.291348135,0.377409018,0.405813687,0.599450675,0.741130694,
            1.12748913,2.08514534,2.36758984,4.09155413,5.64934768,6.96772717,
            8.8908217,10.8194095,12.9095903,15
    };
    /**
     * CURVE rescaled to the signed 16-bit range, indexed by volume step.
     */
    static final int[] LEVELS = new int[16];
    static final String PROFILE = "Sample DAC (8 kHz, mono)";

    static {
        // For example, CURVE[15] = 15 gives 32767 and CURVE[0] gives 0, so LEVELS spans 0 to
        // 32767.
        for (int i=0; i<16; i++)
            LEVELS[i] = (int)Math.round(CURVE[i] / 15 * 32767);
    }

    /**
     * Runs the whole capture and quantisation pipeline and reports progress 0 to 80 during
     * emulation and 100 when done; throws IOException for unsupported input, an invalid subtune or
     * silent output.
     */
    static Conversion.Result capture(Path input, SIDFile sid, int song,
                                     int seconds, Consumer<String> log,
                                     IntConsumer progress) throws Exception {
        // A non-zero value means a second SID chip mapped at that address.
        int second = Conversion.secondAddress(input);
        if (sid.isRSID() && second != 0)
            throw new IOException("Dual-chip RSID execution is not supported yet.");
        if (song < 1 || song > sid.getSongs()) throw new IOException("Invalid subtune.");
        if (sid.getEndAddress() > 0x10000)
            throw new IOException("SID payload exceeds C64 memory.");
        // cartridge capacity limits the capture length
        seconds = Math.min(seconds, 61);
        // PSID flag bits 2 and 3; value 2 selects the 1022727 Hz clock and 60 Hz frames, anything
        // else 985248 Hz and 50 Hz.
        int mode = sid.getFlags() >> 2 & 3;
        int clock = mode == 2 ? SID.NTSC_CLOCK : SID.PAL_CLOCK;
        Conversion.Memory m;
        MC6502 cpu;
        // RSID tunes run inside RsidMachine, which owns its own CPU, setup and cycle counter; the
        // PSID path below loads, initialises and drives the player itself.
        if (sid.isRSID()) {
            RsidMachine machine = new RsidMachine(sid, clock, song);
            m = machine;
            cpu = machine.cpu;
        } else {
            // The boolean argument comes from flag bits 4 and 5 for the first chip and bits 6 and
            // 7 for the second, which take the first chip's model when unset.
            m = new Conversion.Memory(clock, (sid.getFlags()>>4&3) != 1);
            System.arraycopy(sid.getData(), 0, m.ram, sid.getLoadAddress(), sid.getDataLength());
            if (second != 0) {
                m.second = new Conversion.Memory(clock, Conversion.secondModern(sid));
                m.secondAddress = second;
            }
            cpu = new MC6502(clock);
            cpu.setMemoryDevice(m);
            // A carries the zero-based subtune number into the init routine; flags 52 sets the
            // 6502 status register before the call.
            cpu.setA(song - 1); cpu.setX(0); cpu.setY(0); cpu.setFlags(52);
            // An init address of 0 means the code is entered at its load address.
            Conversion.call(cpu, m, sid.getInitAddress() == 0 ? sid.getLoadAddress() : sid.getInitAddress());
        }
        // A PSID play address of 0 means init installed an interrupt handler, which is then called
        // as an IRQ each period.
        boolean irq = !sid.isRSID() && sid.getPlayAddress()==0;
        int play = sid.getPlayAddress();
        if (irq) {
            // Reads the 6502 IRQ vector little-endian from 0xfffe/0xffff, falling back to the
            // vector at 0x314/0x315 if that is zero.
            play = m.ram[0xfffe]&255 | (m.ram[0xffff]&255)<<8;
            if (play==0) play = m.ram[0x314]&255 | (m.ram[0x315]&255)<<8;
            if (play==0) throw new IOException("The PSID init routine did not install an IRQ handler.");
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Called by Memory for every native sample; each 16-bit value is appended low byte first.
        // With a second chip both are averaged into one mono stream.
        m.audio = memory -> {
            int value = ((NativeSID)memory.sid).sample();
            if (memory.second != null) value = (value + ((NativeSID)memory.second.sid).sample()) / 2;
            pcm.write(value); pcm.write(value >> 8);
        };
        // Speed flags hold only 32 bits, so subtunes above 32 share the bit of subtune 32.
        int speedBit = Math.min(31, song - 1);
        // A set speed bit means the play period follows the timer A latch at 0xdc04/0xdc05 instead
        // of the fixed frame rate.
        boolean cia = (sid.getSpeedFlags() >>> speedBit & 1) != 0;
        long cycles = 0;
        log.accept("Capturing native " + (sid.isRSID() ? "RSID" :
                second == 0 ? "PSID" : "dual PSID mono mix") +
                " audio for 8-kHz mono AY DAC. Cartridge capacity limits capture to 61 seconds; CPR only.");
        log.accept("DAC captures the complete native chip mix; manual three-voice routing is not applied.");
        for (int slice=0; slice<seconds; slice++) {
            // Emulation runs in one-second slices of clock cycles, so progress is reported once
            // per emulated second.
            long target = (long)(slice + 1) * clock;
            if (m instanceof RsidMachine) {
                RsidMachine rsid = (RsidMachine)m;
                while (rsid.cycles < target) rsid.step();
            } else while (cycles < target) {
                // CIA timing uses the latch plus one cycle, e.g. a latch of 19655 gives a
                // 19656-cycle period; the rate is re-read each call because the play routine may
                // rewrite the latch.
                int rate = cia ? (m.ram[0xdc04]&255 | (m.ram[0xdc05]&255)<<8) + 1
                        : (int)Math.round(clock / (mode == 2 ? 60.0 : 50.0));
                // Periods under 500 cycles are rejected rather than emulated.
                if (rate < 500) throw new IOException("Extreme PSID CIA rate is outside this capture engine's supported range.");
                long spent = Conversion.invoke(cpu, m, play, irq);
                // Idle time after the play call fills the rest of the period. If the call took
                // longer than the period, no idle time is added and the cycle count advances by
                // the time actually spent.
                m.advance((int)Math.max(0, rate - spent));
                cycles += Math.max(rate, spent);
            }
            progress.accept((slice+1)*80/seconds);
        }
        byte[] source = pcm.toByteArray();
        // Native samples are taken as 44100 Hz, so each output sample averages 44100/8000 = 5.5125
        // inputs; the result is capped at seconds * RATE.
        int samples = (int)((long)(source.length / 2) * RATE / 44100);
        samples = Math.min(samples, seconds * RATE);
        double[] mono = new double[samples];
        double peak = 0;
        for (int i=0; i<samples; i++) {
            // Bin edges are rounded down, so bins alternate between 5 and 6 inputs: i = 0 covers 0
            // to 4, i = 1 covers 5 to 10.
            int a = (int)((long)i * 44100 / RATE);
            int b = (int)((long)(i + 1) * 44100 / RATE);
            double sum = 0;
            for (int j=a; j<b; j++) sum += (short)(source[j*2]&255 | source[j*2+1]<<8);
            mono[i] = sum / (b - a);
            peak = Math.max(peak, Math.abs(mono[i]));
        }
        // A peak below one sample unit means the capture was effectively all zero.
        if (peak < 1) throw new IOException("No native SID audio captured.");

        // Walks back from the last sample to the last one louder than 0.2 percent of the peak.
        int active = samples - 1;
        while (active > 0 && Math.abs(mono[active]) < peak * 0.002) active--;
        // Trims only when more than two seconds (16000 samples) are quiet, and keeps a quarter
        // second (2000 samples) after the last loud sample.
        if (samples - active > RATE * 2) {
            samples = Math.min(samples, active + RATE / 4);
            log.accept("Removed a trailing native-audio silence; playback loops the captured audio, not a confirmed song loop.");
        }
        // Maps a 0 to 255 amplitude to the nearest volume step in LEVELS; ties keep the lower
        // step.
        int[] nearest = new int[256];
        for (int i=0; i<256; i++) {
            // Targets span 16383.5 ± 14745, so i = 128 aims at 16383.5 and i = 0 at 1638.5,
            // leaving headroom at both ends of LEVELS.
            double wanted = 16383.5 + (i - 128) * 14745 / 128.0;
            double best = Double.MAX_VALUE;
            for (int j=0; j<16; j++) {
                double delta = Math.abs(LEVELS[j] - wanted);
                if (delta < best) { best = delta; nearest[i] = j; }
            }
        }
        // Rounds up to whole 16384-byte banks; e.g. 100000 samples become 7 banks, 114688 bytes.
        int paddedSize = (samples + 16383) / 16384 * 16384;
        byte[] dac = new byte[paddedSize];
        // Padding beyond the samples holds the mid-level step, the same step as a zero sample.
        Arrays.fill(dac, (byte)nearest[128]);
        for (int i=0; i<samples; i++) {
            // Normalised to the peak so the loudest sample reaches 1 or 255 and zero maps to 128;
            // the clamp guards rounding.
            int value = (int)Math.round(128 + mono[i] / peak * 127);
            dac[i] = (byte)nearest[Math.max(0, Math.min(255, value))];
        }
        Conversion.Result result = new Conversion.Result();
        result.sid = sid;
        result.profile = PROFILE;
        result.dac = dac;
        // packed and dac are the same array, so changing one changes the other.
        result.packed = dac;
        // Derived from the padded length at 50 per second, rounded up and multiplied by 11; e.g.
        // 16384 bytes give 103 * 11 = 1133 bytes, all zero.
        result.frames = new byte[(paddedSize * 50 + RATE - 1) / RATE * 11];
        result.sourceHz = RATE;
        result.loop = 0;
        log.accept(String.format(Locale.ROOT,
                "AY DAC: %.2f seconds, %d bytes; one volume channel B, identical left/right signal, no SID note conversion.",
                paddedSize / (double)RATE, paddedSize));
        progress.accept(100);
        return result;
    }

    /**
     * Writes the cartridge to output and its build files to a sibling directory named after output
     * with "_source" appended. Needs a Result whose dac length is a multiple of 16384.
     */
    static Path export(Conversion.Result r, Path output, boolean cpr, Consumer<String> log) throws Exception {
        if (!cpr) throw new IOException("Sample DAC needs a Plus/GX4000 CPR cartridge. Select CPR instead of DSK.");
        // capture always pads to whole banks, and at most 61 seconds is 488000 samples, which pads
        // to exactly 30 banks.
        int payloadBanks = r.dac.length / 16384;
        if (payloadBanks < 1 || payloadBanks > 30) throw new IOException("Sample DAC exceeds cartridge capacity.");
        Path src = output.toAbsolutePath().resolveSibling(output.getFileName() + "_source");
        Files.createDirectories(src);
        Files.write(src.resolve("sample.bin"), r.dac);

        String generated = Exporter.text(Exporter.resource("sample.asm"));
        // Everything from the sample: label up to sample_end: is replaced with a loop that reads
        // the next byte through HL and writes it to AY register 9, the channel B volume, followed
        // by 60 NOPs.
        int sampleStart = generated.indexOf("sample:\n"), sampleEnd = generated.indexOf("sample_end:\n");
        StringBuilder playback = new StringBuilder("sample:\n ld a,(hl)\n inc hl\n ld e,a\n ld a,9\n call ay\n");
        for (int i=0; i<60; i++) playback.append(" nop\n");
        generated = generated.substring(0, sampleStart) + playback + generated.substring(sampleEnd);
        // Where the template contains these sequences, register 8 is also zeroed beside register
        // 10, and the compared bank number becomes 130 plus the payload bank count, e.g. #85 for 3
        // banks and #a0 for 30.
        generated = generated.replace("ld a,10\n ld e,0",
                "ld a,8\n ld e,0\n call ay\n ld a,10\n ld e,0")
                .replace("cp #85", "cp #" + Integer.toHexString(130 + payloadBanks));
        Files.write(src.resolve("sample.asm"), generated.getBytes("UTF-8"));
        Exporter.assemble(null, src, "sample.asm", "program.raw", log);
        byte[] player = Files.readAllBytes(src.resolve("program.raw"));

        // The boot code copies the loader to #b000 and runs it from there. The loader copies
        // player.length bytes from #d000 to #2000, matching the player's offset 0x1000 in bank 0,
        // then copies a 16K block at #c000 and jumps to the player at #2000.
        String boot = "org 0\ndi\nld sp,#3ff0\n" +
                "ld hl,loader\nld de,#b000\nld bc,loader_end-loader\nldir\njp #b000\n" +
                "loader:\nld bc,#df80\nout (c),c\nld bc,#7f85\nout (c),c\n" +
                "ld bc,#7fc0\nout (c),c\n" +
                "ld hl,#d000\nld de,#2000\nld bc," + player.length + "\nldir\n" +
                "ld bc,#df81\nout (c),c\nld hl,#c000\nld de,#c000\n" +
                "ld bc,#4000\nldir\nld bc,#7f8d\nout (c),c\njp #2000\nloader_end:\n";
        Files.write(src.resolve("boot.asm"), boot.getBytes("UTF-8"));
        Exporter.assemble(null, src, "boot.asm", "boot.raw", log);
        // Bank 0 holds the boot code at offset 0 and the player at 0x1000.
        byte[] image0 = new byte[0x4000];
        byte[] bootBytes = Files.readAllBytes(src.resolve("boot.raw"));
        System.arraycopy(bootBytes, 0, image0, 0, bootBytes.length);
        System.arraycopy(player, 0, image0, 0x1000, player.length);

        // Bank 1 holds the title screen, with the tune title shortened to 18 characters.
        byte[] image1 = new byte[0x4000];
        byte[] font = Exporter.resource("assets/font.bin");
        Exporter.draw(image1, font, "IXVETEC / AY DAC", 24, 40, 2);
        Exporter.draw(image1, font, Exporter.cut(r.sid.getTitle(), 18), 16, 90, 2);
        Exporter.draw(image1, font, "8 KHZ / MONO AY DAC", 24, 130, 1);
        Exporter.draw(image1, font, "LOOP / RESET TO EXIT", 24, 160, 1);
        Exporter.draw(image1, font, "By Sample-Group", 100, 112, 1);
        Exporter.draw(image1, font, "For retroISTANBUL Wild Compo", 52, 148, 1);
        Files.write(src.resolve("screen.raw"), image1);

        ByteArrayOutputStream allBanks = new ByteArrayOutputStream();
        allBanks.write("AMS!".getBytes("US-ASCII"));
        // Each chunk is a cbNN tag, a little-endian 16384 size and one 16K bank. Banks 0 and 1 are
        // the images; bank i from 2 up holds DAC bytes (i-2)*16384 to (i-1)*16384.
        for (int i=0; i<payloadBanks + 2; i++) {
            allBanks.write(String.format(Locale.ROOT, "cb%02d", i).getBytes("US-ASCII"));
            Exporter.le32(allBanks, 0x4000);
            allBanks.write(i == 0 ? image0 : i == 1 ? image1 :
                    Arrays.copyOfRange(r.dac, (i - 2) * 0x4000, (i - 1) * 0x4000));
        }
        ByteArrayOutputStream cprFile = new ByteArrayOutputStream();
        // The RIFF header's size field counts the AMS! tag and all chunks that follow.
        cprFile.write("RIFF".getBytes("US-ASCII"));
        Exporter.le32(cprFile, allBanks.size());
        allBanks.writeTo(cprFile);
        Files.write(output, cprFile.toByteArray());
        Files.write(src.resolve("README.txt"), (
                "IXVETEC AY DAC\nTitle: " + r.sid.getTitle() + "\n" +
                RATE + " Hz, one AY channel B, equal left/right signal, CPU driven; no DMA.\n" +
                "CPR / Plus / GX4000, 64K. Loops captured audio; reset to exit.\n" +
                "No pause, scope display or Escape handling in this dedicated sample player.\n" +
                "Bank changes have a brief extra delay.\n").getBytes("UTF-8"));
        log.accept("Exported AY DAC cartridge: " + output);
        return output;
    }
}
