package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * An error inside the engine itself rather than in the script (a state the runtime should never reach).
 */
public class InternalException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and not a ZPERuntimeException, so it sits outside that hierarchy.
     */
    public InternalException(String message) {
        super(message);
    }
}
