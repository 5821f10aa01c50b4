package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * Stops a script at a debugger breakpoint.
 */
public class BreakPointHalt extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must catch it or declare it.
     */
    public BreakPointHalt(String message) {
        super(message);
    }
}
