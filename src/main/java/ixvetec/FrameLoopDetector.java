package ixvetec;

/* PLACEHOLDER */
final class FrameLoopDetector {
  static MusicalLoopDetector.Match find(byte[] frames) { return null; }
}
