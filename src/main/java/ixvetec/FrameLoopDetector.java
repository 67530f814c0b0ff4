/*
 * Finds a loop in the finished AY frames (11 bytes a frame) when no repeated RAM state or register
 * phrase confirmed one during capture, and for RSID tunes, whose capture has no such search. A
 * voice is its tone period and level; the mixer and noise are left out because the profiles
 * rewrite them frame by frame. Converted timing drifts by a frame or two against the 50-Hz grid, so
 * a frame agrees when its voice state appears within 2 frames (40 ms) of the same place one period
 * later, and each voice has to agree on at least 95% of the frames of two periods, which makes
 * three cycles in all. The earliest start wins, then the shortest period.
 */
package ixvetec;

import java.util.HashSet;
import java.util.Set;

final class FrameLoopDetector {
  private FrameLoopDetector() {}

  static MusicalLoopDetector.Match find(byte[] frames) {
    int count = frames.length / 11, bestStart = Integer.MAX_VALUE, bestPeriod = 0;
    int[][] voice = new int[3][count];
    for (int f = 0; f < count; f++) for (int v = 0; v < 3; v++)
      voice[v][f] = (frames[f * 11 + v * 2] & 255) | (frames[f * 11 + v * 2 + 1] & 15) << 8 | (frames[f * 11 + 8 + v] & 31) << 12;
    int[][] misses = new int[3][count + 1];
    // Periods start at 16, the fewest distinct frames a cycle must hold (see below).
    for (int period = 16; period * 3 <= count && bestStart > 0; period++) {
      // misses[v][f] counts the frames before f whose voice v has no match one period later.
      for (int v = 0; v < 3; v++) for (int f = 0; f + period < count; f++) {
        boolean agree = false;
        for (int g = Math.max(0, f + period - 2); g <= Math.min(count - 1, f + period + 2) && !agree; g++) agree = voice[v][g] == voice[v][f];
        misses[v][f + 1] = misses[v][f] + (agree ? 0 : 1);
      }
      int allowed = period * 2 / 20;
      search:
      for (int start = 0; start + period * 3 <= count && start < bestStart; start++) {
        // The first frame has to repeat exactly one period later: the tolerance alone would let in
        // the intro's last frames (inside the 5%) and periods up to 2 frames short.
        for (int v = 0; v < 3; v++) if (voice[v][start] != voice[v][start + period] || misses[v][start + period * 2] - misses[v][start] > allowed) continue search;
        // As in MusicalLoopDetector, the cycle needs 16 distinct frames, so held notes and silence
        // do not count as a loop.
        Set<Long> distinct = new HashSet<>();
        for (int f = start; f < start + period && distinct.size() < 16; f++) distinct.add((long) voice[0][f] | (long) voice[1][f] << 17 | (long) voice[2][f] << 34);
        if (distinct.size() < 16) continue;
        bestStart = start; bestPeriod = period;
        break;
      }
    }
    return bestPeriod == 0 ? null : new MusicalLoopDetector.Match(bestStart, bestStart + bestPeriod);
  }
}
