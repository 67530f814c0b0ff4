/*
 * Reduces six voices held in two AY register sets to the three channels of one. With `automatic`
 * off, `manual` fixes which voice fills each channel. With it on, sounding voices are ranked by
 * volume, with a bonus for voices already holding a channel. Voices repeating a kept note are
 * dropped, and up to three are placed in `slots`, which carry over between calls so that a voice
 * keeps its channel. Each chosen voice's period, volume and mixer bits are then copied, and the
 * output takes the noise period of the loudest noisy voice.
 */
package ixvetec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class VoiceSelector {
    final int[] manual;
    final boolean automatic;
    /**
     * Voice numbers 0..5, or -1 for empty. Voice/3 selects the set and voice%3 the channel.
     */
    final int[] slots = {-1, -1, -1};

    VoiceSelector(int[] manual, boolean automatic) {
        this.manual = manual.clone();
        this.automatic = automatic;
    }

    // Folds the six voices of two AY register sets onto the three channels of one.
    byte[] select(byte[] first, byte[] second) {
        byte[][] chips = {first, second};
        int[] active = manual;
        if (automatic) {
            List<Integer> candidates = new ArrayList<>();
            for (int voice = 0; voice < 6; voice++) if (volume(chips, voice) > 0) candidates.add(voice);
            // Sorts in descending order of score. The +2 bonus means a held voice at volume 10
            // outranks a new one at 11.
            Collections.sort(candidates, (left, right) -> Double.compare(score(chips, right), score(chips, left)));
            List<Integer> selected = new ArrayList<>();
            for (int candidate : candidates) {
                boolean duplicate = false;
                for (int keep : selected) if (sameNote(chips, candidate, keep)) { duplicate = true; break; }
                if (!duplicate) selected.add(candidate);
                if (selected.size() == 3) break;
            }
            // Frees each slot whose voice was not selected this time.
            for (int slot = 0; slot < 3; slot++) if (!selected.contains(slots[slot])) slots[slot] = -1;
            for (int voice : selected) {
                boolean present = false;
                for (int slot : slots) if (slot == voice) present = true;
                // New voices take the first free slot, so held voices never move.
                if (!present) for (int slot = 0; slot < 3; slot++) if (slots[slot] < 0) { slots[slot] = voice; break; }
            }
            active = slots;
        }
        byte[] out = new byte[11];
        // 0xB8 starts with every tone enabled and every noise disabled.
        int mixer = 0xB8, noise = 31, loudestNoise = -1;
        for (int slot = 0; slot < 3; slot++) {
            int voice = active[slot];
            // Empty slots get their tone disabled, and their volume stays zero.
            if (voice < 0) { mixer |= 1 << slot; continue; }
            byte[] source = chips[voice / 3];
            int part = voice % 3;
            out[slot * 2] = source[part * 2];
            out[slot * 2 + 1] = source[part * 2 + 1];
            out[8 + slot] = source[8 + part];
            if ((source[7] & (1 << part)) != 0) mixer |= 1 << slot;
            if ((source[7] & (8 << part)) == 0) {
                mixer &= ~(8 << slot);
                int volume = source[8 + part] & 15;
                // Strict `>` lets the earlier slot win ties.
                if (volume > loudestNoise) { loudestNoise = volume; noise = source[6] & 31; }
            }
        }
        out[6] = (byte)noise;
        out[7] = (byte)mixer;
        return out;
    }

    int volume(byte[][] chips, int voice) { return chips[voice / 3][8 + voice % 3] & 15; }
    int period(byte[][] chips, int voice) {
        byte[] r = chips[voice / 3]; int part = voice % 3;
        return (r[part * 2] & 255) | ((r[part * 2 + 1] & 255) << 8);
    }
    int mode(byte[][] chips, int voice) {
        int mixer = chips[voice / 3][7] & 255, part = voice % 3;
        // Bit 0 is the tone-disable bit and bit 1 the noise-disable bit.
        return ((mixer >> part) & 1) | (((mixer >> (part + 3)) & 1) << 1);
    }
    double score(byte[][] chips, int voice) {
        double value = volume(chips, voice);
        for (int slot : slots) if (slot == voice) value += 2.0;
        return value;
    }
    boolean sameNote(byte[][] chips, int first, int second) {
        int firstPeriod = period(chips, first), secondPeriod = period(chips, second), firstMode = mode(chips, first);
        if (firstMode != mode(chips, second)) return false;
        // Voices with noise enabled must also share the noise period.
        if ((firstMode & 2) == 0) {
            if (chips[first / 3][6] != chips[second / 3][6]) return false;
        }
        // The tolerance is 1% of the smaller period, at least 1. Periods 500 and 504 match
        // (tolerance 5), but 100 and 102 do not (tolerance 1).
        return Math.abs(firstPeriod - secondPeriod) <= Math.max(1, Math.min(firstPeriod, secondPeriod) / 100);
    }
}
