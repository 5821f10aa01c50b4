package solnotra.zpe.interfaces;

/**
 * A value whose parts can be read with an index, as in {@code $s[2]}.
 */
public interface ZPEIndexableElement {

    /**
     * @param index the index as given by the script
     * @return the element at that index
     */
    Object getIndex(Object index);
}
