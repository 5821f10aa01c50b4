package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A script list: an ordered, growable sequence of values. Its text is {@code [a, b, c]}.
 */
public class ZPEList implements ZPECoreType, Iterable<ZPEType> {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Elements may be null. addAll passes null through unchanged.
     */
    private final ArrayList<ZPEType> values = new ArrayList<>();

    public ZPEList() {
    }

    public void add(ZPEType value) {
        values.add(value);
    }

    /**
     * Appends every element. Elements that are not script values are added as their text
     * (ZPEString); Numbers become ZPENumbers and Booleans ZPEBooleans.
     */
    public void addAll(Collection<?> elements) {
        for (Object o : elements) {
            values.add(toZPEType(o));
        }
    }

    private static ZPEType toZPEType(Object o) {
        if (o == null || o instanceof ZPEType) {
            // The null cast is allowed, so a null element stays null rather than becoming the text
            // "null".
            return (ZPEType) o;
        } else if (o instanceof Number) {
            return new ZPENumber((Number) o);
        } else if (o instanceof Boolean) {
            return new ZPEBoolean((Boolean) o);
        }
        return new ZPEString(o.toString());
    }

    public ZPEType get(int index) {
        return values.get(index);
    }

    public void set(int index, ZPEType value) {
        values.set(index, value);
    }

    public ZPEType remove(int index) {
        return values.remove(index);
    }

    public int size() {
        return values.size();
    }

    /**
     * @return the elements as a read-only list
     */
    public List<ZPEType> items() {
        // The view is read-only but live: it shows later changes made through add, set and remove.
        return java.util.Collections.unmodifiableList(values);
    }

    @Override
    public Iterator<ZPEType> iterator() {
        // The iterator comes from the read-only view, so its remove() throws
        // UnsupportedOperationException.
        return items().iterator();
    }

    /**
     * Copies the list and, because lists are passed by value, every list, map or other copyable
     * value inside it.
     */
    @Override
    public ZPEType copyOfMe() {
        ZPEList out = new ZPEList();
        for (ZPEType v : values) {
            // Values that are not ZPECoreType are shared between the two lists, not copied.
            out.values.add(v instanceof ZPECoreType ? ((ZPECoreType) v).copyOfMe() : v);
        }
        return out;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is element by element in order, so [a, b] differs from [b, a].
        return o instanceof ZPEList && ((ZPEList) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
