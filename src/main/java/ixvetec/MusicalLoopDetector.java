/*
 * Finds where a stream of per-frame register hashes starts repeating, which marks a tune's loop.
 * event() hashes the register block of one or both chips together with the tick length into a row.
 * add() appends each row, keeps a rolling hash over the last window rows and remembers where each
 * window hash first ended. A confirmed repeat becomes a Candidate, which must keep matching for
 * two more periods before a Match with both frame numbers is returned.
 */
package ixvetec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MusicalLoopDetector {
  static final class Match {
    int start;
    int end;

    Match(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }

  static final class Candidate {
    int first;
    int second;
    int period;

    Candidate(int first, int second) {
      this.first = first;
      this.second = second;
      period = second - first;
    }
  }

  /**
   * trace and frames are parallel and grow together by doubling.
   */
  long[] trace = new long[32768];
  int[] frames = new int[32768];
  int count;
  final int window;
  long rolling;
  long power = 1;
  final long base = 1099511628211L;
  final Map<Long, Integer> anchors = new HashMap<>();
  final List<Candidate> candidates = new ArrayList<>();

  MusicalLoopDetector(double sourceHz) {
    window = Math.max(32, (int) Math.round(sourceHz));
    // power ends as base^window (wrapping at 64 bits), the weight of the row that leaves the
    // window.
    for (int i = 0; i < window; i++) power *= base;
  }

  Match add(long row, int frame) {
    int index = count++;
    if (index == trace.length) {
      trace = Arrays.copyOf(trace, trace.length * 2);
      this.frames = Arrays.copyOf(this.frames, this.frames.length * 2);
    }
    trace[index] = row;
    frames[index] = frame;
    rolling = rolling * base + row;
    if (index >= window) rolling -= trace[index - window] * power;
    for (Iterator<Candidate> iterator = candidates.iterator(); iterator.hasNext(); ) {
      Candidate candidate = iterator.next();
      // offset is the row one period earlier that the current row has to equal.
      int offset = candidate.first + index - candidate.second;
      if (trace[offset] != row) iterator.remove();
      else if (index - candidate.second >= candidate.period * 2) {
        return new Match(frames[candidate.first], frames[candidate.second]);
      }
    }
    if (index < window - 1) return null;
    // Only the first index for each window hash is kept, so periods are measured from the earliest
    // occurrence.
    Integer previous = anchors.get(rolling);
    if (previous == null) {
      anchors.put(rolling, index);
      return null;
    }
    int period = index - previous;
    // A repeat is rejected if it is under 800 frames apart, if 64 candidates exist already, or if
    // its period is within 2 of an existing candidate.
    if (frame - frames[previous] < 800 || candidates.size() >= 64) return null;
    for (Candidate candidate : candidates) if (Math.abs(candidate.period - period) <= 2) return null;
    // The rows are compared directly, so a hash collision cannot create a candidate.
    for (int i = 0; i < window; i++) {
      if (trace[index - i] != trace[previous - i]) return null;
    }
    // The first period needs at least 16 distinct rows, which rules out near-constant stretches
    // such as silence.
    Set<Long> distinct = new HashSet<>();
    for (int i = previous; i < index && distinct.size() < 16; i++) distinct.add(trace[i]);
    if (distinct.size() >= 16) {
      candidates.add(new Candidate(previous, index));
    }
    return null;
  }

  static long event(Conversion.Memory memory, int cycles) {
    long hash = -3750763034362895579L;
    // 25 registers from 0xD400 are hashed per chip with xor-then-multiply, and the tick length in
    // cycles is mixed in at the end.
    for (int chip = 0; chip < (memory.second == null ? 1 : 2); chip++) {
      byte[] registers = chip == 0 ? memory.ram : memory.second.ram;
      for (int register = 0; register < 25; register++) {
        hash ^= registers[0xD400 + register] & 255;
        hash *= 1099511628211L;
      }
    }
    return hash ^ cycles * -7046029254386353131L;
  }
}
