/*
 * Evaluates one assembler operand to an int by recursive descent with precedence climbing. value
 * parses from the start of the trimmed source, moving index forward as tokens are consumed, and
 * requires that all the text be used. Names resolve through the supplied symbol function. When
 * unknowns are allowed, an undefined name and division or remainder by zero give 0 instead of an
 * error, so an early pass can continue before every label is known.
 */
package jemu.util.assembler;

import java.util.Locale;
import java.util.function.Function;

final class AssemblerExpression {
    /**
     * index is the one shared cursor that every helper reads and advances, so calls must follow
     * the order of the text.
     */
    private final String source; private final int pc; private final boolean unknownsAllowed; private final Function<String,Integer> symbols; private int index;
    AssemblerExpression(String source,int pc,boolean unknownsAllowed,Function<String,Integer> symbols){this.source=source.trim();this.pc=pc;this.unknownsAllowed=unknownsAllowed;this.symbols=symbols;}
    /**
     * Any text left after the top-level expression, such as a stray ')', is an error rather than
     * being ignored.
     */
    int value(){int r=expression(0);space();if(index!=source.length())throw error("Unexpected expression text");return r;}
    private IllegalArgumentException error(String m){return new IllegalArgumentException(m+" at "+(index+1)+": "+source);}
    private void space(){while(index<source.length()&&Character.isWhitespace(source.charAt(index)))index++;}
    /**
     * Matching ignores case and only moves index on success, though leading whitespace is skipped
     * either way.
     */
    private boolean take(String token){space();if(source.regionMatches(true,index,token,0,token.length())){index+=token.length();return true;}return false;}
    /**
     * The right side is parsed at precedence+1, so equal levels associate to the left: 10-3-2
     * gives 7-2 = 5. A missing or weaker operator rewinds index to mark and returns. Both operands
     * of || and && are always evaluated, comparisons give 1 or 0, and arithmetic wraps as Java
     * int.
     */
    private int expression(int minimumPrecedence){int left=atom();while(true){space();int mark=index;String operator=operator();int precedence=precedence(operator);if(precedence<minimumPrecedence){index=mark;return left;}int right=expression(precedence+1);switch(operator){case "||":left=left!=0||right!=0?1:0;break;case "&&":left=left!=0&&right!=0?1:0;break;case "|":left|=right;break;case "^":left^=right;break;case "&":left&=right;break;case "==":case "=":left=left==right?1:0;break;case "!=":case "<>":left=left!=right?1:0;break;case "<":left=left<right?1:0;break;case ">":left=left>right?1:0;break;case "<=":left=left<=right?1:0;break;case ">=":left=left>=right?1:0;break;case "<<":left<<=right;break;case ">>":left>>=right;break;case "+":left+=right;break;case "-":left-=right;break;case "*":left*=right;break;case "/":if(right==0&&unknownsAllowed)left=0;else left/=right;break;case "%":if(right==0&&unknownsAllowed)left=0;else left%=right;break;default:throw error("Unknown operator");}}}
    /**
     * Two-character operators are tried before their one-character prefixes so that << is not read
     * as <. A word operator needs a non-identifier character after it, so 'order' is not taken as
     * 'or'. An empty result means no operator.
     */
    private String operator(){for(String t:new String[]{"||","&&","<<",">>","==","!=","<=",">=","<>","+","-","*","/","%","&","|","^","=","<",">"})if(take(t))return t;for(String w:new String[]{"mod","and","xor","or","shl","shr"}){int n=index+w.length();if(source.regionMatches(true,index,w,0,w.length())&&(n==source.length()||!Character.isJavaIdentifierPart(source.charAt(n)))){index=n;return w.equals("mod")?"%":w.equals("and")?"&":w.equals("xor")?"^":w.equals("or")?"|":w.equals("shl")?"<<":">>";}}return "";}
    /**
     * -1 for an empty or unknown operator is below every minimumPrecedence, so it always ends the
     * loop in expression.
     */
    private int precedence(String o){if(o.equals("||"))return 0;if(o.equals("&&"))return 1;if(o.equals("|"))return 2;if(o.equals("^"))return 3;if(o.equals("&"))return 4;if(o.equals("=")||o.equals("==")||o.equals("!=")||o.equals("<>"))return 5;if(o.equals("<")||o.equals(">")||o.equals("<=")||o.equals(">="))return 6;if(o.equals("<<")||o.equals(">>"))return 7;if(o.equals("+")||o.equals("-"))return 8;if(o.equals("*")||o.equals("/")||o.equals("%"))return 9;return -1;}
    /**
     * Unary +, -, ~ and ! apply to the next atom only, so -2*3 is (-2)*3. A lone $ yields pc,
     * which is why hex is written with #, & or 0x, while % starts binary here but means remainder
     * between operands. A quoted character gives its char code. Names are lowercased before
     * lookup, except the name given to defined. hi takes bits 8-15, e.g. hi($1234) with pc 0x1234
     * gives 0x12, and min and max need a second argument.
     */
    private int atom(){space();if(take("+"))return atom();if(take("-"))return -atom();if(take("~"))return ~atom();if(take("!"))return atom()==0?1:0;if(take("(")){int r=expression(0);if(!take(")"))throw error("Missing )");return r;}if(take("$"))return pc;space();if(index>=source.length())throw error("Expected value");char c=source.charAt(index);if(c=='\''||c=='"'){index++;if(index>=source.length())throw error("Unterminated character");char x=source.charAt(index++);if(!take(String.valueOf(c)))throw error("Expected one character");return x;}if(take("#")||take("&"))return number(16);if(take("%"))return number(2);if(take("0x"))return number(16);if(take("0b"))return number(2);if(Character.isDigit(c))return number(10);int start=index;while(index<source.length()&&(Character.isLetterOrDigit(source.charAt(index))||"_.@".indexOf(source.charAt(index))>=0))index++;if(start==index)throw error("Expected value");String name=source.substring(start,index).toLowerCase(Locale.ROOT);if(take("(")){if(name.equals("defined")){space();int ds=index;while(index<source.length()&&(Character.isLetterOrDigit(source.charAt(index))||"_.@".indexOf(source.charAt(index))>=0))index++;boolean d=symbols.apply(source.substring(ds,index))!=null;if(!take(")"))throw error("Missing )");return d?1:0;}int first=expression(0);Integer second=null;if(take(","))second=expression(0);if(!take(")"))throw error("Missing )");if(name.equals("low")||name.equals("lo"))return first&255;if(name.equals("high")||name.equals("hi"))return (first>>>8)&255;if(name.equals("abs"))return Math.abs(first);if(name.equals("min")&&second!=null)return Math.min(first,second);if(name.equals("max")&&second!=null)return Math.max(first,second);throw error("Unsupported expression function "+name);}if(name.equals("true"))return 1;if(name.equals("false"))return 0;Integer v=symbols.apply(name);if(v!=null)return v;if(unknownsAllowed)return 0;throw error("Unknown symbol "+name);}
    /**
     * The digits are parsed as a long and then cast, so values past 32 bits wrap; e.g. #FFFFFFFF
     * gives -1. Digit runs beyond the range of long throw NumberFormatException.
     */
    private int number(int radix){int start=index;while(index<source.length()&&Character.digit(source.charAt(index),radix)>=0)index++;if(start==index)throw error("Expected base-"+radix+" number");return(int)Long.parseLong(source.substring(start,index),radix);}
}
