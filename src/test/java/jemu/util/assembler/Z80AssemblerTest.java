/*
 * Assembles small Z80 sources with Z80Assembler, once from a file into an output file and once
 * from text, and compares the bytes produced.
 */
package jemu.util.assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Z80AssemblerTest {
  @TempDir Path dir;

  static byte[] bytes(int... values) { byte[] b = new byte[values.length]; for (int i = 0; i < b.length; i++) b[i] = (byte) values[i]; return b; }

  @Test
  void operandsKeepQuotedCharactersAndMacroArgumentsAreSubstitutedOnce() throws Exception {
    // ld a,'A' is 3E 41 and cp ' ' is FE 20; pair b,c expands to ld b,c (41), not ld c,c.
    Files.write(dir.resolve("t.asm"), " org #4000\n macro pair a,b\n ld a,b\n endm\n ld a,'A'\n cp ' '\n pair b,c\n".getBytes("UTF-8"));
    // The line callback is a no-op; only the output file is checked.
    Z80Assembler.assemble(dir, "t.asm", "t.bin", line -> { });
    assertArrayEquals(bytes(0x3E, 0x41, 0xFE, 0x20, 0x41), Files.readAllBytes(dir.resolve("t.bin")));
  }

  @Test
  void textIncbinResolvesAgainstTheGivenDirectory() throws Exception {
    Files.write(dir.resolve("x.bin"), bytes(1, 2, 3));
    // org only sets the address, so the result holds just the three included bytes.
    assertArrayEquals(bytes(1, 2, 3), Z80Assembler.assembleText(dir, " org #4000\n incbin \"x.bin\"").bytes);
  }
}
