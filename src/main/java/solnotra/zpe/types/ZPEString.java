/*
 * Wraps a mutable Java String as a script value with the built-in methods get, append, prepend,
 * cut, length and empty, which each constructor registers through addMethods. append, prepend and
 * cut change the held text in place, so every holder of the same object sees the change. Character
 * reads through charAt and getIndex honour the base-1 option from ZPEInstance, where index 1 is
 * the first character; cut and subSequence use their indices as given. Equality and hashing follow
 * the text alone, which lets ZPEString serve as a map key, as ZPERecord uses it.
 */
package solnotra.zpe.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.interfaces.ZPEIndexableElement;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Random;

public class ZPEString extends ZPEMemberType implements Iterable, Comparable, Serializable, ZPEIndexableElement {

    private static final long serialVersionUID = -3248684484655054377L;
    /**
     * Changed by set, append, prepend and cut.
     */
    String value = "";

    public ZPEString(char c) {
        this.value = "" + c;
        addMethods();
    }

    public ZPEString(String s) {
        this.value = s;
        addMethods();
    }

    public ZPEString(ZPEString s) {
        this.value = s.value;
        addMethods();
    }

    @Override
    public ZPEType copyOfMe() {
        // Builds a new object with the same text, so later appends to the copy leave this one
        // alone.
        return new ZPEString(this);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only the text.
        return this.value.hashCode();
    }

    private void addMethods() {
        addMethod("get", new get_Command());
        addMethod("append", new append_Command());
        addMethod("prepend", new prepend_Command());
        addMethod("cut", new cut_Command());
        addMethod("length", new length_Command());
        addMethod("empty", new empty_Command());
    }

    public int length() {
        return this.value.length();
    }

    public char charAt(int index) {
        // With the option on, the caller's index is one-based, so charAt(1) on "abc" returns 'a'.
        if (ZPEInstance.getOptionBase1Property()) {
            index--;
        }
        return this.value.charAt(index);
    }

    public char charAt(ZPENumber index) {
        // intValue truncates the number, so 2.7 becomes 2 before the base-1 shift.
        int i = index.intValue();
        if (ZPEInstance.getOptionBase1Property()) {
            i--;
        }
        return this.value.charAt(i);
    }

    public CharSequence subSequence(int start, int end) {
        return this.value.subSequence(start, end);
    }

    public void set(String s) {
        value = s;
    }

    public String toString() {
        return value;
    }

    class get_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {

            // With the base-1 option on, index 1 reads the first character.
            int index = HelperFunctions.stringToInteger(arguments[0].toString()) - (ZPEInstance.getOptionBase1Property() ? 1 : 0);
            // The word "any", in any letter case, replaces the parsed index with a random one from
            // 0 to length minus 1. For "abc" that is one of 0, 1 or 2.
            if (arguments[0].toString().equalsIgnoreCase("any")) {
                int maximum = value.length() - 1;
                int minimum = 0;
                Random rand = new Random();
                index = rand.nextInt((maximum - minimum) + 1) + minimum;
            }

            // Returns a new one-character string rather than a char.
            return new ZPEString("" + value.charAt(index));
        }
    }

    class append_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            String append = arguments[0].toString();
            // Changes this object's text and returns the owner, so calls can be chained.
            value = value + append;
            return owner;
        }
    }

    class prepend_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            String prepend = arguments[0].toString();
            value = prepend + value;
            return owner;
        }
    }

    class cut_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            // These indices are zero-based and are not adjusted by the base-1 option.
            int index1 = HelperFunctions.stringToInteger(arguments[0].toString());
            int index2 = HelperFunctions.stringToInteger(arguments[1].toString());

            // Removes the characters from index1 up to, but not including, index2 and returns
            // them. For example, "hello" cut at 1 and 3 leaves "hlo" and returns "el".
            String newValue = value.substring(0, index1) + value.substring(index2);
            String output = value.substring(index1, index2);
            value = newValue;

            return new ZPEString(output);
        }
    }

    class length_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            return new ZPENumber(value.length());
        }
    }

    class empty_Command implements ZPEReferenceMethod {
        @Override
        public ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
            return new ZPEBoolean(value.isEmpty());
        }
    }

    /**
     * Walks the text one character at a time, giving each as a new single-character ZPEString.
     * Removal is not supported.
     */
    static class CharacterIterator implements Iterator<ZPEString> {

        private final String str;
        private int pos = 0;

        public CharacterIterator(String str) {
            this.str = str;
        }

        @Override
        public boolean hasNext() {
            return pos < str.length();
        }

        @Override
        public ZPEString next() {
            return new ZPEString(str.charAt(pos++));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator iterator() {
        return new CharacterIterator(this.value);
    }

    @Override
    public ZPEString copy() {
        return new ZPEString(this.value);
    }

    /**
     * Compares two strings numerically.
     *
     * @param str The other string.
     * @return -1 if this is less, 1 if this is higher, and zero if they are equal
     */
    public int compareNumerically(ZPEString str) {
        // Longer text counts as larger before any character is compared, so "9" is below "10" as
        // the numbers are. Only strings of equal length reach the loop.
        if (this.value.length() < str.length()) {
            return -1;
        }
        if (this.value.length() > str.length()) {
            return 1;
        }

        int len = Math.max(this.value.length(), str.length());
        for (int i = 0; i < len; i++) {
            // Strings of the same length compare by character code from the left, so "12" is below
            // "19".
            if (this.value.charAt(i) < str.value.charAt(i)) {
                return -1;
            }
            if (this.value.charAt(i) > str.value.charAt(i)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Orders by the text, as this.value.compareTo(o.toString()) does.
     */
    @Override
    public int compareTo(Object o) {
        return this.value.compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        // A plain String with the same text is not equal. compareTo, by contrast, accepts any
        // object's toString.
        if (!(o instanceof ZPEString)) {
            return false;
        }
        return o.toString().equals(this.value);
    }

    public boolean equalsStr(String s) {
        return s.equals(this.value);
    }

    @Override
    public Object getIndex(Object pos) {
        // Parses the position text and goes through charAt, so the base-1 option applies here.
        return this.charAt(HelperFunctions.stringToInteger(pos.toString()));
    }
}
