/*
 * Turns the state of four sample-playing voices, read each frame from an emulated machine's RAM,
 * into AY sound-chip register values. `matches` recognises the player from byte sequences at fixed
 * addresses. `sample` reads each voice's gate, pitch, patch and play position, classifies a
 * patch's waveform once and caches the result, and derives a playback rate from the CIA2 timer
 * latch and a 24-bit phase increment. It writes tone, noise, volume and mixer values into two
 * 11-byte register sets, and a shared `VoiceSelector` folds these into one. `played` is set once
 * any voice sounds, and `stopped` depends on it.
 */
package ixvetec;

import java.util.function.Consumer;

import jemu.system.c64.SIDFile;

final class TristarSoftSynth {
    /**
     * Indexed by patch number 1..31. Each patch is classified on first use and is never
     * reclassified.
     */
    private final Instrument[] instruments = new Instrument[32];
    /**
     * This instance is kept across frames because its slot assignments carry over between calls.
     */
    private final VoiceSelector reduction = new VoiceSelector(new int[] {0, 1, 2}, true);
    private final Consumer<String> log;
    boolean played;
    // Zero-page addresses of the sample position of each software voice.
    private static final int[] POSITION = {0x60, 0x66, 0x6F, 0x75};

    TristarSoftSynth(Consumer<String> log) { this.log = log; }

    // Recognises the player by code signatures at fixed addresses.
    static boolean matches(SIDFile f) {
        return f.isRSID() && signature(f, 0x80D, new int[] {0x78, 0xD8, 0xA2, 0xFF, 0x9A, 0xA9, 0x35, 0x85, 1})
                && signature(f, 0xFD9, new int[] {0xA2, 3, 0xD6, 4, 0x30, 0xE, 0x4C, 0x93, 0x10})
                && signature(f, 0xDAB, new int[] {0x85, 0x7F, 0xA4, 0x1C, 0xB9, 0, 0xF2, 0x85, 0x5D})
                && signature(f, 0x1084, new int[] {0xC8, 0x94, 0xC, 0xB1, 2, 0xC9, 0xFF});
    }

    private static boolean signature(SIDFile f, int address, int[] values) {
        // Converts a C64 address to an offset in the file data. Addresses below the load address
        // or running past the data end simply fail the match.
        int index = address - f.getLoadAddress();
        byte[] d = f.getData();
        if (index < 0 || index + values.length > d.length) return false;
        for (int i = 0; i < values.length; i++) if ((d[index+i] & 255) != values[i]) return false;
        return true;
    }

    /**
     * Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234.
     */
    static int word(byte[] m, int a) { return (m[a] & 255) | ((m[a+1] & 255) << 8); }

    boolean stopped(RsidMachine machine) {
        // Requiring `played` stops the flag from counting as an end while it is still set before
        // any voice has sounded.
        return played && (machine.ram[0xFC9] & 0x80) != 0;
    }

    byte[] sample(RsidMachine machine) {
        byte[][] ay = {silence(), silence()};
        byte[] ram = machine.ram;
        // The silent sets still go through `reduction`, so its slots are released.
        if ((ram[0xFC9] & 0x80) != 0) return reduction.select(ay[0], ay[1]);

        for (int voice = 0; voice < 4; voice++) {
            int pitch = ram[0x1C + voice] & 255, patch = ram[0x14 + voice] & 255;
            // A voice is skipped if its gate byte is zero or its pitch or patch is out of range.
            // The pitch tables are 0x24 bytes apart, so pitch must be below 0x24. The patch tables
            // are 0x20 apart, which matches the 32-entry cache.
            if ((ram[0x18 + voice] & 255) == 0 || pitch >= 0x24 || patch <= 0 || patch >= 32) continue;
            int start = (ram[0x327D + patch] & 255) | ((ram[0x329D + patch] & 255) << 8);
            int end = (ram[0x32BD + patch] & 255) | ((ram[0x32DD + patch] & 255) << 8);
            int position = word(ram, POSITION[voice]);
            // Rejects sample bounds below 0x200 or an empty range, and a position outside [start,
            // end).
            if (start < 0x200 || end <= start || position < start || position >= end) continue;

            Instrument instrument = instruments[patch];
            if (instrument == null) {
                instrument = new Instrument(ram, start, end);
                instruments[patch] = instrument;
                log.accept("Software instrument " + patch + ": " + (instrument.tonal
                        ? "tonal, sample period " + instrument.period
                        : instrument.percussionKind + " percussion")
                        + " (estimated from waveform)");
            }
            // Amplitude is the spread of the bytes from 32 before to 96 after the play position,
            // clamped to the sample. A standard deviation of 32 maps to full scale.
            double amplitude = rms(ram, Math.max(start, position - 32), Math.min(end, position + 96)) / 32.0;
            amplitude = Math.max(0.0, Math.min(1.0, amplitude));
            // The 24-bit increment is assembled from three 36-entry tables holding the low, middle
            // and high bytes.
            int phaseIncrement = (ram[0x109A + pitch] & 255) | ((ram[0x10BE + pitch] & 255) << 8)
                    | ((ram[0x10E2 + pitch] & 255) << 16);
            // Sample playback rate: timer interrupt rate scaled by the 16.16 phase increment.
            double rate = (double) machine.clock / (machine.cia2.getLatchA() + 1);
            // Example: with clock/(latch+1) = 8000 and an increment of 0x18000 (1.5), samples play
            // at 12000 per second.
            rate = rate * phaseIncrement / 65536.0;
            // 12000 samples/s over a 16-sample period gives 750 Hz.
            double frequency = rate / instrument.period;
            // `phase` is seconds since the sample start, and `duration` is the whole sample's
            // length in seconds.
            double phase = (position - start) / Math.max(1.0, rate);
            double duration = (end - start) / Math.max(1.0, rate);
            boolean tone = instrument.tonal, noise = false;
            int noisePeriod = 31;
            if (!instrument.tonal) {
                if (instrument.percussionKind.equals("kick")) {
                    tone = true;
                    // Kick drums become a falling tone. Crossings per sample × rate / 2
                    // approximates the base frequency, and the factor sweeps from 1.8 down to 0.4
                    // with a 25 ms time constant.
                    frequency = rate * Math.max(0.008, instrument.crossings * 0.5)
                            * (0.4 + 1.4 * Math.exp(-phase / 0.025));
                    // The decay constant is half the sample length, clamped to 35..140 ms.
                    amplitude *= Math.exp(-phase / Math.max(0.035, Math.min(0.14, duration * 0.5)));
                } else {
                    boolean hat = instrument.percussionKind.equals("hat");
                    // A snare plays tone for its first 45 ms and noise from 12 ms onward, so both
                    // sound between 12 and 45 ms. A hat uses noise only.
                    tone = !hat && phase < 0.045; noise = hat || phase >= 0.012; frequency = rate / 64.0;
                    amplitude *= Math.exp(-phase / Math.max(0.02, Math.min(hat ? 0.07 : 0.12, duration * (hat ? 0.35 : 0.55))));
                    // Divides 62500 by the estimated frequency, which is at least 300 Hz, to get
                    // the 5-bit noise period. Example: rate 10000 and crossings 0.6 give 9000 Hz,
                    // and 62500/9000 rounds to 7.
                    noisePeriod = Math.max(1, Math.min(31, (int)Math.round(125000.0 / 2.0 / Math.max(300.0, rate * instrument.crossings * 1.5))));
                }
            }
            amplitude = Math.max(0.0, Math.min(1.0, amplitude));
            if (amplitude < 0.005) continue;
            played = true;
            // Tone period = 62500 / frequency, clamped to the 12-bit range. Example: 750 Hz gives
            // 83.
            int dividerPeriod = Math.max(1, Math.min(4095, (int)Math.round(125000.0 / 2.0 / Math.max(1.0, frequency))));
            // The fallback drops two volume steps per halving of amplitude: 0.25 gives 11. The
            // 0.005 floor would give a negative value, so it clamps to 1.
            int ayVolume = machine.sidLike ? Conversion.ayVolume(amplitude)
                    : Math.max(1, Math.min(15, (int)Math.round(15 + 2.0 * Math.log(amplitude) / Math.log(2.0))));
            // Voices 0..2 fill the first set, and voice 3 goes to channel 0 of the second.
            byte[] chip = ay[voice / 3];
            int channel = voice % 3;
            chip[channel * 2] = (byte)dividerPeriod;
            chip[channel * 2 + 1] = (byte)(dividerPeriod >> 8);
            chip[8 + channel] = (byte)ayVolume;
            // A cleared mixer bit enables that channel's tone or noise.
            if (tone) chip[7] &= ~(1 << channel);
            // Each set has one noise period, so a later noisy voice overwrites an earlier one in
            // the same set.
            if (noise) { chip[7] &= ~(8 << channel); chip[6] = (byte)noisePeriod; }
        }
        return reduction.select(ay[0], ay[1]);
    }

    /**
     * Mixer 0xBF disables tone and noise on all three channels, and volumes stay zero.
     */
    private static byte[] silence() { byte[] a = new byte[11]; a[7] = (byte)0xBF; a[6] = 31; return a; }

    /**
     * Population standard deviation of unsigned bytes in [start, end). Returns 0 for an empty
     * range.
     */
    private static double rms(byte[] d, int start, int end) {
        if (end <= start) return 0;
        double s = 0, sq = 0;
        for (int i = start; i < end; i++) { double n = d[i] & 255; s += n; sq += n * n; }
        double m = s / (end - start), v = sq / (end - start) - m * m;
        return Math.sqrt(Math.max(0, v));
    }

    static final class Instrument {
        final boolean tonal; final double period, crossings; final String percussionKind;
        // Classifies the sample by zero crossings and autocorrelation.
        Instrument(byte[] d, int start, int end) {
            // Skips the first 8 bytes and analyses at most 1024. Samples with under 32 usable
            // bytes default to a non-tonal snare.
            int n = Math.min(1024, end - start - 8);
            if (n < 32) { tonal = false; period = 16; crossings = 0.3; percussionKind = "snare"; return; }
            double mean = 0;
            for (int i = 0; i < n; i++) mean += d[start + 8 + i] & 255; mean /= n;
            double[] x = new double[n]; for (int i = 0; i < n; i++) x[i] = (d[start + 8 + i] & 255) - mean;
            int zeroCrossings = 0, measured = Math.min(512, n);
            for (int i = 1; i < measured; i++) if (x[i] * x[i-1] < 0) zeroCrossings++;
            // The fraction of adjacent pairs, within the first 512 or fewer, that cross the mean.
            crossings = zeroCrossings / (double)(measured - 1);
            // Below 0.12 the sample is a kick, above 0.5 a hat, and otherwise a snare.
            percussionKind = crossings < 0.12 ? "kick" : crossings > 0.5 ? "hat" : "snare";
            int maximum = Math.min(256, n / 2); double[] correlation = new double[maximum + 1]; double strongest = -1;
            for (int lag = 4; lag <= maximum; lag++) {
                double cross = 0, first = 0, second = 0;
                for (int i = 0; i < n - lag; i++) { cross += x[i] * x[i+lag]; first += x[i] * x[i]; second += x[i+lag] * x[i+lag]; }
                // Normalised correlation between the signal and a copy shifted by `lag`, ranging
                // from -1 to 1. Zero energy gives 0.
                correlation[lag] = first * second == 0 ? 0 : cross / Math.sqrt(first * second);
            }
            // The strongest local peak. Lags start at 6 and stop before `maximum` so that both
            // neighbours exist.
            for (int lag = 6; lag < maximum; lag++) if (correlation[lag] >= correlation[lag - 1] && correlation[lag] >= correlation[lag + 1]) strongest = Math.max(strongest, correlation[lag]);
            int best = 16; boolean found = false;
            // Takes the shortest lag whose peak is within 93% of the strongest, so the shortest
            // repeat wins over its multiples.
            for (int lag = 6; lag < maximum; lag++) if (correlation[lag] >= strongest * 0.93 && correlation[lag] >= correlation[lag-1] && correlation[lag] >= correlation[lag+1]) { best = lag; found = true; break; }
            // Tonal only if a peak exists and the correlation reaches 0.65. Otherwise the period
            // stays 16.
            tonal = found && strongest >= 0.65; period = best;
        }
    }
}
