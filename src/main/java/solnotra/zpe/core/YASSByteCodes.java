/*
 * Maps YASS source tokens to the byte codes the compiler switches on, and maps codes back to
 * readable names for messages. A static initialiser fills WORDS from a flat array that alternates
 * spelling and code. It fills NAMES from a second flat array that alternates code and name, then
 * adds each code's first spelling. stringToByteCode classifies one token by its first character,
 * then by exact spelling, then by the integer, real and name patterns, in that order. The
 * remaining overrides give the tokeniser its delimiters, quotes, multi-character operators,
 * whitespace and comment markers.
 */
package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The tokens of YASS. Tokens and IAST node types share one byte space: a keyword or operator has
 * the code of the node it produces (e.g. 21 if, 55 +), and the data types are 118 to 125.
 */
public class YASSByteCodes implements Tokeniser {

    /**
     * Returned for any token that fits no rule, including the empty string and a lone '$'.
     */
    public static final byte UNKNOWN = -1;
    public static final byte NAME = 0;
    public static final byte PRIVATE = 1;
    public static final byte PUBLIC = 2;
    public static final byte CALL = 3;
    public static final byte VARIABLE = 4;
    public static final byte INTEGER = 5;
    public static final byte REAL = 6;
    public static final byte BOOLEAN_LITERAL = 7;
    public static final byte STRING_LITERAL = 8;
    public static final byte ELSE = 9;
    public static final byte LIST_LITERAL = 10;
    public static final byte END = 11;
    public static final byte FUNCTION = 12;
    public static final byte CATCH = 13;
    public static final byte BREAK = 14;
    public static final byte LABEL = 15;
    public static final byte ASSIGNMENT = 16;
    public static final byte TRY = 17;
    public static final byte BRACKETS = 18;
    public static final byte INHERITS = 19;
    public static final byte THROW = 20;
    public static final byte IF = 21;
    public static final byte STRUCTURE = 22;
    public static final byte RECORD = 23;
    public static final byte IMPORT = 25;
    public static final byte TUPLE = 26;
    public static final byte INCLUDE = 27;
    public static final byte MAP_LITERAL = 28;
    public static final byte FUNCTION_REFERENCE = 29;
    public static final byte WHILE = 30;
    public static final byte FOR = 32;
    public static final byte TO = 33;
    public static final byte EQUAL = 34;
    public static final byte NOT_EQUAL = 35;
    public static final byte GREATER = 36;
    public static final byte LESS = 37;
    public static final byte GREATER_EQUAL = 38;
    public static final byte LESS_EQUAL = 39;
    public static final byte STRICT_EQUAL = 40;
    public static final byte AND = 42;
    public static final byte OR = 43;
    public static final byte INCREMENT = 44;
    /**
     * The two pre forms have no spelling of their own: "++" and "--" map only to INCREMENT and
     * DECREMENT, and NAMES labels these two codes "(before)".
     */
    public static final byte PRE_INCREMENT = 45;
    public static final byte DECREMENT = 46;
    public static final byte PRE_DECREMENT = 47;
    public static final byte NOT = 48;
    public static final byte COMMA = 49;
    public static final byte LPAREN = 50;
    public static final byte RPAREN = 51;
    public static final byte LSQUARE = 52;
    public static final byte RSQUARE = 53;
    public static final byte LBRACE = 54;
    public static final byte PLUS = 55;
    public static final byte MULTIPLY = 56;
    public static final byte MINUS = 57;
    public static final byte DIVIDE = 58;
    public static final byte MODULO = 59;
    public static final byte POWER = 60;
    public static final byte RBRACE = 61;
    public static final byte TYPE_ANNOTATION = 62;
    public static final byte ASSIGN = 63;
    public static final byte MAP_ENTRY = 64;
    public static final byte COLON = 65;
    public static final byte ACCESSOR = 66;
    public static final byte SEMICOLON = 68;
    public static final byte TILDE = 69;
    public static final byte THIS = 70;
    public static final byte QUESTION = 73;
    public static final byte CONCATENATE = 77;
    public static final byte RETURN = 84;
    public static final byte REFERENCE = 87;
    public static final byte INDEX = 88;
    public static final byte VALUE = 91;
    public static final byte ALTERNATIVE = 96;
    public static final byte RECORD_TYPE = 110;
    public static final byte RECORD_FIELD = 111;
    public static final byte STATIC = 112;
    public static final byte GLOBAL = 114;
    /**
     * The data types occupy 118 to 125 without gaps; every one except FUNCTION_TYPE has a
     * spelling, because "function" maps to FUNCTION.
     */
    public static final byte MIXED = 118;
    public static final byte STRING = 119;
    public static final byte NUMBER = 120;
    public static final byte BOOLEAN = 121;
    public static final byte LIST = 122;
    public static final byte MAP = 123;
    public static final byte FUNCTION_TYPE = 124;
    public static final byte OBJECT = 125;
    /**
     * Negative codes mark node kinds; of these, only NULL, MODULE and GOTO have a spelling in
     * WORDS.
     */
    public static final byte UNDEFINED = -3;
    public static final byte NULL = -4;
    public static final byte ARGUMENTS = -5;
    public static final byte PARAMETERS = -6;
    public static final byte EXPRESSION = -9;
    public static final byte CAST = -11;
    public static final byte TYPED_PARAMETER = -13;
    public static final byte TEMPLATE = -16;
    public static final byte MODULE = -17;
    public static final byte GOTO = -18;

    /**
     * Spelling of every keyword and operator (in lower case).
     */
    private static final Map<String, Byte> WORDS = new HashMap<>();

    /**
     * Readable names of the codes that have no spelling of their own, and of the data types.
     */
    private static final Map<Byte, String> NAMES = new HashMap<>();

    /**
     * Digits only, with no sign, so a token "-5" does not match; "5." matches neither this nor the
     * other patterns and is UNKNOWN.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("\\d+");
    /**
     * Matches "3.5", ".5", "1e10" and "2.5E-3"; an exponent needs at least one digit after its
     * optional sign.
     */
    private static final Pattern REAL_PATTERN = Pattern.compile("\\d*\\.\\d+([eE][+-]?\\d+)?|\\d+[eE][+-]?\\d+");
    /**
     * Dots are allowed after the first character, so "math.pi" is one NAME, while a leading digit
     * rules a name out.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    static {
        // Several spellings may share one code, e.g. "and" and "&&" both give AND; the byte
        // constants box to Byte here, which the casts in the loop below rely on.
        Object[] words = {
            "private", PRIVATE, "public", PUBLIC, "global", GLOBAL, "static", STATIC,
            "else", ELSE, "end", END, "function", FUNCTION, "catch", CATCH, "break", BREAK,
            "try", TRY, "inherits", INHERITS, "throw", THROW, "if", IF, "structure", STRUCTURE,
            "record", RECORD, "import", IMPORT, "include", INCLUDE, "while", WHILE, "for", FOR,
            "to", TO, "module", MODULE, "goto", GOTO, "return", RETURN, "this", THIS,
            "and", AND, "&&", AND, "or", OR, "||", OR, "not", NOT, "!", NOT,
            "true", BOOLEAN_LITERAL, "false", BOOLEAN_LITERAL, "null", NULL,
            "mixed", MIXED, "string", STRING, "number", NUMBER, "boolean", BOOLEAN, "list", LIST,
            "map", MAP, "object", OBJECT,
            "+", PLUS, "*", MULTIPLY, "-", MINUS, "/", DIVIDE, "%", MODULO, "^", POWER,
            "==", EQUAL, "!=", NOT_EQUAL, ">", GREATER, "<", LESS, ">=", GREATER_EQUAL,
            "<=", LESS_EQUAL, "===", STRICT_EQUAL, "++", INCREMENT, "--", DECREMENT,
            "->", ACCESSOR, "?", QUESTION, "?:", ALTERNATIVE, "&", CONCATENATE, "=>", MAP_ENTRY,
            ",", COMMA, "(", LPAREN, ")", RPAREN, "[", LSQUARE, "]", RSQUARE, "{", LBRACE,
            "}", RBRACE, "=", ASSIGN, ":", COLON, ";", SEMICOLON, "~", TILDE,
        };
        for (int i = 0; i < words.length; i += 2) {
            WORDS.put((String) words[i], (Byte) words[i + 1]);
        }
        // Codes 67, 71 and 95 appear only here, by number; VALUE and 95 share the name "value".
        Object[] names = {
            UNKNOWN, "unknown", NAME, "name", CALL, "call", VARIABLE, "variable", INTEGER, "integer",
            REAL, "real", BOOLEAN_LITERAL, "boolean value", STRING_LITERAL, "string value",
            LIST_LITERAL, "list value", LABEL, "label", ASSIGNMENT, "assignment", BRACKETS, "brackets",
            TUPLE, "tuple", MAP_LITERAL, "map value", FUNCTION_REFERENCE, "function reference",
            PRE_INCREMENT, "++ (before)", PRE_DECREMENT, "-- (before)", TYPE_ANNOTATION, "type annotation",
            (byte) 67, "constructed value", (byte) 71, "property function call", REFERENCE, "reference",
            INDEX, "index", VALUE, "value", (byte) 95, "value", RECORD_TYPE, "record",
            RECORD_FIELD, "record field", FUNCTION_TYPE, "function", UNDEFINED, "undefined", NULL, "null",
            ARGUMENTS, "arguments", PARAMETERS, "parameters", EXPRESSION, "expression", CAST, "cast",
            TYPED_PARAMETER, "typed parameter", TEMPLATE, "template",
        };
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put((Byte) names[i], (String) names[i + 1]);
        }
        // The first spelling of a code is its name (e.g. "and" rather than "&&").
        for (int i = 0; i < words.length; i += 2) {
            // Entries from the names array are already present, so they win: BOOLEAN_LITERAL stays
            // "boolean value" rather than "true".
            NAMES.putIfAbsent((Byte) words[i + 1], (String) words[i]);
        }
    }

    @Override
    public byte stringToByteCode(String s) {
        // Also guards the charAt call below.
        if (s.isEmpty()) {
            return UNKNOWN;
        }
        char first = s.charAt(0);
        // Only the opening character is checked, so an unclosed "abc still counts as a string
        // literal.
        if (first == '"' || first == '\'') {
            return STRING_LITERAL;
        }
        if (first == '$') {
            // Anything after the '$' is accepted: "$x" and "$1" are both VARIABLE.
            return s.length() > 1 ? VARIABLE : UNKNOWN;
        }
        Byte b = WORDS.get(s);
        // The lookup is case-sensitive: "IF" is not found and falls through to NAME.
        if (b != null) {
            return b;
        }
        // Order matters: "12" stops at INTEGER before the name test, and "1e5" fails INTEGER but
        // matches REAL.
        if (INTEGER_PATTERN.matcher(s).matches()) {
            return INTEGER;
        }
        if (REAL_PATTERN.matcher(s).matches()) {
            return REAL;
        }
        if (NAME_PATTERN.matcher(s).matches()) {
            return NAME;
        }
        return UNKNOWN;
    }

    @Override
    public String symbolToString(int symbol) {
        // The int is narrowed to a byte first, so 256 looks up 0 and gives "name"; a code with no
        // entry, such as 24, gives "code 24".
        String s = NAMES.get((byte) symbol);
        return s != null ? s : "code " + symbol;
    }

    @Override
    public String delimiterCharacters() {
        // '.', '$' and '_' are not delimiters, so "$a.b" stays one token; '=' and '<' are
        // delimiters, so "==" and "<=" depend on the multi-character list below.
        return " \t\r\n()[]{},:;=+-*/%^<>!&|?~";
    }

    @Override
    public String quoteTypes() {
        return "\"'";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
        // Each of these also has a code in WORDS; "===" is listed ahead of "==".
        return new String[]{"===", "==", "!=", "<=", ">=", "++", "--", "->", "=>", "?:", "&&", "||"};
    }

    @Override
    public String[] listOfBoundWords() {
        // An empty array rather than null.
        return new String[0];
    }

    @Override
    public String[] listOfWhitespaces() {
        // "\r\n" is listed ahead of its single-character parts.
        return new String[]{" ", "\t", "\r\n", "\r", "\n"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> comments = new ArrayList<>();
        comments.add(new ZPEComment("//", "\n"));
        comments.add(new ZPEComment("/*", "*/"));
        return comments;
    }
}
