package solnotra.zpe.parser.v5;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.Arrays;
import java.util.List;

import static java.util.Objects.requireNonNullElse;

/**
 * Walks a text symbol by symbol using the lexical data of a {@link Tokeniser}.
 * <p>
 * A word ends at a delimiter character, at whitespace that is itself a delimiter (such whitespace
 * is dropped), at a quote or at a comment. Whitespace that is not a delimiter stays inside words,
 * so a tokeniser that does not split on spaces (templates) gets its text back unchanged. Quoted
 * text is one word, quotes included, with backslash escapes processed unless they are disabled.
 * A bound word (e.g. "$") takes the word characters that follow it. A subsequent-character
 * sequence is always one word. A run of delimiter characters is one word when the tokeniser
 * knows the combination (e.g. "==" or "&lt;?"), otherwise each delimiter is a word of its own.
 * Comments are skipped; the last one before a word is kept for documentation.
 */
public class ZenithParsingEngine {

    /**
     * The symbol given at the end of the text (and before the first symbol is read).
     */
    public static final byte END = -1;

    private final String text;
    private final boolean caseInsensitive;
    private final Tokeniser tokeniser;
    private final String delimiters;
    private final String quotes;
    private final String[] subsequent;
    private final String[] boundWords;
    /**
     * The whitespaces made only of delimiter characters: these separate words and are dropped.
     */
    private final String[] separators;
    private final List<ZPEComment> comments;

    /**
     * Escapes are processed unless disableEscapeCharacters(true) was called before the quoted word
     * is scanned.
     */
    private boolean escapes = true;
    /**
     * This caches the tokeniser's code for the empty word. delimiterRunEnd treats any combination
     * that gets this code as unknown.
     */
    private Byte unknownCode = null;

    /**
     * ahead caches at most one scanned word past current. It is cleared when consumed, so peeking
     * and then moving scans each word once.
     */
    private Token current = null;
    private Token ahead = null;

    private int lineCachePos = 0;
    private int lineCacheLine = 1;

    /**
     * One scanned word with its symbol and position.
     */
    private static final class Token {
        Byte symbol;
        String word = "";
        int start;
        int end;
        boolean atEnd;
        String comment;
    }

    /**
     * @param text            the text to walk
     * @param caseInsensitive if true, words are looked up in lower case (the word itself keeps its case)
     * @param tokeniser       the lexical data of the language
     */
    public ZenithParsingEngine(String text, boolean caseInsensitive, Tokeniser tokeniser) {
        // A null text is walked as empty, so the first symbol is END.
        this.text = text == null ? "" : text;
        this.caseInsensitive = caseInsensitive;
        this.tokeniser = tokeniser;
        this.delimiters = requireNonNullElse(tokeniser.delimiterCharacters(), "");
        this.quotes = requireNonNullElse(tokeniser.quoteTypes(), "");
        this.subsequent = requireNonNullElse(tokeniser.listOfSubsequentCharacters(), new String[0]);
        this.boundWords = requireNonNullElse(tokeniser.listOfBoundWords(), new String[0]);
        // A whitespace is kept as a separator only if each of its characters is a delimiter. For
        // example, " " is dropped between words only when ' ' is in delimiterCharacters().
        // Otherwise spaces stay inside words.
        this.separators = Arrays.stream(requireNonNullElse(tokeniser.listOfWhitespaces(), new String[0]))
            .filter(w -> w.chars().allMatch(c -> delimiters.indexOf(c) >= 0))
            .toArray(String[]::new);
        this.comments = requireNonNullElse(tokeniser.listOfComments(), List.of());
    }

    /**
     * Turns the processing of backslash escapes inside quotes off (true) or on (false).
     */
    public void disableEscapeCharacters(boolean disable) {
        escapes = !disable;
    }

    /**
     * Moves on to the next word and returns its symbol ({@link #END} at the end of the text).
     */
    public byte getNextSymbol() {
        current = lookAhead();
        ahead = null;
        return symbolOf(current);
    }

    public byte getCurrentSymbol() {
        return current == null ? END : symbolOf(current);
    }

    /**
     * The word that the last {@link #getNextSymbol()} consumed ("" at the end).
     */
    public String getCurrentWord() {
        return current == null ? "" : current.word;
    }

    /**
     * The symbol of the word after the current one, without moving.
     */
    public byte peekAhead() {
        return symbolOf(lookAhead());
    }

    /**
     * The word after the current one, without moving.
     */
    public String peekAheadWord() {
        return lookAhead().word;
    }

    /**
     * Before the first symbol: whether the text holds any word. Afterwards: whether the current
     * word is a real word rather than the end of the text.
     */
    public boolean hasNext() {
        // Before the first call, peeking is the only way to tell an empty or comment-only text
        // from a real one.
        return current == null ? !lookAhead().atEnd : !current.atEnd;
    }

    /**
     * The line (from 1) on which the current word starts.
     */
    public int getCurrentLine() {
        return lineAt(current == null ? 0 : current.start);
    }

    /**
     * The line (from 1) on which the next word starts.
     */
    public int getAheadLine() {
        return lineAt(lookAhead().start);
    }

    /**
     * The last comment (marks included) skipped just before the current word, or null.
     */
    public String getPrecedingComment() {
        return current == null ? null : current.comment;
    }

    /**
     * Consumes words up to and including the first one with the given symbol and returns the raw
     * text between the current word and that one.
     *
     * @throws CompileException if the text ends first
     */
    public String parseTo(byte symbol) throws CompileException {
        // The result is the raw text from the end of the current word, whitespace and comments
        // included. For "a b ?>" with current "a", parseTo(close) returns " b ".
        int from = current == null ? 0 : current.end;
        do {
            getNextSymbol();
            if (current.atEnd) {
                // The line reported is where the search began, not where the text ended.
                throw new CompileException("Line " + lineAt(from) + ": expected " + describe(symbol) + " before the end of the text.");
            }
        } while (symbolOf(current) != symbol);
        return text.substring(from, current.start);
    }

    private String describe(byte symbol) {
        String s = tokeniser.symbolToString(symbol);
        return s == null || s.isEmpty() ? "symbol " + symbol : "'" + s + "'";
    }

    private Token lookAhead() {
        if (ahead == null) {
            ahead = scan(current == null ? 0 : current.end);
        }
        return ahead;
    }

    private Token scan(int p) {
        Token t = new Token();
        int len = text.length();
        // Separators and comments may alternate in any order. Only the last comment is kept, so a
        // blank line between a comment and a word does not drop it.
        while (p < len) {
            int ws = longestAt(separators, p);
            if (ws > 0) {
                p += ws;
                continue;
            }
            ZPEComment c = commentAt(p);
            if (c == null) {
                break;
            }
            // The close is searched for after the open mark, so a close that overlaps the open
            // mark cannot end the comment at once.
            int close = text.indexOf(c.getClose(), p + c.getOpen().length());
            int stop = close < 0 ? len : close + c.getClose().length();
            t.comment = text.substring(p, stop);
            p = stop;
        }
        t.start = p;
        if (p >= len) {
            t.atEnd = true;
            t.end = len;
            return t;
        }

        char ch = text.charAt(p);
        int end;
        String word = null;
        // Quotes are checked before every other rule, so a quote character that is also a
        // delimiter still starts a string.
        if (quotes.indexOf(ch) >= 0) {
            StringBuilder sb = new StringBuilder().append(ch);
            end = p + 1;
            // An escaped quote does not end the string, because the index moves past both
            // characters. A backslash as the last character is copied as it is.
            while (end < len && text.charAt(end) != ch) {
                if (escapes && text.charAt(end) == '\\' && end + 1 < len) {
                    sb.append(escape(text.charAt(end + 1)));
                    end += 2;
                } else {
                    sb.append(text.charAt(end++));
                }
            }
            // An unclosed quote runs to the end of the text and gets no closing quote in the word.
            if (end < len) {
                sb.append(ch);
                end++;
            }
            // The word is rebuilt with escapes applied, so it may differ from the raw text. t.end
            // still marks the raw end.
            word = sb.toString();
        } else if ((end = longestAt(subsequent, p)) > 0) {
            end += p;
        } else if ((end = longestAt(boundWords, p)) > 0) {
            end = wordEnd(p + end);
        } else if (delimiters.indexOf(ch) >= 0) {
            end = delimiterRunEnd(p);
        } else {
            end = wordEnd(p);
        }
        t.end = end;
        t.word = word != null ? word : text.substring(p, end);
        return t;
    }

    /**
     * The tokeniser is asked for a word's symbol only when the symbol is wanted.
     */
    private byte symbolOf(Token t) {
        if (t.symbol == null) {
            // END is given without asking the tokeniser.
            t.symbol = t.atEnd ? END : code(t.word);
        }
        return t.symbol;
    }

    private byte code(String w) {
        // Only the lookup is lower-cased. The stored word keeps its case.
        return tokeniser.stringToByteCode(caseInsensitive ? w.toLowerCase() : w);
    }

    private String escape(char c) {
        return switch (c) {
            case 'n' -> "\n";
            case 't' -> "\t";
            case 'r' -> "\r";
            case '\\' -> "\\";
            // An unknown escape keeps its backslash, so "\d" stays "\d". An escaped quote
            // character gives the bare quote.
            default -> quotes.indexOf(c) >= 0 ? String.valueOf(c) : "\\" + c;
        };
    }

    /**
     * The end of the longest run of delimiters from p that the tokeniser knows as one word, or
     * p + 1.
     */
    private int delimiterRunEnd(int p) {
        int run = p;
        // The run stops at a separator, a comment opening or a quote, so these are never glued
        // into an operator.
        while (run < text.length() && delimiters.indexOf(text.charAt(run)) >= 0 && longestAt(separators, run) == 0
                && commentAt(run) == null && quotes.indexOf(text.charAt(run)) < 0) {
            run++;
        }
        if (run - p > 1) {
            if (unknownCode == null) {
                unknownCode = code("");
            }
            // Longest first, down to two characters. For "==(" with only "==" known, "==(" is
            // tried and fails, then "==" gives p + 2.
            for (int e = run; e > p + 1; e--) {
                if (code(text.substring(p, e)) != unknownCode) {
                    return e;
                }
            }
        }
        return p + 1;
    }

    private int wordEnd(int p) {
        while (p < text.length()) {
            char c = text.charAt(p);
            if (delimiters.indexOf(c) >= 0 || quotes.indexOf(c) >= 0 || commentAt(p) != null) {
                break;
            }
            p++;
        }
        return p;
    }

    private ZPEComment commentAt(int p) {
        ZPEComment found = null;
        for (ZPEComment c : comments) {
            // The longest matching open mark wins, whatever the list order.
            if (text.startsWith(c.getOpen(), p) && (found == null || c.getOpen().length() > found.getOpen().length())) {
                found = c;
            }
        }
        return found;
    }

    private int longestAt(String[] words, int p) {
        int best = 0;
        for (String w : words) {
            // This returns a length, not an end position, and 0 when nothing matches. Empty
            // strings never match because their length is not greater than 0.
            if (w.length() > best && text.startsWith(w, p)) {
                best = w.length();
            }
        }
        return best;
    }

    private int lineAt(int pos) {
        // The cache only moves forward. Asking for an earlier position restarts the count from the
        // start of the text.
        if (pos < lineCachePos) {
            lineCachePos = 0;
            lineCacheLine = 1;
        }
        for (int i = lineCachePos; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineCacheLine++;
            }
        }
        // Positions past the text are clamped, so the cache never points beyond it.
        lineCachePos = Math.max(lineCachePos, Math.min(pos, text.length()));
        return lineCacheLine;
    }
}
