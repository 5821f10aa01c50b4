package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * A ZEN server refused the client's credentials.
 */
public class ZENAuthenticationException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Checked; the message carries the server's reason for the refusal.
     */
    public ZENAuthenticationException(String message) {
        super(message);
    }
}
