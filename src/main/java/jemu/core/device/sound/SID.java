/*
 * Emulates the SID sound chip one clock cycle at a time and turns its state into 8-bit mono audio.
 * Register writes through writePort update oscillator and envelope state in the inner Voice
 * objects, update filter coefficients via updateFilter, and feed volume-based digi detection via
 * detectDigi. Each cycle() clocks the three voices. Whenever the 16.16 fixed-point sample
 * accumulator overflows, it mixes them through a state-variable filter and a one-pole output stage
 * and adds the result to an averaging accumulator. writeAudio drains that accumulator, removes DC
 * and hands one byte to the player, so it is called at the output rate while cycle() or clock()
 * runs at the chip rate.
 */
package jemu.core.device.sound;

/**
 * MOS 6581/8580 SID (Sound Interface Device) for C64.
 * All 3 voices with ADSR envelopes, PWM, hard sync, and ring modulation.
 * Multi-mode filter (low/band/high pass).
 * PWM (Pulse Width Modulation) support.
 * Debug output for envelope phases, filter and digi state.
 */
public class SID extends SoundDevice {
    // SID Clock Constants
    public static final int PAL_CLOCK = 985248;
    public static final int NTSC_CLOCK = 1022727;
    
    // Sample rate for audio output
    public static final int SAMPLE_RATE = 44100;
    /**
     * Integer division truncates this to 22; the sample timing in cycle() uses
     * cyclesPerSampleFixed, which keeps the fraction in 16 bits.
     */
    public static final int CYCLES_PER_SAMPLE = PAL_CLOCK / SAMPLE_RATE; // ~22.34
    
    // SID Register Map (write-only)
    public static final int V1_FREQ_LO = 0x00;
    /**
     * Each voice spans seven consecutive registers in the same order, which writePort relies on
     * when it splits the register number with reg / 7 and reg % 7.
     */
    public static final int V1_FREQ_HI = 0x01;
    public static final int V1_PW_LO = 0x02;
    public static final int V1_PW_HI = 0x03;
    public static final int V1_CONTROL = 0x04;
    public static final int V1_ATTACK_DECAY = 0x05;
    public static final int V1_SUSTAIN_RELEASE = 0x06;
    
    public static final int V2_FREQ_LO = 0x07;
    public static final int V2_FREQ_HI = 0x08;
    public static final int V2_PW_LO = 0x09;
    public static final int V2_PW_HI = 0x0A;
    public static final int V2_CONTROL = 0x0B;
    public static final int V2_ATTACK_DECAY = 0x0C;
    public static final int V2_SUSTAIN_RELEASE = 0x0D;
    
    public static final int V3_FREQ_LO = 0x0E;
    public static final int V3_FREQ_HI = 0x0F;
    public static final int V3_PW_LO = 0x10;
    public static final int V3_PW_HI = 0x11;
    public static final int V3_CONTROL = 0x12;
    public static final int V3_ATTACK_DECAY = 0x13;
    public static final int V3_SUSTAIN_RELEASE = 0x14;
    
    /**
     * The 11-bit cutoff is split: FC_LO supplies bits 0-2 and FC_HI bits 3-10.
     */
    public static final int FC_LO = 0x15;      // Filter cutoff low
    public static final int FC_HI = 0x16;      // Filter cutoff high
    public static final int RES_FILT = 0x17;   // Resonance and filter enable
    public static final int MODE_VOL = 0x18;   // Filter mode and volume
    
    /**
     * Only these four addresses return live values in readPort; every other address returns the
     * last written byte while it has not yet decayed.
     */
    public static final int POTX = 0x19;       // Paddle X (read)
    public static final int POTY = 0x1A;       // Paddle Y (read)
    public static final int OSC3 = 0x1B;       // Oscillator 3 (read)
    public static final int ENV3 = 0x1C;       // Envelope 3 (read)
    
    // Control register bits
    public static final int CTRL_GATE = 0x01;
    public static final int CTRL_SYNC = 0x02;
    public static final int CTRL_RING_MOD = 0x04;
    public static final int CTRL_TEST = 0x08;
    /**
     * setControl shifts the upper nibble down by four, so these bits become waveform values 1
     * (triangle), 2 (sawtooth), 4 (pulse) and 8 (noise), combinable as 3, 5, 6 and 7.
     */
    public static final int CTRL_TRIANGLE = 0x10;
    public static final int CTRL_SAWTOOTH = 0x20;
    public static final int CTRL_PULSE = 0x40;
    public static final int CTRL_NOISE = 0x80;
    
    // Filter mode bits
    public static final int FILT_LP = 0x10;
    /**
     * These mode bits live in the upper nibble of MODE_VOL; applyFilter sums the output of each
     * set bit, and FILT_3OFF mutes voice 3 only when it is not routed through the filter.
     */
    public static final int FILT_BP = 0x20;
    public static final int FILT_HP = 0x40;
    public static final int FILT_3OFF = 0x80;
    
    // Per-voice output gains
    protected double outputGainA = 1.0;
    /**
     * Multiplied into each voice's signed output in mixVoices before the result is truncated back
     * to int.
     */
    protected double outputGainB = 1.0;
    protected double outputGainC = 1.0;
    
    // ADSR rate counter period table (in cycles)
    protected static final int[] RATE_COUNTER_PERIOD = {
        9, 32, 63, 95, 149, 220, 267, 313,
        392, 977, 1954, 3126, 3907, 11720, 19532, 31251
    };
    
    // Sustain level lookup (4-bit to 8-bit)
    protected static final int[] SUSTAIN_LEVEL = {
        0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
        0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF
    };
    
    // Precomputed waveform tables for combined waveforms
    protected static final int[] WAVE_NONE = new int[4096];
    /**
     * Each combined table has 4096 entries, one per 12-bit oscillator phase, and is filled once
     * when the class loads.
     */
    protected static int[] WAVE_SAW_TRI;
    protected static int[] WAVE_PULSE_SAW;
    protected static int[] WAVE_PULSE_TRI;
    protected static int[] WAVE_PULSE_SAW_TRI;
    
    static {
        initWaveformTables();
    }
    
    /**
     * Builds the combined-waveform tables from a 12-bit sawtooth (the index itself) and a triangle
     * that rises by two per step to 4094 and falls back.
     */
    protected static void initWaveformTables() {
        // These tables are approximations
        WAVE_SAW_TRI = new int[4096];
        WAVE_PULSE_SAW = new int[4096];
        WAVE_PULSE_TRI = new int[4096];
        WAVE_PULSE_SAW_TRI = new int[4096];
        
        for (int i = 0; i < 4096; i++) {
            // Worked example for the saw+tri table: at i = 3000 the triangle is (4095 - 3000) * 2
            // = 2190, the AND of 0xBB8 and 0x88E above bit 1 is 0x888, and the OR of the low two
            // bits adds 2, giving 0x88A.
            int saw = i;
            int tri = (i < 2048) ? (i * 2) : ((4095 - i) * 2);
            
            // Combined saw+tri
            WAVE_SAW_TRI[i] = (saw & tri & 0xFFC) | ((saw | tri) & 3);
            
            // Other combinations (simplified models)
            WAVE_PULSE_SAW[i] = (saw * 7) >> 3;
            // generateWaveform indexes this table with the voice triangle shifted right by one, so
            // only entries 0-2047 are read; entry 2047 holds (4094 * 7) >> 3 = 3582.
            WAVE_PULSE_TRI[i] = (tri * 7) >> 3;
            // Three quarters of the AND of saw and triangle, so this table is nonzero only where
            // both share set bits.
            WAVE_PULSE_SAW_TRI[i] = (((saw & tri) * 6) >> 3);
        }
    }
    
    // Register values
    protected int[] regs = new int[32];
    
    // Voice state
    protected Voice[] voice = new Voice[3];
    
    // Filter state
    protected int filterCutoff;
    /**
     * 4-bit resonance (0-15) from the upper nibble of RES_FILT; updateFilter maps it to filterQ.
     */
    protected int filterResonance;
    protected int filterVoiceMask;      // Which voices pass through filter
    protected boolean filterExternal;    // External input routed through filter
    protected int filterMode;           // LP, BP, HP enable bits
    
    // Filter implementation (state variable filter)
    protected double filterW0;          // Cutoff frequency
    /**
     * Holds the reciprocal of the resonance figure, used as the damping term in applyFilter, so
     * higher resonance gives a smaller value.
     */
    protected double filterQ;           // Resonance
    protected double filterVlp;         // Low-pass state
    protected double filterVbp;         // Band-pass state
    protected double filterVhp;         // High-pass state
    /**
     * The extFilter fields form the output stage applied once per generated sample, with
     * coefficients scaled to sampleRate rather than to the chip clock.
     */
    protected double extFilterVlp;      // Output stage low-pass state
    protected double extFilterVhp;      // Output stage high-pass state
    protected double extFilterW0lp;     // Output stage low-pass cutoff
    protected double extFilterW0hp;     // Output stage high-pass cutoff
    /**
     * Selects the cutoff and resonance curves in updateFilter and the floating-DAC decay times in
     * Voice, and when set rules out the constant-input DAC path.
     */
    protected boolean is8580 = false;  // Use 8580 filter characteristics
    
    // Volume
    protected int volume;
    
    // Paddle inputs
    protected int potX = 0xFF;
    /**
     * Paddle positions are stored as given to setPotX/setPotY and returned unchanged by readPort.
     */
    protected int potY = 0xFF;
    
    // Clock speed
    protected int clockSpeed;
    
    // Sample rate tracking
    protected int sampleRate;
    /**
     * 16.16 fixed-point count of chip cycles since the last generated sample.
     */
    protected long cycleAccumulator;
    /**
     * Chip cycles per output sample in 16.16 fixed point; at the PAL clock and 44100 Hz it is
     * (985248 << 16) / 44100 = 1464154, about 22.34 cycles.
     */
    protected long cyclesPerSampleFixed;  // Fixed-point cycles per sample
    
    // Fixed-point shift for better precision
    protected static final int FIXED_POINT_BITS = 16;
    protected static final long FIXED_POINT_ONE = 1L << FIXED_POINT_BITS;
    
    // Output accumulator for averaging
    protected long outputAccumulator;
    /**
     * outputAccumulator sums generated samples and outputSampleCount counts them until writeAudio
     * averages and clears both.
     */
    protected int outputSampleCount;
    /**
     * Repeated by writeAudio when it is called before any new sample was generated.
     */
    protected int lastOutput;
    
    // DC blocking filter
    protected int dcOffset;
    /**
     * Running DC estimate for writeAudio; each call moves it 1/256 of the way toward the current
     * output.
     */
    protected int dcFilterState;
    
    // Data bus value (last written value persists briefly)
    protected int busValue;
    /**
     * Counts down once per cycle from BUS_VALUE_DECAY_CYCLES after every write; while nonzero,
     * reads of write-only registers return busValue.
     */
    protected int busValueDecayCycles;
    protected static final int BUS_VALUE_DECAY_CYCLES = 8192;
    
    // ---- Digi playback detection ----
    // Detects rapidly changing writes to the volume register ($D418),
    // characteristic of D418 digi/sample playback. When detected, the SID
    // switches to direct volume output instead of normal waveform mixing.
    protected boolean digiDetected = false;
    /**
     * Level taken from the latest volume write while digi mode is active: (volume - 8) * 4096, so
     * it spans -32768 to 28672.
     */
    protected int digiSample = 0;
    /**
     * digiArea sums (volume - 8) every cycle and digiMixerArea sums the mixer or DAC contribution;
     * generateSample divides both by digiAreaCycles and clears all three.
     */
    protected long digiArea = 0;        // Accumulator for area-under-curve
    protected long digiMixerArea = 0;   // Normal mixer output while digi is active.
    protected int digiAreaCycles = 0;   // Cycle count in current area window
    protected int lastVolWrite = 0;     // Last written volume value
    /**
     * Counts writes inside the detection window that changed the volume; reaching
     * DIGI_DETECT_THRESHOLD switches digi mode on.
     */
    protected int volWriteCount = 0;    // Volume write count in detection window
    protected int volWriteCycleWindow = 0; // Cycles left in the detection window
    protected static final int DIGI_DETECT_THRESHOLD = 6;
    protected static final int DIGI_DETECT_WINDOW = 200;
    /**
     * Reset by every volume write and advanced only while digi mode is active; exceeding
     * DIGI_TIMEOUT_CYCLES switches digi mode off.
     */
    protected int cyclesSinceVolWrite = 0;
    protected static final int DIGI_TIMEOUT_CYCLES = 2000;
    
    /**
     * Defaults to the PAL clock with the 6581 filter model.
     */
    public SID() {
        this(PAL_CLOCK, false);
    }
    
    /**
     * Unlike the no-argument constructor, this one selects the 8580 model.
     */
    public SID(int clockSpeed) {
        this(clockSpeed, true);
    }
    
    public SID(int clockSpeed, boolean is8580) {
        super("SID");
        this.clockSpeed = clockSpeed;
        this.is8580 = is8580;
        // Because player is cleared here, the check below always takes the SAMPLE_RATE branch when
        // this constructor runs.
        this.player = null;
        
        // Initialize voices
        for (int i = 0; i < 3; i++) {
            voice[i] = new Voice(i);
        }
        
        // Link sync and ring mod sources
        voice[0].syncSource = voice[2];
        voice[0].ringModSource = voice[2];
        voice[1].syncSource = voice[0];
        voice[1].ringModSource = voice[0];
        voice[2].syncSource = voice[1];
        voice[2].ringModSource = voice[1];
        
        // Sample rate for audio output.
        if (player != null) {
            sampleRate = player.getSampleRate();
        } else {
            sampleRate = SAMPLE_RATE;
        }
        // Computed before reset(), which leaves this value alone, so the sample timing survives
        // later resets.
        cyclesPerSampleFixed = ((long) clockSpeed << FIXED_POINT_BITS) / sampleRate;
        
        // initExternalFilter needs sampleRate, so it runs after sampleRate is set; reset then
        // clears all state and calls updateFilter for the initial cutoff.
        initExternalFilter();
        reset();
    }

    public SoundPlayer getSoundPlayer() {
        return player;
    }
    
    /**
     * Recomputes the cycles-per-sample ratio and the filter coefficients, since updateFilter
     * divides by clockSpeed; filter state and voices keep running.
     */
    public void setClockSpeed(int clockSpeed) {
        this.clockSpeed = clockSpeed;
        if (sampleRate > 0) {
            cyclesPerSampleFixed = ((long) this.clockSpeed << FIXED_POINT_BITS) / sampleRate;
        }
        initExternalFilter();
        updateFilter();
    }
    
    /**
     * Only the internal filter curve is recomputed here; voices read is8580 directly the next time
     * their output floats.
     */
    public void setModel8580(boolean is8580) {
        this.is8580 = is8580;
        updateFilter();
    }

    public boolean isModel8580() {
        return is8580;
    }
    
    public boolean isDigiDetected() {
        return digiDetected;
    }
    
    /**
     * Clears every register, voice and filter state and all digi tracking, but keeps clockSpeed,
     * sampleRate, the model and the paddle values.
     */
    public void reset() {
        // Clear registers
        for (int i = 0; i < regs.length; i++) {
            regs[i] = 0;
        }
        
        // Reset voices
        for (Voice v : voice) {
            v.reset();
        }
        
        // Reset filter
        filterCutoff = 0;
        filterResonance = 0;
        filterVoiceMask = 0;
        filterExternal = false;
        filterMode = 0;
        filterVlp = 0;
        filterVbp = 0;
        filterVhp = 0;
        filterW0 = 0;
        filterQ = 1.0;
        extFilterVlp = 0;
        extFilterVhp = 0;
        
        // Reset volume
        volume = 0;
        
        // Reset timing
        cycleAccumulator = 0;
        lastOutput = 0;
        outputAccumulator = 0;
        outputSampleCount = 0;
        dcOffset = 0;
        dcFilterState = 0;
        busValue = 0;
        busValueDecayCycles = 0;
        
        // Reset digi detection
        digiDetected = false;
        digiSample = 0;
        digiArea = 0;
        digiMixerArea = 0;
        digiAreaCycles = 0;
        lastVolWrite = 0;
        volWriteCount = 0;
        volWriteCycleWindow = 0;
        cyclesSinceVolWrite = 0;
        
        // Replaces the filterW0 and filterQ set above: for a 6581 with cutoff 0 it yields 215 Hz,
        // filterW0 about 0.00137, and filterQ 1 / 0.707, about 1.414.
        updateFilter();
    }
    
    /**
     * Write to SID register.
     */
    public void writePort(int port, int value) {
        // Only five address bits are decoded, so any larger port range repeats the 32 addresses;
        // writes to the read-only addresses 0x19-0x1F are still stored in regs.
        int reg = port & 0x1F;
        value &= 0xFF;
        regs[reg] = value;
        busValue = value;
        // A write to any register refreshes the value that readPort returns for write-only
        // addresses.
        busValueDecayCycles = BUS_VALUE_DECAY_CYCLES;
        
        if (reg < 21) {
            // Voice registers (0-20)
            int voiceNum = reg / 7;
            int voiceReg = reg % 7;
            Voice voice = this.voice[voiceNum];
            
            switch (voiceReg) {
                case 0: // Frequency low
                    // Frequency is a 16-bit value added to the 24-bit accumulator every cycle.
                    voice.frequency = (voice.frequency & 0xFF00) | value;
                    break;
                case 1: // Frequency high
                    voice.frequency = (voice.frequency & 0x00FF) | (value << 8);
                    break;
                case 2: // Pulse width low
                    // Pulse width is 12 bits, compared against the top 12 bits of the accumulator
                    // in generateWaveform.
                    voice.pulseWidth = (voice.pulseWidth & 0xF00) | value;
                    break;
                case 3: // Pulse width high (only 4 bits used)
                    voice.pulseWidth = (voice.pulseWidth & 0x0FF) | ((value & 0x0F) << 8);
                    break;
                case 4: // Control
                    // A control write can start attack or release immediately, reset the
                    // oscillator through the test bit, or start the floating-output decay when the
                    // waveform goes to 0.
                    voice.setControl(value);
                    break;
                case 5: // Attack/Decay
                    voice.setAttackDecay(value);
                    break;
                case 6: // Sustain/Release
                    voice.setSustainRelease(value);
                    break;
            }
        } else {
            // Global registers
            switch (reg) {
                case FC_LO: // Filter cutoff low (3 bits)
                    // The mask 0x7F8 keeps the eight high bits, so the two halves can be written
                    // in either order; FC_HI 0xFF with FC_LO 0x07 gives 2047, the highest cutoff.
                    filterCutoff = (filterCutoff & 0x7F8) | (value & 0x07);
                    updateFilter();
                    break;
                case FC_HI: // Filter cutoff high (8 bits)
                    filterCutoff = (filterCutoff & 0x007) | (value << 3);
                    updateFilter();
                    break;
                case RES_FILT: // Resonance and filter enable
                    // Upper nibble is resonance, bits 0-2 select which voices pass through the
                    // filter, bit 3 the external input.
                    filterResonance = (value >> 4) & 0x0F;
                    filterVoiceMask = value & 0x07;
                    filterExternal = (value & 0x08) != 0;
                    updateFilter();
                    break;
                case MODE_VOL: // Filter mode and volume
                    // Keeps the mode bits including FILT_3OFF; the volume nibble is handled
                    // separately below.
                    filterMode = value & 0xF0;
                    int newVol = value & 0x0F;
                    
                    // Digi detection: track high-frequency volume writes
                    detectDigi(newVol);
                    
                    // volume changes only after detectDigi has run; cycle() adds it into digiArea
                    // from the next cycle on.
                    volume = newVol;
                    break;
            }
        }
    }
    
    /**
     * Detect D418 digi playback (high-frequency volume register writes).
     * Uses a sliding window: count writes within a cycle window, and if
     * the volume value is actually changing, activate digi mode.
     */
    protected void detectDigi(int newVol) {
        // Every volume write postpones the digi timeout checked in cycle().
        cyclesSinceVolWrite = 0;
        
        // A write within DIGI_DETECT_WINDOW cycles of the previous one adds to the count only if
        // it changes the value; a later write restarts the count at 1 or 0. Example: volume
        // alternating between 15 and 0 every 100 cycles, starting from 0, reaches six changes on
        // the sixth write.
        if (volWriteCycleWindow > 0) {
            if (newVol != lastVolWrite) {
                volWriteCount++;
                // Once set, digi mode stays on until cycle() sees no volume write for more than
                // DIGI_TIMEOUT_CYCLES.
                if (volWriteCount >= DIGI_DETECT_THRESHOLD && !digiDetected) {
                    digiDetected = true;
                }
            }
        } else {
            volWriteCount = (newVol != lastVolWrite) ? 1 : 0;
        }
        
        // The window is re-armed on every write, so writes spaced at most 200 cycles apart form
        // one run.
        volWriteCycleWindow = DIGI_DETECT_WINDOW;
        
        // If digi is active, update the digi sample level
        if (digiDetected) {
            // Scale volume change to audio output.
            digiSample = (newVol - 8) * 4096;
        }
        
        // Stored whether or not digi mode is active, so the next write can be compared against it.
        lastVolWrite = newVol;
    }
    
    /**
     * Read from SID register.
     */
    public int readPort(int port) {
        // Same five-bit decoding as writePort.
        int reg = port & 0x1F;
        
        switch (reg) {
            case POTX:
                return potX;
            case POTY:
                return potY;
            case OSC3:
                // Top 8 bits of voice[2]'s 12-bit waveform output, e.g. 0xFFF reads as 0xFF.
                return (voice[2].waveformOutput >> 4) & 0xFF;
            case ENV3:
                // Current 8-bit envelope of voice[2], 0-255.
                return voice[2].envelope;
            // Returns busValue rather than regs, so a read gives the last byte written to any
            // register, or 0 once 8192 cycles pass without a write.
            default:
                // Write-only registers return last bus value.
                return busValueDecayCycles > 0 ? busValue : 0;
        }
    }
    
    /**
     * Update filter coefficients based on current settings.
     */
    protected void updateFilter() {
        // 6581 and 8580 use different cutoff curves.
        double freq;
        // Cutoff in Hz from the 11-bit register value; at 2047 the 8580 line gives 30 + 2047 *
        // 5.8, about 11903 Hz.
        if (is8580) {
            // 8580: linear cutoff curve.
            freq = 30.0 + filterCutoff * 5.8;
        } else {
            // 6581: two-segment cutoff curve.
            if (filterCutoff < 1024) {
                // Lower segment of the 6581 curve: cutoff 1023 gives 726.5 Hz, so the upper
                // segment starting at 727 Hz joins it without a jump.
                freq = 215.0 + filterCutoff * 0.5;
            } else {
                // At 2047 this gives 727 + 1023 * 6 = 6865 Hz.
                freq = 727.0 + (filterCutoff - 1024) * 6.0;
            }
        }
        
        // Limits to just under half the chip clock, about 472919 Hz at PAL, well above anything
        // the curves produce.
        double maxFreq = clockSpeed * 0.48;
        // The angular step computed next is per chip cycle, because applyFilter runs once per
        // cycle on the digi path and 23 times per output sample otherwise; 6865 Hz at PAL gives
        // about 0.0438, far below the 0.45 cap.
        if (freq < 1) freq = 1;
        if (freq > maxFreq) freq = maxFreq;
        
        // Convert to angular frequency
        filterW0 = 2.0 * Math.PI * freq / clockSpeed;
        
        // State-variable integration uses stability margin.
        if (filterW0 > 0.45) filterW0 = 0.45;
        
        // Calculate Q (resonance): 0 to 15 maps to practical resonance range.
        if (is8580) {
            // 8580 resonance 15 gives 0.707 + 0.825 = 1.532, stored below as about 0.653.
            filterQ = 0.707 + filterResonance * 0.055;
        } else {
            // 6581 resonance 15 gives 0.707 + 1.35 = 2.057, stored below as about 0.486, so the
            // 6581 reaches lower damping.
            filterQ = 0.707 + filterResonance * 0.09;
        }
        // Stored inverted because applyFilter multiplies the band-pass state by it as a damping
        // factor.
        filterQ = 1.0 / filterQ;
    }
    
    /**
     * Advance the SID by one clock cycle.
     */
    public void cycle() {
        // Clock all voices
        for (Voice v : voice) {
            // Voices are clocked first, so the waveform and envelope values mixed later in this
            // cycle are current.
            v.clock();
        }
        
        // Decay bus value
        if (busValueDecayCycles > 0) {
            // Reaching zero makes readPort return 0 for write-only addresses.
            busValueDecayCycles--;
        }
        
        // Update volume write cycle window
        if (volWriteCycleWindow > 0) {
            // Once this reaches zero, the next volume write starts a new detection count.
            volWriteCycleWindow--;
        }
        
        // Digi detection timeout
        if (digiDetected) {
            cyclesSinceVolWrite++;
            // Example: with no volume write for 2001 cycles, digi mode ends, the digi level is
            // cleared and detection starts over.
            if (cyclesSinceVolWrite > DIGI_TIMEOUT_CYCLES) {
                digiDetected = false;
                digiSample = 0;
                volWriteCount = 0;
            }
        }

        // Accumulate area under curve for digi
        digiArea += (volume - 8);

        // In digi mode, also measure the mixer's DC offset so the digi sample
        // can be centered around the output voltage that music/effects expect.
        if (digiDetected || uses6581ConstantInputDac()) {
            // Mixing every cycle on this path steps the shared filter state once per cycle, so it
            // keeps tracking the voices even though generateSample does not mix them in this mode.
            double voicesOut = mixVoices(true);
            if (uses6581ConstantInputDac()) {
                // Subtracting (volume - 8) * 2048 cancels the volume term that generateSample adds
                // back from digiArea, so the emitted sample averages exactly the SID6581DigiDac
                // output, which receives the MODE_VOL register and the three envelopes.
                digiMixerArea += SID6581DigiDac.output(
                    regs[MODE_VOL],
                    voice[0].envelope,
                    voice[1].envelope,
                    voice[2].envelope) - (volume - 8) * 2048;
            } else {
                // In ordinary digi mode the voices keep sounding underneath: the mixer output is
                // scaled by volume and by 0.3 and averaged alongside the volume level.
                digiMixerArea += voicesOut * volume / 15.0 * 0.3;
            }
        }
        // Counts cycles in the current sample window for both averages, in every mode.
        digiAreaCycles++;
        
        // Generate output sample (fixed-point for precision)
        cycleAccumulator += FIXED_POINT_ONE;
        // Emits a sample whenever a whole sample period has accumulated and carries the remainder,
        // so at PAL and 44100 Hz samples come 22 or 23 cycles apart, averaging about 22.34.
        if (cycleAccumulator >= cyclesPerSampleFixed) {
            cycleAccumulator -= cyclesPerSampleFixed;
            generateSample();
        }
    }
    
    /**
     * Clock the SID for a number of cycles.
     */
    public void clock(int cycles) {
        // Runs cycle() the given number of times; zero or negative counts do nothing.
        for (int i = 0; i < cycles; i++) {
            cycle();
        }
    }

    /**
     * Detect the common 6581 "digi through volume register" condition.
     */
    protected boolean uses6581ConstantInputDac() {
        // True only for a 6581 with maximum cutoff, no resonance, exactly voices 0 and 1 routed to
        // the filter, no external input, and all voices held in test mode with pulse selected and
        // output high. In that state generateSample and toAudioByte use the DAC path even without
        // detected digi writes.
        if (is8580
                || filterCutoff != 0x07ff
                || filterResonance != 0
                || filterVoiceMask != 3
                || filterExternal) {
            return false;
        }
        for (Voice voice : voice) {
            // With test set and waveform 4 the pulse output is forced to 0xFFF, so this check
            // passes once a voice has been clocked in that state.
            if (!voice.test || voice.waveform != 4 || voice.waveformOutput != 0xfff) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Mix the three voices, passing the selected ones through the filter.
     */
    protected double mixVoices(boolean fastFilter) {
        // Get voice outputs (centered, scaled).
        int v1 = (int)(voice[0].getOutput() * outputGainA);
        int v2 = (int)(voice[1].getOutput() * outputGainB);
        int v3 = (int)(voice[2].getOutput() * outputGainC);
        
        // Mix filtered voices.
        double filtered = 0;
        // Voices not selected in filterVoiceMask bypass the filter and are summed here unfiltered.
        int direct = 0;
        
        // Voice 1
        if ((filterVoiceMask & 0x01) != 0) {
            filtered += v1;
        } else {
            direct += v1;
        }
        
        // Voice 2
        if ((filterVoiceMask & 0x02) != 0) {
            filtered += v2;
        } else {
            direct += v2;
        }
        
        // Voice 3 (unless voice 3 is off and not routed through the filter)
        if ((filterMode & FILT_3OFF) == 0 || (filterVoiceMask & 0x04) != 0) {
            // Reached when voice 3 is not muted or is routed to the filter; FILT_3OFF mutes only
            // the unfiltered path, so a filtered voice 3 still sounds.
            if ((filterVoiceMask & 0x04) != 0) {
                filtered += v3;
            } else {
                direct += v3;
            }
        }
        
        // The per-cycle path runs a single filter step; the sample path oversamples.
        double filteredOut = fastFilter ? applyFilter(filtered, 1) : applyFilter(filtered);
        
        // With no mode bit set the filtered voices contribute nothing here, but they still step
        // the filter state.
        return filteredOut + direct;
    }
    
    /**
     * Produces one sample per output period, either from the averaged digi or DAC areas or from
     * the oversampled mixer, stores it for writeAudio and clears the area accumulators.
     */
    protected void generateSample() {
        int sample;

        // Digi mode: output pure volume level with area-under-curve averaging
        if (digiDetected || uses6581ConstantInputDac()) {
            // Averages cover the cycles since the last sample; with none counted, the current
            // volume stands in for the area and the mixer term is 0.
            double avg = (digiAreaCycles == 0) ? 0 : (double) digiMixerArea / digiAreaCycles;
            double avgVol = (digiAreaCycles == 0) ? (volume - 8) : (double) digiArea / digiAreaCycles;
            // Example: volume 15 for 11 cycles and 0 for 11 cycles gives digiArea 7 * 11 - 8 * 11
            // = -11, an average of -0.5, contributing -1024 before the output stage.
            sample = (int)applyExternalFilter(avgVol * 2048.0 + avg);
        } else {
            // Normal synthesis path.
            double outF = mixVoices(false);
            // Volume scales the result after the output stage, so at volume 0 this path is silent
            // while both filters keep running.
            sample = (int)(applyExternalFilter(outF) * volume / 15.0);
        }

        // Summed until writeAudio averages them, so several samples between writeAudio calls
        // become one output byte.
        outputAccumulator += sample;
        outputSampleCount++;

        // Reset digi accumulators for next sample window
        lastOutput = sample;
        digiArea = 0;
        digiMixerArea = 0;
        digiAreaCycles = 0;
    }
    
    /**
     * Apply multi-mode filter with 23x oversampling to a single sample.
     */
    protected double applyFilter(double input) {
        // 23 iterations roughly match the 22.34 chip cycles per PAL sample, keeping filterW0 a
        // per-cycle coefficient.
        return applyFilter(input, 23);
    }

    /**
     * State-variable filter step: high-pass is input minus low-pass minus damped band-pass, which
     * integrates into band-pass and band-pass into low-pass. The state persists across calls and
     * is shared by both mixing paths.
     */
    protected double applyFilter(double input, int iterations) {
        // State-variable filter integration, repeated for oversampling.
        for (int i = 0; i < iterations; i++) {
            filterVhp = input - filterVlp - filterQ * filterVbp;
            filterVbp += filterW0 * filterVhp;
            filterVlp += filterW0 * filterVbp;
        }
        
        // Mix filter outputs based on mode
        double out = 0;
        // Several bits may be set at once and their outputs add; with LP and HP both set, the sum
        // notches frequencies around the cutoff.
        if ((filterMode & FILT_LP) != 0) out += filterVlp;
        if ((filterMode & FILT_BP) != 0) out += filterVbp;
        if ((filterMode & FILT_HP) != 0) out += filterVhp;
        
        return out;
    }

    /**
     * Computes the output-stage coefficients from sampleRate, falling back to SAMPLE_RATE when it
     * is not positive.
     */
    protected void initExternalFilter() {
        if (sampleRate <= 0) {
            sampleRate = SAMPLE_RATE;
        }

        // Gentle one-pole output stage: remove ultra lows and keep top end soft.
        double lowCutHz = 16.0;
        double highCutHz = 18000.0;

        // At 44100 Hz the high-pass coefficient is 2π * 16 / 44100, about 0.00228, inside its
        // clamp range.
        extFilterW0hp = 2.0 * Math.PI * lowCutHz / sampleRate;
        extFilterW0lp = 2.0 * Math.PI * highCutHz / sampleRate;

        // The low-pass figure 2π * 18000 / 44100, about 2.56, exceeds its clamp, so it is held at
        // 0.95 and only lightly smooths successive samples.
        extFilterW0hp = Math.max(0.0005, Math.min(0.05, extFilterW0hp));
        extFilterW0lp = Math.max(0.1, Math.min(0.95, extFilterW0lp));
    }

    /**
     * One-pole low-pass followed by a high-pass formed by subtracting a slowly tracking copy of
     * the low-passed signal; a constant input decays toward zero at a speed set by extFilterW0hp.
     */
    protected double applyExternalFilter(double input) {
        extFilterVlp += extFilterW0lp * (input - extFilterVlp);
        double hp = extFilterVlp - extFilterVhp;
        extFilterVhp += extFilterW0hp * hp;
        return hp;
    }

    /**
     * Turns everything generated since the last call into one byte for the player; without a
     * player it returns before draining the accumulators.
     */
    public void writeAudio() {
        if (player == null) {
            return;
        }
        
        // Calculate average output
        int out;
        // Averages all samples generated since the previous call, then clears them for the next
        // call.
        if (outputSampleCount > 0) {
            out = (int)(outputAccumulator / outputSampleCount);
            outputAccumulator = 0;
            outputSampleCount = 0;
        } else {
            out = lastOutput;
        }
        
        // DC blocking filter (high-pass removes DC offset)
        dcFilterState += (out - dcFilterState) >> 8;
        // Integer high-pass: dcFilterState moves 1/256 of the difference per call, so a steady
        // output of 1000 first becomes 997 and shrinks as the state catches up; the arithmetic
        // shift rounds negative differences toward negative infinity.
        out = out - dcFilterState;
        
        int sampleVal = toAudioByte(out);
        // writeMono receives a value from 0 to 255, centred on 128.
        player.writeMono(sampleVal);
    }

    /**
     * Maps the internal level to an unsigned 8-bit value centred on 128 by dividing by 1024 after
     * the gain or limiting step.
     */
    protected int toAudioByte(int internalOutput) {
        long audioOutput;
        // Checked on every call, so the gain switches between successive bytes if the DAC
        // condition changes.
        if (uses6581ConstantInputDac()) {
            // Raw DAC output is amplified without soft limiting.
            audioOutput = internalOutput * 3L;
        } else {
            // Soft-limit normal mixer output.
            audioOutput = softClip(internalOutput);
        }
        
        // Scale for 8-bit signed-as-unsigned output.
        // Use lower gain to avoid clipping.
        audioOutput >>= 10;
        // Example: 10000 on the normal path stays 10000, shifts to 9 and becomes 137; on the DAC
        // path 10000 * 3 = 30000 shifts to 29 and becomes 157.
        audioOutput += 128;
        // softClip keeps the normal path within ±32767, which is 96 to 159 after scaling; only the
        // DAC path can reach this clamp.
        return (int)Math.max(0, Math.min(255, audioOutput));
    }

    /**
     * Beyond 28000 in magnitude the excess is cut to a quarter, e.g. 40000 becomes 31000 and
     * -40000 becomes -31000; the ±32767 cap is reached at 47068.
     */
    protected int softClip(int v) {
        // Gentle soft limiting beyond +/-28000.
        if (v > 28000) {
            v = 28000 + ((v - 28000) >> 2);
            if (v > 32767) v = 32767;
        } else if (v < -28000) {
            v = -28000 + ((v + 28000) >> 2);
            if (v < -32767) v = -32767;
        }
        return v;
    }
    
    // Debug/external control methods
    
    public void setPotX(int value) {
        // Only the low 8 bits are kept, matching the byte-wide readPort result.
        this.potX = value & 0xFF;
    }
    
    public void setPotY(int value) {
        this.potY = value & 0xFF;
    }
    
    /**
     * Returns the last byte written, including for addresses that readPort answers with live
     * values.
     */
    public int getRegister(int reg) {
        return regs[reg & 0x1F];
    }
    
    // Debug info methods
    public String getVoiceState(int v) {
        // v must be 0-2 because it indexes the voice array directly.
        Voice voice = this.voice[v];
        return String.format("V%d: freq=%04X pw=%03X acc=%06X wave=%X env=%02X(%s) gate=%b", 
            v, voice.frequency, voice.pulseWidth, voice.accumulator, voice.waveform,
            voice.envelope, voice.getEnvelopeStateName(), voice.gate);
    }
    
    public String getFilterState() {
        return String.format("Filter: cutoff=%04X res=%X mode=%02X voices=%X vlp=%.1f vbp=%.1f vhp=%.1f",
            filterCutoff, filterResonance, filterMode, filterVoiceMask,
            filterVlp, filterVbp, filterVhp);
    }
    
    public String getDigiState() {
        return String.format("Digi: detected=%b sample=%d lastVol=%d writeCount=%d window=%d",
            digiDetected, digiSample, lastVolWrite, volWriteCount, volWriteCycleWindow);
    }
    
    /**
     * Voice class implementing a single SID voice.
     */
    protected class Voice {
        /**
         * Voice is an inner class so it can read the enclosing SID's is8580 when timing the
         * floating output decay.
         */
        int num;
        
        // Registers (written by CPU)
        int frequency;
        /**
         * 12-bit width; a phase at or above it gives a high pulse.
         */
        int pulseWidth;
        
        // Oscillator state
        int accumulator;
        /**
         * Previous cycle's accumulator, read by this voice's noise clock and by the voice that
         * syncs to it to detect rising edges.
         */
        int prevAccumulator;
        /**
         * 23-bit linear feedback shift register.
         */
        int shiftRegister;          // For noise waveform
        /**
         * 12-bit value 0-4095; also the level a floating output decays from when waveform is 0.
         */
        int waveformOutput;         // Current waveform output
        /**
         * Countdown until the next bit of a floating output is dropped.
         */
        int floatingOutputCycles;   // Floating DAC output before it drifts to zero
        
        // Control register
        boolean gate;
        boolean sync;
        boolean ringMod;
        boolean test;
        /**
         * Waveform nibble from the control register: 1 triangle, 2 saw, 4 pulse, 8 noise, or
         * combinations.
         */
        int waveform;               // Selected waveform bits (0x0F)
        
        // Envelope
        int attack;                 // 4-bit value
        int decay;                  // 4-bit value
        int sustain;                // 4-bit value
        int release;                // 4-bit value
        int envelope;               // 8-bit output (0-255)
        int envelopeState;          // ATTACK, DECAY, RELEASE
        /**
         * rateCounter counts cycles up to ratePeriod, the RATE_COUNTER_PERIOD entry for the
         * current phase's 4-bit rate.
         */
        int rateCounter;            // Counts cycles
        int ratePeriod;             // Current rate period
        /**
         * exponentialCounter counts rate ticks up to exponentialPeriod, in decay and release only.
         */
        int exponentialCounter;     // For exponential decay
        int exponentialPeriod;      // Exponential decay period
        /**
         * Set once release reaches 0 and cleared only by a new gate-on; while set, decay and
         * release leave the envelope alone.
         */
        boolean holdZero;           // Envelope held at zero
        
        /**
         * While positive, clockEnvelope decrements it and skips the envelope update for that
         * cycle.
         */
        int adsrBugCycles;          // Countdown for ADSR bug effect
        
        // Links
        Voice syncSource;
        /**
         * Assigned by the SID constructor; both links are null-checked before use.
         */
        Voice ringModSource;
        
        // Envelope states
        static final int ENV_ATTACK = 0;
        static final int ENV_DECAY_SUSTAIN = 1;
        static final int ENV_RELEASE = 2;
        
        /**
         * Calls reset so a new voice starts silent in release.
         */
        public Voice(int num) {
            this.num = num;
            reset();
        }
        
        public void reset() {
            frequency = 0;
            pulseWidth = 0;
            
            accumulator = 0;
            prevAccumulator = 0;
            // The noise register starts with all but the low three bits set, while a test write
            // loads all 23 bits.
            shiftRegister = 0x7FFFF8;
            waveformOutput = 0;
            floatingOutputCycles = 0;
            
            gate = false;
            sync = false;
            ringMod = false;
            test = false;
            waveform = 0;
            
            attack = 0;
            decay = 0;
            sustain = 0;
            release = 0;
            
            envelope = 0;
            // Starting in release with holdZero set keeps the envelope at 0 until the first
            // gate-on.
            envelopeState = ENV_RELEASE;
            rateCounter = 0;
            // With release 0 this is the 9-cycle period.
            ratePeriod = RATE_COUNTER_PERIOD[release];
            exponentialCounter = 0;
            exponentialPeriod = 1;
            holdZero = true;
            adsrBugCycles = 0;
        }
        
        /**
         * Applies a control byte in this order: decode the bits, start the floating decay, apply
         * the test reset, then act on gate edges; writes that leave the gate unchanged do not
         * restart the envelope.
         */
        public void setControl(int value) {
            boolean oldGate = gate;
            boolean oldTest = test;
            int oldWaveform = waveform;
            
            gate = (value & CTRL_GATE) != 0;
            sync = (value & CTRL_SYNC) != 0;
            ringMod = (value & CTRL_RING_MOD) != 0;
            test = (value & CTRL_TEST) != 0;
            waveform = (value >> 4) & 0x0F;
            
            // When waveform goes to 0 (no waveform selected),
            // the DAC output floats and slowly decays.
            if (waveform == 0 && oldWaveform != 0) {
                // Countdown in cycles before the floating output starts losing bits, far longer on
                // the 8580.
                floatingOutputCycles = is8580 ? 4400000 : 182000;
            }
            
            // Test bit resets the oscillator and noise.
            if (test) {
                // clock() does not advance the accumulator while test is set, so the oscillator
                // stays at phase 0 until test is cleared.
                accumulator = 0;
                shiftRegister = 0x7FFFFF;
            }
            
            // Gate changes trigger envelope
            if (!oldGate && gate) {
                // Gate on - start attack
                envelopeState = ENV_ATTACK;
                // The envelope level is not reset, so attack climbs from wherever release or decay
                // left it.
                rateCounter = 0;
                ratePeriod = RATE_COUNTER_PERIOD[attack];
                // Clearing holdZero lets decay and release move the envelope again after it had
                // bottomed out.
                holdZero = false;
            } else if (oldGate && !gate) {
                // Gate off - start release
                envelopeState = ENV_RELEASE;
                // Release starts from the current level, even mid-attack.
                rateCounter = 0;
                ratePeriod = RATE_COUNTER_PERIOD[release];
            }
        }
        
        /**
         * A new rate takes effect at once for the running phase; if the new period is at or below
         * rateCounter, the next cycle triggers a step.
         */
        public void setAttackDecay(int value) {
            attack = (value >> 4) & 0x0F;
            decay = value & 0x0F;
            
            // Update rate period if in attack or decay
            if (envelopeState == ENV_ATTACK) {
                ratePeriod = RATE_COUNTER_PERIOD[attack];
            } else if (envelopeState == ENV_DECAY_SUSTAIN) {
                ratePeriod = RATE_COUNTER_PERIOD[decay];
            }
        }
        
        public void setSustainRelease(int value) {
            sustain = (value >> 4) & 0x0F;
            release = value & 0x0F;
            
            // Update rate period if in release
            if (envelopeState == ENV_RELEASE) {
                // Sustain is not applied here; decay compares against it on every step, so
                // lowering it resumes decay and raising it above the current level leaves the
                // envelope where it is.
                ratePeriod = RATE_COUNTER_PERIOD[release];
            }
        }
        
        /**
         * Per-cycle order: advance the phase, apply hard sync, clock noise on the bit-19 edge,
         * step the envelope, then compute the waveform from the new state.
         */
        public void clock() {
            // Clock oscillator
            prevAccumulator = accumulator;
            
            if (!test) {
                // The 24-bit phase wraps modulo 2^24; frequency 7382 at the PAL clock completes
                // 7382 * 985248 / 16777216, about 433.5, periods per second.
                accumulator = (accumulator + frequency) & 0xFFFFFF;
                
                // Hard sync resets the phase when the synchronizing voice
                // crosses its own accumulator MSB.
                if (sync && syncSource != null) {
                    // Uses the source's previous and current accumulator, so it detects the 0-to-1
                    // MSB transition the source made on its most recent clock.
                    int prevMsb = (syncSource.prevAccumulator & 0x800000) != 0 ? 1 : 0;
                    int msb = (syncSource.accumulator & 0x800000) != 0 ? 1 : 0;
                    if (prevMsb == 0 && msb == 1) {
                        // Reset after this cycle's addition, so the synced voice restarts exactly
                        // at phase 0.
                        accumulator = 0;
                    }
                }
                
                // Noise generator (clocked by bit 19 rising edge)
                int prevBit19 = (prevAccumulator & 0x080000) != 0 ? 1 : 0;
                // Bit 19 rises once per 2^20 of accumulated phase, so the noise rate scales with
                // frequency; the check uses the accumulator after any sync reset.
                int bit19 = (accumulator & 0x080000) != 0 ? 1 : 0;
                if (prevBit19 == 0 && bit19 == 1) {
                    clockNoise();
                }
            }
            
            // Clock envelope (based on rate counter)
            clockEnvelope();
            
            // Generate waveform
            waveformOutput = generateWaveform();
        }
        
        /**
         * Clock the noise generator (LFSR).
         */
        protected void clockNoise() {
            // Feedback from bits 22 and 17
            int feedback = ((shiftRegister >> 22) ^ (shiftRegister >> 17)) & 1;
            // Shifts left and feeds in the XOR of bits 22 and 17, keeping 23 bits.
            shiftRegister = ((shiftRegister << 1) | feedback) & 0x7FFFFF;
        }
        
        /**
         * Clock the envelope generator.
         * Implements the ADSR state machine with proper phase transitions.
         */
        protected void clockEnvelope() {
            // The rate counter is frozen too, so a pending step is delayed rather than lost.
            if (adsrBugCycles > 0) {
                adsrBugCycles--;
                return; // Envelope doesn't update during ADSR bug
            }
            
            // Increment rate counter
            rateCounter++;
            
            // Check if counter has reached current period
            if (rateCounter >= ratePeriod) {
                // One tick is due every ratePeriod cycles; attack rate 0 takes 9 cycles per step,
                // 2295 cycles for 255 steps, while rate 15 takes 31251 * 255 cycles, about 8.1
                // seconds at PAL.
                rateCounter = 0;
                
                // Increment exponential counter (for decay/release)
                if (envelopeState != ENV_ATTACK) {
                    exponentialCounter++;
                    // In decay and release only every exponentialPeriod-th tick changes the level,
                    // slowing the lower part of the curve.
                    if (exponentialCounter < exponentialPeriod) {
                        return;
                    }
                    // The period is chosen from the level before this step's decrement and applies
                    // from the next tick on.
                    exponentialCounter = 0;
                    
                    // Update exponential period based on current envelope.
                    updateExponentialPeriod();
                }
                
                // Clock the envelope
                switch (envelopeState) {
                    case ENV_ATTACK:
                        if (envelope < 0xFF) {
                            envelope++;
                            // Attack-to-decay transition at the peak
                            if (envelope == 0xFF) {
                                // Decay steps start with the next tick; rateCounter is already 0
                                // from above.
                                envelopeState = ENV_DECAY_SUSTAIN;
                                ratePeriod = RATE_COUNTER_PERIOD[decay];
                            }
                        }
                        break;
                        
                    case ENV_DECAY_SUSTAIN:
                        if (!holdZero) {
                            // The 4-bit sustain is stretched to 8 bits by repeating the nibble,
                            // e.g. 8 becomes 0x88.
                            int sustainLevel = SUSTAIN_LEVEL[sustain];
                            if (envelope > sustainLevel) {
                                envelope--;
                            }
                        }
                        break;
                        
                    case ENV_RELEASE:
                        if (!holdZero) {
                            if (envelope > 0) {
                                envelope--;
                            } else {
                                // The tick that finds the envelope at 0 sets holdZero instead of
                                // decrementing, after which release stops changing it.
                                holdZero = true;
                            }
                        }
                        break;
                }
            }
        }
        
        /**
         * Update exponential counter period based on current envelope level.
         * This models the analog exponential decay/release curves.
         */
        protected void updateExponentialPeriod() {
            // From 93 up every tick changes the level; each lower band doubles the ticks per step,
            // down to 30 ticks below 6, so with decay 0 a step below 93 takes 18 cycles.
            if (envelope >= 93) {
                exponentialPeriod = 1;
            } else if (envelope >= 54) {
                exponentialPeriod = 2;
            } else if (envelope >= 26) {
                exponentialPeriod = 4;
            } else if (envelope >= 14) {
                exponentialPeriod = 8;
            } else if (envelope >= 6) {
                exponentialPeriod = 16;
            } else {
                exponentialPeriod = 30;
            }
        }
        
        /**
         * Generate waveform output based on selected waveform bits.
         */
        protected int generateWaveform() {
            // With no waveform selected, the last output is held: after the initial countdown one
            // bit is dropped, and the countdown reloads while anything remains.
            if (waveform == 0) {
                // No waveform - the stored floating output decays bit by bit
                // rather than clamping abruptly to zero.
                if (floatingOutputCycles > 0 && --floatingOutputCycles == 0) {
                    // ANDing with itself shifted right clears the highest bit of every run of set
                    // bits, e.g. 0xFFF becomes 0x7FF, and 0xA5A becomes 0x008 and then 0.
                    waveformOutput &= waveformOutput >> 1;
                    if (waveformOutput != 0) {
                        // Each further bit drop waits this many cycles.
                        floatingOutputCycles = is8580 ? 50000 : 1500;
                    }
                }
                return waveformOutput;
            }
            
            // Top 12 bits of the 24-bit accumulator.
            int phase = (accumulator >> 12) & 0xFFF;
            
            // Some bit-selector/noise combinations discharge the output.
            if ((waveform & 0x08) != 0 && (waveform & 0x07) != 0) {
                // Noise combined with any other waveform gives 0.
                return 0;
            }
            
            switch (waveform) {
                case 1: // Triangle
                    return generateTriangle(phase);
                    
                case 2: // Sawtooth
                    return phase;
                    
                case 4: // Pulse (square)
                    // Example: pulseWidth 0x800 is high for phases 0x800-0xFFF, a 50% duty cycle;
                    // pulseWidth 0 is always high, and test also forces the output high.
                    return (test || phase >= pulseWidth) ? 0xFFF : 0;
                    
                case 8: // Noise
                    return generateNoise();
                    
                // Combined waveforms (approximate)
                case 3: // Saw + Tri
                    return WAVE_SAW_TRI[phase];
                    
                case 5: // Pulse + Tri
                    int tri = generateTriangle(phase);
                    // The halved triangle value indexes the first half of the table.
                    return (test || phase >= pulseWidth) ? WAVE_PULSE_TRI[tri >> 1] : 0;
                    
                case 6: // Pulse + Saw
                    return (test || phase >= pulseWidth) ? WAVE_PULSE_SAW[phase] : 0;
                    
                case 7: // Pulse + Saw + Tri
                    return (test || phase >= pulseWidth) ? WAVE_PULSE_SAW_TRI[phase] : 0;
                    
                default:
                    return 0;
            }
        }
        
        /**
         * Generate triangle waveform. MSB of accumulator determines direction.
         */
        protected int generateTriangle(int phase) {
            // Bit 23 selects the rising or falling half and bits 11-22 supply the 12-bit ramp, so
            // one triangle spans one full accumulator cycle.
            int msb = (accumulator & 0x800000) != 0 ? 1 : 0;
            
            // Ring modulation inverts the triangle when the modulating
            // oscillator MSB is high.
            if (ringMod && ringModSource != null) {
                // XOR with the source's MSB flips the direction whenever the source is in its
                // upper half.
                msb ^= (ringModSource.accumulator & 0x800000) != 0 ? 1 : 0;
            }
            
            // Triangle output from accumulator bits
            int val = (accumulator >> 11) & 0xFFF;
            if (msb != 0) {
                val ^= 0xFFF; // Invert when MSB is high
            }
            
            return val & 0xFFF;
        }
        
        /**
         * Generate noise output from shift register.
         * The SID noise output is composed of multiple shift register bits.
         */
        protected int generateNoise() {
            // Output bits 11-4 come from shift register taps;
            // the low nibble repeats the top nibble.
            int noise = 0;
            noise |= ((shiftRegister & 0x400000) >> 11); // Bit 22 -> output bit 11
            noise |= ((shiftRegister & 0x100000) >> 10); // Bit 20 -> output bit 10
            noise |= ((shiftRegister & 0x010000) >> 7);  // Bit 16 -> output bit 9
            noise |= ((shiftRegister & 0x002000) >> 5);  // Bit 13 -> output bit 8
            noise |= ((shiftRegister & 0x000800) >> 4);  // Bit 11 -> output bit 7
            noise |= ((shiftRegister & 0x000080) >> 1);  // Bit 7 -> output bit 6
            noise |= ((shiftRegister & 0x000010) << 1);  // Bit 4 -> output bit 5
            noise |= ((shiftRegister & 0x000004) << 2);  // Bit 2 -> output bit 4
            // The low nibble copies output bits 11-8, so taps giving 0xA50 produce 0xA5A.
            return ((noise & 0xFF0) | ((noise >> 8) & 0xF)) & 0xFFF;
        }
        
        /**
         * Get the voice output for mixing.
         * Returns signed value centered around 0.
         */
        public int getOutput() {
            // Waveform is 0-4095, envelope is 0-255
            // Result: (waveform - 2048) * envelope / 16
            // This gives signed output from about -32640 to +32624
            
            // Center waveform around 0
            int wave = waveformOutput - 2048;
            
            // Multiply by envelope (0-255), scale to fit in 16 bits
            return (wave * envelope) >> 4;
        }
        
        /**
         * Get envelope phase name for debugging.
         */
        public String getEnvelopeStateName() {
            switch (envelopeState) {
                case ENV_ATTACK: return "ATK";
                case ENV_DECAY_SUSTAIN: return "D/S";
                case ENV_RELEASE: return "REL";
                default: return "???";
            }
        }
    }
}
