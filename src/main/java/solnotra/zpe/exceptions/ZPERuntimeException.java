package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * Unchecked error raised while a script runs (wrong value, missing function, bad index ...). Scripts
 * can catch it with try/catch; the message is the text shown to the user.
 */
public class ZPERuntimeException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The message is shown to the user, so it should read as plain text.
     */
    public ZPERuntimeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying Java error as the cause for debugging.
     */
    public ZPERuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
