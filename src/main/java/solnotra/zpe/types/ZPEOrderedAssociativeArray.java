package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Set;

/**
 * The ordered associative array class
 */
public class ZPEOrderedAssociativeArray extends ZPEMap {

    private static final long serialVersionUID = 9107496415773122898L;
    /**
     * Insertion order of keys, kept beside the inherited map. Put, remove and clear must update
     * both.
     */
    private final ArrayList<Object> keys = new ArrayList<>();

    /**
     * Creates an empty ordered associative array
     */
    public ZPEOrderedAssociativeArray() {
        super();
    }

    /**
     * Creates an ordered associative array from a copy of one
     *
     * @param c The ordered associative array to copy from
     */
    public ZPEOrderedAssociativeArray(ZPEOrderedAssociativeArray c) {
        // Raw Number or String keys are wrapped so they can be passed to put. Values are not
        // copied, so both arrays share them.
        for (Object key : c.keys()) {
            ZPEType value = c.get(key);
            if (key instanceof Number) key = new ZPENumber((Number) key);
            if (key instanceof String) key = new ZPEString((String) key);
            put((ZPEType) key, value);
        }
    }

    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        // Only a new key is appended, so a key set again keeps its place in keys().
        if (key != null) {
            if (!values.containsKey(key)) keys.add(key);
            return values.put(key, value);
        } else {
            if (!values.containsKey(null)) keys.add(null);
            return values.put(null, value);
        }
    }

    /**
     * Puts all the items in an array into the ordered array
     *
     * @param x The Map to add all items from
     */
    public void putAll(ZPEMap x) {
        for (ZPEType key : x.keySet()) {
            // put records the key order itself
            put(key, x.get(key));
        }
    }

    /**
     * Gets an array of all the keys in the object
     *
     * @return An array of objects
     */
    public Object[] keys() {
        return keys.toArray();
    }

    /**
     * This set comes from the map and does not follow insertion order; keys() gives that order.
     */
    @Override
    public Set<ZPEType> keySet() {
        return super.keySet();
    }

    /**
     * Returns a string representation of this mapping
     *
     * @return The string representation
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        int i = 0;
        int count = values.keySet().size();
        // An empty array prints as "[=>]".
        if (count > 0) {
            for (Object x : keys) {
                if (i == count - 1) {
                    out.append(x).append("=>").append(values.get(x));
                } else {
                    out.append(x).append("=>").append(values.get(x)).append(", ");
                }
                i++;
            }
        } else {
            out.append("=>");
        }
        return out + "]";
    }

    /**
     * Removes a key from the mapping
     *
     * @param key The key to remove
     */
    public ZPEType remove(Object key) {
        // List.remove takes out only the first occurrence of the key.
        keys.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        keys.clear();
        values().clear();
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEOrderedAssociativeArray(this);
    }
}
