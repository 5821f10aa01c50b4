/*
 * Represents a syntax tree node with left, middle and next links, plus static helpers that find a
 * chain's end, deep copy a subtree and append chains.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.io.Serializable;

/**
 * Intermediate Abstract Syntax Tree
 * (a ZPEType so that a serialised object can hold a function as its tree)
 *
 */
public class IAST implements Serializable, ZPEType {

    @Serial
    private static final long serialVersionUID = 1L;
    public IAST left, middle, next;
    public Object value; //value held by this node; may itself be an IAST
    public String id;
    public byte type;
    public int programStart = 0;
    public int programEnd = 0;
    byte scope;
    byte[] returnTypes = null;

    public IAST() {
        left = null;
        middle = null;
        next = null;
        scope = 0;
        value = null;
        id = "";
        type = YASSByteCodes.UNKNOWN;
        returnTypes = null;
    }

    @Override
    public String toString() {
        return " " + new YASSByteCodes().symbolToString(type) + " ";
    }

    /**
     * Follows next links only; t must be non-null, and a lone node is returned as itself.
     */
    public static IAST getLast(IAST t) {
        IAST current = t;
        while (current.next != null) {
            current = current.next;
        }

        return current;
    }

    /**
     * Recursively copies left, middle, next and an IAST value, sharing any other value object;
     * returnTypes is not copied and stays null in the copy.
     */
    public static IAST copy(IAST m) {
        IAST s = new IAST();

        if (m.value != null) {
            if (m.value instanceof IAST) {
                s.value = IAST.copy((IAST) m.value);
            } else {
                s.value = m.value;
            }
        }

        s.type = m.type;
        s.id = m.id;
        s.scope = m.scope;
        s.programStart = m.programStart;
        s.programEnd = m.programEnd;

        if (m.left != null) {
            s.left = IAST.copy(m.left);
        }
        if (m.middle != null) {
            s.middle = IAST.copy(m.middle);
        }
        if (m.next != null) {
            s.next = IAST.copy(m.next);
        }

        return s;
    }

    /**
     * Mutates ast1 by attaching ast2 to its last node without copying, then returns ast1; ast1
     * must be non-null.
     */
    static IAST join(IAST ast1, IAST ast2) {
        IAST current = ast1;
        while (current.next != null) {
            current = current.next;
        }
        current.next = ast2;
        return ast1;
    }
}
