package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * A value of the wrong data type was given, e.g. a string where a number was expected.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * @param expected the type that was expected, e.g. "object or structure"
     * @param where    where it was expected, e.g. "pointer value"
     */
    public IncorrectDataTypeException(String expected, String where) {
        // Example: ("number", "index") gives "Incorrect data type: number expected for index."
        super("Incorrect data type: " + expected + " expected for " + where + ".");
    }

    /**
     * @param expected the type that was expected
     * @param function the function (or method) that received the value
     * @param argument the argument number, as text
     */
    public IncorrectDataTypeException(String expected, String function, String argument) {
        // The argument number is inserted as given; it is not counted from zero here.
        super("Incorrect data type: " + expected + " expected for argument " + argument + " of " + function + ".");
    }
}
