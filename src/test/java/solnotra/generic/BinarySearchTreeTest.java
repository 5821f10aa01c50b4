/*
 * Tests the ordered tree map. Each tree is built by inserting keys in the given order, with each
 * key's insertion index as its value. The tests cover sorted iteration, replacement, removal of
 * nodes with zero, one or two children, and removal through the key-set iterator.
 */
package solnotra.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class BinarySearchTreeTest {

    private static BinarySearchTree<String, Integer> tree(String... keys) {
        BinarySearchTree<String, Integer> t = new BinarySearchTree<>();
        for (int i = 0; i < keys.length; i++) {
            t.put(keys[i], i);
        }
        return t;
    }

    @Test
    void keysComeBackInOrderAndPutReplaces() {
        BinarySearchTree<String, Integer> t = tree("$m", "$c", "$x", "$a", "$e", "$z");
        // Putting an existing key replaces its value without adding a node, so the size stays 6.
        t.put("$c", 42);

        assertEquals(List.of("$a", "$c", "$e", "$m", "$x", "$z"), new ArrayList<>(t.keySet()));
        assertEquals(6, t.size());
        assertEquals(42, t.get("$c"));
        assertNull(t.get("$q"));
    }

    @Test
    void removingNodesWithNoneOneOrTwoChildrenKeepsTheRest() {
        // "$m" is the root with two children, "$c" has two children, "$x" has one, "$a" none.
        BinarySearchTree<String, Integer> t = tree("$m", "$c", "$x", "$a", "$e", "$z", "$d");

        // Remove returns the stored value: "$m" was inserted first, so its value is 0.
        assertEquals(0, t.remove("$m"));
        assertEquals(1, t.remove("$c"));
        assertEquals(2, t.remove("$x"));
        // Removing through the key-set view also removes the entry from the tree.
        assertTrue(t.keySet().remove("$a"));
        assertNull(t.remove("$nothing"));

        assertEquals(List.of("$d", "$e", "$z"), new ArrayList<>(t.keySet()));
        // "$d" was the seventh key, so its value is 6, and it survives the removal of its
        // ancestors.
        assertEquals(6, t.get("$d"));
        assertFalse(t.containsKey("$m"));
        assertEquals(3, t.size());
    }

    @Test
    void iteratorRemovalDuringTheWalkVisitsEveryKeyOnce() {
        BinarySearchTree<String, Integer> t = tree("d", "b", "f", "a", "c", "e", "g");
        List<String> seen = new ArrayList<>();
        for (Iterator<String> it = t.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            seen.add(k);
            if (!k.equals("c")) {
                // Every key except "c" is removed mid-walk, yet all seven keys must still be seen
                // once each, in order.
                it.remove();
            }
        }
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "g"), seen);
        assertEquals(List.of("c"), new ArrayList<>(t.keySet()));
    }
}
