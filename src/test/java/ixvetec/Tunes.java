package ixvetec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/* Test helper: writes a one-song version-2 PSID/RSID file around hand-assembled 6502 code, laid out
   the way jemu.system.c64.SIDFile parses it (0x7C-byte header, header load address 0 so the data
   carries its own little-endian load address). */
final class Tunes {
  private Tunes() {}

  static Path sid(Path file, String magic, int loadAddress, int initAddress, int playAddress, int speed, int flags, int... code) throws IOException {
    byte[] b = new byte[0x7C + 2 + code.length];
    System.arraycopy(magic.getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, 4);
    be16(b, 0x04, 2); be16(b, 0x06, 0x7C); be16(b, 0x08, 0);
    be16(b, 0x0A, initAddress); be16(b, 0x0C, playAddress);
    be16(b, 0x0E, 1); be16(b, 0x10, 1);
    be16(b, 0x12, speed >>> 16); be16(b, 0x14, speed);
    System.arraycopy("Test".getBytes(StandardCharsets.ISO_8859_1), 0, b, 0x16, 4);
    be16(b, 0x76, flags);
    b[0x7C] = (byte) loadAddress; b[0x7D] = (byte) (loadAddress >> 8);
    for (int i = 0; i < code.length; i++) b[0x7E + i] = (byte) code[i];
    return Files.write(file, b);
  }

  private static void be16(byte[] b, int at, int v) { b[at] = (byte) (v >> 8); b[at + 1] = (byte) v; }
}
