/*
 * Turns template text into a linked IAST chain made of literal STRING nodes and EXPRESSION nodes.
 * An EXPRESSION node is made for each ${...} section. The parser tokenises with TemplateByteCodes,
 * where only $, { and } are delimiters. The text between ${ and } is compiled by this object's own
 * YASSCompiler. Calling addGlobals before toIAST seeds that compiler with the variables of another
 * compiler's functions, so template expressions can refer to them.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;

/**
 * Represents the template compiler for YASS.
 */
public class YASSTemplateCompiler {
    /**
     * Creates an instance of the template compiler given an input template.
     * @param template The input template given as a String.
     */
    public YASSTemplateCompiler(String template) {
        parser = new ZenithParsingEngine(template, false, new TemplateByteCodes());
    }

    /**
     * Replaces the compiler's global with a new function built from basis. It then copies every
     * variable of every function in basis.functionList into that global.
     */
    void addGlobals(YASSCompiler basis) {
        compiler.global = new YASSCompiler.CompilerFunction(basis);
        
        for (YASSCompiler.CompilerFunction f : basis.functionList) {
            for (String v : f.keySet()) {
                compiler.global.setVariable(v, f.get(v));
            }
        }
    }

    /**
     * Converts a YASS template into an IAST for execution within a <b>template</b> node.
     * @return An IAST representing a template.
     */
    public IAST toIAST() throws CompileException {
        parser.disableEscapeCharacters(true);
        
        IAST top = new IAST();
        IAST current = top;
        // The first symbol is read before the loop, and each pass ends by advancing, so the loop
        // always looks at the current symbol.
        parser.getNextSymbol();
        
        while (parser.hasNext()) {
            if (parser.getCurrentSymbol() == TemplateByteCodes.DOLLAR) {
                // A $ not followed by { produces no node, so it is dropped from the output.
                if (parser.peekAhead() == TemplateByteCodes.LBRACE) {
                    parser.getNextSymbol();
                    
                    IAST expression = new IAST();
                    expression.type = YASSByteCodes.EXPRESSION;
                    // The raw text up to the closing brace is compiled, and .next skips the
                    // compiler's head node so that the value is the first real statement.
                    String s = parser.parseTo(TemplateByteCodes.RBRACE);
                    expression.value = compiler.compile(s).next;

                    // When the compiled chain's second node is a maths operator, the chain gets a
                    // second EXPRESSION wrapper. The template node then holds an EXPRESSION whose
                    // value is another EXPRESSION.
                    if (((IAST)expression.value).next != null && ZPEHelperFunctions.isMathsOperatorByte(((IAST)expression.value).next.type)) {
                        IAST wrap = new IAST();
                        wrap.type = YASSByteCodes.EXPRESSION;
                        wrap.value = expression.value;
                        expression.value = wrap;
                    }

                    current.next = expression;
                    current = current.next;
                }
            } else {
                // Every other symbol becomes a STRING node holding the current word as it was
                // read.
                IAST n = new IAST();
                n.type = TemplateByteCodes.STRING;
                n.value = parser.getCurrentWord();
                
                current.next = n;
                current = current.next;
            }
            parser.getNextSymbol();
        }
        
        // top is a dummy head, so an empty template returns null.
        return top.next;
    }
    
    /**
     * Tokeniser for templates: $, { and } get their own codes, and every other word is STRING.
     * Spaces and the platform line separator count as whitespace, and no comment forms are
     * defined.
     */
    public static class TemplateByteCodes implements Tokeniser {
        public static final byte DOLLAR = 1;
        public static final byte LBRACE = 2;
        public static final byte RBRACE = 3;
        public static final byte STRING = 4;
        @Override
        public byte stringToByteCode(String word) {
            switch (word) {
                case "$" -> {
                    return DOLLAR;
                }
                case "{" -> {
                    return LBRACE;
                }
                case "}" -> {
                    return RBRACE;
                }
                default -> {
                }
            }
            return STRING;
        }
        
        @Override
        public String symbolToString(int symbolCode) {
            // Returns an empty string for every code, so symbol names are not available for
            // messages.
            return "";
        }

        @Override
        public String delimiterCharacters() {
            return "{}$";
        }

        @Override
        public String quoteTypes() {
            return "~~";
        }

        @Override
        public String[] listOfSubsequentCharacters() {
            return new String[]{};
        }

        @Override
        public String[] listOfBoundWords() {
            return new String[]{"$"};
        }

        @Override
        public String[] listOfWhitespaces() {
            return new String[]{" ", System.lineSeparator()};
        }

        @Override
        public ArrayList<ZPEComment> listOfComments() {
            return new ArrayList<>();
        }
    }

    private final ZenithParsingEngine parser;
    private final YASSCompiler compiler = new YASSCompiler();
}
