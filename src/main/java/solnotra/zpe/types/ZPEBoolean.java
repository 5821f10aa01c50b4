package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;

/**
 * A script boolean. Its text is "true" or "false", which is also how the runtime recognises it.
 */
public class ZPEBoolean implements ZPECoreType {

    @Serial
    private static final long serialVersionUID = 1L;

    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEBoolean(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        // Booleans are equal by value, so two ZPEBoolean(true) match as map keys. hashCode follows
        // Boolean so it agrees with equals.
        return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
