package solnotra.parsers.json;

import java.io.Serial;

/**
 * The text given to the JSON decoder is not valid JSON; the message says what and where.
 */
public class MalformedJSONException extends Exception {

    /**
     * Pinned so serialized instances stay readable while the fields are unchanged.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    public MalformedJSONException(String message) {
        super(message);
    }
}
