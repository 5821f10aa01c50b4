/*
 * Converts between JSON text and ZPE values in both directions. Encoding walks the value
 * recursively through encode, writing into one StringBuilder, and quote escapes every string and
 * map key. Decoding is a recursive-descent reader: jsonDecode stores the text, a read position and
 * the ordered flag in fields, and readValue picks readObject, readArray, readString, expectWord or
 * readNumber from the next character, each advancing pos past what it consumed. All errors go
 * through error, which turns pos into a line and column, and each jsonDecode call overwrites the
 * fields the previous call left behind.
 */
package solnotra.parsers.json;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.types.ZPEString;

import java.math.BigDecimal;

/**
 * Converts between JSON text and ZPE values: objects are maps (ZPEMap), arrays are lists (ZPEList),
 * strings are ZPEString, numbers ZPENumber, true/false ZPEBoolean and null is Java null.
 */
public class ZenithJSONParser {

    /**
     * Deeper nesting than this is refused rather than exhausting the stack.
     */
    private static final int MAX_DEPTH = 1000;

    /**
     * The JSON being decoded and the index of the next unread character; every read method
     * advances pos and leaves it just past what it consumed.
     */
    private String text;
    private int pos;
    /**
     * Chosen per jsonDecode call and read by readObject to pick the map class.
     */
    private boolean ordered;

    public ZenithJSONParser() {
    }

    /**
     * Encodes a ZPE value as compact JSON. Map keys are written as their text. Undefined and null
     * become null, non-finite numbers null, and any other value its text as a JSON string.
     *
     * @param value the value to encode
     * @return the JSON text
     */
    public String jsonEncode(Object value) {
        StringBuilder out = new StringBuilder();
        encode(value, out);
        return out.toString();
    }

    /**
     * The checks run in order, so Undefined and null are caught first, and a
     * ZPEOrderedAssociativeArray (a ZPEMap) takes the map branch and writes keys in whatever order
     * keySet gives.
     */
    private void encode(Object value, StringBuilder out) {
        if (value == null || value instanceof Undefined) {
            out.append("null");
        } else if (value instanceof ZPEMap map) {
            out.append('{');
            // A comma goes before every entry but the first, giving {"a":1,"b":2} rather than a
            // leading or trailing comma.
            boolean first = true;
            for (ZPEType key : map.keySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys of any ZPE type are written as their text, always quoted, because JSON keys
                // must be strings.
                quote(String.valueOf(key), out);
                out.append(':');
                encode(map.get(key), out);
            }
            out.append('}');
        } else if (value instanceof ZPEList list) {
            out.append('[');
            boolean first = true;
            for (ZPEType v : list) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                encode(v, out);
            }
            out.append(']');
        } else if (value instanceof ZPENumber number) {
            Number n = number.currentValue();
            // NaN and the infinities have no JSON form, so they become null; Integer and Long
            // values always take the else branch.
            if ((n instanceof Double d && !Double.isFinite(d)) || (n instanceof Float f && !Float.isFinite(f))) {
                out.append("null");
            } else {
                out.append(number);
            }
        } else if (value instanceof ZPEBoolean) {
            // Written unquoted through its own text.
            out.append(value);
        } else {
            // Everything else, ZPEString included, becomes a quoted JSON string.
            quote(value.toString(), out);
        }
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    /**
     * Decodes JSON text into a ZPE value.
     *
     * @param json    the JSON text
     * @param ordered when true, objects become ZPEOrderedAssociativeArray (which also records the key
     *                order through {@code keys()}); when false, plain ZPEMap
     * @return the decoded value; Java null for the JSON literal null
     * @throws MalformedJSONException if the text is not a single valid JSON value
     */
    public ZPEType jsonDecode(String json, boolean ordered) throws MalformedJSONException {
        if (json == null) {
            throw new MalformedJSONException("No JSON text given.");
        }
        this.text = json;
        this.pos = 0;
        this.ordered = ordered;
        // readValue expects pos on the first character of a value, so leading whitespace must be
        // gone first.
        skipWhitespace();
        ZPEType result = readValue(0);
        skipWhitespace();
        // Anything left after the value is refused: for "1 2" the reader takes 1, skips the space
        // and stops at '2'.
        if (pos < text.length()) {
            throw error("Unexpected text after the JSON value");
        }
        return result;
    }

    private MalformedJSONException error(String what) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new MalformedJSONException(what + " at line " + line + ", column " + column + ".");
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only the four whitespace characters JSON allows are skipped.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * depth is 0 for the top value and grows by one per enclosing object or array, so the error
     * fires once values are nested more than 1000 levels deep. Callers must have skipped
     * whitespace first.
     */
    private ZPEType readValue(int depth) throws MalformedJSONException {
        if (depth > MAX_DEPTH) {
            throw error("JSON nested too deeply");
        }
        if (pos >= text.length()) {
            throw error("Unexpected end of JSON");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{':
                return readObject(depth);
            case '[':
                return readArray(depth);
            case '"':
                return new ZPEString(readString());
            case 't':
                expectWord("true");
                return new ZPEBoolean(true);
            case 'f':
                expectWord("false");
                return new ZPEBoolean(false);
            case 'n':
                expectWord("null");
                // JSON null yields Java null, which objects and arrays store as an ordinary
                // element.
                return null;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    /**
     * Checks only the prefix, so "trueX" passes here and fails afterwards at the 'X', for example
     * as unexpected text after the value.
     */
    private void expectWord(String word) throws MalformedJSONException {
        if (!text.startsWith(word, pos)) {
            throw error("Unknown literal");
        }
        pos += word.length();
    }

    private ZPEType readObject(int depth) throws MalformedJSONException {
        ZPEMap map = ordered ? new ZPEOrderedAssociativeArray() : new ZPEMap();
        // The caller has already seen '{' at pos.
        pos++; // '{'
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            // After a comma the next token must be a key, so a trailing comma as in {"a":1,} fails
            // here on the '}'.
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("Expected a string key");
            }
            ZPEString key = new ZPEString(readString());
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != ':') {
                throw error("Expected ':'");
            }
            pos++;
            skipWhitespace();
            ZPEType value = readValue(depth + 1);
            map.put(key, value);
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("Unterminated object");
            }
            // The separator is consumed; on a bad one pos steps back so the error reports the
            // offending character, not the one after it.
            char c = text.charAt(pos++);
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                pos--;
                throw error("Expected ',' or '}'");
            }
        }
    }

    private ZPEType readArray(int depth) throws MalformedJSONException {
        ZPEList list = new ZPEList();
        pos++; // '['
        skipWhitespace();
        // Only an array that is empty right away returns here; [1,] goes back into readValue,
        // which rejects the ']' as an unexpected character.
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipWhitespace();
            list.add(readValue(depth + 1));
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("Unterminated array");
            }
            char c = text.charAt(pos++);
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                pos--;
                throw error("Expected ',' or ']'");
            }
        }
    }

    /**
     * pos is on the opening quote on entry and just past the closing quote on return; the result
     * holds the decoded characters.
     */
    private String readString() throws MalformedJSONException {
        pos++; // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            // JSON forbids raw control characters inside strings; stepping back points the error
            // at that character.
            if (c < 0x20) {
                pos--;
                throw error("Control character in string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("Incomplete \\u escape");
                    }
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit(text.charAt(pos + i), 16);
                        if (d < 0) {
                            throw error("Bad \\u escape");
                        }
                        code = code * 16 + d;
                    }
                    pos += 4;
                    out.append((char) code);
                }
                default -> {
                    // Steps back so the column given is that of the unknown escape letter.
                    pos--;
                    throw error("Bad escape '\\" + e + "'");
                }
            }
        }
    }

    /**
     * Whole numbers become Integer (or Long when larger); numbers with a fraction or exponent become
     * Double.
     */
    private ZPEType readNumber() throws MalformedJSONException {
        // Follows the JSON number grammar: optional minus, integer part, optional fraction,
        // optional exponent; a leading '+' never gets here.
        int start = pos;
        if (text.charAt(pos) == '-') {
            pos++;
        }
        if (pos >= text.length() || !isDigit(text.charAt(pos))) {
            throw error("Expected a digit");
        }
        // A lone 0 is allowed ("0", "-0", "0.5"), but a digit right after it, as in "01", is
        // refused.
        if (text.charAt(pos) == '0') {
            pos++;
            if (pos < text.length() && isDigit(text.charAt(pos))) {
                throw error("Leading zero in number");
            }
        } else {
            skipDigits();
        }
        boolean whole = true;
        if (pos < text.length() && text.charAt(pos) == '.') {
            whole = false;
            pos++;
            if (pos >= text.length() || !isDigit(text.charAt(pos))) {
                throw error("Expected a digit after '.'");
            }
            skipDigits();
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            whole = false;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            if (pos >= text.length() || !isDigit(text.charAt(pos))) {
                throw error("Expected a digit in the exponent");
            }
            skipDigits();
        }
        String s = text.substring(start, pos);
        if (whole) {
            // longValueExact throws for anything beyond long, so 3000000000 becomes a Long and
            // 99999999999999999999 falls back to a Double. "-0" gives Integer 0, losing its sign.
            BigDecimal b = new BigDecimal(s);
            try {
                long l = b.longValueExact();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return new ZPENumber((int) l);
                }
                return new ZPENumber(l);
            } catch (ArithmeticException tooLarge) {
                return new ZPENumber(b.doubleValue());
            }
        }
        // Double.parseDouble turns an overflow such as 1e400 into Infinity, which jsonEncode would
        // later write as null.
        return new ZPENumber(Double.parseDouble(s));
    }

    /**
     * Only ASCII digits count, matching JSON; Character.isDigit would also accept other scripts'
     * digits.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private void skipDigits() {
        while (pos < text.length() && isDigit(text.charAt(pos))) {
            pos++;
        }
    }
}
