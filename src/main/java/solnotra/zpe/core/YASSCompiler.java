package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;
import static solnotra.zpe.core.ZPEHelperFunctions.isComparatorSymbolByte;
import static solnotra.zpe.core.ZPEHelperFunctions.isTypeByte;

/**
 * Compiles YASS source code into an IAST. {@link #compile(String)} returns an inert head node
 * whose next is the first statement. Statements are parsed here; expressions are parsed by
 * {@link YASSCompilerExpressions}, which this class extends.
 */
public class YASSCompiler extends YASSCompilerExpressions {

    /**
     * Compile-time record of the top-level variables. The interactive interpreter carries it from
     * one line to the next, so it is used as it is when compile starts.
     */
    CompilerFunction global;

    /**
     * Every scope (top level, functions, modules, structures) of the last compile, global first.
     */
    ArrayList<CompilerFunction> functionList = new ArrayList<>();

    /**
     * Canonical paths of the files already included by this compile (each is included once).
     */
    private final Set<String> included = new HashSet<>();

    /**
     * True while the top level of a structure body is parsed (where static functions may be).
     */
    private boolean structureBody = false;

    /**
     * global takes as its parent whatever current holds at this point. compile treats a non-null
     * parent as a template compile.
     */
    public YASSCompiler() {
        global = new CompilerFunction(this);
    }

    /**
     * Compiles a whole program (or, for templates, a single expression).
     *
     * @param code the YASS source
     * @return a head node (type -1) whose next is the first statement
     * @throws CompileException on a syntax error, with its line and what was expected
     */
    IAST compile(String code) throws CompileException {
        // Reset for each compile, but global itself is kept, so variables from an earlier compile
        // (an earlier interactive line) stay known.
        functionList.clear();
        functionList.add(global);
        current = global;
        included.clear();
        // Pending reads and the defer flag left by a compile that ended in an exception are
        // dropped.
        reads.clear();
        deferReads = false;
        structureBody = false;

        IAST head = new IAST();
        head.next = parseSource(code, "");

        // A global scope inside another compiler's scope means this compiles a ${...} of a template.
        boolean nested = global.parent != null;
        // A ${...} with nothing in it is an error; an empty program is not.
        if (nested && head.next == null) {
            throw new CompileException("Line 1: expected an expression inside ${...} but found nothing.");
        }
        if (!nested && ZPEInstance.getShowCompilerCompleteMessageProperty()) {
            ZPECore.print("Compile complete.");
        }
        return head;
    }

    /**
     * Parses a whole text (the program or an included file) into a statement chain.
     */
    private IAST parseSource(String code, String name) throws CompileException {
        // The outer text's token position is saved and restored, so after an included file the
        // outer file resumes where it was.
        Object saved = saveTokenState();
        startParser(code, name);
        IAST chain = parseBlock();
        if (!atEnd()) {
            throw expected("a statement");
        }
        restoreTokenState(saved);
        return chain;
    }

    /**
     * Parses statements until the end of the text or one of the given symbols.
     */
    private IAST parseBlock(byte... stops) throws CompileException {
        IAST first = null;
        IAST last = null;
        // The loop ends at a stop symbol without consuming it; the caller checks which stop it
        // reached.
        while (!atEnd() && !in(sym, stops)) {
            IAST s = parseStatement();
            // A null statement comes from a ';' or from a file that was already included.
            if (s == null) {
                continue;
            }
            if (first == null) {
                first = s;
            } else {
                last.next = s;
            }
            // A statement can be a chain of several, such as an included file, so last moves to
            // the end of it before the next statement is appended.
            last = IAST.getLast(s);
        }
        return first;
    }

    private IAST parseStatement() throws CompileException {
        // The line is taken before parsing, so programStart is the line where the statement
        // begins.
        int start = line;
        // The preceding comment is read before any token is consumed, while it still belongs to
        // this statement.
        String doc = parser.getPrecedingComment();
        IAST n = switch (sym) {
            // "function" followed by a name defines a function. Otherwise, as in "function ($a)
            // ...", it is an anonymous function used as an expression.
            case FUNCTION -> parser.peekAhead() == NAME ? parseFunction(FUNCTION, (byte) 0, doc) : parseSimple((byte) 0, false);
            case STATIC -> parseStatic((byte) 0, doc);
            case PUBLIC, PRIVATE, GLOBAL -> parseScoped(doc);
            case IF -> parseIf(true);
            case WHILE -> parseWhile();
            case FOR -> parseFor();
            case RETURN -> parseReturn();
            case BREAK -> parseBreak();
            case GOTO -> parseGoto();
            case TRY -> parseTry();
            case THROW -> parseThrow();
            case MODULE -> parseModule();
            case STRUCTURE -> parseStructure(PUBLIC);
            case RECORD -> parseRecord(PUBLIC);
            case IMPORT, INCLUDE -> parseInclude();
            case SEMICOLON -> {
                next();
                yield null;
            }
            // A name followed by ':' on the same line is a label. A ':' on a later line is left to
            // the expression parser.
            case NAME -> parser.peekAhead() == COLON && parser.getAheadLine() == line ? parseLabel() : parseSimple((byte) 0, false);
            default -> {
                if (!startsExpression(sym)) {
                    throw expected("a statement");
                }
                yield parseSimple((byte) 0, false);
            }
        };
        // Included chains keep the lines of their own file.
        if (n != null && n.programStart == 0) {
            n.programStart = start;
        }
        return n;
    }

    /**
     * An assignment (optionally typed or scoped) or an expression statement. Calls and ++/-- are
     * bare statement nodes; any other expression is a -9 wrapper.
     *
     * @param declaration true where the statement declares its variable (a loop start)
     */
    private IAST parseSimple(byte scope, boolean declaration) throws CompileException {
        byte type = 0;
        // A type word directly followed by a variable starts a typed declaration, such as "number
        // $n = 1". A type word followed by anything else is parsed as an expression.
        if (isTypeByte(sym) && parser.peekAhead() == VARIABLE) {
            type = typeCode(sym);
            next();
        }
        // Reads in the target are held back from the mark onwards, because it is not yet known
        // whether the target is written or read.
        int mark = reads.size();
        deferReads = true;
        IAST target = parseExpression();
        deferReads = false;

        if (sym == ASSIGN && continues()) {
            target = assignable(target, type != 0 || scope != 0);
            // For a plain variable target, the only read recorded since the mark is the target
            // itself.
            if (target.type == VARIABLE && reads.size() > mark) {
                // The target is written, not read.
                reads.remove(mark);
            }
            // Reads inside the target, such as $i in $a[$i] = 1, are checked before the value is
            // parsed.
            checkReads(mark);
            next();
            IAST n = node(ASSIGNMENT);
            n.middle = target;
            n.value = wrap(parseExpression());
            n.scope = scope;
            if (type != 0) {
                n.left = node(TYPE_ANNOTATION);
                n.left.value = type;
            }
            if (target.type == VARIABLE) {
                // The variable is declared only after its value has been parsed. An untyped one is
                // recorded as 118 (mixed).
                declare(target.id, type != 0 ? type : MIXED, declaration || type != 0 || scope != 0, scope == GLOBAL);
            }
            return n;
        }
        if (type != 0 || scope != 0) {
            throw expected("'=' and a value for the declared variable");
        }
        checkReads(mark);
        // Codes 44 to 47 are ++, ++ (before), -- and -- (before). These and calls stand alone as
        // statements.
        if (target.type == CALL || (target.type >= INCREMENT && target.type <= PRE_DECREMENT)) {
            return target;
        }
        return wrap(target);
    }

    /**
     * Checks that an expression can be assigned to and returns the target node.
     */
    private IAST assignable(IAST target, boolean declaration) throws CompileException {
        boolean ok = switch (target.type) {
            case VARIABLE -> true;
            case INDEX -> {
                // Only $name[index] can be a target. $a[1][2] or f()[0] is rejected.
                if (target.left.type != VARIABLE) {
                    throw new CompileException(at() + "only $name[index] can be assigned to; nested or computed indexes cannot.");
                }
                // The index node takes the id of the indexed variable, so the assignment is known
                // to write that variable.
                target.id = target.left.id;
                // Indexes, members and record fields can be assigned to but not declared, so
                // "number $a[0] = 1" is an error.
                yield !declaration;
            }
            // An accessor chain that ends in a call, such as $o->f(), cannot be assigned to.
            case ACCESSOR -> IAST.getLast((IAST) target.value).type != CALL && !declaration;
            case RECORD_FIELD -> !declaration;
            default -> false;
        };
        if (!ok) {
            throw new CompileException(at() + "expected a variable" + (declaration ? "" : ", an index, a record field or an object member") + " before '='.");
        }
        return target;
    }

    /**
     * Records that a variable receives a value in the current scope.
     *
     * @param explicit true for a declaration (typed, scoped or a loop variable)
     * @param global   true for a global declaration
     */
    private void declare(String name, byte type, boolean explicit, boolean global) throws CompileException {
        CompilerFunction scope = current;
        // A global declaration goes to the outermost scope, whatever the nesting.
        while (global && scope.parent != null) {
            scope = scope.parent;
        }
        // An explicit declaration overwrites the type recorded for that name in its scope. An
        // implicit one adds the name only when no enclosing scope knows it, and then as mixed.
        if (explicit) {
            scope.setVariable(name, type);
        } else if (!current.knows(name)) {
            if (ZPEInstance.REQUIRE_EXPLICIT_VARIABLE_DECLARATION) {
                throw new CompileException(at() + "the variable " + name + " must be declared with a type (e.g. mixed " + name + " = ...) before it is assigned.");
            }
            current.setVariable(name, MIXED);
        }
    }

    private IAST parseScoped(String doc) throws CompileException {
        byte scope = sym;
        next();
        // "global" applies only to variables. "public" and "private" also apply to static
        // functions, functions, structures and records.
        if (scope != GLOBAL) {
            if (sym == STATIC) {
                return parseStatic(scope, doc);
            }
            if (sym == FUNCTION && parser.peekAhead() == NAME) {
                return parseFunction(FUNCTION, scope, doc);
            }
            if (sym == STRUCTURE) {
                return parseStructure(scope);
            }
            if (sym == RECORD) {
                return parseRecord(scope);
            }
        }
        // For example "private $x = 1" or "public number $x = 1".
        if (sym != VARIABLE && !(isTypeByte(sym) && parser.peekAhead() == VARIABLE)) {
            throw expected("a variable declaration after the scope keyword");
        }
        return parseSimple(scope, false);
    }

    private IAST parseStatic(byte scope, String doc) throws CompileException {
        // structureBody is false inside a function body, so a static function nested in a function
        // within a structure is rejected too.
        if (!structureBody) {
            throw new CompileException(at() + "static functions can only be defined in a structure.");
        }
        next();
        if (sym != FUNCTION) {
            throw expected("'function' after 'static'");
        }
        return parseFunction(STATIC, scope, doc);
    }

    /**
     * A named (12), static (112) or anonymous (12 with id "") function. The current symbol is
     * FUNCTION.
     */
    @Override
    IAST parseFunction(byte type, byte scope, String doc) throws CompileException {
        next();
        IAST fn = node(type);
        fn.scope = scope;
        // A static function must have a name: expectName throws if none follows.
        if (sym == NAME || type == STATIC) {
            fn.id = expectName("a function name");
        }
        expect(LPAREN, "'('" + (fn.id.isEmpty() ? " after 'function'" : " after the function name"));

        // The enclosing compile state is saved here and restored after "end function", so nested
        // functions leave it as it was.
        CompilerFunction outer = current;
        boolean outerStructure = structureBody;
        boolean outerDefer = deferReads;
        int outerDepth = depth;
        current = new CompilerFunction(this);
        functionList.add(current);
        structureBody = false;
        deferReads = false;
        // depth counts open brackets. The parameter list starts at 1 and the body at 0, whatever
        // the surrounding expression had.
        depth = 1;

        IAST params = new IAST();
        // The head node of the parameter chain carries the documentation; the parameters start at
        // params.next.
        params.value = documentation(doc);
        IAST last = params;
        if (sym != RPAREN) {
            do {
                byte ptype = 0;
                if (isTypeByte(sym)) {
                    ptype = typeCode(sym);
                    next();
                }
                if (sym != VARIABLE) {
                    throw expected("a parameter such as $name");
                }
                IAST var = node(VARIABLE, word);
                next();
                IAST p;
                if (ptype != 0) {
                    p = node(TYPED_PARAMETER);
                    p.left = var;
                    p.middle = node(ptype);
                } else {
                    p = wrap(var);
                }
                // Parameters are variables of the new scope, typed or mixed (118).
                current.setVariable(var.id, ptype != 0 ? ptype : MIXED);
                last.next = p;
                last = p;
            } while (accept(COMMA));
        }
        expect(RPAREN, "')' after the parameters");
        depth = 0;
        // Return types are read only when the ':' is on the same line as ')', as in "function
        // f($a) : number or string".
        if (sym == COLON && line == previousLine) {
            next();
            IAST types = null;
            do {
                if (!isTypeByte(sym)) {
                    throw expected("a return type");
                }
                IAST t = node(typeCode(sym));
                next();
                if (types == null) {
                    // The first return type goes in middle; the others are linked through next.
                    fn.middle = t;
                } else {
                    types.next = t;
                }
                types = t;
            } while (accept(OR));
        }
        fn.value = params;
        fn.left = parseBlock(END);
        expectEnd(FUNCTION, "function");

        current = outer;
        structureBody = outerStructure;
        deferReads = outerDefer;
        depth = outerDepth;
        return fn;
    }

    /**
     * Turns a documentation comment (a block comment opened with a slash and two stars) into
     * documentation: "@key text" lines give key → text, the other lines make up "description".
     */
    private static HashMap<String, String> documentation(String comment) {
        if (comment == null || !comment.startsWith("/**") || comment.equals("/**/")) {
            return null;
        }
        String body = comment.substring(3);
        if (body.endsWith("*/")) {
            body = body.substring(0, body.length() - 2);
        }
        HashMap<String, String> doc = new HashMap<>();
        StringBuilder description = new StringBuilder();
        for (String l : body.split("\n")) {
            String t = l.trim();
            if (t.startsWith("*")) {
                t = t.substring(1).trim();
            }
            if (t.startsWith("@")) {
                int space = t.indexOf(' ');
                String key = space < 0 ? t.substring(1) : t.substring(1, space);
                // A repeated key is joined with "; ". A key with no text maps to "".
                doc.merge(key, space < 0 ? "" : t.substring(space + 1).trim(), (a, b) -> a + "; " + b);
            } else if (!t.isEmpty()) {
                description.append(description.length() > 0 ? " " : "").append(t);
            }
        }
        if (description.length() > 0) {
            doc.put("description", description.toString());
        }
        return doc;
    }

    /**
     * if cond ... [else ...] end if; "else if" chains share one "end if". With ALLOW_SHORT_IFS a
     * statement on the condition's line makes a short if (with an optional "else statement").
     */
    private IAST parseIf(boolean allowShort) throws CompileException {
        next();
        IAST n = node(IF);
        n.value = wrap(parseExpression());
        // Another token on the condition's line makes this a short if.
        if (!atEnd() && line == previousLine) {
            if (!allowShort || !ZPEInstance.ALLOW_SHORT_IFS) {
                throw expected("a new line after the condition (short if statements are not allowed here)");
            }
            // A short if takes one statement, plus optionally "else" and one statement, and has no
            // "end if".
            n.left = parseStatement();
            if (sym == ELSE && line == previousLine) {
                next();
                n.middle = parseStatement();
            }
            return n;
        }
        n.left = parseBlock(ELSE, END);
        if (sym == ELSE) {
            next();
            // "else if" has to be on one line. The inner if consumes the shared "end if", so this
            // if returns without reading its own.
            if (sym == IF && line == previousLine) {
                // The inner if ends with the shared "end if".
                int start = line;
                n.middle = parseIf(false);
                // The inner if is parsed here rather than through parseStatement, so its line has
                // to be set here.
                n.middle.programStart = start;
                return n;
            }
            n.middle = parseBlock(END);
        }
        expectEnd(IF, "if");
        return n;
    }

    private IAST parseWhile() throws CompileException {
        next();
        IAST n = node(WHILE);
        n.value = wrap(parseExpression());
        n.left = parseBlock(END);
        expectEnd(WHILE, "while");
        return n;
    }

    /**
     * for ($i = 0; $i &lt; 10; $i++) ... end for, or for $i = 1 to 10 ... end for (brackets
     * optional in both).
     */
    private IAST parseFor() throws CompileException {
        next();
        boolean brackets = sym == LPAREN;
        if (brackets) {
            next();
            depth++;
        }
        // An empty start, as in "for (; ...)", becomes a -1 placeholder. A start that is given
        // declares its variable.
        IAST init = sym == SEMICOLON ? node(UNKNOWN) : parseSimple((byte) 0, true);
        if (sym == TO) {
            // The "to" form needs "$i = start" before "to".
            if (init.type != ASSIGNMENT || init.middle.type != VARIABLE) {
                throw new CompileException(at() + "expected a loop variable assignment such as $i = 1 before 'to'.");
            }
            next();
            IAST n = node(TO);
            n.value = wrap(parseExpression());
            endForHeader(brackets);
            // The start assignment is held in the left of a -1 node.
            n.middle = node(UNKNOWN);
            n.middle.left = init;
            n.left = parseBlock(END);
            expectEnd(FOR, "for");
            return n;
        }
        expect(SEMICOLON, "';' or 'to' after the start of the loop");
        IAST condition = parseExpression();
        // The loop variable must be on the left of the comparison: "$i < 10" is accepted and "10 >
        // $i" is not.
        if (!isComparatorSymbolByte(condition.type) || condition.left.type != VARIABLE) {
            throw new CompileException(at() + "expected a comparison of the loop variable such as $i < 10 as the loop condition.");
        }
        expect(SEMICOLON, "';' after the loop condition");
        IAST step = null;
        // With brackets the step is everything before ')'. Without them the step must be on the
        // line of the condition.
        if (brackets ? sym != RPAREN : line == previousLine) {
            step = parseSimple((byte) 0, false);
        }
        endForHeader(brackets);
        IAST n = node(FOR);
        n.value = wrap(condition);
        n.left = init;
        n.middle = step;
        // The body hangs from the start node's next, not from the for node.
        init.next = parseBlock(END);
        expectEnd(FOR, "for");
        return n;
    }

    private void endForHeader(boolean brackets) throws CompileException {
        if (brackets) {
            expect(RPAREN, "')' after the loop header");
            depth--;
        }
    }

    /**
     * return, return value or return value, value...
     */
    private IAST parseReturn() throws CompileException {
        next();
        IAST n = node(RETURN);
        // A return with nothing after it on its line, or one directly before "end" or "else",
        // returns null.
        if (atEnd() || line != previousLine || sym == END || sym == ELSE) {
            n.left = wrap(node(NULL));
            return n;
        }
        // "return a, b" chains the values through next.
        IAST last = null;
        do {
            IAST v = wrap(parseExpression());
            if (last == null) {
                n.left = v;
            } else {
                last.next = v;
            }
            last = v;
        } while (accept(COMMA));
        return n;
    }

    private IAST parseBreak() throws CompileException {
        next();
        IAST n = node(BREAK);
        // "break" alone means 1. A number after it must be on the same line. Digits beyond the int
        // range throw NumberFormatException.
        n.value = 1;
        if (sym == INTEGER && line == previousLine) {
            n.value = Integer.parseInt(word);
            next();
        }
        return n;
    }

    private IAST parseGoto() throws CompileException {
        next();
        if (sym != NAME || line != previousLine) {
            throw expected("a label name after 'goto'");
        }
        IAST n = node(GOTO, word);
        next();
        return n;
    }

    private IAST parseLabel() throws CompileException {
        IAST n = node(LABEL, word);
        // Skips the name and then the ':'.
        next();
        next();
        return n;
    }

    /**
     * try ... catch ($e) ... end try
     */
    private IAST parseTry() throws CompileException {
        next();
        IAST n = node(TRY);
        n.left = parseBlock(CATCH, END);
        if (sym == CATCH) {
            next();
            // The brackets and the catch variable are both optional and must be on the line of
            // "catch". accept is not called otherwise, so a '(' on the next line is left alone.
            boolean brackets = line == previousLine && accept(LPAREN);
            if (sym == VARIABLE && line == previousLine) {
                n.id = word;
                // The catch variable belongs to the enclosing scope; no new scope is made for it.
                current.setVariable(word, MIXED);
                next();
            }
            if (brackets) {
                expect(RPAREN, "')' after the catch variable");
            }
            n.middle = parseBlock(END);
        }
        expectEnd(TRY, "try");
        return n;
    }

    private IAST parseThrow() throws CompileException {
        next();
        IAST n = node(THROW);
        n.value = wrap(parseExpression());
        return n;
    }

    /**
     * Parses the body of a module or structure in a scope of its own.
     */
    private IAST parseBody(boolean structure) throws CompileException {
        // Only the scope and the structure flag are saved here; depth and deferReads are left as
        // they are, unlike in parseFunction.
        CompilerFunction outer = current;
        boolean outerStructure = structureBody;
        current = new CompilerFunction(this);
        functionList.add(current);
        structureBody = structure;
        IAST body = parseBlock(END);
        structureBody = outerStructure;
        current = outer;
        return body;
    }

    private IAST parseModule() throws CompileException {
        next();
        IAST n = node(MODULE, expectName("a module name"));
        n.value = parseBody(false);
        expectEnd(MODULE, "module");
        return n;
    }

    /**
     * structure Name [inherits Parent] ... end structure
     */
    private IAST parseStructure(byte scope) throws CompileException {
        next();
        IAST n = node(STRUCTURE, expectName("a structure name"));
        n.scope = scope;
        if (accept(INHERITS)) {
            // The parent structure's name is held in a -1 node.
            n.middle = node(UNKNOWN, expectName("the name of the parent structure"));
        }
        n.value = parseBody(true);
        expectEnd(STRUCTURE, "structure");
        return n;
    }

    /**
     * record structure Name {type field = default, ...}
     */
    private IAST parseRecord(byte scope) throws CompileException {
        next();
        expect(STRUCTURE, "'structure' after 'record'");
        IAST n = node(RECORD, expectName("a record name"));
        n.scope = scope;
        expect(LBRACE, "'{' to start the fields");
        depth++;
        IAST last = null;
        if (sym != RBRACE) {
            do {
                byte type = MIXED;
                // A type word counts as a type only when a name follows it. A field with no type
                // gets 118 (mixed).
                if (isTypeByte(sym) && isName(parser.peekAheadWord())) {
                    type = typeCode(sym);
                    next();
                }
                if (!isName(word)) {
                    throw expected("a field name");
                }
                IAST field = node(type, word);
                next();
                if (accept(ASSIGN)) {
                    field.value = wrap(parseExpression());
                }
                if (last == null) {
                    n.value = field;
                } else {
                    last.next = field;
                }
                last = field;
            } while (accept(COMMA));
        }
        expect(RBRACE, "'}' to close the record");
        depth--;
        return n;
    }

    /**
     * include "file.yas" compiles another file in place; import "name" does the same with
     * name.yas from the libraries directory.
     */
    private IAST parseInclude() throws CompileException {
        boolean isImport = sym == IMPORT;
        next();
        if (!ZPEInstance.getAllowCompilerIncludesProperty()) {
            throw new CompileException(at() + "includes and imports are turned off (ALLOW_COMPILER_INCLUDES).");
        }
        if (sym != STRING_LITERAL) {
            throw expected("a quoted file name");
        }
        // Strips the quotes: the token "\"lib.yas\"" gives lib.yas. Math.max keeps a one-character
        // token from producing a negative end index.
        String name = word.substring(1, Math.max(1, word.length() - 1));
        // The position is taken before next(), so a read error points at the include line.
        String where = at();
        next();
        File f;
        if (isImport) {
            // ".yas" is added only when the last path part has no dot: "util" becomes util.yas,
            // and "x.v2" is left unchanged.
            f = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, new File(name).getName().contains(".") ? name : name + ".yas");
        } else {
            f = new File(name);
            // A relative include resolves against SCRIPT_DIRECTORY when that is set, and otherwise
            // against the working directory.
            if (!f.isAbsolute() && !ZPEInstance.SCRIPT_DIRECTORY.isEmpty()) {
                f = new File(ZPEInstance.SCRIPT_DIRECTORY, name);
            }
        }
        String code;
        try {
            // Canonical paths make two spellings of one file count once. A repeat, including a
            // file that includes itself, returns null, which parseBlock skips.
            if (!included.add(f.getCanonicalPath())) {
                return null;
            }
            code = Files.readString(f.toPath());
        } catch (IOException e) {
            throw new CompileException(where + "the file " + f.getPath() + " could not be " + (isImport ? "imported." : "included."));
        }
        // Each library name is recorded once.
        if (isImport && !ZPEInstance.IMPORTED_YASS_LIBRARIES.contains(name)) {
            ZPEInstance.IMPORTED_YASS_LIBRARIES.add(name);
        }
        return parseSource(code, f.getName());
    }

    /**
     * "end if" is two tokens, END followed by the keyword.
     */
    private void expectEnd(byte keyword, String name) throws CompileException {
        if (sym != END) {
            throw expected("'end " + name + "'");
        }
        next();
        if (sym != keyword) {
            throw expected("'end " + name + "'");
        }
        next();
    }

    /**
     * The compile-time record of one scope: variable name → declared type code (118 when none
     * was given). Lookups continue in the enclosing scope.
     */
    static class CompilerFunction extends HashMap<String, Byte> {

        private static final long serialVersionUID = 1L;

        /**
         * The scope that was being compiled when this one was created, or null.
         */
        final CompilerFunction parent;

        CompilerFunction(YASSCompiler basis) {
            parent = basis.current;
        }

        void setVariable(String name, Byte type) {
            put(name, type);
        }

        boolean knows(String name) {
            for (CompilerFunction f = this; f != null; f = f.parent) {
                if (f.containsKey(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A compile-time constant: its text and the literal node type it becomes (5 integer, 6 real,
     * 7 boolean, 8 string).
     */
    static class CompilerConstant {

        private final String value;
        private final byte type;

        CompilerConstant(String value, byte type) {
            this.value = value;
            this.type = type;
        }

        /**
         * The literal node that replaces the constant's name.
         */
        IAST toNode() {
            IAST n = new IAST();
            if (type == INTEGER || type == REAL) {
                // The node type follows the parsed value, so an INTEGER constant that parses to a
                // Double becomes REAL. Text that does not parse as a number falls through and
                // becomes a string literal.
                Number v = parseNumber(value);
                if (v != null) {
                    n.type = v instanceof Double ? REAL : INTEGER;
                    n.value = v;
                    return n;
                }
            }
            if (type == BOOLEAN_LITERAL) {
                n.type = BOOLEAN_LITERAL;
                // "true" in any case gives true; any other text gives false.
                n.value = Boolean.parseBoolean(value);
                return n;
            }
            n.type = STRING_LITERAL;
            n.value = value;
            return n;
        }
    }

    /**
     * Looks a bare name up in the compile-time constants.
     */
    @Override
    IAST constant(String name) {
        Map<String, CompilerConstant> constants = ZPEInstance.CONSTANTS;
        if (constants == null) {
            return null;
        }
        CompilerConstant c = constants.get(name);
        // The exact name is tried first, then its upper-case form, so "pi" finds a constant stored
        // as "PI".
        if (c == null && ZPEInstance.getCaseInsensitiveCompileProperty()) {
            c = constants.get(name.toUpperCase());
        }
        return c == null ? null : c.toNode();
    }

    /**
     * Compiles a double-quoted string holding ${...} into a template node (the current symbol is
     * still the string).
     */
    @Override
    IAST template(String text) throws CompileException {
        YASSTemplateCompiler t = new YASSTemplateCompiler(text);
        t.addGlobals(this);
        IAST n = node(TEMPLATE);
        try {
            n.value = t.toIAST();
        } catch (CompileException e) {
            // The message is prefixed with the outer line, because the template's own message
            // counts lines from the start of the template.
            throw new CompileException(at() + "in the string template: " + e.getMessage());
        }
        return n;
    }
}
