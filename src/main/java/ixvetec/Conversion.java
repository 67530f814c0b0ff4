/*
 * Converts a C64 SID tune into 50 Hz frames of 11 AY register bytes, then delta-encodes and packs
 * them. For PSID files, Memory serves as the 6502's 64 KB address space with the SID mapped at
 * $D400, and it also owns the chip clocks. invoke runs the init routine, then the play routine
 * once per timer or VBI tick. Every CPU step passes its cycles to Memory.advance, which clocks the
 * chips and adds a register sample to a FrameWindow about once a millisecond. Each 20 ms the
 * window yields the loudest sample per voice. A loop point comes from an incremental RAM hash, a
 * musical detector or a frame comparison. RSID files run continuously on RsidMachine instead.
 */
package ixvetec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import jemu.core.cpu.MC6502;
import jemu.core.device.Device;
import jemu.core.device.sound.SID;
import jemu.system.c64.SIDFile;

public final class Conversion {
    /**
     * Output of one conversion; fields that this file never assigns keep their defaults on the
     * PSID and RSID paths.
     */
    public static class Result {
        public SIDFile sid;
        /**
         * Concatenated frames of 11 bytes each: tone period low/high for voices 0-2 in bytes 0-5,
         * noise period in byte 6, mixer in byte 7 and levels in bytes 8-10.
         */
        public byte[] frames;
        /**
         * Delta-encoded and packed intro block followed by the packed loop block; introBytes is
         * the offset where the loop block begins.
         */
        public byte[] packed;
        public byte[] dac;
        public byte[] hq;
        public double sampleRate;
        public boolean hqCentered;
        /**
         * Frame index where playback restarts after the last frame.
         */
        public int loop;
        public int introBytes;
        public String profile;
        public double sourceHz;
        /**
         * Whole frames only; a 2,200-byte array gives 200, and any trailing partial frame is
         * dropped by the integer division.
         */
        public int count() { return frames.length / 11; }
    }

    /**
     * Memory device for the CPU that also clocks the chips, samples them into AY frames and keeps
     * a running hash of RAM for loop detection.
     */
    static class Memory extends Device {
        /**
         * Every write lands here, SID registers included, so map and mapSid read register values
         * from RAM and not from the chip.
         */
        final byte[] ram = new byte[65536];
        final SID sid;
        NativeSID stereoLeft, stereoRight;
        final int clock;
        Consumer<Memory> audio;
        /**
         * Cycles accumulated toward the next 44.1 kHz audio callback; the fractional part carries
         * over between calls.
         */
        double audioCycles;
        /**
         * When set, store keeps stateA and stateB current: two independently seeded XOR hashes
         * over all RAM except the stack page.
         */
        boolean trackState;
        long stateA, stateB;

        Memory(int clock, boolean modernSid) {
            super("IXVETEC capture");
            this.clock = clock;
            // Any sound player the chip created is disposed, because this class clocks and samples
            // the chip itself.
            sid = new NativeSID(clock, modernSid);
            if (sid.getSoundPlayer() != null) {
                sid.getSoundPlayer().dispose();
            }

            // Default CIA timer latch for about 60 Hz; for PAL, 985248 / 60 gives 16420, stored as
            // 16419, and convert adds the 1 back when reading $DC04/$DC05.
            int latch = clock / 60 - 1;
            ram[0xdc04] = (byte)latch;
            ram[0xdc05] = (byte)(latch >> 8);
            // Processor port direction and data registers at their usual C64 power-on values.
            ram[0] = 0x2f;
            ram[1] = 0x37;

            // Reflection reads the chip's private voice array and each voice's envelope field so
            // envelope() can skip string parsing; on any failure envelopeField stays null and the
            // text fallback is used.
            try {
                Field array = SID.class.getDeclaredField("voice");
                array.setAccessible(true); voices = (Object[])array.get(sid);
                envelopeField = voices[0].getClass().getDeclaredField("envelope");
                envelopeField.setAccessible(true);
            } catch (Exception error) {
                envelopeField = null;
            }
        }

        /**
         * Adds two chips that receive the same register writes and clock as the main chip; the
         * left and right instances get mirrored trailing constructor arguments.
         */
        void stereo(boolean modern) {
            stereoLeft = new NativeSID(clock, modern, 1.0, 0.75, 0.0);
            stereoRight = new NativeSID(clock, modern, 0.0, 0.75, 1.0);
        }

        /**
         * Keeps every chip on the same cycle count; a second Memory clocks its own chips
         * recursively, so dual-chip tunes stay in step.
         */
        void clockChips(int cycles) {
            sid.clock(cycles);
            if (stereoLeft != null) {
                stereoLeft.clock(cycles);
                stereoRight.clock(cycles);
            }
            if (second != null) {
                second.clockChips(cycles);
            }
        }

        /**
         * Second chip's Memory, used for its chip and RAM copy of registers; writes within 32
         * bytes of secondAddress are forwarded to it.
         */
        Memory second;
        int secondAddress;
        VoiceSelector selector;
        Object[] voices;
        Field envelopeField;
        /**
         * Collects a sample every millisecond of chip time; sampleCycles counts the cycles since
         * the last sample and persists across advance calls.
         */
        FrameWindow capture;
        int sampleCycles;
        boolean sidLike;
        boolean expressive;
        boolean noiseGate;

        /**
         * Returns the 0-255 envelope level of a voice. The reflective read is tried first and
         * disabled for good after one failure; otherwise two hex digits after "env=" in the voice
         * state text are parsed, so "env=A0" gives 160.
         */
        int envelope(int voice) {
            if (envelopeField != null) {
                try { return envelopeField.getInt(voices[voice]); }
                catch (Exception error) { envelopeField = null; }
            }
            String state = sid.getVoiceState(voice); int i = state.indexOf("env="); return Integer.parseInt(state.substring(i + 4, i + 6), 16);
        }

        /**
         * With a selector, both chips' frames are mapped and three voices chosen from them; for a
         * single chip the same frame is passed twice.
         */
        byte[] sample() {
            byte[] first = sidLike ? mapSid(this) : map(this);
            return selector == null ? first : selector.select(first, second == null ? first : sidLike ? mapSid(second) : map(second));
        }

        /**
         * In audio mode the chips run in steps that end on each sample boundary. With the PAL
         * clock that is about 22.34 cycles: from 0 the step is 23, leaving 0.66 after the
         * callback, so the next step is ceil(21.68) = 22. Math.max(1) guarantees progress when the
         * accumulator already sits at the threshold.
         */
        void advance(int cycles) {
            if (audio != null) {
                double cyclesPerSample = clock / 44100.0;
                while (cycles > 0) {
                    int step = Math.min(cycles, Math.max(1,
                        (int)Math.ceil(cyclesPerSample - audioCycles)));
                    clockChips(step);
                    cycles -= step; audioCycles += step;
                    if (audioCycles >= cyclesPerSample) {
                        audioCycles -= cyclesPerSample;
                        audio.accept(this);
                    }
                }
                return;
            }
            if (capture == null) { clockChips(cycles); return; }
            // One capture stride is clock/1000 cycles, 985 on PAL. Each step stops at the stride
            // boundary so samples land exactly there even when a CPU instruction's cycles span it.
            int stride = Math.max(1, clock / 1000);
            while (cycles > 0) {
                int step = Math.min(cycles, stride - sampleCycles);
                clockChips(step);
                cycles -= step; sampleCycles += step;
                if (sampleCycles >= stride) { capture.add(sample()); sampleCycles = 0; }
            }
        }

        /**
         * The second chip's window is checked first, since it can lie inside $D400-$D7FF, for
         * example $D420. The rest of that range reads the main chip's 32 ports, repeated every 32
         * bytes, and everything else reads RAM.
         */
        @Override public int readByte(int address) {
            address &= 0xffff;
            if (second != null && address >= secondAddress && address < secondAddress + 32) {
                return second.sid.readPort(address - secondAddress);
            }
            return address < 0xd400 || address >= 0xd800 ? ram[address] & 0xff : sid.readPort(address & 0x1f);
        }

        /**
         * Updates both hashes incrementally by XORing out the old cell and XORing in the new one.
         * Equal values would cancel, so they are skipped. The stack page is excluded because
         * invoke rewrites $01FD-$01FF on every call, which would stop repeated states from
         * matching.
         */
        void store(int address, int value) {
            int previous = ram[address] & 0xff;
            if (trackState && (address < 0x100 || address >= 0x200)
                    && previous != value) {
                stateA ^= cell(address, previous, 0L) ^ cell(address, value, 0L);
                stateB ^= cell(address, previous, 0x632be59bd9b4e019L)
                    ^ cell(address, value, 0x632be59bd9b4e019L);
            }
            ram[address] = (byte)value;
        }

        /**
         * Recomputes both hashes from scratch over the same cells that store tracks, then switches
         * on incremental tracking; convert calls it after init, so later states are compared
         * against the post-init RAM.
         */
        void startState() {
            stateA = stateB = 0;
            for (int address = 0; address < 65536; address++) {
                if (address >= 0x100 && address < 0x200) continue;
                int value = ram[address] & 0xff;
                stateA ^= cell(address, value, 0L);
                stateB ^= cell(address, value, 0x632be59bd9b4e019L);
            }
            trackState = true;
        }

        /**
         * Packs address and value into 24 bits, adds a constant and the seed, then mixes with two
         * multiply-xorshift rounds; the two seeds give independent 64-bit hashes that together
         * form a 128-bit key.
         */
        static long cell(int address, int value, long seed) {
            long z = ((long)address << 8 | value) + 0x9e3779b97f4a7c15L + seed;
            z = (z ^ z >>> 30) * 0xbf58476d1ce4e5b9L;
            z = (z ^ z >>> 27) * 0x94d049bb133111ebL;
            return z ^ z >>> 31;
        }

        /**
         * The write always reaches RAM first. A write to the second chip's window goes to the
         * second Memory at the matching $D4xx offset and returns without touching the main chip. A
         * write anywhere in $D400-$D7FF is also stored at $D400 + (address & 0x1f), so $D5E4
         * updates $D404 and the mapping functions see it.
         */
        @Override public int writeByte(int address, int value) {
            address &= 0xffff;
            value &= 0xff;
            store(address, value);
            if (second != null && address >= secondAddress && address < secondAddress + 32) {
                return second.writeByte(0xd400 + address - secondAddress, value);
            }
            if (address >= 0xd400 && address < 0xd800) {
                store(0xd400 + (address & 0x1f), value);
                sid.writePort(address & 0x1f, value);
                if (stereoLeft != null) {
                    stereoLeft.writePort(address & 0x1f, value);
                    stereoRight.writePort(address & 0x1f, value);
                }
            }
            return value;
        }
    }

    /**
     * Runs a subroutine that ends with RTS.
     */
    static long call(MC6502 cpu, Memory memory, int address) throws Exception {
        return invoke(cpu, memory, address, false);
    }

    static long invoke(
            MC6502 cpu, Memory memory, int address, boolean interruptFrame
    ) throws Exception {
        cpu.setSP(interruptFrame ? 0xfc : 0xfd);
        memory.ram[0x01ff] = (byte)0xff;
        int target = interruptFrame ? 0xfff0 : 0xffef;
        memory.ram[0x01fe] = (byte)target;
        if (interruptFrame) {
            memory.ram[0x01fd] = (byte)((cpu.getFlags() | 0x20) & ~0x10);
            cpu.setFlags(cpu.getFlags() | 0x04);
        }
        cpu.setPC(address);
        long cycles = 0; int safety = 0;
        while (cpu.getPC() != 0xfff0) {
            // Caps a call at 200,000 instructions so code that loops forever or waits for an
            // interrupt ends with an error.
            if (safety++ > 200_000) {
                throw new IOException("SID routine does not return (IRQ/ROM-dependent tune unsupported).");
            }
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            long before = cpu.getCycles();
            cpu.step();
            int delta = (int)(cpu.getCycles() - before);
            // Each instruction's cycles go to the chips at once, so register writes and
            // millisecond samples stay in order.
            memory.advance(delta);
            cycles += delta;
        }
        return cycles;
    }

    public static SIDFile inspect(Path input) throws Exception {
        SIDFile sid = new SIDFile();
        sid.load(input.toString());
        return sid;
    }

    public static int chipCount(Path input) throws IOException {
        return secondAddress(input) == 0 ? 1 : 2;
    }

    /**
     * Reads the header directly: the version is big-endian at offset 4. Byte $7A gives the second
     * chip address for v3 and later; a nonzero byte $7B for v4 and later is rejected. Valid values
     * are even and in $42-$7E or $E0-$FE, mapped as $D000 + value*16, so $42 gives $D420 and $E0
     * gives $DE00. Returns 0 for a single chip.
     */
    static int secondAddress(Path input) throws IOException {
        byte[] data = Files.readAllBytes(input);
        int version = data.length > 5
            ? ((data[4] & 0xff) << 8) | (data[5] & 0xff) : 0;
        if (version >= 4 && data.length >= 0x7c && data[0x7b] != 0) {
            throw new IOException("Triple-SID is not supported yet.");
        }
        int byteValue = version >= 3 && data.length >= 0x7c
            ? data[0x7a] & 0xff : 0;
        if (byteValue == 0) return 0;
        if ((byteValue & 1) != 0
                || !((byteValue >= 0x42 && byteValue <= 0x7e)
                || (byteValue >= 0xe0 && byteValue <= 0xfe))) {
            throw new IOException("Invalid second SID address in PSID header.");
        }
        return 0xd000 + (byteValue << 4);
    }

    /**
     * The second chip's model bits 6-7 are read like bits 4-5: only 1 is the older model. Bits 6-7
     * equal to 0 mean unknown, and the second chip is then the same model as the first.
     */
    static boolean secondModern(SIDFile sid) { int model = sid.getFlags() >> 6 & 3; return (model == 0 ? sid.getFlags() >> 4 & 3 : model) != 1; }

    public static Result convert(
            Path input, int song, int seconds, String profile,
            Consumer<String> log, IntConsumer progress
    ) throws Exception {
        // Defaults to the first chip's three voices with manual selection.
        return convert(input, song, seconds, profile, new int[] {0, 1, 2},
            false, log, progress);
    }

    public static Result convert(
            Path input, int song, int seconds, String profile, int[] selected,
            boolean automatic, Consumer<String> log, IntConsumer progress
    ) throws Exception {
        if (seconds < 1) throw new IOException("Capture duration must be positive.");
        SIDFile sid = inspect(input);
        // Profile names for the DAC exporters hand the whole conversion to those classes, before
        // any PSID or RSID handling.
        if ("HQ DAC (4 MB, stereo)".equals(profile)) return HqDac.capture(input, sid, song, seconds, log, progress);
        if ("Sample DAC (8 kHz, mono)".equals(profile) || "Sample DAC (8 kHz)".equals(profile) || "Sample DAC (6 kHz)".equals(profile)) return SampleDac.capture(input, sid, song, seconds, log, progress);
        if (sid.isRSID()) return convertRsid(input, sid, song, seconds, profile, selected, automatic, log, progress);
        int secondAddress = secondAddress(input);
        if (selected.length != 3) throw new IOException("Select three SID voices.");
        // Indexes 0-2 are the first chip's voices and 3-5 the second's; Set.add returning false
        // catches duplicates.
        Set<Integer> unique = new HashSet<>(); int available = secondAddress == 0 ? 3 : 6;
        for (int index : selected) if (index < 0 || index >= available || !unique.add(index)) throw new IOException("Select three different available SID voices.");
        if (song < 1 || song > sid.getSongs()) throw new IOException("Invalid subtune.");
        // Flags bits 2-3 equal to 2 mean NTSC; every other value runs as PAL. PAL VBI ticks are
        // 19705 cycles (985248 / 19705 is about 50.0 Hz), and NTSC ticks are 1022727 / 60, rounded
        // to 17045.
        boolean pal = ((sid.getFlags() >> 2) & 3) != 2;
        int clock = pal ? SID.PAL_CLOCK : SID.NTSC_CLOCK;
        int fallbackCycles = pal ? 19705 : (int)Math.round(clock / 60.0);
        // Chip model bits 4-5 select the older model only when they equal 1; secondModern reads the
        // second chip's bits 6-7.
        Memory memory = new Memory(clock, ((sid.getFlags() >> 4) & 3) != 1);
        if (sid.getEndAddress() > 0x10000) throw new IOException("SID payload exceeds C64 memory.");
        System.arraycopy(sid.getData(), 0, memory.ram, sid.getLoadAddress(), sid.getDataLength());
        memory.selector = new VoiceSelector(selected, automatic && secondAddress != 0);
        if (secondAddress != 0) {
            memory.second = new Memory(clock, secondModern(sid)); memory.secondAddress = secondAddress;
            memory.selector = new VoiceSelector(selected, automatic); log.accept(String.format("Dual SID at $D400 / $%04X: %s", secondAddress, automatic ? "automatic 6-to-3 reduction" : Arrays.toString(selected)));
        }
        MC6502 cpu = new MC6502(clock);
        cpu.setMemoryDevice(memory);
        // A carries the zero-based subtune number into init.
        cpu.setA(song - 1); cpu.setX(0); cpu.setY(0); cpu.setFlags(0x34);
        // An init address of 0 means the routine starts at the load address.
        call(cpu, memory, sid.getInitAddress() == 0 ? sid.getLoadAddress() : sid.getInitAddress());
        int playAddress = sid.getPlayAddress();
        boolean interruptPlayer = playAddress == 0;
        if (interruptPlayer) {
            // Without a play address the init routine installs an IRQ handler;
            // call it with an RTI stack frame instead of an RTS frame.
            playAddress = (memory.ram[0xfffe] & 0xff)
                | ((memory.ram[0xffff] & 0xff) << 8);
            // The $0314/$0315 vector is used only when the hardware IRQ vector at $FFFE is still
            // zero after init.
            if (playAddress == 0) playAddress = (memory.ram[0x0314] & 0xff)
                | ((memory.ram[0x0315] & 0xff) << 8);
            if (playAddress == 0) throw new IOException(
                "The PSID init routine did not install an IRQ handler.");
            log.accept(String.format(
                "Installed IRQ handler $%04X (RTI stack)", playAddress));
        }
        // One speed bit per subtune; songs beyond 32 all use bit 31. A set bit takes the tick
        // length from the CIA latch, reread each tick because the tune may change it.
        boolean cia = ((sid.getSpeedFlags() >>> Math.min(31, song - 1)) & 1) != 0;
        // nextAy is the time in seconds at which the next 50 Hz output frame is due.
        double sidSeconds = 0.0, nextAy = 0.02; int loopStart = 0;
        boolean loopFound = false; FrameWindow window = new FrameWindow(); memory.capture = window;
        memory.expressive = "SID Expressive".equals(profile);
        memory.noiseGate = "SID Noise Gate".equals(profile);
        memory.sidLike = "SID-like".equals(profile) || memory.expressive
                || memory.noiseGate;
        if (memory.second != null) {
            memory.second.sidLike = memory.sidLike;
            memory.second.expressive = memory.expressive;
            memory.second.noiseGate = memory.noiseGate;
        }
        // Hashing starts after init, so the first play tick is compared against the initialized
        // RAM.
        memory.startState();
        // Maps each RAM hash to the output frame count when it was first seen.
        Map<StateKey, Integer> seen = new HashMap<>();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // With the default latch this is 985248 / (16419 + 1) = 60.0 Hz on PAL.
        double sourceHz = (double)clock / ((cia ? ((memory.ram[0xdc04] & 0xff)
                | ((memory.ram[0xdc05] & 0xff) << 8)) + 1 : fallbackCycles));
        MusicalLoopDetector phrase = new MusicalLoopDetector(sourceHz);
        MusicalLoopDetector.Match match = null;
        log.accept(String.format(Locale.ROOT,
                "JEMU 6502 + SID: %s, %.3f Hz; output 50 Hz",
                cia ? "CIA timer" : (pal ? "PAL VBI" : "NTSC VBI"), sourceHz));
        int sidSteps = 0;
        while (sidSeconds < seconds) {
            int nominalCycles = cia ? ((memory.ram[0xdc04] & 0xff)
                | ((memory.ram[0xdc05] & 0xff) << 8)) + 1 : fallbackCycles;
            // Ticks shorter than 500 cycles, above about 2 kHz on PAL, are rejected.
            if (nominalCycles < 500)
                throw new IOException("Extreme CIA rate is outside this exporter\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2s supported range.");
            long used = invoke(cpu, memory, playAddress, interruptPlayer);
            // Pads the rest of the tick so the chips advance a full tick even when play returns
            // early; a play call longer than the tick adds nothing.
            memory.advance((int)Math.max(0, nominalCycles - used));
            StateKey key = new StateKey(memory.stateA, memory.stateB);
            Integer previous = seen.get(key);
            // A repeated RAM state counts as a loop only when more than 100 output frames (2 s)
            // lie between the two sightings; the frame index at the first sighting becomes the
            // loop start.
            if (previous != null && frames.size() / 11 - previous > 100) {
                loopFound = true; loopStart = previous;
                break;
            }
            if (previous == null) seen.put(key, frames.size() / 11);
            // The end-of-tick sample also enters the window, so every output frame has at least
            // one sample.
            byte[] current = memory.sample();
            window.add(current);
            sidSeconds += nominalCycles / (double)clock;
            // Emits each 20 ms frame whose deadline has passed; the 1e-9 absorbs rounding. At 60
            // Hz, tick 2 (33.3 ms) emits the 20 ms frame and tick 3 (50 ms) the 40 ms frame, so 60
            // ticks give 50 frames. Below 50 Hz one tick can emit two frames, and the second take
            // finds the window empty and copies current.
            while (nextAy <= sidSeconds + 1.0e-9) {
                frames.write(window.take(current));
                nextAy += 0.02;
            }
            match = phrase.add(MusicalLoopDetector.event(memory, nominalCycles),
                frames.size() / 11);
            if (match != null) {
                loopStart = match.start;
                loopFound = true;
                log.accept(String.format(Locale.ROOT,
                        "Musical loop %.2f -> %.2f s, confirmed by two further complete SID-register periods",
                        loopStart / 50.0, match.end / 50.0));
                break;
            }
            // Progress is reported every 100 ticks and capped at 99 until packing is done.
            if (sidSteps++ % 100 == 0) {
                progress.accept(Math.min(99, (int)(sidSeconds * 100 / seconds)));
            }
        }
        if (frames.size() == 0) throw new IOException("No AY frames captured.");
        if (!loopFound) {
            // Fall back to searching for a loop in the exported AY frames.
            match = FrameLoopDetector.find(frames.toByteArray());
            if (match != null) {
                loopStart = match.start;
                loopFound = true;
                log.accept(String.format(Locale.ROOT,
                        "Musical AY loop %.2f -> %.2f s (three cycles, " +
                                ">=95%% agreement per voice, 40-ms tolerance)",
                        loopStart / 50.0, match.end / 50.0));
            }
        }
        Result result = new Result(); result.sid = sid; result.frames = frames.toByteArray();
        // Frames past the confirmed loop end are dropped so the loop block ends exactly where the
        // repeat begins.
        if (match != null && match.end > 0) result.frames = Arrays.copyOf(result.frames, match.end * 11);
        result.loop = loopStart; result.profile = profile; result.sourceHz = sourceHz;
        if (!loopFound) log.accept("No confirmed state/register loop found within the limit; playback repeats the complete capture.");
        if ("Metal".equals(profile)) metal(result.frames);
        // Intro and loop are delta-encoded separately, so each block starts with a full frame and
        // the loop block decodes on its own from its first byte.
        byte[] intro = pack(delta(result.frames, 0, loopStart));
        byte[] loop = pack(delta(result.frames, loopStart, result.count()));
        result.introBytes = intro.length;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        packed.write(intro); packed.write(loop); result.packed = packed.toByteArray();
        progress.accept(100);
        log.accept(String.format(Locale.ROOT, "%.2f seconds, loop frame %d; %d -> %d bytes", result.count() / 50.0, loopStart, result.frames.length, result.packed.length));
        return result;
    }

    static Result convertRsid(
        Path input, SIDFile sid, int song, int seconds, String profile,
        int[] selected, boolean automatic, Consumer<String> log,
        IntConsumer progress
    ) throws Exception {
        // RSID conversion supports only one chip, so only voices 0-2 are accepted.
        if (song < 1 || song > sid.getSongs()) throw new IOException("Invalid subtune.");
        if (secondAddress(input) != 0)
            throw new IOException("Dual-chip RSID execution is not supported yet.");
        if (selected.length != 3 || selected[0] < 0 || selected[0] > 2
                || selected[1] < 0 || selected[1] > 2 || selected[2] < 0
                || selected[2] > 2 || selected[0] == selected[1]
                || selected[0] == selected[2] || selected[1] == selected[2])
            throw new IOException("Select three different available SID voices.");
        int clock = ((sid.getFlags() >> 2) & 3) == 2 ? SID.NTSC_CLOCK : SID.PAL_CLOCK;
        RsidMachine machine = new RsidMachine(sid, clock, song);
        // When the detector matches, its software voices supply the voice state and can end the
        // capture early.
        if (TristarSoftSynth.matches(sid)) {
            machine.softwareVoices = new TristarSoftSynth(log);
            log.accept("Recognized THCM four-channel sample player: original note/sample state -> three AY voices (automatic reduction), no DAC.");
        }
        machine.selector = new VoiceSelector(selected, false);
        machine.expressive = "SID Expressive".equals(profile);
        machine.noiseGate = "SID Noise Gate".equals(profile);
        machine.sidLike = "SID-like".equals(profile) || machine.expressive
                || machine.noiseGate;
        machine.capture = new FrameWindow();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        log.accept("RSID sample/digital effects remain an approximation in the 50-Hz AY export; Original SID preview uses the native SID output.");
        log.accept("RSID: continuous RAM execution with CIA timers/NMI and raster IRQ; no C64 ROM boot.");
        // Runs the machine continuously instead of calling a play routine per tick.
        for (int frame = 0; frame < seconds * 50L; frame++) {
            // Integer cycle targets avoid drift: on PAL, frame 0 ends at 19704 and frame 1 at
            // 39409.
            long target = (frame + 1L) * clock / 50L;
            while (machine.cycles < target) machine.step();
            // Takes the frame from the capture window, using the current register sample when the
            // window is empty.
            frames.write(machine.capture.take(machine.sample()));
            if (machine.softwareVoices != null && machine.softwareVoices.stopped(machine)) {
                log.accept("Original software player reached its stop command.");
                break;
            }
            if (frame % 50 == 0) progress.accept(Math.min(99, frame * 100 / (seconds * 50)));
        }
        if (machine.sidWrites == 0)
            throw new IOException("RSID did not write SID registers within the capture limit.");
        Result result = new Result(); result.sid = sid;
        result.frames = frames.toByteArray(); result.loop = 0;
        result.profile = profile;
        // Source rate is NMI edges per requested second when NMIs occurred; otherwise clock
        // divided by cycles per raster frame.
        result.sourceHz = machine.nmiEdges > 0
            ? (double)machine.nmiEdges / seconds
            : ((double)clock / (machine.lineCycles * machine.lines));
        // Only frame comparison finds the loop here; without a match the loop starts at frame 0
        // and the whole capture repeats.
        MusicalLoopDetector.Match match = FrameLoopDetector.find(result.frames);
        if (match != null) {
            result.loop = match.start;
            result.frames = Arrays.copyOf(result.frames, match.end * 11);
            log.accept("RSID AY loop confirmed by frame comparison.");
        } else log.accept("No confirmed RSID AY loop; playback repeats the complete capture.");
        if ("Metal".equals(profile)) metal(result.frames);
        byte[] intro = pack(delta(result.frames, 0, result.loop));
        byte[] loop = pack(delta(result.frames, result.loop, result.count()));
        result.introBytes = intro.length;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        packed.write(intro); packed.write(loop); result.packed = packed.toByteArray();
        log.accept(String.format(Locale.ROOT,
            "RSID: %d SID writes, %d NMI edges; %d frames, %d packed bytes",
            machine.sidWrites, machine.nmiEdges, result.count(), result.packed.length));
        progress.accept(100);
        return result;
    }

    /**
     * HashMap key for the two RAM hashes; equality needs both 64-bit values, and hashCode folds
     * all 128 bits into 32 by XOR.
     */
    static final class StateKey {
        final long stateA, stateB;
        StateKey(long stateA, long stateB) {
            this.stateA = stateA; this.stateB = stateB;
        }
        @Override public int hashCode() {
            return (int)(stateA ^ (stateA >>> 32) ^ stateB
                ^ (stateB >>> 32));
        }
        @Override public boolean equals(Object object) {
            return object instanceof StateKey
                && ((StateKey)object).stateA == stateA
                && ((StateKey)object).stateB == stateB;
        }
    }

    /**
     * Merges the millisecond samples of one output frame. Per voice it keeps the loudest sample,
     * with later samples winning ties. It copies that sample's period, level and the voice's tone
     * and noise mixer bits (bits v and 3+v). The noise period comes from the loudest voice whose
     * noise is enabled.
     */
    static final class FrameWindow {
        byte[] selected; int[] peaks = {-1, -1, -1};
        int noisePeak = -1, noisePeriod = 31;
        void add(byte[] frame) {
            // Registers not chosen per voice keep the values of the first sample in the window.
            if (selected == null) selected = frame.clone();
            for (int voice = 0; voice < 3; voice++) {
                int amplitude = frame[8 + voice] & 15;
                if (amplitude >= peaks[voice]) {
                    peaks[voice] = amplitude;
                    selected[voice * 2] = frame[voice * 2];
                    selected[voice * 2 + 1] = frame[voice * 2 + 1];
                    selected[8 + voice] = frame[8 + voice];
                    int mask = (1 << voice) | (8 << voice);
                    selected[7] = (byte)((selected[7] & ~mask) | (frame[7] & mask));
                }
                if ((frame[7] & (8 << voice)) == 0 && amplitude >= noisePeak) {
                    noisePeak = amplitude;
                    noisePeriod = frame[6] & 31;
                }
            }
        }
        /**
         * Hands over the merged array itself and clears the window; with no samples it returns a
         * copy of current. The noise period is 31 when no sampled voice had noise enabled.
         */
        byte[] take(byte[] current) {
            if (selected == null) return current.clone();
            byte[] result = selected; result[6] = (byte)noisePeriod;
            selected = null;
            Arrays.fill(peaks, -1); noisePeak = -1; noisePeriod = 31;
            return result;
        }
    }

    /**
     * Maps RAM-held SID registers to one AY frame for the plain profile. Mixer starts with all
     * three noise-disable bits set and tone enabled.
     */
    static byte[] map(Memory memory) {
        byte[] frame = new byte[11];
        int mixer = 0xb8, noise = 31, noiseLevel = -1;
        for (int voice = 0; voice < 3; voice++) {
            int base = 0xd400 + 7 * voice;
            int control = memory.ram[base + 4] & 0xff;
            int register = (memory.ram[base] & 0xff) | ((memory.ram[base + 1] & 0xff) << 8);
            // On PAL, frequency register 7382 gives 7382 * 985248 / 2^24, about 433.5 Hz, and a
            // tone period of round(62500 / 433.5) = 144; zero frequency uses the maximum period
            // 0x0fff.
            double hz = register * (double)memory.clock / (1 << 24);
            int period = hz == 0.0 ? 0x0fff : Math.max(1, Math.min(0x0fff, (int)Math.round(500_000 / (8.0 * hz))));
            double gain = memory.envelope(voice) / 255.0 * (memory.ram[0xd418] & 15) / 15.0;
            // Each halving of gain costs two AY steps: envelope 128 at volume 15 gives gain about
            // 0.502 and level round(15 - 1.99) = 13; gain 1/128 gives level 1.
            int level = gain == 0 ? 0 : Math.max(0, Math.min(15, (int)Math.round(15 + 2 * Math.log(gain) / Math.log(2))));
            // A voice with no waveform bits or with the test bit (8) set is silent.
            if ((control & 0xf0) == 0 || (control & 8) != 0) level = 0;
            // Tone is disabled only when none of triangle, sawtooth or pulse is selected.
            if ((control & 0x70) == 0) mixer |= 1 << voice;
            if ((control & 0x80) != 0) {
                mixer &= ~(8 << voice);
                // The shared noise period follows the loudest noise voice, at round(62500 / (16 *
                // hz)) clamped to 1-31.
                if (level > noiseLevel) {
                    noiseLevel = level; noise = hz == 0.0
                        ? 31 : Math.max(1, Math.min(31, (int)Math.round(62_500.0 / (16.0 * hz))));
                }
            }
            frame[voice * 2] = (byte)period; frame[voice * 2 + 1] = (byte)(period >> 8);
            frame[8 + voice] = (byte)level;
        }
        frame[6] = (byte)noise; frame[7] = (byte)mixer;
        return frame;
    }

    /**
     * AY output levels as relative amplitudes; ayVolume picks the index nearest to gain * 127.
     */
    static final int[] AY_LEVELS = {0, 1, 2, 3, 4, 5, 7, 10, 13, 17,
        21, 27, 37, 47, 65, 127};
    /**
     * Gain 0.5 targets 63.5, nearest 65 at index 14; gain 0.01 targets 1.27, index 1. Any positive
     * gain gets at least 1, so quiet notes stay audible.
     */
    static int ayVolume(double gain) {
        gain = Math.max(0.0, Math.min(1.0, gain));
        double target = gain * AY_LEVELS[15];
        int best = 0; double bestError = Double.MAX_VALUE;
        for (int i = 0; i <= 15; i++) {
            double error = Math.abs(AY_LEVELS[i] - target);
            if (error < bestError) { bestError = error; best = i; }
        }
        return gain > 0.0 ? Math.max(1, best) : 0;
    }

    /**
     * Relative loudness of the selected waveforms, using the smallest gain among them. Triangle or
     * sawtooth gives about 0.577, noise 0.58, and pulse 2*sqrt(f(1-f)): 1.0 at width 2048 and
     * about 0.866 at 1024. Combined waveforms, including triangle with sawtooth, are scaled by
     * 0.8.
     */
    static double waveGain(int control, int pulse) {
        int waveforms = control & 0xf0;
        if (waveforms == 0 || (control & 8) != 0) return 0.0;
        double gain = 1.0; int count = 0;
        if ((waveforms & 0x30) != 0) {
            // AY has no triangle/sawtooth; keep those digital components from
            // collapsing to inaudible level by measuring RMS instead of peak.
            gain = 1.0 / Math.sqrt(3.0); count += Integer.bitCount(waveforms & 0x30);
        }
        if ((waveforms & 0x40) != 0) {
            double fraction = Math.max(0.0, Math.min(1.0, pulse / 4096.0));
            gain = Math.min(gain, 2.0 * Math.sqrt(fraction * (1.0 - fraction)));
            count++;
        }
        if ((waveforms & 0x80) != 0) {
            gain = Math.min(gain, 0.58); count++;
        }
        return gain * (count > 1 ? 0.8 : 1.0);
    }

    /** Waveform gain used by the expressive profile; combined waveforms are
     *  attenuated further. */
    static double expressiveWaveGain(int control, int pulse) {
        // Same gating as waveGain; triangle gives 2/pi (about 0.637) and sawtooth 0.5.
        if ((control & 8) != 0 || (control & 0xf0) == 0) return 0;
        double gain = 1; int count = 0;
        if ((control & 0x10) != 0) { gain = Math.min(gain, 2 / Math.PI); count++; }
        if ((control & 0x20) != 0) { gain = Math.min(gain, 0.5); count++; }
        if ((control & 0x40) != 0) {
            // Pulse loudness follows sin(pi*w/4096): 1.0 at width 2048, about 0.707 at 1024.
            gain = Math.min(gain, Math.sin(Math.PI * Math.max(0, Math.min(4096, pulse)) / 4096));
            count++;
        }
        if ((control & 0x80) != 0) { gain = Math.min(gain, 0.58); count++; }
        return gain * (count > 1 ? 0.8 : 1);
    }

    /** Approximate state-variable filter response of the selected filter
     *  modes for a voice frequency relative to the cutoff. */
    static double expressiveFilterGain(
            Memory memory, double voiceHz, int ctrl
    ) {
        // Mode bits 4-6 of $D418 select low-pass, band-pass and high-pass; their responses add in
        // the numerator.
        int mode = (ctrl >>> 4) & 7;
        if (mode == 0) return 0;
        // Cutoff is floored at 1 to keep the ratio finite.
        double cutoff = Math.max(1, ((NativeSID)memory.sid).filterFrequency());
        double ratio = Math.max(0, voiceHz) / cutoff;
        // Resonance nibble 0-15 maps Q to 0.707-1.757.
        double q = 0.707 + ((memory.ram[0xd417] & 0xff) >>> 4) * 0.07;
        // At the cutoff (ratio 1, resonance 0) the denominator is about 1.414, so low-pass alone
        // gives 0.707 and band-pass alone 1.0; results are clamped to 0.25-1.15.
        double denominator = Math.sqrt(Math.pow(1 - ratio * ratio, 2)
            + Math.pow(ratio / q, 2));
        double numerator = 0;
        if ((mode & 1) != 0) numerator += 1;
        if ((mode & 2) != 0) numerator += ratio / q;
        if ((mode & 4) != 0) numerator += ratio * ratio;
        return Math.max(0.25, Math.min(1.15, numerator
            / Math.max(1e-3, denominator)));
    }

    /** Maps the filter cutoff to an AY noise period, from 31 at 180 Hz down
     *  to 1 at 4 kHz on a logarithmic scale. */
    static int filteredNoisePeriod(double cutoff) {
        // The fraction of the log span from 180 Hz to 4 kHz (ratio 22.22) becomes a period of
        // 31^(1-x). At 848 Hz, x is 0.5 and the period round(5.57) = 6; 4 kHz and above give 1.
        double octaves = Math.max(0, Math.log(Math.max(180, cutoff) / 180)
            / Math.log(22.22222222222222));
        return Math.max(1, Math.min(31, (int)Math.round(
            31 * Math.exp(-octaves * Math.log(31)))));
    }

    /**
     * Maps registers for the SID-like, expressive and noise-gate profiles. Loudness comes from
     * waveform gain, optional filter response, routing, master volume and envelope, through the AY
     * level table.
     */
    static byte[] mapSid(Memory memory) {
        byte[] frame = new byte[11];
        int mixer = 0xb8, noise = 31, noiseLevel = -1;
        // Low three bits of $D417 route voices 0-2 through the filter; $D418 holds filter modes,
        // the voice-3-off bit and volume.
        int route = memory.ram[0xd417] & 7, ctrl = memory.ram[0xd418] & 0xff;
        for (int voice = 0; voice < 3; voice++) {
            int base = 0xd400 + 7 * voice;
            int control = memory.ram[base + 4] & 0xff;
            int sidPeriod = (memory.ram[base] & 0xff)
                | ((memory.ram[base + 1] & 0xff) << 8);
            int pulse = (memory.ram[base + 2] & 0xff)
                | ((memory.ram[base + 3] & 0x0f) << 8);
            double hz = sidPeriod * (double)memory.clock / (1 << 24);
            int period = hz == 0.0 ? 0x0fff : Math.max(1,
                Math.min(0x0fff, (int)Math.round(500_000 / (8 * hz))));
            int envelope = memory.envelope(voice);
            double gain = memory.expressive ? expressiveWaveGain(control, pulse)
                : waveGain(control, pulse);
            boolean routed = (route & (1 << voice)) != 0;
            // A noise-only voice is weighed at the filter cutoff itself, since noise has no pitch
            // of its own.
            if (memory.expressive && routed && gain > 0.0) {
                gain *= expressiveFilterGain(memory,
                    (control & 0xf0) == 0x80 ? ((NativeSID)memory.sid).filterFrequency()
                        : hz, ctrl);
            }
            // A filtered voice with no filter mode selected is silent; an unfiltered voice 2 is
            // muted when $D418 bit 7 is set.
            if (routed) {
                if (((ctrl >> 4) & 7) == 0) gain = 0;
            } else if (voice == 2 && (ctrl & 0x80) != 0) gain = 0;
            int level = ayVolume(envelope / 255.0 * (ctrl & 15) / 15.0 * gain);
            // Filtered noise with high resonance is rendered from the filter cutoff.
            boolean filteredNoise = (control & 0xf0) == 0x80 && routed
                && (ctrl & 0x30) != 0
                && ((memory.ram[0xd417] & 0xff) >>> 4) >= (memory.expressive ? 6 : 8);
            // In the noise-gate profile, filtered noise also keeps its tone enabled at period
            // 62500/cutoff, so a 1000 Hz cutoff gives round(62.5) = 63.
            boolean keyOff = filteredNoise && memory.noiseGate;
            if (keyOff) {
                period = Math.max(1, Math.min(0x0fff, (int)Math.round(
                    62_500.0 / ((NativeSID)memory.sid).filterFrequency())));
            }
            if ((control & 0x70) == 0 && !keyOff) {
                mixer |= 1 << voice;
            }
            // Unlike map, the unfiltered noise period uses 32 * hz; filtered noise uses the cutoff
            // mapping instead.
            if ((control & 0x80) != 0) {
                mixer &= ~(8 << voice);
                if (level > noiseLevel) {
                    noiseLevel = level;
                    noise = filteredNoise
                        ? filteredNoisePeriod(((NativeSID)memory.sid).filterFrequency())
                        : hz == 0.0 ? 31 : Math.max(1,
                            Math.min(31, (int)Math.round(62_500.0 / (32 * hz))));
                }
            }
            frame[voice * 2] = (byte)period;
            frame[voice * 2 + 1] = (byte)(period >> 8);
            frame[8 + voice] = (byte)level;
        }
        frame[6] = (byte)noise; frame[7] = (byte)mixer;
        return frame;
    }

    /**
     * Post-processes frames in place for the Metal profile, stressing note attacks. A voice is
     * active when its tone is enabled, its level is nonzero and its period is 80-1600. An attack
     * needs level 4 or more and either a previous level of 0, or at least 6 frames since the last
     * attack plus a period change above max(4, previous/12) or a level rise of at least 3.
     */
    static void metal(byte[] data) {
        int[] lastPeriod = new int[3], lastLevel = new int[3], age = {100, 100, 100};
        for (int index = 0; index < data.length; index += 11) {
            int mixer = data[index + 7] & 0xff, noise = 0;
            for (int voice = 0; voice < 3; voice++) {
                int period = (data[index + voice * 2] & 0xff)
                    | ((data[index + voice * 2 + 1] & 0xff) << 8);
                int level = data[index + 8 + voice] & 0xff;
                boolean active = (mixer & (1 << voice)) == 0
                    && level > 0 && period >= 80 && period <= 1600;
                if (active && level >= 4 && (lastLevel[voice] == 0
                        || age[voice] >= 6 && (Math.abs(period - lastPeriod[voice])
                        > Math.max(4, lastPeriod[voice] / 12)
                        || level - lastLevel[voice] >= 3))) {
                    age[voice] = 0;
                }
                if (active) {
                    // After an attack, level 10 becomes 13, 13, then 11 for frames 2-5, then 8 for
                    // periods of 180 or more or 9 below; results clamp to 1-15.
                    int boost = age[voice] < 2 ? 3 : age[voice] < 6 ? 1
                        : (period >= 180 ? -2 : -1);
                    data[index + 8 + voice] = (byte)Math.max(
                        1, Math.min(15, level + boost));
                    // Add a short noise burst on a note attack while all
                    // noise channels are off.
                    if (age[voice] == 0 && (mixer & 0x38) == 0x38) {
                        noise |= 8 << voice;
                    }
                }
                // History stores the unboosted period and level, so boosts never feed back into
                // attack detection.
                lastPeriod[voice] = period; lastLevel[voice] = level; age[voice]++;
            }
            // On an attack frame with all noise off, noise is enabled for the attacking voices
            // with period 3.
            if (noise != 0) {
                data[index + 6] = 3;
                data[index + 7] = (byte)(mixer & ~noise);
            }
        }
    }

    /**
     * Encodes frames start to end-1 as a 16-bit little-endian mask of changed registers followed
     * by those bytes in register order. The first frame is always full (13 bytes) and an unchanged
     * frame costs 2; if only register 8 changed the output is 00 01 and the value. An empty range
     * gives an empty array.
     */
    static byte[] delta(byte[] frames, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = start; frame < end; frame++) {
            int mask = 0;
            for (int register = 0; register < 11; register++) {
                if (frame == start || frames[frame * 11 + register]
                        != frames[(frame - 1) * 11 + register]) mask |= 1 << register;
            }
            out.write(mask); out.write(mask >> 8);
            for (int register = 0; register < 11; register++) {
                if ((mask & (1 << register)) != 0) out.write(frames[frame * 11 + register]);
            }
        }
        return out.toByteArray();
    }

    /**
     * LZ-style packer: up to 8 items follow each control byte. A set bit i marks a literal byte. A
     * clear bit marks a little-endian word holding distance-1 in its upper 12 bits (1-4096) and
     * length-3 in its lower 4 (3-18). Distance 10, length 5 gives 0x0092, written 92 00. Matches
     * may overlap the current position.
     */
    public static byte[] pack(byte[] data) {
        Map<Integer, ArrayDeque<Integer>> heads = new HashMap<>();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int position = 0;
        while (position < data.length) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            int control = 0, item = 0;
            while (item < 8 && position < data.length) {
                int length = 0, distance = 0;
                // Candidates sharing the next three bytes are tried newest first, so the first
                // longest match has the shortest distance; the search stops beyond 4096 bytes or
                // at length 18.
                ArrayDeque<Integer> candidates = heads.get(key(data, position));
                if (candidates != null) {
                    Iterator<Integer> iterator = candidates.descendingIterator();
                    while (iterator.hasNext()) {
                        int previous = iterator.next();
                        if (position - previous > 4096) break;
                        int same = 0;
                        while (same < 18 && position + same < data.length
                                && data[previous + same] == data[position + same]) same++;
                        if (same > length) { length = same; distance = position - previous; }
                        if (length == 18) break;
                    }
                }
                if (length >= 3) {
                    int word = ((distance - 1) << 4) | (length - 3);
                    block.write(word); block.write(word >> 8);
                } else { control |= 1 << item; block.write(data[position]); length = 1; }
                // Every position covered by the item is indexed; each bucket drops entries outside
                // the window and is capped at 96 positions.
                for (int inserted = position; inserted < position + length; inserted++) {
                    ArrayDeque<Integer> bucket = heads.computeIfAbsent(
                        key(data, inserted), ignored -> new ArrayDeque<>());
                    bucket.add(inserted);
                    while (!bucket.isEmpty() && (inserted - bucket.peek() > 4096
                            || bucket.size() > 96)) bucket.remove();
                }
                position += length; item++;
            }
            output.write(control); byte[] bytes = block.toByteArray();
            output.write(bytes, 0, bytes.length);
        }
        return output.toByteArray();
    }

    /**
     * Key from the next three bytes; with fewer than three bytes left, -position-1 is unique, so
     * those tail positions never find a match and stay literals.
     */
    static int key(byte[] data, int position) {
        return position + 2 >= data.length ? -position - 1
            : ((data[position] & 0xff) << 16) | ((data[position + 1] & 0xff) << 8)
            | (data[position + 2] & 0xff);
    }
}
