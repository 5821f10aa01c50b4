/*
 * Turns the token stream of the parsing engine into trees of IAST nodes for the YASS compiler,
 * with one recursive-descent method for each precedence level from the conditional down to primary
 * values. Every parse method reads the shared current-token fields (sym, word, line) and moves
 * them on with next(). Each method therefore expects its first token to be current on entry, and
 * leaves the token after its construct current on exit. The depth counter and the line check in
 * continues() decide whether a token on a new line still belongs to the expression. Variable reads
 * are checked against the current scope at once, or queued while deferReads is set, and the
 * abstract hooks let the subclass supply functions, constants and templates.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.List;

import static solnotra.zpe.core.YASSByteCodes.*;
import static solnotra.zpe.core.ZPEHelperFunctions.isComparatorSymbolByte;
import static solnotra.zpe.core.ZPEHelperFunctions.isMathsOperatorByte;
import static solnotra.zpe.core.ZPEHelperFunctions.isTypeByte;

/**
 * Token handling and expressions of the YASS compiler.
 * <p>
 * Expressions are built so that LAMEX2 evaluates them as written. An arithmetic chain holds only
 * operators of one precedence level (left to right), and every operand that is itself a chain
 * sits in a bracket node (18), so 2 - 3*4 + 1 becomes 57{2} → 55{18{56{3} → 4}} → 1. Powers are
 * chained to the right. Operands of other operators are either nodes the evaluator takes as they
 * are or -9 wrappers. A newline ends an expression unless it is inside brackets.
 */
abstract class YASSCompilerExpressions {

    /**
     * The token source, replaced by startParser and by restoreTokenState and read by every parse
     * method through next() and atEnd().
     */
    ZenithParsingEngine parser;
    /**
     * The file being compiled ("" for the code given to compile).
     */
    String source = "";
    /**
     * Code of the current token; parse methods test it before calling next(), so it is the
     * one-token lookahead for every decision.
     */
    byte sym;
    String word = "";
    int line = 1;
    /**
     * Line of the token before the current one, set by next(); continues() compares it with line
     * to tell when a newline has broken an expression.
     */
    int previousLine = 1;
    /**
     * How deeply the current token is nested in brackets; inside them newlines do not end
     * expressions.
     */
    int depth = 0;
    /**
     * The scope being compiled.
     */
    YASSCompiler.CompilerFunction current = null;
    /**
     * Variable reads waiting for a check (while the left side of a possible assignment is parsed).
     */
    final List<Read> reads = new ArrayList<>();
    /**
     * While set, noteRead queues reads instead of checking them; only checkReads, given a mark
     * taken earlier, checks the queued entries.
     */
    boolean deferReads = false;

    private final YASSByteCodes codes = new YASSByteCodes();

    /**
     * A queued read: the name and the "Line n: " prefix taken when it was read, so a later error
     * still points at the line that read it.
     */
    record Read(String name, String where) {
    }

    /**
     * A snapshot of every field that startParser, next() and the bracket depth counting change.
     */
    private record TokenState(ZenithParsingEngine parser, String source, byte sym, String word, int line,
                              int previousLine, int depth) {
    }

    /**
     * Parses a function whose "function" keyword is the current symbol.
     */
    abstract IAST parseFunction(byte type, byte scope, String doc) throws CompileException;

    /**
     * The literal node of a compile-time constant, or null.
     */
    abstract IAST constant(String name);

    /**
     * The template node of a string holding ${...}.
     */
    abstract IAST template(String text) throws CompileException;

    /**
     * Returned as Object so that TokenState stays private; the value should be passed back only to
     * restoreTokenState.
     */
    Object saveTokenState() {
        return new TokenState(parser, source, sym, word, line, previousLine, depth);
    }

    /**
     * Anything other than a value from saveTokenState fails this cast with ClassCastException;
     * reads, deferReads and current are not part of the snapshot.
     */
    void restoreTokenState(Object state) {
        TokenState s = (TokenState) state;
        parser = s.parser;
        source = s.source;
        sym = s.sym;
        word = s.word;
        line = s.line;
        previousLine = s.previousLine;
        depth = s.depth;
    }

    /**
     * The name goes into every message from at(); the first token is read here, so sym and word
     * are valid on return.
     */
    void startParser(String code, String name) {
        parser = new ZenithParsingEngine(code, ZPEInstance.getCaseInsensitiveCompileProperty(), codes);
        source = name;
        line = 1;
        depth = 0;
        next();
        // next() has just set previousLine to the old value 1, so copying line makes continues()
        // hold for the first token even when the code starts with blank lines.
        previousLine = line;
    }

    void next() {
        // Saved before advancing, so after the call previousLine is the line of the token just
        // left.
        previousLine = line;
        sym = parser.getNextSymbol();
        word = parser.getCurrentWord();
        line = parser.getCurrentLine();
    }

    boolean atEnd() {
        return !parser.hasNext();
    }

    /**
     * Whether the current token may continue the expression before it.
     */
    boolean continues() {
        // For example, "$a = 1" followed by "- 2" on the next line stops after 1, while "(1" then
        // "- 2)" goes on because depth is 1.
        return !atEnd() && (depth > 0 || line == previousLine);
    }

    boolean accept(byte s) {
        // Never matches once the engine reports no more input, whatever sym still holds, so a
        // missing closing token ends in the error from expect.
        if (sym == s && !atEnd()) {
            next();
            return true;
        }
        return false;
    }

    void expect(byte s, String what) throws CompileException {
        if (!accept(s)) {
            throw expected(what);
        }
    }

    /**
     * Moves past the current word if it is a name and returns it.
     */
    String expectName(String what) throws CompileException {
        // Only NAME tokens pass; a $variable or a keyword raises the "expected" error naming the
        // word found.
        if (sym != NAME) {
            throw expected(what);
        }
        String name = word;
        next();
        return name;
    }

    String at() {
        return "Line " + line + (source.isEmpty() ? "" : " of " + source) + ": ";
    }

    /**
     * Builds the exception without throwing it, so callers write throw expected(...); at the end
     * the message says "the end of the code" rather than the last word.
     */
    CompileException expected(String what) {
        return new CompileException(at() + "expected " + what + " but found "
            + (atEnd() ? "the end of the code" : "'" + word + "'") + ".");
    }

    static IAST node(byte type) {
        IAST n = new IAST();
        n.type = type;
        return n;
    }

    static IAST node(byte type, String id) {
        IAST n = node(type);
        n.id = id;
        return n;
    }

    static boolean in(byte b, byte... set) {
        for (byte s : set) {
            if (s == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data type code of a type keyword ("function" is 124).
     */
    static byte typeCode(byte s) {
        // Other bytes come back unchanged, so the code of a type keyword serves as its own data
        // type code.
        return s == FUNCTION ? FUNCTION_TYPE : s;
    }

    static boolean isName(String w) {
        // An ASCII identifier that does not start with a digit: "_x1" passes, while "1x", "a-b"
        // and "" fail.
        return w.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    static boolean startsExpression(byte s) {
        // Tokens that parsePrimary, parseUnary or parseNot can begin with; type keywords belong
        // here because a keyword followed by '(' is a conversion.
        return isTypeByte(s) || in(s, VARIABLE, NAME, INTEGER, REAL, BOOLEAN_LITERAL, STRING_LITERAL, NULL,
            THIS, LPAREN, LSQUARE, MINUS, NOT, INCREMENT, DECREMENT);
    }

    /**
     * An integer (Integer or Long) or real (Double) from its text, or null.
     */
    static Number parseNumber(String text) {
        try {
            // For example, "42" gives Integer 42, but "3000000000" changes when cast to int, so it
            // stays a Long.
            long l = Long.parseLong(text);
            return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
        } catch (NumberFormatException e) {
            try {
                // Only text that Long rejects gets here, such as "1.5" or "1e3" (1000.0); text
                // that neither parse accepts gives null.
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    // Checks of variables that are read before they are given a value (ALLOW_UNBOUND_VARIABLES).

    void noteRead(String name) throws CompileException {
        if (ZPEInstance.ALLOW_UNBOUND_VARIABLES) {
            return;
        }
        // The location is taken now with at(), because the current line will have moved on by the
        // time checkReads runs.
        if (deferReads) {
            reads.add(new Read(name, at()));
        } else {
            checkRead(name, at());
        }
    }

    void checkReads(int mark) throws CompileException {
        // Checks only the reads queued since mark; with mark 2 and five entries, it checks entries
        // 2 to 4.
        for (int i = mark; i < reads.size(); i++) {
            checkRead(reads.get(i).name(), reads.get(i).where());
        }
        // Drops the checked entries and keeps those before mark; if a check throws, this line is
        // not reached and the entries stay.
        reads.subList(mark, reads.size()).clear();
    }

    /**
     * Needs current to be set, since the name is looked up in the scope being compiled.
     */
    private void checkRead(String name, String where) throws CompileException {
        // $_ names are system variables that the runtime provides.
        if (!current.knows(name) && !name.startsWith("$_")) {
            throw new CompileException(where + "the variable " + name + " is used before it is given a value.");
        }
    }

    // Operand shapes for each consumer of a node.

    static IAST wrap(IAST e) {
        // An existing wrapper is returned as it is, so wrapping twice never nests two wrappers.
        if (e.type == EXPRESSION) {
            return e;
        }
        IAST w = node(EXPRESSION);
        w.value = e;
        return w;
    }

    /**
     * Nodes that every evaluator takes as they are; anything else is wrapped.
     */
    static IAST simple(IAST e) {
        // NULL is not in this set, so a null literal is wrapped here, while branch keeps it bare.
        return in(e.type, CALL, VARIABLE, INTEGER, REAL, BOOLEAN_LITERAL, STRING_LITERAL, ACCESSOR, INDEX, THIS) ? e : wrap(e);
    }

    /**
     * An operand in an arithmetic chain: chains go in brackets, nodes that getSingleValue
     * cannot read go in a 91 node.
     */
    static IAST mathOperand(IAST e) {
        // A nested chain, such as the 3*4 in 2 - 3*4, goes in a bracket node so that the outer
        // chain takes it as one operand.
        if (isMathsOperatorByte(e.type)) {
            IAST b = node(BRACKETS);
            b.value = e;
            return b;
        }
        // The range test takes every code from INCREMENT to PRE_DECREMENT inclusive.
        if (in(e.type, CALL, VARIABLE, INTEGER, REAL, BOOLEAN_LITERAL, STRING_LITERAL, ACCESSOR, INDEX, CAST)
            || (e.type >= INCREMENT && e.type <= PRE_DECREMENT)) {
            return e;
        }
        // Anything else is wrapped, and the wrapper is held in the value node.
        IAST v = node(VALUE);
        v.value = wrap(e);
        return v;
    }

    static IAST logicOperand(IAST e) {
        // Codes from EQUAL to OR inclusive pass unchanged; other nodes get the same treatment as
        // in simple().
        return e.type >= EQUAL && e.type <= OR ? e : simple(e);
    }

    static IAST compareOperand(IAST e) {
        // Arithmetic chains pass as they are, without the bracket node that chain() would add.
        return isMathsOperatorByte(e.type) ? e : simple(e);
    }

    /**
     * A branch of ?: or ?... : — value nodes are evaluated, anything else is run as a statement.
     */
    static IAST branch(IAST e) {
        // For example, $a ? 1 : f() keeps the 1 bare and wraps the call.
        return in(e.type, VARIABLE, INTEGER, REAL, BOOLEAN_LITERAL, STRING_LITERAL, NULL) ? e : wrap(e);
    }

    /**
     * Links operands with operators of one precedence level: op1{left: a} → op2{left: b} → c.
     */
    static IAST chain(List<IAST> operands, List<Byte> operators) {
        // Needs one operand more than operators; with no operator, the single operand comes back
        // without mathOperand shaping.
        if (operators.isEmpty()) {
            return operands.get(0);
        }
        IAST first = null;
        IAST last = null;
        // For 2 - 3*4 + 1, operands are [2, 3*4, 1] and operators [-, +]: step 0 makes -{left: 2},
        // step 1 links +{left: brackets{3*4}} after it, and the 1 becomes the tail of the + node.
        for (int i = 0; i < operators.size(); i++) {
            IAST op = node(operators.get(i));
            op.left = mathOperand(operands.get(i));
            if (first == null) {
                first = op;
            } else {
                last.next = op;
            }
            last = op;
        }
        last.next = mathOperand(operands.get(operands.size() - 1));
        return first;
    }

    // Expressions, from the lowest precedence to the highest. Each returns the root of its
    // expression; only a conditional expression returns a -9 (carrying its 73 or 96 node).

    IAST parseExpression() throws CompileException {
        IAST condition = parseOr();
        // A '?' on a new line outside brackets is not taken and is left for the caller.
        if (sym == QUESTION && continues()) {
            next();
            IAST w = node(EXPRESSION);
            w.value = condition;
            w.left = node(QUESTION);
            // Both branches recurse, so in a ? b : c ? d : e the second conditional nests in the
            // middle branch; the colon is required.
            w.left.left = branch(parseExpression());
            expect(COLON, "':' in the conditional expression");
            w.left.middle = branch(parseExpression());
            return w;
        }
        // The alternative form has a single branch, kept in left of the ALTERNATIVE node.
        if (sym == ALTERNATIVE && continues()) {
            next();
            IAST w = node(EXPRESSION);
            w.value = condition;
            w.left = node(ALTERNATIVE);
            w.left.left = branch(parseExpression());
            return w;
        }
        return condition;
    }

    private IAST parseOr() throws CompileException {
        IAST left = parseAnd();
        // Left-associative: a or b or c builds OR{left: OR{a, b}, next: c}, with each operand
        // shaped by logicOperand.
        while (sym == OR && continues()) {
            next();
            IAST n = node(OR);
            n.left = logicOperand(left);
            n.next = logicOperand(parseAnd());
            left = n;
        }
        return left;
    }

    private IAST parseAnd() throws CompileException {
        IAST left = parseNot();
        // Same shape as parseOr one level tighter, so "and" binds before "or".
        while (sym == AND && continues()) {
            next();
            IAST n = node(AND);
            n.left = logicOperand(left);
            n.next = logicOperand(parseNot());
            left = n;
        }
        return left;
    }

    private IAST parseNot() throws CompileException {
        // Recursive, so not not $x nests two nodes; the operand comes from the comparison level,
        // so not $a == 1 negates the whole comparison.
        if (sym == NOT) {
            next();
            IAST n = node(NOT);
            n.value = wrap(parseNot());
            return n;
        }
        return parseComparison();
    }

    private IAST parseComparison() throws CompileException {
        IAST left = parseConcatenation();
        // At most one comparator is taken, so comparisons do not chain.
        if (isComparatorSymbolByte(sym) && continues()) {
            // The node takes its type from the comparator token, so it must be made before next()
            // replaces sym.
            IAST n = node(sym);
            next();
            n.left = compareOperand(left);
            n.middle = compareOperand(parseConcatenation());
            return n;
        }
        return left;
    }

    /**
     * a &amp; b &amp; c becomes 77{left: a} → -9{77{left: b} → c}, since a 77 cannot follow a 77
     * directly.
     */
    private IAST parseConcatenation() throws CompileException {
        List<IAST> parts = new ArrayList<>();
        parts.add(parseAdditive());
        while (sym == CONCATENATE && continues()) {
            next();
            parts.add(parseAdditive());
        }
        IAST tail = simpleOrTemplate(parts.get(parts.size() - 1));
        // Built from the right: for a & b & c, the first pass makes a node {left: b} → c and wraps
        // it because i is 1, and the second makes {left: a} → that wrapper; only the outermost
        // node stays unwrapped.
        for (int i = parts.size() - 2; i >= 0; i--) {
            IAST c = node(CONCATENATE);
            c.left = simpleOrTemplate(parts.get(i));
            c.next = tail;
            tail = i > 0 ? wrap(c) : c;
        }
        // A single part means there is no concatenation, and the part is returned without
        // simpleOrTemplate shaping.
        return parts.size() == 1 ? parts.get(0) : tail;
    }

    private static IAST simpleOrTemplate(IAST e) {
        return e.type == TEMPLATE ? e : simple(e);
    }

    private IAST parseAdditive() throws CompileException {
        List<IAST> operands = new ArrayList<>();
        List<Byte> operators = new ArrayList<>();
        operands.add(parseMultiplicative());
        // Plus and minus share one level and one chain, evaluated left to right.
        while ((sym == PLUS || sym == MINUS) && continues()) {
            operators.add(sym);
            next();
            operands.add(parseMultiplicative());
        }
        return chain(operands, operators);
    }

    private IAST parseMultiplicative() throws CompileException {
        List<IAST> operands = new ArrayList<>();
        List<Byte> operators = new ArrayList<>();
        operands.add(parseUnary());
        // Multiplication, division and modulo form the tighter level, so parseAdditive receives
        // their chains as single operands.
        while ((sym == MULTIPLY || sym == DIVIDE || sym == MODULO) && continues()) {
            operators.add(sym);
            next();
            operands.add(parseUnary());
        }
        return chain(operands, operators);
    }

    private IAST parseUnary() throws CompileException {
        if (sym == MINUS) {
            next();
            IAST operand = parseUnary();
            // A literal operand is negated in place and keeps its Integer, Long or Double type, so
            // -5 becomes the literal -5.
            if (operand.type == INTEGER || operand.type == REAL) {
                Number v = (Number) operand.value;
                operand.value = v instanceof Double ? (Number) (-v.doubleValue())
                    : v instanceof Long ? (Number) (-v.longValue()) : (Number) (-v.intValue());
                return operand;
            }
            // Any other operand becomes 0 minus the operand; because the operand was parsed
            // through parsePower, -2^2 gives 0 minus the power.
            IAST zero = node(INTEGER);
            zero.value = 0;
            return chain(List.of(zero, operand), List.of(MINUS));
        }
        if (sym == INCREMENT || sym == DECREMENT) {
            byte op = sym == INCREMENT ? PRE_INCREMENT : PRE_DECREMENT;
            next();
            // Only a $variable may follow prefix ++ or --, so ++5 fails.
            if (sym != VARIABLE) {
                throw expected("a variable after ++ or --");
            }
            // Noted as a read while word still holds the name, before next() moves on.
            noteRead(word);
            IAST n = node(op, word);
            next();
            return n;
        }
        return parsePower();
    }

    /**
     * a ^ b ^ c is chained to the right: 60{a} → 60{b} → c.
     */
    private IAST parsePower() throws CompileException {
        IAST base = parsePostfix();
        // The exponent goes through parseUnary, which reaches parsePower again, so 2^3^2 nests to
        // the right and 2^-1 is accepted.
        if (sym == POWER && continues()) {
            next();
            IAST exponent = parseUnary();
            IAST n = node(POWER);
            n.left = mathOperand(base);
            // An exponent that is itself a power is linked directly to continue the right-hand
            // chain; other exponents are shaped like chain operands.
            n.next = exponent.type == POWER ? exponent : mathOperand(exponent);
            return n;
        }
        return base;
    }

    private IAST parsePostfix() throws CompileException {
        IAST n = parsePrimary();
        // Suffixes repeat, as in $a[0]->b()[1], but only on the same line unless inside brackets.
        while (continues()) {
            if (sym == LSQUARE) {
                IAST index = node(INDEX);
                index.left = simple(n);
                index.value = parseIndex();
                n = index;
            } else if (sym == ACCESSOR) {
                n = parseAccess(n);
            } else if ((sym == INCREMENT || sym == DECREMENT) && n.type == VARIABLE) {
                n = node(sym, n.id);
                next();
            } else if (sym == LPAREN && n.type == VARIABLE) {
                n = parseCall(n.id);
            } else {
                break;
            }
        }
        return n;
    }

    /**
     * [expression] → the index wrapper.
     */
    private IAST parseIndex() throws CompileException {
        // Skips the '['; raising depth lets the index span lines.
        next();
        depth++;
        IAST index = wrap(parseExpression());
        expect(RSQUARE, "']' after the index");
        depth--;
        return index;
    }

    /**
     * $o->$property->method(args)[i]... becomes 66{middle: object, value: path chain}.
     */
    private IAST parseAccess(IAST object) throws CompileException {
        IAST access = node(ACCESSOR);
        // A variable or this stays bare as the object; any other object is shaped by simple().
        access.middle = object.type == VARIABLE || object.type == THIS ? object : simple(object);
        if (object.type == VARIABLE) {
            // Only for explanations ("assigns ... to the $o variable"); the runtime reads middle.
            access.id = object.id;
        }
        IAST last = null;
        while (sym == ACCESSOR && continues()) {
            next();
            IAST link;
            // Each '->' must be followed by a $property or a bare name (a call when '(' follows on
            // the same line, otherwise a property); anything else is an error.
            if (sym == VARIABLE) {
                link = node(VARIABLE, word);
                next();
            } else if (isName(word) && !atEnd()) {
                String name = word;
                next();
                link = sym == LPAREN && continues() ? parseCall(name) : node(VARIABLE, name);
            } else {
                throw expected("a property or method name after '->'");
            }
            if (sym == LSQUARE && continues()) {
                // An index after a call goes in the call's left; after a property, the link
                // becomes an INDEX node over a new variable node with the same name.
                if (link.type == CALL) {
                    link.left = node(INDEX);
                    link.left.value = parseIndex();
                } else {
                    IAST index = node(INDEX);
                    index.left = node(VARIABLE, link.id);
                    index.value = parseIndex();
                    link = index;
                }
            }
            // Links form a list through next, starting at value of the accessor node.
            if (last == null) {
                access.value = link;
            } else {
                last.next = link;
            }
            last = link;
        }
        return access;
    }

    /**
     * name(arguments) with the current symbol at '(' → 3{id, value: one wrapper per argument}.
     */
    IAST parseCall(String id) throws CompileException {
        IAST call = node(CALL, id);
        next();
        depth++;
        IAST last = null;
        // An immediate ')' leaves value null, giving a call with no arguments.
        if (sym != RPAREN) {
            // A trailing comma, as in f(1,), makes the next parse fail with "expected a value".
            do {
                IAST argument = wrap(parseExpression());
                if (last == null) {
                    call.value = argument;
                } else {
                    last.next = argument;
                }
                last = argument;
            } while (accept(COMMA));
        }
        // depth stays raised until the ')' is consumed, so arguments may span lines.
        expect(RPAREN, "')' after the arguments");
        depth--;
        return call;
    }

    private IAST parsePrimary() throws CompileException {
        switch (sym) {
            case INTEGER, REAL -> {
                Number v = parseNumber(word);
                // The node type follows the parsed number, not the token, so text such as "1e3"
                // becomes REAL.
                IAST n = node(v instanceof Double ? REAL : INTEGER);
                n.value = v;
                next();
                return n;
            }
            case BOOLEAN_LITERAL -> {
                IAST n = node(BOOLEAN_LITERAL);
                // Any text other than "true", in any letter case, gives false.
                n.value = word.equalsIgnoreCase("true");
                next();
                return n;
            }
            case STRING_LITERAL -> {
                return parseString();
            }
            case NULL, THIS -> {
                IAST n = node(sym);
                next();
                return n;
            }
            case VARIABLE -> {
                return parseVariable();
            }
            case LPAREN -> {
                return parseBrackets();
            }
            case LSQUARE -> {
                return parseListOrMap();
            }
            case NAME -> {
                return parseName();
            }
            default -> {
                // A function keyword followed by '(' is an anonymous function, handed to
                // parseFunction with scope 0 and no doc text.
                if (sym == FUNCTION && parser.peekAhead() == LPAREN) {
                    return parseFunction(FUNCTION, (byte) 0, null);
                }
                // A type keyword followed by '(' is a conversion; the two next() calls skip the
                // keyword and the '('.
                if (isTypeByte(sym) && sym != FUNCTION && parser.peekAhead() == LPAREN) {
                    IAST cast = node(CAST);
                    cast.middle = node(sym);
                    next();
                    next();
                    depth++;
                    cast.left = wrap(parseExpression());
                    expect(RPAREN, "')' after the value to convert");
                    depth--;
                    return cast;
                }
                throw expected("a value");
            }
        }
    }

    private IAST parseString() throws CompileException {
        // The token still holds its quotes, and its first character decides which quote must end
        // it.
        char quote = word.charAt(0);
        // A one-character token or a mismatched last character, such as a lone quote, is an
        // unterminated string.
        if (word.length() < 2 || word.charAt(word.length() - 1) != quote) {
            throw new CompileException(at() + "expected a closing " + quote + " to end the string.");
        }
        String text = word.substring(1, word.length() - 1);
        IAST n;
        // Only double-quoted text containing ${ becomes a template; text in other quotes keeps ${
        // literally.
        if (quote == '"' && text.contains("${")) {
            n = template(text);
        } else {
            n = node(STRING_LITERAL);
            n.value = text;
        }
        next();
        return n;
    }

    /**
     * $name → 4; $record.field → 111{id: "$record", left: {id: "field"}}.
     */
    private IAST parseVariable() throws CompileException {
        String name = word;
        IAST n;
        // For example, "$rec.name" has its dot at 4, giving the base "$rec" and the field "name".
        int dot = name.indexOf('.');
        if (dot > 0) {
            String field = name.substring(dot + 1);
            name = name.substring(0, dot);
            // A one-character base, such as "$" in "$.x", or a field that is not a plain name is
            // rejected.
            if (name.length() < 2 || !isName(field)) {
                throw expected("a variable or a record field such as $record.field");
            }
            n = node(RECORD_FIELD, name);
            n.left = node(UNKNOWN, field);
        } else {
            n = node(VARIABLE, name);
        }
        // The read check uses the base variable, not the field.
        noteRead(name);
        next();
        return n;
    }

    /**
     * (expression) or a tuple (a, b, ...).
     */
    private IAST parseBrackets() throws CompileException {
        next();
        depth++;
        IAST first = parseExpression();
        // A comma after the first expression turns the brackets into a tuple whose elements are
        // wrappers linked through next.
        if (sym == COMMA) {
            IAST tuple = node(TUPLE);
            tuple.value = wrap(first);
            IAST last = (IAST) tuple.value;
            while (accept(COMMA)) {
                last.next = wrap(parseExpression());
                last = last.next;
            }
            first = tuple;
        }
        expect(RPAREN, "')'");
        depth--;
        // A single bracketed expression returns its own node with no bracket node; for (2-3)*4,
        // chain() later adds the bracket through mathOperand.
        return first;
    }

    /**
     * [a, b] → 10; [k => v, ...] → 28 of 64 entries; [] and [=>] are the empty list and map.
     */
    private IAST parseListOrMap() throws CompileException {
        next();
        depth++;
        IAST n;
        // [=>] is the empty map and [] the empty list; both still need the closing ']' checked
        // below.
        if (accept(MAP_ENTRY)) {
            n = node(MAP_LITERAL);
        } else if (sym == RSQUARE) {
            n = node(LIST_LITERAL);
        } else {
            IAST first = parseExpression();
            // The first element decides the kind: [1, 2 => 3] fails at the '=>', and [1 => 2, 3]
            // fails because 3 has no '=>'.
            boolean map = sym == MAP_ENTRY;
            n = node(map ? MAP_LITERAL : LIST_LITERAL);
            IAST last = null;
            while (true) {
                IAST item;
                if (map) {
                    expect(MAP_ENTRY, "'=>' after the key");
                    // Each entry keeps the key in left and the value in middle, both wrapped.
                    item = node(MAP_ENTRY);
                    item.left = wrap(first);
                    item.middle = wrap(parseExpression());
                } else {
                    item = wrap(first);
                }
                if (last == null) {
                    n.value = item;
                } else {
                    last.next = item;
                }
                last = item;
                if (!accept(COMMA)) {
                    break;
                }
                first = parseExpression();
            }
        }
        expect(RSQUARE, "']' to close the " + (n.type == MAP_LITERAL ? "map" : "list"));
        depth--;
        return n;
    }

    /**
     * name(args), module~name(args), a constant, or a reference to a function.
     */
    private IAST parseName() throws CompileException {
        String id = word;
        next();
        // module~name is kept as one id joined by '~'.
        if (sym == TILDE && continues()) {
            next();
            id += "~" + expectName("a function name after '~'");
        }
        if (sym == LPAREN && continues()) {
            return parseCall(id);
        }
        // Qualified names skip the constant lookup; an unqualified name with no constant becomes a
        // function reference.
        IAST c = id.contains("~") ? null : constant(id);
        return c != null ? c : node(FUNCTION_REFERENCE, id);
    }
}
