package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * A script map (associative array). Keys are compared by value, so {@code new ZPEString("a")} finds
 * the entry stored under another "a". Its text is {@code [k=>v, k2=>v2]}, or {@code [=>]} when empty.
 */
public class ZPEMap implements ZPECoreType {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The entries. Null keys are allowed.
     */
    protected Map<ZPEType, ZPEType> values = new LinkedHashMap<>();

    public ZPEMap() {
    }

    /**
     * @return the value previously stored under the key, or null
     */
    public ZPEType put(ZPEType key, ZPEType value) {
        // Putting an existing key replaces its value but keeps its original position.
        return values.put(key, value);
    }

    /**
     * @return the value stored under the key, or null when there is none
     */
    public ZPEType get(Object key) {
        return values.get(key);
    }

    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    /**
     * @return the value that was stored under the key, or null
     */
    public ZPEType remove(Object key) {
        return values.remove(key);
    }

    /**
     * @return a live view of the keys
     */
    public Set<ZPEType> keySet() {
        // Removing from this set removes the entry from the map.
        return values.keySet();
    }

    /**
     * @return a live view of the values; clearing it empties the map
     */
    public Collection<ZPEType> values() {
        return values.values();
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }

    /**
     * Copies the map and, because maps are passed by value, every list, map or other copyable value
     * inside it. Keys are shared.
     */
    @Override
    public ZPEType copyOfMe() {
        ZPEMap out = new ZPEMap();
        for (Map.Entry<ZPEType, ZPEType> e : values.entrySet()) {
            ZPEType v = e.getValue();
            // The copy keeps the entry order. A shared key that is later changed may no longer be
            // found in either map.
            out.values.put(e.getKey(), v instanceof ZPECoreType ? ((ZPECoreType) v).copyOfMe() : v);
        }
        return out;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            // This marker separates an empty map from an empty list, which prints as "[]".
            return "[=>]";
        }
        StringJoiner out = new StringJoiner(", ", "[", "]");
        // A null key or value prints as "null".
        values.forEach((k, v) -> out.add(k + "=>" + v));
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so the same entries put in a different order are equal.
        return o instanceof ZPEMap && ((ZPEMap) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
