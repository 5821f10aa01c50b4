package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * A function or method was called with the wrong number of arguments.
 */
public class ArgumentException extends ZPERuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * @param function      name of the function called
     * @param expectedCount the number of arguments it takes, as text
     */
    public ArgumentException(String function, String expectedCount) {
        // Example: ("sum", "2") gives "The function sum expects 2 argument(s)."
        super("The function " + function + " expects " + expectedCount + " argument(s).");
    }
}
