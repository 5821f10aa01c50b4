package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * A value cannot be used in this position, e.g. indexing something that has no indices.
 */
public class UnacceptableTypeException extends ZPERuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The message is used unchanged as the user-facing text.
     */
    public UnacceptableTypeException(String message) {
        super(message);
    }
}
