package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * Thrown by the script's exit to unwind the interpreter. The message is the exit status as text.
 */
public class ExitHalt extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * @param code the exit status; {@link #getMessage()} returns it as text
     */
    public ExitHalt(int code) {
        // Example: exit code 0 gives the message "0".
        super(Integer.toString(code));
    }
}
