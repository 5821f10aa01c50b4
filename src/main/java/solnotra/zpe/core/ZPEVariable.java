package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.io.Serializable;

/**
 * A named slot holding a value inside an object or function scope. This class holds values of any
 * type (type code 118, "mixed"); the classes in solnotra.zpe.variables restrict it to one type.
 */
public class ZPEVariable implements Serializable {

    /**
     * The container is transient, so a deserialised variable has a null container.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The variable name.
     */
    public String id;

    /**
     * The current value.
     */
    public ZPEType value;

    /**
     * Access: 0 protected, 1 private, 2 public.
     */
    public byte scope;

    /**
     * The declared type code (118 mixed, 119 string, 120 number, 121 boolean, 122 list, 123 map,
     * 124 function, 125 object).
     */
    public byte type;

    /**
     * The object or function that holds this variable; may be null.
     */
    transient ZPEPropertyWrapper container;

    /**
     * Creates a protected variable of the mixed type.
     */
    public ZPEVariable(String id, ZPEType value, ZPEPropertyWrapper container) {
        this(id, value, 0, container, YASSByteCodes.MIXED);
    }

    public ZPEVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper container, byte type) {
        // The fields are set directly: setValue may be overridden by a subclass that is not yet
        // initialised.
        this.id = id;
        this.value = value;
        // The int scope is narrowed to a byte. Use only the codes 0, 1 and 2.
        this.scope = (byte) scope;
        this.container = container;
        this.type = type;
    }

    public ZPEType getValue() {
        return value;
    }

    public void setValue(ZPEType v) {
        this.value = v;
    }

    /**
     * @return the type code of the values this variable accepts
     */
    public byte getAssignedType() {
        return type;
    }

    /**
     * Releases the value and the link to the container before the variable is removed from its scope.
     */
    public void destroy() {
        // After this, the value reads as null and toString gives "null".
        this.value = null;
        this.container = null;
    }

    /**
     * @return the text of the value
     */
    @Override
    public String toString() {
        // This reads through getValue so that a subclass's override decides the text.
        ZPEType v = getValue();
        return v == null ? "null" : v.toString();
    }
}
