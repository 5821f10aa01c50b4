package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;

/**
 * The value of something that has not been given one. All undefined values are equal.
 */
public class Undefined implements ZPEType {

    @Serial
    private static final long serialVersionUID = 1L;

    public Undefined() {
    }

    @Override
    public String toString() {
        return "undefined";
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances are equal. hashCode must then be the same for all of them, which the
        // class hash gives.
        return o instanceof Undefined;
    }

    @Override
    public int hashCode() {
        return Undefined.class.hashCode();
    }
}
