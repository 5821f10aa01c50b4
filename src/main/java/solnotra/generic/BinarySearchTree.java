package solnotra.generic;

import java.io.Serial;
import java.util.TreeMap;

/**
 * A map kept as a (red-black, so balanced) binary search tree, ordered by the keys' natural order.
 * Keys must be {@link Comparable} and not null; values may be null. The key, value and entry views
 * are live and iterate in key order.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class BinarySearchTree<K, V> extends TreeMap<K, V> {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Keys compare by natural order, so a key that is not Comparable fails when inserted.
     */
    public BinarySearchTree() {
    }
}
