/*
 * Assembles Z80 source lines into a binary image and a symbol table, running the same line list
 * through two passes. Each pass resets the addresses, charset and images and hands the lines to
 * the SourceProcessor. line handles one statement: it records labels, defines EQU symbols, runs
 * directives and encodes instructions through ld, cb, emit, byteValue and word. Pass 0 fills the
 * symbol table. Pass 1 checks that each label keeps its address and applies the byte, word,
 * displacement and assertion checks. Every emitted byte is stored under both its physical and its
 * logical address, and Result builds the final bytes, origin, entry point and segments from these
 * maps.
 */
package jemu.util.assembler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Z80Assembler {

    /**
     * A run of bytes at consecutive logical addresses, starting at origin.
     */
    public static final class Segment {
        public final int origin;
        public final byte[] bytes;
        Segment(int origin, byte[] bytes) { this.origin = origin; this.bytes = bytes; }
    }
    /**
     * Snapshot of an assembler after run has finished; the symbol map is copied into an
     * unmodifiable map.
     */
    public static final class Result {
        public final byte[] bytes;
        public final int origin;
        public final int entry;
        public final Map<String, Integer> symbols;
        public final List<Segment> segments;
        Result(Z80Assembler assembler) {
            this.bytes = assembler.output.toByteArray();
            // With relocation, or with nothing emitted, the origin is the first ORG address, or 0
            // if there was no ORG. Otherwise it is the lowest physical address written, which is
            // where the gap-filled output starts.
            this.origin = assembler.relocated || assembler.image.isEmpty()
                ? ((assembler.origin < 0) ? 0 : assembler.origin)
                : assembler.image.firstKey();
            // With no RUN directive the entry point falls back to the origin.
            this.entry = (assembler.entry < 0) ? this.origin : assembler.entry;
            this.symbols = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(assembler.symbols));
            List<Segment> segmentList = new ArrayList<Segment>();
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            int segmentOrigin = -1, previous = -2;
            // logicalImage iterates in address order, so any key other than previous+1 closes the
            // current segment. For example, bytes at #8000..#8002 and #9000 give segments of 3 and
            // 1 bytes. previous starts at -2, so a byte at address 0 still opens a segment.
            for (Map.Entry<Integer,Integer> value : assembler.logicalImage.entrySet()) {
                if (value.getKey() != previous + 1) {
                    if (segmentOrigin >= 0) segmentList.add(new Segment(segmentOrigin, part.toByteArray()));
                    segmentOrigin = value.getKey();
                    part.reset();
                }
                part.write(value.getValue());
                previous = value.getKey();
            }
            if (segmentOrigin >= 0) segmentList.add(new Segment(segmentOrigin, part.toByteArray()));
            if (!assembler.relocated && !assembler.image.isEmpty()) {
                // Without relocation logical and physical addresses match, so the gap-filled
                // output is reported as a single segment.
                segmentList.clear();
                segmentList.add(new Segment(this.origin, this.bytes));
            }
            this.segments = Collections.unmodifiableList(segmentList);
        }
    }

    /**
     * One source line with its file and line number, used in error messages and to resolve INCBIN
     * paths relative to that file.
     */
    static final class Line {
        Path file; int number; String text;
        Line(Path f,int n,String t){file=f;number=n;text=t;}
    }
    final List<Line> lines = new ArrayList<Line>();
    /**
     * Maps qualified lowercase names to values. Insertion order is kept, so the .sym file and
     * Result list symbols in the order they were first defined. This map is not cleared between
     * passes.
     */
    final Map<String,Integer> symbols = new LinkedHashMap<String,Integer>();
    ByteArrayOutputStream output;
    /**
     * pc is the logical address used by labels and $. origin is the first ORG address, or -1
     * before any ORG. scope is the last non-local label, which is prefixed to labels that start
     * with '.'.
     */
    int pc, pass, origin = -1; String scope = "";
    Line current;
    /**
     * Translation from source character code to emitted byte. It is used for DB strings and for
     * quoted character literals in expressions, and is reset to identity at the start of each
     * pass.
     */
    final int[] charset = new int[256];
    /**
     * Emitted bytes keyed by physical (output) address.
     */
    final TreeMap<Integer,Integer> image = new TreeMap<Integer,Integer>();
    /**
     * Emitted bytes keyed by logical address (pc), the source of Result's segments.
     */
    final TreeMap<Integer,Integer> logicalImage = new TreeMap<Integer,Integer>();
    /**
     * physical advances together with pc but can differ from it after a two-argument ORG. entry
     * holds the RUN address, or -1.
     */
    int physical, entry = -1;
    /**
     * Set once any ORG places code at a physical address other than its logical one. It decides
     * whether output is rebuilt as a gap-filled block.
     */
    boolean relocated;
    String module = "";

    /**
     * Treats the second argument as source text and splits it on LF or CR LF, with a file named
     * text in dir recorded as the file of every line, so INCBIN and INCLUDE resolve against dir.
     * The -1 limit keeps trailing empty lines.
     */
    public static Result assembleText(Path dir,String source) throws IOException {
        Z80Assembler a = new Z80Assembler();
        a.loadText(dir.toAbsolutePath().normalize().resolve("text"), Arrays.asList(source.split("\\r?\\n",-1)), new HashSet<Path>());
        a.run(); return new Result(a);
    }
    void run() throws IOException {
        // Two passes let a label be used before its definition. Pass 0 stores the addresses, and
        // pass 1 emits against the values already in symbols.
        for (pass = 0; pass < 2; pass++) {
            // All layout state is reset so pass 1 starts from the same addresses as pass 0. Only
            // symbols carries over, which is what lets label compare addresses with pass 0.
            pc = 0; origin = -1; entry = -1; scope = ""; module = ""; physical = 0; relocated = false; image.clear(); logicalImage.clear(); output = new ByteArrayOutputStream();
            for (int i=0; i<256; i++) charset[i] = i;
            processor.reset();
            processor.process(lines, 0);
            // Without relocation, the emission-order output is replaced by image laid out from its
            // lowest to its highest address, with holes left by ALIGN, CONFINE or ORG jumps filled
            // with 0. For example, one byte at ORG #8000 and one at ORG #8004 give 5 bytes. With
            // relocation, output keeps emission order.
            if (!relocated) {
                output.reset();
                if(!image.isEmpty()) {
                    int first = image.firstKey(), last = image.lastKey();
                    for(int a=first; a<=last; a++) output.write(image.containsKey(a)?image.get(a):0);
                }
            }
        }
    }

    final SourceProcessor processor = new SourceProcessor(this);

    /**
     * Sets current so INCBIN can find the line's directory. It rethrows any failure as an
     * IOException prefixed with the file name and line number and followed by the source text.
     */
    void execute(Line line) throws IOException {
        current = line; try { line(line.text); } catch (Exception e) {
            throw new IOException(line.file.getFileName()+":"+line.number+": "+e.getMessage()+" ["+line.text+"]",e); }
    }

    /**
     * Reads the source file, runs both passes, then writes the binary and a sibling .sym file.
     * Both output paths are resolved against dir, so an absolute outputName is used as given.
     */
    public static void assemble(Path dir, String name, String outputName,
            Consumer<String> log) throws IOException {
        Z80Assembler a = new Z80Assembler(); a.load(dir.resolve(name), new HashSet<Path>()); a.run();
        Files.write(dir.resolve(outputName), a.output.toByteArray());
        List<String> symbols = new ArrayList<String>();
        // Each symbol is written as NAME #XXXX, with the value masked to 16 bits, so -1 appears as
        // #FFFF.
        for (Map.Entry<String,Integer> e : a.symbols.entrySet())
            symbols.add(e.getKey().toUpperCase(Locale.ROOT)+" #"
                + String.format(Locale.ROOT, "%04X", e.getValue()&0xffff));
        Files.write(dir.resolve(outputName + ".sym"), symbols, StandardCharsets.UTF_8);
        log.accept("Java Z80 assembler: " + name + " -> " + outputName
                + " (" + a.output.size() + " bytes)");
    }

    void load(Path file, Set<Path> stack) throws IOException {
        // The path is made absolute and normalized so the lines record a stable file location.
        Path canonical = file.toAbsolutePath().normalize();
        loadText(canonical, Files.readAllLines(canonical, StandardCharsets.UTF_8), stack);
    }
    void loadText(Path file, List<String> source, Set<Path> stack) throws IOException {
        lines.addAll(SourceProcessor.read(file, source));
    }
    /**
     * Drops a ';' comment, ignoring semicolons inside quoted text.
     */
    static String strip(String s) {
        int i = outside(s, ';'); return i < 0 ? s : s.substring(0, i); }
    /**
     * Returns the index of the first c outside quotes, or -1. A quote opens only after a
     * non-alphanumeric character, so the apostrophe in af' is taken literally. An unclosed quote
     * hides the rest of the string.
     */
    static int outside(String s, char c) {
        char quote = 0;
        for (int i=0; i<s.length(); i++) {
            char ch=s.charAt(i);
            if (quote != 0) { if (ch == quote) quote=0; }
            else if ((ch == '\'' || ch == '"') && (i == 0 || !Character.isLetterOrDigit(s.charAt(i-1)))) quote=ch;
            else if (ch == c) return i;
        }
        return -1;
    }

    /**
     * Requires matching ' or " characters at both ends and returns the text between them.
     */
    static String unquote(String s) {
        if (s.length() < 2 || s.charAt(0) != s.charAt(s.length()-1) || (s.charAt(0) != '\'' && s.charAt(0) != '"'))
            throw new IllegalArgumentException("Expected quoted filename");
        return s.substring(1, s.length()-1);
    }
    /**
     * Splits operands on commas outside quotes and parentheses, so (ix+1),a gives two items and
     * 'a,b' stays one. Each item is trimmed.
     */
    static List<String> args(String s) {
        List<String> r = new ArrayList<String>(); char q=0; int depth=0,b=0;
        for(int i=0;i<s.length();i++){char c=s.charAt(i);
            if(q!=0){if(c==q)q=0;}
            else if((c=='\''||c=='"') && (i==0 || !Character.isLetterOrDigit(s.charAt(i-1)))) q=c;
            else if(c=='(')depth++;else if(c==')')depth--;
            else if(c==','&&depth==0){r.add(s.substring(b,i).trim());b=i+1;}}
        // An empty string gives no items. A trailing comma yields a final empty item.
        if(!s.isEmpty())r.add(s.substring(b).trim()); return r;
    }

    /**
     * Labels starting with '.' are local to the last global label; for example, .loop after main
     * becomes main.loop. Other names get the module prefix.
     */
    String qualify(String label){
        label=label.toLowerCase(Locale.ROOT);
        return label.startsWith(".")?scope+label:module+label;
    }
    /**
     * Tries the scoped name first, then the bare lowercase name, so a plain global can still be
     * found from inside a scope.
     */
    Integer lookup(String name){
        Integer value=symbols.get(qualify(name));
        return value!=null?value:symbols.get(name.toLowerCase(Locale.ROOT));
    }
    /**
     * Validates the label syntax. A non-local label also becomes the new scope for following '.'
     * labels.
     */
    void label(String raw) {
        if(!raw.matches("[a-zA-Z_.@][a-zA-Z0-9_.@]*")) throw new IllegalArgumentException("Invalid label: "+raw);
        String l=qualify(raw);
        if(!raw.startsWith(".")) scope=l;
        // Pass 0 binds the label to pc and rejects duplicates. Pass 1 requires the same pc;
        // otherwise code sizes depended on values that changed between passes.
        if(pass==0){if(symbols.put(l,pc)!=null) throw new IllegalArgumentException("Duplicate label "+l);}
        else if(symbols.get(l)!=pc) throw new IllegalArgumentException("Label layout changed: "+l);
    }

    void line(String raw) throws IOException {
        // A colon outside quotes ends a label. A line holding only a label returns after recording
        // it.
        int c = outside(raw, ':');
        if (c >= 0) { label(raw.substring(0, c).trim()); raw = raw.substring(c+1).trim(); if (raw.isEmpty()) return; }
        String[] p = raw.split("\\s+", 2); String ins = p[0].toLowerCase(Locale.ROOT);
        String operandText = p.length > 1 ? p[1] : "";
        // In name EQU value and name = value, the name sits in the mnemonic slot. These symbols
        // are overwritten on each pass without a duplicate check.
        if (operandText.toLowerCase(Locale.ROOT).startsWith("equ ")) {
            symbols.put(qualify(ins), eval(operandText.substring(4))); return;
        } else if (operandText.startsWith("=")) {
            symbols.put(qualify(ins), eval(operandText.substring(1))); return;
        }
        // arguments keep the original text for directives and strings. o holds the normalized,
        // lowercase, space-free forms that the instruction cases compare against.
        List<String> arguments = args(operandText);
        String[] o = new String[arguments.size()]; for(int i=0;i<o.length;i++) o[i]=operand(arguments.get(i));
        ins = alias(ins);
        validateCount(ins,o.length);
        // Every case in this first switch ends in return or throw; anything else falls to the
        // instruction switch below.
        switch(ins) {
            case "org": {
                // $ inside ORG expressions evaluates to the current physical address, because pc
                // is swapped for physical and restored afterwards. A second argument sets the
                // physical address. For example, ORG #8000,#4000 assembles for #8000 but stores
                // bytes at #4000 and marks the output relocated.
                int saved=pc;
                pc=physical;
                int address=eval(arguments.get(0));
                int destination=arguments.size()>1?eval(arguments.get(1)):address;
                pc=saved;
                physical=destination; relocated|=physical!=address;
                if(physical<0||physical>0xffff)throw new IllegalArgumentException("ORG output address out of range");
                if(address<0||address>0xffff)throw new IllegalArgumentException("ORG out of range");
                if(origin<0)origin=address; pc=address;
                return;
            }
            case "charset":
                // With no arguments the table is reset. The numeric forms are first,target, which
                // maps one code, and first,last,target, which maps a range. For example, 65,90,0
                // maps A..Z to 0..25.
                if(arguments.isEmpty()){for(int a=0;a<256;a++)charset[a]=a;return;}
                if(!arguments.get(0).startsWith("\"") && !arguments.get(0).startsWith("'")) {
                    int first=eval(arguments.get(0)); int last=arguments.size()>2?eval(arguments.get(1)):first; int target=eval(arguments.get(arguments.size()-1));
                    if(first<0||last>255||last<first||arguments.size()<2||arguments.size()>3)throw new IllegalArgumentException("Invalid CHARSET range");
                    for(int a=first;a<=last;a++)charset[a]=(target+a-first)&0xff; return;
                }
                // String form: pairs of characters are mapped one to one. With a number as the
                // target, successive codes are used; for example "abc",100 maps a, b and c to 100,
                // 101 and 102.
                String lower=unquote(arguments.get(0));
                if(arguments.size()!=2)throw new IllegalArgumentException("CHARSET expects two arguments");
                String targetText=arguments.get(1);
                if(targetText.startsWith("\"") || targetText.startsWith("'")) {
                    String upper=unquote(targetText);
                    if(upper.length()!=lower.length())throw new IllegalArgumentException("CHARSET string lengths differ");
                    for(int a=0;a<lower.length();a++)charset[lower.charAt(a)&0xff]=upper.charAt(a)&0xff;
                } else {
                    int target=eval(targetText);
                    for(int a=0;a<lower.length();a++)charset[lower.charAt(a)&0xff]=(target+a)&0xff;
                }
                return;
            case "confine": {
                // If the next length bytes would cross a 256-byte page, pc and physical jump to
                // the next page without emitting. For example, pc #80F0 with CONFINE 32 has room
                // 16 and moves to #8100.
                int length=eval(operandText);
                if(length<0||length>256)throw new IllegalArgumentException("CONFINE requires 0..256 bytes");
                int room=256-(pc&255);
                if(length>room){ pc+=room; physical+=room; }
                return;
            }
            case "run":
                entry=eval(operandText);
                if(entry<0||entry>0xffff)throw new IllegalArgumentException("RUN address out of range");
                return;
            case "defs": case "ds":
                // Emits real fill bytes, 0 by default, so reserved space appears in both images.
                // The fill expression is evaluated again for every byte.
                int reserve=eval(o[0]);
                if(reserve<0||reserve>65536)throw new IllegalArgumentException("Invalid reserve size");
                for(int i=0;i<reserve;i++) byteValue(o.length>1?eval(o[1]):0); return;
            case "align":
                int align=eval(arguments.get(0));
                if(align<=0)throw new IllegalArgumentException("ALIGN must be positive");
                // With a fill value, bytes are emitted until pc is a multiple of align. Without
                // one, pc and physical just skip ahead. For example, pc #8003 with ALIGN 16 skips
                // 13 to #8010.
                if(arguments.size()>1) while(pc%align!=0) byteValue(eval(arguments.get(1)));
                else {int amount=(align-pc%align)%align;pc+=amount;physical+=amount;}
                return;
            case "limit":
                // Compares the logical pc, not the physical address.
                if(pc>eval(operandText))throw new IllegalArgumentException("Address exceeds LIMIT"); return;
            case "fail": throw new IllegalArgumentException("FAIL "+operandText);
            case "print": case "list": case "nolist": return;
            // Checked only in pass 1, so the condition is tested with the values the output is
            // built from.
            case "assert": if(pass==1&&eval(arguments.get(0))==0)throw new IllegalArgumentException("Assertion failed"); return;
            case "incbin":
                // The path is resolved against the directory of the file holding the current line.
                // Start defaults to 0 and count to the rest of the file.
                byte[] all=Files.readAllBytes(current.file.getParent().resolve(unquote(arguments.get(0))));
                int start=arguments.size()>1?eval(arguments.get(1)):0;
                int count=arguments.size()>2?eval(arguments.get(2)):all.length-start;
                if(start<0||count<0||start+count>all.length)throw new IllegalArgumentException("INCBIN range outside file");
                for(int a=start;a<start+count;a++) emit(all[a]&255);
                return;
            case "db": case "dw": case "defi":
                for(String item:arguments) {
                    // A whole-item quoted string emits each character through charset. Characters
                    // above 255 are rejected.
                    if(ins.equals("db")&&item.matches("(?s)(\"[^\"]*\"|'[^']*')")){
                        for(char ch:unquote(item).toCharArray()){if(ch>255)throw new IllegalArgumentException("Non-byte character");emit(charset[ch]);}
                    } else if(ins.equals("dw")) word(eval(item)); else if(ins.equals("defi")) {int value=eval(item);emit(value,value>>>8,value>>>16,value>>>24);} else byteValue(eval(item));
                }
                return;
            case "ld": ld(o[0],o[1]); return;
            case "halt": emit(0x76); return;
        }
        // A break in this switch means no encoding matched, and the error after it is thrown.
        switch (ins) {
            case "exx": emit(0xd9); return;
            case "daa": emit(0x27); return;
            case "scf": emit(0x37); return;
            case "ccf": emit(0x3f); return;
            case "rla": emit(0x17); return;
            case "neg": emit(0xed, 0x44); return;
            case "retn": emit(0xed, 0x45); return;
            case "reti": emit(0xed, 0x4d); return;
            case "rld": emit(0xed, 0x6f); return;
            case "rrd": emit(0xed, 0x67); return;
            case "im":
                int mode = eval(o[0]);
                if(mode<0||mode>2)throw new IllegalArgumentException("IM must be 0, 1 or 2");
                // Modes 0, 1 and 2 map to ED 46, ED 56 and ED 5E.
                emit(0xed, mode == 0 ? 0x46 : mode == 1 ? 0x56 : 0x5e);
                return;
            case "rst":
                int restart = eval(o[0]);
                if(restart<0||restart>56||restart%8!=0)throw new IllegalArgumentException("RST requires 0,8,..56");
                // The restart address is folded into the opcode; for example, RST 56 gives #FF.
                emit(0xc7 + restart); return;
            case "ldi": case "ldd": case "lddr": case "cpi": case "cpir": case "cpd": case "cpdr":
            case "ini": case "inir": case "ind": case "indr": case "outi": case "otir": case "outd": case "otdr":
                // The list position encodes the opcode: rows of four become steps of 8 and the
                // column is added. For example, ldir at 8 gives ED B0, and otdr at 15 gives ED BB.
                int block = Arrays.asList("ldi","cpi","ini","outi","ldd","cpd","ind","outd", "ldir","cpir","inir","otir","lddr","cpdr","indr","otdr").indexOf(ins);
                emit(0xed, 0xa0 + (block/4)*8 + block%4); return;
            case "nop":
                // NOP takes an optional repeat count.
                int numberOfNops = o.length == 0 ? 1 : eval(o[0]);
                if(numberOfNops<0||numberOfNops>65536)throw new IllegalArgumentException("Invalid NOP count");
                for(int a=0;a<numberOfNops;a++)emit(0x00); return;
            case "di": emit(0xf3); return; case "ei": emit(0xfb); return; case "ldir": emit(0xed, 0xb0); return;
            case "cpl": emit(0x2f); return;
            case "rra": emit(0x1f); return; case "rrca": emit(0x0f); return; case "rlca": emit(0x07); return;
            case "ex":
                if (o.length == 2 && o[0].equals("de") && o[1].equals("hl")) { emit(0xeb); return; }
                if (o.length == 2 && o[0].equals("af") && o[1].equals("af'")) { emit(0x08); return; }
                // For EX (SP),IX/IY the index prefix comes before E3.
                if (o.length == 2 && o[0].equals("(sp)") && (o[1].equals("hl") || index(o[1])!=0)) {
                    if(index(o[1])!=0) emit(index(o[1])); emit(0xe3); return; } break;
            case "push": case "pop":
                // IX and IY use the HL slot behind their prefix. AF takes slot 3, and SP is
                // refused. For example, PUSH IX gives DD E5.
                int prefix=index(o[0]); int pair=pair(o[0]);
                if(prefix!=0){emit(prefix); pair=2;}
                if(o[0].equals("af")) pair=3;
                if(pair>=0&&!o[0].equals("sp")){emit((ins.equals("push")?0xc5:0xc1)+pair*0x10); return;} break;
            case "inc": case "dec":
                // Index halves use the H and L register codes behind the prefix; for example, INC
                // IXL gives DD 2C.
                if(halfPrefix(o[0])!=0){emit(halfPrefix(o[0]),(ins.equals("inc")?0x04:0x05)+halfReg(o[0])*8);return;}
                int r=reg(o[0]); pair=pair(o[0]); prefix=index(o[0]);
                if(prefix!=0){emit(prefix, ins.equals("inc")?0x23:0x2b); return;}
                // (ix+d) takes the prefix, the (HL) opcode and the displacement byte.
                if(indexed(o[0])!=0){emit(indexed(o[0]), ins.equals("inc")?0x34:0x35, offset(o[0])); return;}
                if(r>=0){emit((ins.equals("inc")?0x04:0x05)+r*8);return;}
                if(pair>=0){emit((ins.equals("inc")?0x03:0x0b)+pair*0x10);return;} break;
            case "out":
                // OUT (C),0 has its own encoding. Any other parenthesised port is an immediate
                // port number written after D3.
                if (o[0].equals("(c)") && o[1].equals("0")) { emit(0xed, 0x71); return; }
                if (o[1].equals("a") && memory(o[0]) && !o[0].equals("(c)")) { emit(0xd3); byteValue(eval(inner(o[0]))); return; }
                if (o[0].equals("(c)") && reg(o[1])>=0 && reg(o[1])!=6) { emit(0xed, 0x41+reg(o[1])*8); return; } break;
            case "in":
                if (o[0].equals("f") && o[1].equals("(c)")) { emit(0xed,0x70); return; }
                if (o[0].equals("a") && memory(o[1]) && !o[1].equals("(c)")) { emit(0xdb); byteValue(eval(inner(o[1]))); return; }
                if (o[1].equals("(c)") && reg(o[0])>=0 && reg(o[0])!=6) { emit(0xed,0x40+reg(o[0])*8); return; } break;
            case "rlc": case "rrc": case "rl": case "rr": case "sla": case "sra": case "sll": case "srl":
                int rot=Arrays.asList("rlc","rrc","rl","rr","sla","sra","sll","srl").indexOf(ins);
                // The rotate's list position times 8 is the CB operation group. An optional second
                // operand names a register copy for the indexed form.
                cb(o[0], rot*8, o.length>1?o[1]:null);return;
            case "bit": case "res": case "set":
                // BIT, RES and SET add bit*8 to their group; for example, BIT 7,A gives CB 7F.
                int bit=eval(o[0]); if(pass==1&&(bit<0||bit>7))throw new IllegalArgumentException("Bit out of range");
                cb(o[1], (ins.equals("bit")?0x40:ins.equals("res")?0x80:0xc0)+bit*8, o.length>2?o[2]:null);return;
            case "jr": case "djnz":
                int base=ins.equals("djnz")?0x10:0x18;String target=o[o.length-1];
                // JR only allows conditions nz, z, nc and c, giving #20, #28, #30 and #38.
                if(o.length==2){int cc=condition(o[0]);if(cc<0||cc>3)break;base=0x20+cc*8;}
                // The displacement is measured from the end of the 2-byte instruction. For
                // example, JR at #8000 to #8010 gives 18 0E. It is range-checked only in pass 1.
                int displacement=eval(target)-(pc+2);
                if(pass==1&&(displacement<-128||displacement>127))throw new IllegalArgumentException("Relative branch out of range");
                emit(base,displacement);return;
            case "jp": case "call":
                // JP (HL), (IX) and (IY) jump to the register's value, not to memory, and encode
                // as E9 with a prefix for IX/IY.
                if (ins.equals("jp") && o.length==1 && (o[0].equals("(hl)") || o[0].equals("(ix)") || o[0].equals("(iy)"))) {
                    if(!o[0].equals("(hl)"))emit(index(inner(o[0])));emit(0xe9); return; }
                if(o.length==1){emit(ins.equals("jp")?0xc3:0xcd);word(eval(o[0]));return;}
                int cc=condition(o[0]);if(cc<0)break;emit((ins.equals("jp")?0xc2:0xc4)+cc*8);word(eval(o[1]));return;
            case "ret":
                if(o.length==0){emit(0xc9);return;} cc=condition(o[0]);if(cc<0)break;emit(0xc0+cc*8);return;
            case "add": case "adc": case "sub": case "sbc": case "and": case "xor": case "or": case "cp":
                // ADD IX/IY only pairs with BC, DE, SP or itself; ADD IX,IX takes the HL slot. For
                // example, ADD IX,DE gives DD 19.
                if(o.length==2&&index(o[0])!=0&&ins.equals("add")){pair=pair(o[1]);if(o[1].equals(o[0]))pair=2;if(pair>=0&&!o[1].equals("hl")){emit(index(o[0]),0x09+0x10*pair);return;}break;}
                // 16-bit HL arithmetic: ADD uses 09+16*pair, while ADC and SBC need the ED prefix.
                // Other ALU operations on HL fall to the error.
                if(o.length==2&&o[0].equals("hl")){pair=pair(o[1]);if(pair>=0){if(ins.equals("add")){emit(0x09+0x10*pair);}else if(ins.equals("sbc")||ins.equals("adc")){emit(0xed,(ins.equals("sbc")?0x42:0x4a)+pair*0x10);}else break;return;}}
                if(o.length==2&&!o[0].equals("a"))break;
                // The operation's list index selects the ALU group; for example, CP IXH gives DD
                // BC.
                String source=o[o.length-1];if(halfPrefix(source)!=0){int operation=Arrays.asList("add","adc","sub","sbc","and","xor","or","cp").indexOf(ins);emit(halfPrefix(source),0x80+8*operation+halfReg(source));return;}
                if(pair(source)>=0||index(source)!=0)throw new IllegalArgumentException("Invalid ALU operand");
                int op=Arrays.asList("add","adc","sub","sbc","and","xor","or","cp").indexOf(ins);int src=reg(source);
                if(indexed(source)!=0){emit(indexed(source),0x86+8*op,offset(source));return;}
                // A non-register source is an immediate; for example, CP 5 gives FE 05.
                if(src>=0)emit(0x80+8*op+src);else{emit(0xc6+8*op);byteValue(eval(source));}return;
        }
        throw new IllegalArgumentException("Unsupported instruction or directive: "+raw);
    }

    /**
     * List positions equal the Z80 register codes, with (hl) at 6.
     */
    static int reg(String s){return Arrays.asList("b","c","d","e","h","l","(hl)","a").indexOf(s);}
    /**
     * Positions are the register-pair codes used in the 16-bit opcodes.
     */
    static int pair(String s){return Arrays.asList("bc","de","hl","sp").indexOf(s);}
    /**
     * Positions are the condition codes, multiplied by 8 in the conditional opcodes.
     */
    static int condition(String s){return Arrays.asList("nz","z","nc","c","po","pe","p","m").indexOf(s);}
    static int index(String s){return s.equals("ix")?0xdd:s.equals("iy")?0xfd:0;}
    static boolean memory(String s){return s.startsWith("(")&&s.endsWith(")");}
    String inner(String s){return s.substring(1,s.length()-1);}
    /**
     * Matches (ix...) and (iy...) memory operands and returns their prefix.
     */
    int indexed(String s){return s.startsWith("(ix")?0xdd:s.startsWith("(iy")?0xfd:0;}
    /**
     * Takes the text between the register and the closing parenthesis as the displacement, so (ix)
     * gives 0 and (ix-3) gives -3. The range is checked in pass 1.
     */
    int offset(String s){String x=s.substring(3,s.length()-1);int v=x.isEmpty()?0:eval(x);if(pass==1&&(v<-128||v>127))throw new IllegalArgumentException("Index displacement out of range");return v;}
    void cb(String first,int code,String second){int x=indexed(first),dst=reg(first);
        // Indexed forms put the displacement before the opcode: DD CB d op. The destination
        // register defaults to code 6, which means no register copy.
        if(x!=0){int dr=second==null?6:reg(second);if(dr<0||(dr==6&&second!=null))throw new IllegalArgumentException("Invalid indexed CB destination");emit(x,0xcb,offset(first),code+dr);return;}
        if(second==null&&dst>=0){emit(0xcb,code+dst);return;} throw new IllegalArgumentException("Invalid bit/rotate operand: "+first);}

    void ld(String d,String s) {
        int dh=halfPrefix(d)!=0?halfPrefix(d):halfPrefix(s);
        if(dh!=0){
            int r1=halfPrefix(d)!=0?halfReg(d):reg(d),r2=halfPrefix(s)!=0?halfReg(s):reg(s);
            // Rejects mixing IX halves with IY halves, (HL) as either operand, and H or L beside
            // an index half, because the prefix would redirect H and L too.
            if((halfPrefix(d)!=0&&halfPrefix(s)!=0&&halfPrefix(d)!=halfPrefix(s))||r1==6||r2==6||(halfPrefix(d)==0&&(r1==4||r1==5))||(halfPrefix(s)==0&&(r2==4||r2==5)))throw new IllegalArgumentException("Invalid mixed index-half LD");
            if(r1<0)throw new IllegalArgumentException("Invalid index-half destination");
            // For example, LD A,IXH gives DD 7C, and LD IXL,5 gives DD 2E 05.
            emit(dh);if(r2>=0)emit(0x40+r1*8+r2);else{emit(0x06+r1*8);byteValue(eval(s));}return;
        }
        if(d.equals("sp")&&(s.equals("hl")||index(s)!=0)){if(index(s)!=0)emit(index(s));emit(0xf9);return;}
        if(d.equals("a")&&(s.equals("i")||s.equals("r"))){emit(0xed,s.equals("i")?0x57:0x5f);return;}
        if(s.equals("a")&&(d.equals("i")||d.equals("r"))){emit(0xed,d.equals("i")?0x47:0x4f);return;}
        int rd=reg(d), rs=reg(s), pd=pair(d), ps=pair(s), xd=index(d), xs=index(s);
        int indexedD=indexed(d), indexedS=indexed(s);
        // The displacement comes after the opcode; for an immediate, the value follows the
        // displacement, as in DD 36 d n.
        if(indexedD!=0){emit(indexedD);if(rs>=0&&rs!=6)emit(0x70+rs,offset(d));else{emit(0x36,offset(d));byteValue(eval(s));}return;}
        if(indexedS!=0&&rd>=0&&rd!=6){emit(indexedS,0x46+rd*8,offset(s));return;}
        // Register-to-register transfer. The (HL),(HL) code 76 is HALT, so it is refused.
        if(rd>=0&&rs>=0){if(rd==6&&rs==6)throw new IllegalArgumentException("LD (HL),(HL) is HALT");emit(0x40+rd*8+rs);return;}
        // (BC) and (DE) are handled before the generic memory case, which would otherwise evaluate
        // bc or de as an address.
        if(d.equals("a")&&(s.equals("(bc)")||s.equals("(de)"))){emit(s.equals("(bc)")?0x0a:0x1a);return;}
        if(s.equals("a")&&(d.equals("(bc)")||d.equals("(de)"))){emit(d.equals("(bc)")?0x02:0x12);return;}
        // Loads from an absolute address. HL and IX/IY use the short 2A form, while BC, DE and SP
        // need ED 4B+16*pair.
        if(memory(s)){int expression=eval(inner(s));
            if(d.equals("a")){emit(0x3a);word(expression);return;}
            if(pd==2||xd!=0){if(xd!=0)emit(xd);emit(0x2a);word(expression);return;}
            if(pd>=0){emit(0xed,0x4b+0x10*pd);word(expression);return;}}
        // (HL) is left out so that LD (HL),n reaches the register path and becomes 36 n.
        if(memory(d)&&!d.equals("(hl)")){int expression=eval(inner(d));
            if(s.equals("a")){emit(0x32);word(expression);return;}
            if(ps==2||xs!=0){if(xs!=0)emit(xs);emit(0x22);word(expression);return;}
            if(ps>=0){emit(0xed,0x43+0x10*ps);word(expression);return;}}
        if(rd>=0){emit(0x06+rd*8);byteValue(eval(s));return;}
        if(pd<0&&xd==0)throw new IllegalArgumentException("Unsupported LD operands: "+d+","+s);
        // An index register takes the HL slot behind its prefix, so LD IX,nn gives DD 21 nn nn.
        if(xd!=0){emit(xd);pd=2;}emit(0x01+0x10*pd);word(eval(s));
    }

    /**
     * Each byte is masked to 8 bits and written under both the physical and the logical address.
     * Either address reaching 65536 stops assembly.
     */
    void emit(int... v) { for(int value:v) { if(pc>=65536||physical>=65536)throw new IllegalArgumentException("Address overflow");image.put(physical++,value&255);logicalImage.put(pc,value&255);output.write(value&255);pc++;if(pc>65536)throw new IllegalArgumentException("Address overflow");} }
    /**
     * Accepts signed or unsigned byte values, -128..255, and the check runs only in pass 1.
     */
    void byteValue(int value) { if(pass==1&&(value<-128||value>255))throw new IllegalArgumentException("Byte out of range: "+value);emit(value); }
    /**
     * Emits the low byte first. The range is -32768..65535, checked in pass 1 only.
     */
    void word(int value) { if(pass==1&&(value<-32768||value>65535))throw new IllegalArgumentException("Word out of range: "+value);emit(value,value>>>8); }

    int eval(String expression) {
        // Single-character quoted literals are replaced by their charset code in decimal before
        // parsing. For example, 'A' becomes 65 with the identity table.
        Matcher matcher=Pattern.compile("[\"'](.)[\"']").matcher(expression);
        StringBuffer out=new StringBuffer();
        while(matcher.find()){char ch=matcher.group(1).charAt(0);if(ch>255)throw new IllegalArgumentException("Non-byte character");matcher.appendReplacement(out,Integer.toString(charset[ch]));}
        matcher.appendTail(out);expression=out.toString();
        // The parser receives the current pc, a flag for pass 0, and lookup for resolving names.
        return new AssemblerExpression(expression,pc,pass==0,this::lookup).value(); }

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

    /**
     * Returns the prefix for the undocumented IX/IY half registers, or 0 for any other operand.
     */
    static int halfPrefix(String s){return s.equals("ixh")||s.equals("ixl")?0xdd:s.equals("iyh")||s.equals("iyl")?0xfd:0;}
    /**
     * Returns the H or L register code, 4 or 5; it is only meaningful after halfPrefix matched.
     */
    static int halfReg(String s){return s.endsWith("h")?4:5;}
    /**
     * Word operators become their symbols, case-insensitively and only as whole words; then text
     * is lowercased and all whitespace removed, except inside quoted one-character literals, which
     * eval reads as they were written. For example, Value SHL 2 becomes value<<2, (IX + 4) becomes
     * (ix+4), and ' ' stays ' '.
     */
    static String operand(String s){
        String[] words={"mod","and","or","xor","shl","shr"};
        String[] symbols={"%","&","|","^","<<",">>"};
        for(int i=0;i<words.length;i++)s=s.replaceAll("(?i)\\b"+words[i]+"\\b",symbols[i]);
        Matcher literal=Pattern.compile("[\"'].[\"']").matcher(s); StringBuilder out=new StringBuilder(); int at=0;
        for(;literal.find();at=literal.end()) out.append(s.substring(at,literal.start()).toLowerCase(Locale.ROOT).replaceAll("\\s+","")).append(literal.group());
        return out.append(s.substring(at).toLowerCase(Locale.ROOT).replaceAll("\\s+","")).toString();
    }
    /**
     * Maps alternate mnemonics onto the names the switches handle. For example, defm becomes db,
     * shl becomes sla and oti becomes outi.
     */
    static String alias(String s){
        return Arrays.asList("defb","defm","dm").contains(s)?"db":s.equals("defw")?"dw":s.equals("shl")?"sla":s.equals("shr")?"srl":s.equals("otd")?"outd":s.equals("oti")?"outi":s;
    }
    /**
     * Instructions found in none of the lists are returned from without a check. Those in the
     * final list must have no operands. nop is caught first by the branch allowing 0..1.
     */
    static void validateCount(String instruction,int count){
        int min=0,max=0;
        if(Arrays.asList("ld","ex","out","in").contains(instruction)){min=max=2;}
        else if(Arrays.asList("inc","dec","push","pop","im","rst","djnz","limit","run","confine").contains(instruction)){min=max=1;}
        else if(Arrays.asList("jp","call","jr","add","adc","sub","sbc","and","xor","or","cp","rlc","rrc","rl","rr","sla","sra","sll","srl").contains(instruction)){min=1;max=2;}
        else if(Arrays.asList("bit","res","set").contains(instruction)){min=2;max=instruction.equals("bit")?2:3;}
        else if(instruction.equals("charset")){max=3;}
        else if(instruction.equals("ret")||instruction.equals("nop")){max=1;}
        else if(Arrays.asList("org","assert","ds","defs","align").contains(instruction)){min=1;max=2;}
        else if(instruction.equals("incbin")){min=1;max=3;}
        else if(Arrays.asList("db","dw","defi","print","fail").contains(instruction)){min=1;max=Integer.MAX_VALUE;}
        else if(!Arrays.asList("nop","halt","exx","daa","scf","ccf","rla","neg","retn","reti","rld","rrd","ldi","ldd","lddr","cpi","cpir","cpd","cpdr","ini","inir","ind","indr","outi","otir","outd","otdr","di","ei","ldir","cpl","rra","rrca","rlca","list","nolist").contains(instruction)){return;}
        if(count<min||count>max)throw new IllegalArgumentException("Wrong operand count for "+instruction);
    }

    /**
     * The first argument is the source file, resolved to an absolute path. The second is the
     * output file, passed as an absolute path so that it does not depend on the source directory.
     */
    public static void main(String[] args) throws Exception {
        Path root=Paths.get(args[0]).toAbsolutePath();
        assemble(root.getParent(), root.getFileName().toString(), Paths.get(args[1]).toAbsolutePath().toString(), System.out::println);
    }
}
