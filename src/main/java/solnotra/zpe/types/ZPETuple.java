/*
 * Holds a fixed-length tuple whose slot types are given as YASSByteCodes bytes. Each slot gets a
 * wrapper chosen from its byte. The typed wrappers cast on assignment, so a value of the wrong
 * class raises ClassCastException, which setValue turns into ZPERuntimeException; an unlisted byte
 * gets a MixedWrapper that takes any value. The hasBeenInstantiated flag switches toString between
 * listing type names and listing values. copyOfMe builds a fresh tuple from the same bytes and
 * copies each slot's value across.
 */
package solnotra.zpe.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEIndexableElement;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A tuple is a way of storing values of fixed type. It represents a finite sequence.
 */
public class ZPETuple implements Iterable<ZPEType>, Serializable, ZPEIndexableElement, ZPECoreType {
    /**
     * Both constructors copy this from the caller's array, so later edits to that array leave the
     * tuple's types unchanged.
     */
    byte[] types;
    /**
     * Holds one wrapper per slot, the same length as types. The wrapper of a slot that was never
     * set holds null.
     */
    ValueWrapper[] values;

    /**
     * Each implementation below stores one field and differs from the others only in the cast its
     * setValue applies.
     */
    interface ValueWrapper extends ZPEType {
        void setValue(ZPEType v);

        ZPEType getValue();
    }

    /**
     * Used for any type byte not matched in the constructors, so it stores any value without a
     * check.
     */
    static class MixedWrapper implements ValueWrapper {
        ZPEType value;

        public void setValue(ZPEType v) {
            value = v;
        }

        public ZPEType getValue() {
            return value;
        }
    }

    static class StringWrapper implements ValueWrapper {
        ZPEString value;

        @Override
        public void setValue(ZPEType v) {
            // Throws ClassCastException for a value that is not a ZPEString, and the tuple's
            // setValue reports that as a type error. A null passes the cast.
            value = (ZPEString) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class NumberWrapper implements ValueWrapper {
        ZPENumber value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPENumber) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class BooleanWrapper implements ValueWrapper {
        ZPEBoolean value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPEBoolean) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class ListWrapper implements ValueWrapper {
        ZPEList value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPEList) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class MapWrapper implements ValueWrapper {
        ZPEMap value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPEMap) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class ObjectWrapper implements ValueWrapper {
        ZPEObject value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPEObject) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    static class RecordWrapper implements ValueWrapper {
        ZPERecord value;

        @Override
        public void setValue(ZPEType v) {
            value = (ZPERecord) v;
        }

        @Override
        public ZPEType getValue() {
            return value;
        }
    }

    /**
     * Set once any slot is assigned. Until then, toString shows the declared types instead of
     * values.
     */
    private boolean hasBeenInstantiated = false;

    /**
     * Creates a new tuple with no values
     *
     * @param types The list of strictly typed values.
     */
    public ZPETuple(byte[] types) {
        this.types = new byte[types.length];
        values = new ValueWrapper[types.length];
        for (int i = 0; i < types.length; i++) {
            this.types[i] = types[i];
            // Each type byte gets a wrapper that enforces that type on assignment
            if (types[i] == YASSByteCodes.STRING) {
                values[i] = new StringWrapper();
            } else if (types[i] == YASSByteCodes.NUMBER) {
                values[i] = new NumberWrapper();
            } else if (types[i] == YASSByteCodes.BOOLEAN) {
                values[i] = new BooleanWrapper();
            } else if (types[i] == YASSByteCodes.LIST) {
                values[i] = new ListWrapper();
            } else if (types[i] == YASSByteCodes.MAP) {
                values[i] = new MapWrapper();
            } else if (types[i] == YASSByteCodes.OBJECT) {
                values[i] = new ObjectWrapper();
            } else if (types[i] == YASSByteCodes.RECORD_TYPE) {
                values[i] = new RecordWrapper();
            } else {
                values[i] = new MixedWrapper();
            }

        }
    }

    /**
     * The values array must be at least as long as types. Each value goes straight to its wrapper,
     * so a wrong type here surfaces as a raw ClassCastException rather than the
     * ZPERuntimeException that setValue gives.
     */
    public ZPETuple(byte[] types, ZPEType[] values) {
        this.types = new byte[types.length];
        this.values = new ValueWrapper[types.length];
        for (int i = 0; i < types.length; i++) {
            this.types[i] = types[i];
            if (types[i] == YASSByteCodes.STRING) {
                this.values[i] = new StringWrapper();
            } else if (types[i] == YASSByteCodes.NUMBER) {
                this.values[i] = new NumberWrapper();
            } else if (types[i] == YASSByteCodes.BOOLEAN) {
                this.values[i] = new BooleanWrapper();
            } else if (types[i] == YASSByteCodes.LIST) {
                this.values[i] = new ListWrapper();
            } else if (types[i] == YASSByteCodes.MAP) {
                this.values[i] = new MapWrapper();
            } else if (types[i] == YASSByteCodes.OBJECT) {
                this.values[i] = new ObjectWrapper();
            } else if (types[i] == YASSByteCodes.RECORD_TYPE) {
                this.values[i] = new RecordWrapper();
            } else {
                this.values[i] = new MixedWrapper();
            }
            this.values[i].setValue(values[i]);
        }
        // Marks the tuple as filled even if some of the supplied values are null.
        hasBeenInstantiated = true;
    }

    public void setValue(ZPEType data, int i) {
        // Only the upper bound is checked: with three types, index 3 gives the "too large" error.
        if (i > types.length - 1) {
            throw new ZPERuntimeException("Tuple value instantiation is too large for tuple.");
        }
        try {
            values[i].setValue(data);
        } catch (ClassCastException e) {
            throw new ZPERuntimeException("Tuple value instantiation value of incorrect type.");
        }
        hasBeenInstantiated = true;
    }

    public void setValue(ZPEType data, ZPENumber i) {
        // intValue truncates the index, so 1.9 sets slot 1.
        if (i.intValue() > types.length - 1) {
            throw new ZPERuntimeException("Tuple value instantiation is too large for tuple.");
        }
        try {
            values[i.intValue()].setValue(data);
        } catch (ClassCastException e) {
            throw new ZPERuntimeException("Tuple value instantiation value of incorrect type.");
        }
        hasBeenInstantiated = true;
    }

    public Object getIndex(Object i) {
        // Parses the index text and reads it as zero-based, with no base-1 shift as ZPEString
        // applies. An unset slot returns null.
        return values[HelperFunctions.stringToInteger(i.toString())].getValue();
    }

    public Object getIndex(ZPENumber i) {
        return values[i.intValue()].getValue();
    }

    /**
     * Iterates the values the slots hold, with null for slots never set.
     */
    @Override
    public Iterator<ZPEType> iterator() {
        return Arrays.stream(values).map(ValueWrapper::getValue).toList().iterator();
    }

    public String toString() {
        StringBuilder out = new StringBuilder();

        // Before any assignment, a tuple of STRING and NUMBER prints their symbol names separated
        // by ", ". After one assignment, unset slots print as "null", as in "(a, null)".
        if (!hasBeenInstantiated) {
            YASSByteCodes y = new YASSByteCodes();
            for (int i = 0; i < types.length - 1; i++) {
                out.append(y.symbolToString(types[i])).append(", ");
            }
            // Guards the last element so an empty tuple prints "()".
            if (types.length > 0) {
                out.append(y.symbolToString(types[types.length - 1]));
            }
        } else {
            for (int i = 0; i < types.length - 1; i++) {
                out.append(values[i].getValue()).append(", ");
            }
            if (types.length > 0) {
                out.append(values[types.length - 1].getValue());
            }
        }

        return "(" + out + ")";
    }

    /**
     * Copies the tuple and, because tuples are passed by value, every list, map or other copyable
     * value in its slots.
     */
    @Override
    public ZPEType copyOfMe() {
        // Creates new wrappers from the same type bytes, so the copy's slots check types just as
        // these do.
        ZPETuple copy = new ZPETuple(types);
        for (int i = 0; i < types.length; i++) {
            ZPEType v = values[i].getValue();
            // Values that are not a ZPECoreType are shared with the original rather than copied.
            copy.values[i].setValue(v instanceof ZPECoreType ? ((ZPECoreType) v).copyOfMe() : v);
        }
        // Carries the flag across so the copy prints values or types exactly as the original does.
        copy.hasBeenInstantiated = hasBeenInstantiated;
        return copy;
    }
}
