/*
 * Expands assembler source into plain statements for Z80Assembler: read splits each source line
 * into colon-separated statements, and process walks them in order. Conditionals, SWITCH, macros,
 * REPEAT/WHILE loops, includes, modules, UNDEF and symbol assignments are resolved here; every
 * other statement goes to the assembler through execute or label. Nested blocks are located by
 * scanning ahead for their matching closer, then processed recursively with depth raised by one.
 * The macro table, the include set and the counters persist across process calls until reset, so
 * one instance must be reset between assemblies.
 */
package jemu.util.assembler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SourceProcessor {
	private final Z80Assembler assembler;
	/**
	 * Keys are lower-cased macro names; a definition stays visible to later statements and
	 * included files until UNDEF or reset.
	 */
	private final Map<String, Macro> macros = new HashMap<String, Macro>();
	/**
	 * Holds the normalized absolute paths of the includes currently being expanded; the same file
	 * may be included again after it finishes, but not from inside itself.
	 */
	private final Set<Path> includes = new HashSet<Path>();
	/**
	 * serial numbers each macro expansion for its local-label prefix; operations counts every
	 * statement visited over the whole run, including each loop pass and macro line; repeatStart
	 * and repeatStep come from STARTINGINDEX.
	 */
	private int serial, operations, repeatStart = 1, repeatStep = 1;
	private static final int MAX_OPERATIONS = 1_000_000, MAX_DEPTH = 64;
	/**
	 * Mnemonics and directives; read uses it so that a keyword before a colon is not turned into a
	 * label, and process uses it to pick statements for execute.
	 */
	private static final Set<String> WORDS = new HashSet<String>(Arrays.asList(
			("nop ld inc dec add adc sub sbc and xor or cp ex exx push pop in out rlc rrc rl rr sla sra sll srl shl shr "
			+ "bit res set jp jr call ret djnz rst di ei im neg retn reti rld rrd halt daa scf ccf cpl rla rra rlca rrca "
			+ "ldi ldir ldd lddr cpi cpir cpd cpdr ini inir ind indr outi otir outd otdr oti otd "
			+ "org equ db defb dm defm dw defw ds defs df deff df24 defi include incbin assert align limit print fail "
			+ "list nolist if ifnot ifdef ifndef elseif elseifnot else endif macro endm mend repeat rend until while wend "
			+ "let undef module endmodule run deff defr dr df str bank bankset rombank buildcpr buildsna save confine charset struct endstruct "
			+ "switch case break default endswitch startingindex ifused ifnused elseifdef code nocode protect "
			+ "enum ticker stop breakpoint redefine_brk brk comz delayed_print rombank namebank namerom "
			+ "lzexo lzx7 lzx0 lzx0b lzapu lzsa1 lzsa2 lz4 lz48 lz49 lzclose "
			+ "snaset snapinit cprinit buildzx buildobj buildrom buildtape setcpc setcrtc amsdos "
			+ "noexport enoexport timestamp summem sum16 xormem ciphermem external procedure rebank "
			+ "localisation relocate endrelocate relocate_start relocate_end relocate_table edsk hfe "
			+ "endstruct ends label "
			+ "utf8remap").split(" ")));
	/**
	 * Groups are name, operator and value, e.g. "n <<= 1" gives "n", "<<=" and "1".
	 */
	private static final Pattern ASSIGN = Pattern.compile(
			"^([a-zA-Z_.@][a-zA-Z0-9_.@]*)\\s*([+*/%&|^<>-]*=)\\s*(.+)$");

	SourceProcessor(Z80Assembler assembler) { this.assembler = assembler; }

	void reset() { macros.clear(); includes.clear(); serial = 0; operations = 0; repeatStart = 1; repeatStep = 1; }

	/**
	 * Every statement keeps its source line number i + 1, so "loop: djnz loop" becomes "loop:" and
	 * "djnz loop" on the same line, while "ret: nop" yields "ret" and "nop" because ret is in
	 * WORDS.
	 */
	static List<Z80Assembler.Line> read(Path path, List<String> lines) {
		List<Z80Assembler.Line> result = new ArrayList<Z80Assembler.Line>();
		for (int i = 0; i < lines.size(); i++) {
			String s = Z80Assembler.strip(lines.get(i)).trim();
			if (i == 0 && s.startsWith("\uFEFF")) s = s.substring(1).trim();
			// Split statements on colons outside quotes; a bare identifier before a colon is a label
			while (!s.isEmpty()) {
				int index = Z80Assembler.outside(s, ':');
				if (index < 0) { result.add(new Z80Assembler.Line(path, i + 1, s)); break; }
				String part = s.substring(0, index).trim();
				if (part.matches("[a-zA-Z_.@][a-zA-Z0-9_.@]*")
						&& !WORDS.contains(part.toLowerCase(Locale.ROOT)))
					part += ":";
				if (!part.isEmpty()) result.add(new Z80Assembler.Line(path, i + 1, part));
				s = s.substring(index + 1).trim();
			}
		}
		return result;
	}

	/**
	 * Gives the lower-cased first token, or an empty string for an empty statement; rest gives the
	 * trimmed remainder or "".
	 */
	private static String op(String text) {
		return text.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
	}

	private static String rest(String text) {
		String[] parts = text.split("\\s+", 2);
		return parts.length == 1 ? "" : parts[1].trim();
	}

	/**
	 * Only the openers count here; ELSEIF and ELSEIFNOT are handled inside the IF scan in process.
	 */
	private boolean conditional(String word) {
		return Arrays.asList("if", "ifnot", "ifdef", "ifndef").contains(word);
	}

	/**
	 * IFDEF/IFNDEF check for a symbol or a macro of that name; every other word evaluates the
	 * expression as true when nonzero, and IFNOT/ELSEIFNOT invert it.
	 */
	private boolean test(String word, String expression) {
		if (word.equals("ifdef") || word.equals("ifndef")) {
			boolean defined = assembler.lookup(expression) != null
					|| macros.containsKey(expression.toLowerCase(Locale.ROOT));
			return word.equals("ifdef") == defined;
		}
		boolean value = assembler.eval(expression) != 0;
		return word.equals("ifnot") || word.equals("elseifnot") ? !value : value;
	}

	void process(List<Z80Assembler.Line> lines, int depth) throws IOException {
		// Both guards cover recursion through includes, macros and blocks, so a self-invoking
		// macro fails instead of overflowing the stack.
		if (depth > MAX_DEPTH) throw new IOException("Source expansion nesting exceeds " + MAX_DEPTH);
		for (int i = 0; i < lines.size(); i++) {
			Z80Assembler.Line line = lines.get(i);
			assembler.current = line;
			if (Thread.currentThread().isInterrupted()) throw new IOException("Assembly cancelled");
			if (++operations > MAX_OPERATIONS)
				throw new IOException("Source expansion exceeds " + MAX_OPERATIONS + " statements (infinite loop?)");
			try {
				String text = line.text, word = op(text), expression = rest(text);
				// A parameterless macro invoked by writing its name with a colon arrives from read
				// as "name:" and is expanded here.
				if (word.endsWith(":") && macros.containsKey(word.substring(0, word.length() - 1))) {
					expand(macros.get(word.substring(0, word.length() - 1)), Collections.<String>emptyList(), depth);
				} else if (conditional(word)) {
					// done records whether any branch has already run, so only the first true
					// branch is processed. Example: IF 0, a, ELSEIF 1, b, ELSE, c, ENDIF: at
					// ELSEIF active becomes true; at ELSE b is processed and active becomes false;
					// c is skipped. Nested openers raise nesting so their inner ELSE and ENDIF are
					// ignored.
					int close = -1, nesting = 0, start = i + 1;
					boolean done = test(word, expression);
					boolean active = done;
					for (int k = i + 1; k < lines.size(); k++) {
						String tag = op(lines.get(k).text);
						if (conditional(tag)) nesting++;
						else if (tag.equals("endif")) {
							if (nesting-- == 0) {
								close = k;
								if (active) process(lines.subList(start, k), depth + 1);
								break;
							}
						} else if (nesting == 0 && (tag.equals("else") || tag.equals("elseif")
								|| tag.equals("elseifnot"))) {
							if (active) process(lines.subList(start, k), depth + 1);
							active = !done && (tag.equals("else") || test(tag, rest(lines.get(k).text)));
							done |= active;
							start = k + 1;
						}
					}
					if (close < 0) throw new IllegalArgumentException("Missing ENDIF");
					i = close;
				} else if (word.equals("switch")) {
					// Cases fall through until BREAK, as in C. Example: SWITCH 2, CASE 1, a, CASE
					// 2, b, CASE 3, c, BREAK, ENDSWITCH assembles b and c, because active stays
					// set at CASE 3. DEFAULT activates only when no earlier CASE matched.
					int end = findEnd(lines, i, "switch", Arrays.asList("endswitch"));
					int value = assembler.eval(expression);
					int start = i + 1, nesting = 0;
					boolean active = false, matched = false;
					for (int k = i + 1; k < end; k++) {
						String tag = op(lines.get(k).text);
						if (tag.equals("switch")) nesting++;
						else if (tag.equals("endswitch")) nesting--;
						if (nesting != 0) continue;
						if (tag.equals("case") || tag.equals("default") || tag.equals("break")) {
							if (active) process(lines.subList(start, k), depth + 1);
							if (tag.equals("break")) { active = false; start = k + 1; }
							else {
								if (tag.equals("case")) {
									boolean hit = assembler.eval(rest(lines.get(k).text)) == value;
									active |= hit;
									matched |= hit;
								} else active |= !matched;
								start = k + 1;
							}
						}
					}
					if (active) process(lines.subList(start, end), depth + 1);
					i = end;
				} else if (word.equals("macro")) {
					// Parameters follow the name, separated by spaces or commas; the body is
					// copied unprocessed and is only expanded at each invocation.
					String[] parts = expression.split("[\\s,]+", 2);
					String name = parts[0].toLowerCase(Locale.ROOT);
					int end = findEnd(lines, i, "macro", Arrays.asList("endm", "mend"));
					if (name.isEmpty() || macros.containsKey(name)
							|| assembler.symbols.containsKey(assembler.qualify(name)))
						throw new IllegalArgumentException("Duplicate/invalid macro " + name);
					macros.put(name, new Macro(parts.length > 1 ? Z80Assembler.args(parts[1])
							: Collections.<String>emptyList(), new ArrayList<Z80Assembler.Line>(
									lines.subList(i + 1, end))));
					i = end;
				} else if (word.equals("startingindex")) {
					List<String> values = Z80Assembler.args(expression);
					// Both default to 1 and only affect later loops that name an index variable.
					repeatStart = values.isEmpty() ? 1 : assembler.eval(values.get(0));
					repeatStep = values.size() < 2 ? 1 : assembler.eval(values.get(1));
				} else if (word.equals("repeat") || word.equals("while")) {
					List<String> values = Z80Assembler.args(expression);
					int end = findEnd(lines, i, word, word.equals("repeat") ? Arrays.asList("rend", "until")
							: Arrays.asList("wend"));
					boolean testUntil = op(lines.get(end).text).equals("until");
					// UNTIL loops ignore the count, and REPEAT 0 never runs its body.
					int count = word.equals("repeat") && !testUntil ? assembler.eval(values.get(0)) : 0;
					if (count < 0 || count > MAX_OPERATIONS)
						throw new IllegalArgumentException("Invalid repeat count");
					int index = 0;
					List<Z80Assembler.Line> body = lines.subList(i + 1, end);
					String indexName = values.size() > 1 ? assembler.qualify(values.get(1)) : null;
					int base = repeatStart, step = repeatStep;
					while (word.equals("while") ? assembler.eval(expression) != 0
							: testUntil || index < count) {
						if (indexName != null) assembler.symbols.put(indexName, base + index * step);
						process(body, depth + 1);
						if (++index > MAX_OPERATIONS) throw new IllegalArgumentException("Loop limit exceeded");
						if (testUntil && assembler.eval(rest(lines.get(end).text)) != 0) break;
					}
					if (indexName != null) assembler.symbols.put(indexName, base + index * step);
					i = end;
				} else if (word.equals("include")) {
					// Resolved against the including file's directory and normalized, so different
					// spellings of one path are detected as the same include.
					Path include = line.file.getParent().resolve(Z80Assembler.unquote(expression)).toAbsolutePath()
							.normalize();
					if (!includes.add(include))
						throw new IllegalArgumentException("Recursive include: " + include);
					try {
						process(read(include, Files.readAllLines(include, StandardCharsets.UTF_8)), depth + 1);
					} finally { includes.remove(include); }
				} else if (word.equals("module") || word.equals("endmodule")) {
					// For example, "module Gfx" stores "gfx_"; an empty argument, OFF or ENDMODULE
					// clears it.
					assembler.module = word.equals("endmodule") || expression.isEmpty()
							|| expression.equalsIgnoreCase("off") ? "" : expression.toLowerCase(Locale.ROOT) + "_";
				} else if (word.equals("undef")) {
					String name = assembler.qualify(expression);
					assembler.symbols.remove(name);
					// Removes both a symbol and a macro of that name.
					macros.remove(expression.toLowerCase(Locale.ROOT));
				} else {
					// "let x = 1" is handled exactly like "x = 1". A compound operator is
					// rewritten before evaluation, e.g. "n <<= 1" becomes "n << (1)". The result
					// replaces any earlier value, so assignments may redefine a name.
					if (word.equals("let")) text = expression;
					Matcher assignment = ASSIGN.matcher(text);
					if (assignment.matches()) {
						String name = assembler.qualify(assignment.group(1));
						String operator = assignment.group(2), value = assignment.group(3);
						if (!operator.equals("=")) value = name + " "
								+ operator.substring(0, operator.length() - 1) + " (" + value + ")";
						assembler.symbols.put(name, assembler.eval(value));
					} else {
						Macro macro = macros.get(word);
						if (macro != null) expand(macro, Z80Assembler.args(expression), depth);
						else if (WORDS.contains(word) || text.contains(":")
								|| rest(text).toLowerCase(Locale.ROOT).startsWith("equ ")) {
							if (Arrays.asList("else", "elseif", "elseifnot", "endif", "endm", "mend",
									"rend", "until", "wend", "case", "break", "default", "endswitch")
									.contains(word))
								throw new IllegalArgumentException("Unmatched " + word.toUpperCase(Locale.ROOT));
							assembler.execute(new Z80Assembler.Line(line.file, line.number, text));
						} else {
							// word is lower-cased by op. A label without a colon may carry a
							// statement, e.g. "start ld a,1" defines start and then processes "ld
							// a,1" on the same line number.
							assembler.label(word);
							if (!expression.isEmpty())
								process(Collections.singletonList(new Z80Assembler.Line(line.file,
										line.number, expression)), depth + 1);
						}
					}
				}
			} catch (IOException exception) {
				// Rethrown unchanged so a nested failure keeps its innermost file, line and text
				// instead of being wrapped again.
				throw exception;
			} catch (Exception exception) {
				throw new IOException(line.file.getFileName() + ":" + line.number + ": "
						+ exception.getMessage() + " [" + line.text + "]", exception);
			}
		}
	}

	/**
	 * Only the same opener raises nesting, and any closer in the list lowers it; the first closer
	 * at level zero is returned.
	 */
	private int findEnd(List<Z80Assembler.Line> lines, int index, String opener, List<String> closers) {
		int nesting = 0;
		for (int i = index + 1; i < lines.size(); i++) {
			String word = op(lines.get(i).text);
			if (word.equals(opener)) nesting++;
			else if (closers.contains(word) && nesting-- == 0) return i;
		}
		throw new IllegalArgumentException("Missing " + closers.get(0).toUpperCase(Locale.ROOT));
	}

	private void expand(Macro macro, List<String> values, int depth) throws IOException {
		// The argument count must match the parameter count exactly, including zero.
		if (values.size() != macro.parameters.size())
			throw new IllegalArgumentException("Macro expects " + macro.parameters.size()
					+ " arguments, got " + values.size());
		List<Z80Assembler.Line> body = new ArrayList<Z80Assembler.Line>();
		// Labels prefixed with @ become unique per expansion
		String local = "__macro" + serial++ + "_";
		// Each parameter is replaced case-insensitively, in {name} form or as a whole token not
		// touching identifier characters. All names are matched in one pass over the line, so an
		// argument's text is never matched again by a later parameter name.
		StringBuilder names = new StringBuilder();
		for (String name : macro.parameters) names.append(names.length() == 0 ? "" : "|").append(Pattern.quote(name));
		Pattern parameter = Pattern.compile("\\{(" + names + ")\\}|(?<![a-zA-Z0-9_.@])(" + names
				+ ")(?![a-zA-Z0-9_.@])", Pattern.CASE_INSENSITIVE);
		for (Z80Assembler.Line source : macro.body) {
			Matcher matcher = parameter.matcher(source.text);
			StringBuffer substituted = new StringBuffer();
			while (matcher.find()) {
				String found = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
				for (int i = 0; i < values.size(); i++)
					if (macro.parameters.get(i).equalsIgnoreCase(found)) {
						matcher.appendReplacement(substituted, Matcher.quoteReplacement(values.get(i)));
						break;
					}
			}
			String text = matcher.appendTail(substituted).toString();
			text = text.replace("{#}", Integer.toString(values.size()));
			// Runs after substitution, so an @name inside an argument is also made local; e.g. in
			// the second expansion "@loop" becomes "__macro1_loop".
			text = text.replaceAll("@([a-zA-Z_][a-zA-Z0-9_]*)", local + "$1");
			body.add(new Z80Assembler.Line(source.file, source.number, text));
		}
		// assembler.scope is saved and restored even on failure, so a scope change made inside the
		// body does not leak to the caller.
		String scope = assembler.scope;
		try { process(body, depth + 1); }
		finally { assembler.scope = scope; }
	}

	/**
	 * Holds a macro's parameter names and raw body lines; the body's file and line numbers are
	 * kept for error messages.
	 */
	private static final class Macro {
		final List<String> parameters;
		final List<Z80Assembler.Line> body;
		Macro(List<String> parameters, List<Z80Assembler.Line> body) {
			this.parameters = parameters; this.body = body;
		}
	}
}
