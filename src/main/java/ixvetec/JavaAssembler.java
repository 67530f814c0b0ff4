/*
 * Offers a static front for the Z80 assembler, whose assemble and main hand straight to
 * Z80Assembler, plus a source-line record. The expression evaluator that once stood here reads the
 * assembler's pass, pc and symbols, so it lives as Z80Assembler.Expression.
 */
package ixvetec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import jemu.util.assembler.Z80Assembler;

public final class JavaAssembler {
  static final class Line {
    Path file;
    int number;
    String text;

    Line(Path file, int number, String text) {
      this.file = file;
      this.number = number;
      this.text = text;
    }
  }

  private JavaAssembler() {
  }

  public static void assemble(Path directory, String source, String output,
      Consumer<String> log) throws IOException {
    Z80Assembler.assemble(directory, source, output, log);
  }

  public static void main(String[] arguments) throws Exception {
    Z80Assembler.main(arguments);
  }
}
