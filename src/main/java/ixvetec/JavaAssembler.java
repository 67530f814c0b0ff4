/*
 * Offers a static front for the Z80 assembler, whose assemble and main hand straight to
 * Z80Assembler, plus a source-line record and an expression evaluator. Expression parses one
 * lower-cased string by recursive descent (comparison over sums over products over atoms), with at
 * as the read cursor and pass deciding whether unknown symbols and zero divisors are tolerated.
 */
package ixvetec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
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

  final class Expression {
    final String text;
    int at;

    Expression(String source) {
      text = source.trim().toLowerCase(Locale.ROOT);
    }

    void space() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    boolean eat(char c) {
      space();
      if (at < text.length() && text.charAt(at) == c) {
        at++;
        return true;
      }
      return false;
    }

    /**
     * At most one comparison is evaluated and it yields 1 or 0; for example, 2+3*4<15 gives 14 <
     * 15, which is 1.
     */
    int compare() {
      int left = sum();
      if (eat('<')) return left < sum() ? 1 : 0;
      if (eat('>')) return left > sum() ? 1 : 0;
      if (eat('=')) return left == sum() ? 1 : 0;
      return left;
    }

    /**
     * Operators group left to right: 10-3-2 gives 5, and / truncates toward zero.
     */
    int sum() {
      int value = product();
      while (true) {
        if (eat('+')) value += product();
        else if (eat('-')) value -= product();
        else return value;
      }
    }

    int product() {
      int value = atom();
      while (true) {
        if (eat('*')) value *= atom();
        else if (eat('/')) {
          int divisor = atom();
          // Unresolved symbols read as zero on the first pass.
          if (divisor == 0 && pass == 0) value = 0;
          else value /= divisor;
        } else return value;
      }
    }

    /**
     * Handles unary signs, parentheses, $ for pc, #-prefixed hex such as #ff = 255, decimal
     * numbers and names made of letters, digits, _ and dot.
     */
    int atom() {
      space();
      if (eat('+')) return atom();
      if (eat('-')) return -atom();
      if (eat('(')) {
        int value = compare();
        if (!eat(')')) throw new IllegalArgumentException("Missing )");
        return value;
      }
      if (eat('$')) return pc;
      if (eat('#')) {
        int start = at;
        while (at < text.length() && Character.digit(text.charAt(at), 16) >= 0) at++;
        return Integer.parseInt(text.substring(start, at), 16);
      }
      int start = at;
      while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at))
          || text.charAt(at) == '_' || text.charAt(at) == '.')) at++;
      if (start == at) throw new IllegalArgumentException("Expected expression value: " + text);
      String name = text.substring(start, at);
      // A token starting with a digit has to be all decimal digits, or parseInt throws; names are
      // looked up in the lower case the constructor produced.
      if (Character.isDigit(name.charAt(0))) return Integer.parseInt(name);
      Integer value = symbols.get(qualify(name));
      if (value == null) {
        if (pass == 0) return 0;
        throw new IllegalArgumentException("Unknown symbol: " + qualify(name));
      }
      return value;
    }
  }
}
