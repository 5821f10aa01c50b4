/*
 * Implements the built-in Character and String functions, each as a small subclass whose
 * constructor passes its signature, return type, minimum argument count and manual entry up to
 * YASSFunctions, and whose run method does the work. functions() gathers one instance of each for
 * the registry. Each run reads its arguments with the base class's text, integer and index
 * helpers, works on a plain Java String, and wraps the answer with str, num or bool. The shared
 * find helper gives both occurrence scanners the same non-overlapping search, which always ends.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.DateObject;
import solnotra.zpe.types.ZPEList;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Internal functions of the Character and String categories. Positions in text follow OPTION_BASE_1
 * like list indexes do: the first character is at 1 with it on and at 0 with it off. End positions
 * are exclusive.
 */
final class YASSFunctionsStrings {

    /**
     * Never instantiated; the class only groups the function classes and their shared helpers.
     */
    private YASSFunctionsStrings() {
    }

    /**
     * Builds new instances on every call into an unmodifiable List.of list, whose order is the
     * order in which the registry enters them within the category.
     */
    static List<YASSFunctions> functions() {
        return List.of(new integer_to_character(), new character_to_integer(), new string_get_character_at(),
                new string_get_length(), new string_count_occurrences(), new string_contains(), new string_split(),
                new string_splice(), new string_divide(), new string_find_occurrences(), new string_substring(),
                new string_to_lowercase(), new string_to_uppercase(), new string_replace(), new string_starts_with(),
                new string_ends_with(), new string_cut(), new string_trim(), new string_trim_start(), new string_trim_end(),
                new string_matches(), new string_to_date(), new string_is_numeric(), new string_concatenate(),
                new string_is_lowercase(), new string_is_uppercase(), new string_text_compare());
    }

    /**
     * Fixes the category to "Character"; the other four constructor values go to YASSFunctions
     * unchanged.
     */
    abstract static class CharacterFunction extends YASSFunctions {
        CharacterFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("Character", parameters, returnType, minimumArguments, entry);
        }
    }

    /**
     * Fixes the category to "String", as CharacterFunction does for "Character".
     */
    abstract static class StringFunction extends YASSFunctions {
        StringFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("String", parameters, returnType, minimumArguments, entry);
        }
    }

    /**
     * Returns the index of the first occurrence of find in text at or after from, or -1.
     */
    private static int find(String text, String find, int from) {
        // An empty find gives -1 instead of indexOf's answer, which would be from itself. Without
        // this, the scanning loops would add f.length() = 0 to i each time, never move forward,
        // and never end.
        return find.isEmpty() ? -1 : text.indexOf(find, from);
    }

    static final class integer_to_character extends CharacterFunction {
        integer_to_character() {
            super("(number code)", STRING, 1, "Returns the character with the given Unicode code, e.g. \"A\" for 65.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Character.toChars throws IllegalArgumentException for a value that is not a valid
            // code point. A code above U+FFFF becomes a two-char surrogate pair, so the result can
            // have a length of 2.
            return str(new String(Character.toChars(integer(a, 0))));
        }
    }

    static final class character_to_integer extends CharacterFunction {
        character_to_integer() {
            super("(string character)", NUMBER, 1, "Returns the Unicode code of the (first) character, e.g. 65 for \"A\".");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            // codePointAt would throw on an empty string, so this check replaces that exception
            // with a readable message.
            if (s.isEmpty()) {
                throw new ZPERuntimeException("character_to_integer needs a character.");
            }
            // codePointAt joins a surrogate pair into one code, so a character above U+FFFF gives
            // its full value rather than the high surrogate. Any characters after the first are
            // ignored.
            return num(s.codePointAt(0));
        }
    }

    static final class string_get_character_at extends CharacterFunction {
        string_get_character_at() {
            super("(string text, number position)", STRING, 2, "Returns the character at the position in the text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // charAt works on UTF-16 units, so a character above U+FFFF gives only half of its
            // pair. A position outside the text throws StringIndexOutOfBoundsException, which
            // mainMethod reports as an index out of range.
            return str(String.valueOf(text(a, 0).charAt(index(a, 1))));
        }
    }

    static final class string_get_length extends StringFunction {
        string_get_length() {
            super("(string text)", NUMBER, 1, "Returns the number of characters in the text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Counts UTF-16 units, so each character above U+FFFF adds 2.
            return num(text(a, 0).length());
        }
    }

    static final class string_count_occurrences extends StringFunction {
        string_count_occurrences() {
            super("(string text, string find)", NUMBER, 2, "Returns how many times find occurs in the text (occurrences do not overlap).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0), f = text(a, 1);
            int count = 0;
            // Each search restarts just past the previous match, so matches never overlap: "aaaa"
            // with find "aa" matches at 0 and 2 and gives 2, not 3. An empty find gives 0.
            for (int i = find(s, f, 0); i >= 0; i = find(s, f, i + f.length())) {
                count++;
            }
            return num(count);
        }
    }

    static final class string_contains extends StringFunction {
        string_contains() {
            super("(string text, string find)", BOOLEAN, 2, "Returns true if find occurs in the text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Unlike the scanners built on find, String.contains returns true for an empty find.
            return bool(text(a, 0).contains(text(a, 1)));
        }
    }

    static final class string_split extends StringFunction {
        string_split() {
            super("(string text, string separator)", LIST, 2, "Splits the text at every occurrence of the separator and returns the parts "
                    + "as a list (an empty separator splits it into characters).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0), sep = text(a, 1);
            ZPEList out = new ZPEList();
            // With an empty separator, split("") gives one part per char, and an empty text gives
            // a single empty part. Otherwise Pattern.quote makes the separator literal, so "." is
            // not a regex wildcard, and the limit of -1 keeps trailing empty parts: "a,b," split
            // at "," gives "a", "b" and "".
            for (String part : sep.isEmpty() ? s.split("") : s.split(Pattern.quote(sep), -1)) {
                out.add(str(part));
            }
            return out;
        }
    }

    static final class string_splice extends StringFunction {
        string_splice() {
            super("(string text, number position, number count, string insert = \"\")", STRING, 3,
                    "Returns the text with count characters removed at the position and the insert text put in their place.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            int start = index(a, 1);
            // A negative count is treated as 0, and the end is clamped to the text length. Example
            // with zero-based positions: "hello", start 1, count 3 gives end 4, so the result is
            // "h" + insert + "o". A count of 10 removes up to the end instead of failing.
            int end = Math.min(s.length(), start + Math.max(0, integer(a, 2)));
            // The insert text is optional. A start outside 0..length makes substring throw.
            return str(s.substring(0, start) + (a.length > 3 ? text(a, 3) : "") + s.substring(end));
        }
    }

    static final class string_divide extends StringFunction {
        string_divide() {
            super("(string text, number size)", LIST, 2, "Divides the text into pieces of size characters (the last may be shorter) "
                    + "and returns them as a list.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            int size = integer(a, 1);
            // A size of 0 would leave i unchanged and loop forever, and a negative size would step
            // backwards.
            if (size < 1) {
                throw new ZPERuntimeException("string_divide needs a size of at least 1.");
            }
            ZPEList out = new ZPEList();
            // Example: "abcde" with size 2 gives "ab", "cd" and "e". An empty text gives an empty
            // list.
            for (int i = 0; i < s.length(); i += size) {
                out.add(str(s.substring(i, Math.min(s.length(), i + size))));
            }
            return out;
        }
    }

    static final class string_find_occurrences extends StringFunction {
        string_find_occurrences() {
            super("(string text, string find)", LIST, 2, "Returns a list of the positions at which find occurs in the text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0), f = text(a, 1);
            ZPEList out = new ZPEList();
            for (int i = find(s, f, 0); i >= 0; i = find(s, f, i + f.length())) {
                // i is the zero-based index from indexOf. Adding base() converts it to script
                // positions, so with a base of 1, matches of "ab" in "abab" at 0 and 2 are
                // reported as 1 and 3 and can be passed straight back as position arguments.
                out.add(num(i + base()));
            }
            return out;
        }
    }

    static final class string_substring extends StringFunction {
        string_substring() {
            super("(string text, number start, number end = length)", STRING, 2,
                    "Returns the part of the text from the start position up to, but not including, the end position (default: to the end).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            // The default end is s.length() itself, already zero-based and exclusive, so it does
            // not go through index. If start is after end, or either is outside the text,
            // substring throws.
            return str(s.substring(index(a, 1), a.length > 2 ? index(a, 2) : s.length()));
        }
    }

    static final class string_to_lowercase extends StringFunction {
        string_to_lowercase() {
            super("(string text)", STRING, 1, "Returns the text in lower case.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // toLowerCase() uses the JVM's default locale, so some letters can map differently
            // depending on the machine's locale.
            return str(text(a, 0).toLowerCase());
        }
    }

    static final class string_to_uppercase extends StringFunction {
        string_to_uppercase() {
            super("(string text)", STRING, 1, "Returns the text in upper case.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Like the lower-case version, this depends on the default locale, and the result can
            // be longer than the input: "ß" becomes "SS".
            return str(text(a, 0).toUpperCase());
        }
    }

    static final class string_replace extends StringFunction {
        string_replace() {
            super("(string text, string find, string replacement)", STRING, 3, "Returns the text with every occurrence of find replaced by the replacement.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // String.replace matches literally, not as a regex. An empty find puts the replacement
            // between every char and at both ends: "ab" with "-" gives "-a-b-".
            return str(text(a, 0).replace(text(a, 1), text(a, 2)));
        }
    }

    static final class string_starts_with extends StringFunction {
        string_starts_with() {
            super("(string text, string start)", BOOLEAN, 2, "Returns true if the text starts with the given start.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // An empty start always gives true; the same holds for endsWith below.
            return bool(text(a, 0).startsWith(text(a, 1)));
        }
    }

    static final class string_ends_with extends StringFunction {
        string_ends_with() {
            super("(string text, string end)", BOOLEAN, 2, "Returns true if the text ends with the given end.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return bool(text(a, 0).endsWith(text(a, 1)));
        }
    }

    static final class string_cut extends StringFunction {
        string_cut() {
            super("(string text, number start, number end)", STRING, 3,
                    "Returns the text with the part from the start position up to, but not including, the end position cut out.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            int start = index(a, 1), end = index(a, 2);
            // The range is checked here so that the error shows the script's own numbers (integer,
            // before the index conversion) rather than a raw substring exception. start equal to
            // end is allowed and returns the text unchanged.
            if (start < 0 || end > s.length() || start > end) {
                throw new ZPERuntimeException("string_cut: the range " + integer(a, 1) + " to " + integer(a, 2) + " is outside the text.");
            }
            return str(s.substring(0, start) + s.substring(end));
        }
    }

    static final class string_trim extends StringFunction {
        string_trim() {
            super("(string text)", STRING, 1, "Returns the text without white space at its start and end.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // strip removes the white space that Character.isWhitespace recognises, including
            // Unicode spaces, unlike trim, which removes chars up to U+0020. The two one-sided
            // versions below follow the same rule.
            return str(text(a, 0).strip());
        }
    }

    static final class string_trim_start extends StringFunction {
        string_trim_start() {
            super("(string text)", STRING, 1, "Returns the text without white space at its start.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return str(text(a, 0).stripLeading());
        }
    }

    static final class string_trim_end extends StringFunction {
        string_trim_end() {
            super("(string text)", STRING, 1, "Returns the text without white space at its end.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return str(text(a, 0).stripTrailing());
        }
    }

    static final class string_matches extends StringFunction {
        string_matches() {
            super("(string text, string pattern)", BOOLEAN, 2, "Returns true if the whole text matches the regular expression pattern.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                // String.matches compiles the pattern on every call and needs the whole text to
                // match: "abc" matches "a.*" but not "b".
                return bool(text(a, 0).matches(text(a, 1)));
            } catch (PatternSyntaxException e) {
                // The pattern's syntax error is turned into a runtime error that names the
                // pattern.
                throw new ZPERuntimeException("Invalid pattern " + text(a, 1) + ": " + e.getDescription());
            }
        }
    }

    static final class string_to_date extends StringFunction {
        string_to_date() {
            super("(string text, string format = \"yyyy-MM-dd\")", OBJECT, 1,
                    "Reads the date in the text, written in the format (a Java SimpleDateFormat pattern), and returns it as a DateObject.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // The format falls back to "yyyy-MM-dd" only when no second argument is given; an
            // empty second argument is passed through as it is.
            String format = a.length > 1 ? text(a, 1) : "yyyy-MM-dd";
            DateObject date = new DateObject(runtime, null);
            try {
                date.setDate(HelperFunctions.stringToDate(text(a, 0), format));
            } catch (ParseException | IllegalArgumentException e) {
                throw new ZPERuntimeException("The date " + text(a, 0) + " does not match the format " + format + ".");
            }
            return date;
        }
    }

    static final class string_is_numeric extends StringFunction {
        string_is_numeric() {
            super("(string text)", BOOLEAN, 1, "Returns true if the text is a number, such as 5, -3.2 or 1e10.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return bool(ZPEHelperFunctions.IsNumeric(text(a, 0)));
        }
    }

    static final class string_concatenate extends StringFunction {
        string_concatenate() {
            super("(string text, string more, ...)", STRING, 1, "Returns the texts joined one after another.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Only one argument is required, and joined builds the result from every argument
            // given.
            return str(joined(a));
        }
    }

    /**
     * True if the text has letters and every one of them has the given case.
     */
    private static boolean allLetters(String s, boolean lower) {
        // Non-letter chars are skipped, so "ABC-1" counts as upper case, but "123" gives false
        // because it has no letters at all. Letters with no case, such as CJK ideographs, are
        // neither upper nor lower case, so they pass both checks.
        boolean letters = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                letters = true;
                if (lower ? Character.isUpperCase(c) : Character.isLowerCase(c)) {
                    return false;
                }
            }
        }
        return letters;
    }

    static final class string_is_lowercase extends StringFunction {
        string_is_lowercase() {
            super("(string text)", BOOLEAN, 1, "Returns true if the text has letters and none of them is upper case.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // With lower set to true, any upper-case letter gives false; the upper-case check
            // below passes false to reverse the test.
            return bool(allLetters(text(a, 0), true));
        }
    }

    static final class string_is_uppercase extends StringFunction {
        string_is_uppercase() {
            super("(string text)", BOOLEAN, 1, "Returns true if the text has letters and none of them is lower case.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            return bool(allLetters(text(a, 0), false));
        }
    }

    static final class string_text_compare extends StringFunction {
        string_text_compare() {
            super("(string first, string second)", NUMBER, 2,
                    "Compares the texts in dictionary order: returns -1 if first comes before second, 1 if after, 0 if they are equal.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // compareTo compares UTF-16 units, so the order is case-sensitive: "B" (66) comes
            // before "a" (97). signum reduces the raw difference to -1, 0 or 1, so "a" against "c"
            // gives -2 and then -1.
            return num(Integer.signum(text(a, 0).compareTo(text(a, 1))));
        }
    }
}
