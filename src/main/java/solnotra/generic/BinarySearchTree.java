package solnotra.generic;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map kept as an (unbalanced) binary search tree, ordered by the keys' natural order. Keys must
 * be {@link Comparable} and not null; values may be null. The key, value and entry views are live
 * and iterate in key order.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class BinarySearchTree<K, V> extends AbstractMap<K, V> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private transient Node<K, V> root;
    private transient int size;
    /**
     * Counts structural changes so iterators can detect changes made behind their back.
     */
    private transient int modCount;

    private transient Set<Map.Entry<K, V>> entrySet;
    private transient Set<K> keySet;

    public BinarySearchTree() {
    }

    private static final class Node<K, V> implements Map.Entry<K, V> {
        K key;
        V value;
        Node<K, V> left;
        Node<K, V> right;
        Node<K, V> parent;

        Node(K key, V value, Node<K, V> parent) {
            this.key = key;
            this.value = value;
            this.parent = parent;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            V old = value;
            value = v;
            return old;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry<?, ?> e)) {
                return false;
            }
            return key.equals(e.getKey()) && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }

    private Node<K, V> findNode(Object key) {
        if (key == null) {
            throw new NullPointerException("BinarySearchTree keys cannot be null");
        }
        Node<K, V> n = root;
        while (n != null) {
            int c = compare(key, n.key);
            if (c < 0) {
                n = n.left;
            } else if (c > 0) {
                n = n.right;
            } else {
                return n;
            }
        }
        return null;
    }

    @Override
    public V get(Object key) {
        Node<K, V> n = findNode(key);
        return n == null ? null : n.value;
    }

    @Override
    public boolean containsKey(Object key) {
        return findNode(key) != null;
    }

    /**
     * Stores the value under the key, replacing any value already there.
     *
     * @return the previous value, or null
     */
    @Override
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("BinarySearchTree keys cannot be null");
        }
        if (root == null) {
            compare(key, key); // rejects keys that are not Comparable
            root = new Node<>(key, value, null);
            size = 1;
            modCount++;
            return null;
        }
        Node<K, V> n = root;
        while (true) {
            int c = compare(key, n.key);
            if (c == 0) {
                return n.setValue(value);
            }
            Node<K, V> next = c < 0 ? n.left : n.right;
            if (next == null) {
                Node<K, V> added = new Node<>(key, value, n);
                if (c < 0) {
                    n.left = added;
                } else {
                    n.right = added;
                }
                size++;
                modCount++;
                return null;
            }
            n = next;
        }
    }

    /**
     * @return the value that was stored under the key, or null
     */
    @Override
    public V remove(Object key) {
        Node<K, V> n = findNode(key);
        if (n == null) {
            return null;
        }
        V old = n.value;
        deleteNode(n);
        return old;
    }

    /**
     * Unlinks a node. A node with two children takes over its in-order successor's key and value,
     * and the successor node is unlinked instead.
     */
    private void deleteNode(Node<K, V> n) {
        modCount++;
        size--;
        if (n.left != null && n.right != null) {
            Node<K, V> s = successor(n);
            n.key = s.key;
            n.value = s.value;
            n = s;
        }
        Node<K, V> child = n.left != null ? n.left : n.right;
        if (child != null) {
            child.parent = n.parent;
        }
        if (n.parent == null) {
            root = child;
        } else if (n == n.parent.left) {
            n.parent.left = child;
        } else {
            n.parent.right = child;
        }
        n.left = n.right = n.parent = null;
    }

    private Node<K, V> firstNode() {
        Node<K, V> n = root;
        if (n != null) {
            while (n.left != null) {
                n = n.left;
            }
        }
        return n;
    }

    private static <K, V> Node<K, V> successor(Node<K, V> n) {
        if (n.right != null) {
            Node<K, V> s = n.right;
            while (s.left != null) {
                s = s.left;
            }
            return s;
        }
        Node<K, V> p = n.parent;
        while (p != null && n == p.right) {
            n = p;
            p = p.parent;
        }
        return p;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public void clear() {
        modCount++;
        size = 0;
        root = null;
    }

    /**
     * @return a live view of the entries in key order
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySet == null) {
            entrySet = new AbstractSet<>() {
                @Override
                public Iterator<Map.Entry<K, V>> iterator() {
                    return new NodeIterator<>() {
                        @Override
                        Map.Entry<K, V> element(Node<K, V> n) {
                            return n;
                        }
                    };
                }

                @Override
                public int size() {
                    return size;
                }

                @Override
                public void clear() {
                    BinarySearchTree.this.clear();
                }
            };
        }
        return entrySet;
    }

    /**
     * @return a live view of the keys in order; removing a key removes its entry
     */
    @Override
    public Set<K> keySet() {
        if (keySet == null) {
            keySet = new AbstractSet<>() {
                @Override
                public Iterator<K> iterator() {
                    return new NodeIterator<>() {
                        @Override
                        K element(Node<K, V> n) {
                            return n.key;
                        }
                    };
                }

                @Override
                public int size() {
                    return size;
                }

                @Override
                public boolean contains(Object o) {
                    return o != null && containsKey(o);
                }

                @Override
                public boolean remove(Object o) {
                    if (o == null) {
                        return false;
                    }
                    Node<K, V> n = findNode(o);
                    if (n == null) {
                        return false;
                    }
                    deleteNode(n);
                    return true;
                }

                @Override
                public void clear() {
                    BinarySearchTree.this.clear();
                }
            };
        }
        return keySet;
    }

    /**
     * In-order walk over the nodes; supports remove().
     */
    private abstract class NodeIterator<T> implements Iterator<T> {
        private Node<K, V> next = firstNode();
        private Node<K, V> lastReturned;
        private int expectedModCount = modCount;

        abstract T element(Node<K, V> n);

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public T next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            lastReturned = next;
            next = successor(next);
            return element(lastReturned);
        }

        @Override
        public void remove() {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // A node with two children receives its successor's contents, so that node is next.
            if (lastReturned.left != null && lastReturned.right != null) {
                next = lastReturned;
            }
            deleteNode(lastReturned);
            expectedModCount = modCount;
            lastReturned = null;
        }
    }

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(size);
        for (Node<K, V> n = firstNode(); n != null; n = successor(n)) {
            out.writeObject(n.key);
            out.writeObject(n.value);
        }
    }

    /**
     * Reads the entries (written in key order) and rebuilds the tree balanced.
     */
    @Serial
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int count = in.readInt();
        Object[] keys = new Object[count];
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            keys[i] = in.readObject();
            values[i] = in.readObject();
        }
        root = build((K[]) keys, (V[]) values, 0, count - 1, null);
        size = count;
    }

    private static <K, V> Node<K, V> build(K[] keys, V[] values, int lo, int hi, Node<K, V> parent) {
        if (lo > hi) {
            return null;
        }
        int mid = (lo + hi) >>> 1;
        Node<K, V> n = new Node<>(keys[mid], values[mid], parent);
        n.left = build(keys, values, lo, mid - 1, n);
        n.right = build(keys, values, mid + 1, hi, n);
        return n;
    }
}
