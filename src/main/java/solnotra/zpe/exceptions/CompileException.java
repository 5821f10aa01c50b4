package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * The YASS source could not be compiled; the message says why and where.
 */
public class CompileException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Checked; the message is shown to the user as the error text.
     */
    public CompileException(String message) {
        super(message);
    }
}
