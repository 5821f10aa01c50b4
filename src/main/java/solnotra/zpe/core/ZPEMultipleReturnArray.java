package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serial;
import java.util.ArrayList;
import java.util.StringJoiner;

/**
 * The values of a return statement that gives more than one, in order.
 */
public class ZPEMultipleReturnArray implements ZPEType {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The returned values, in the order they were written.
     */
    public final ArrayList<ZPEType> elements = new ArrayList<>();

    public ZPEMultipleReturnArray() {
    }

    /**
     * @return the values separated by ", "
     */
    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ");
        // String.valueOf prints a null element as "null" instead of throwing; values a and b give
        // "a, b", and an empty array gives an empty string.
        elements.forEach(e -> out.add(String.valueOf(e)));
        return out.toString();
    }
}
