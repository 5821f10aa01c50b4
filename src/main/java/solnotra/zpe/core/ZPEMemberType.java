package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.util.HashMap;

/**
 * A built-in value type with member methods that scripts call on it, as in {@code $s->length()}.
 * Subclasses register their methods with {@link #addMethod(String, ZPEReferenceMethod)}.
 */
public abstract class ZPEMemberType implements ZPECoreType {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Each instance holds its own table, so a method registered on one value is not visible on
     * another.
     */
    private final HashMap<String, ZPEReferenceMethod> methods = new HashMap<>();

    protected ZPEMemberType() {
    }

    /**
     * Registers a member method; a second registration under the same name replaces the first.
     */
    protected void addMethod(String name, ZPEReferenceMethod method) {
        methods.put(name, method);
    }

    /**
     * @return the member method registered under the name, or null when there is none
     */
    public ZPEReferenceMethod getMethod(String name) {
        // Names are matched exactly, including case.
        return methods.get(name);
    }

    /**
     * @return a copy of this value; by default the same as {@link #copyOfMe()}
     */
    public ZPEType copy() {
        return copyOfMe();
    }
}
