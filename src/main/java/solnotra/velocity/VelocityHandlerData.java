package solnotra.velocity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a handler hands back to the server: the page body, the headers to send and the HTTP status.
 */
public class VelocityHandlerData {

    private final String body;
    private final Map<String, String> headers;
    private final int status;

    public VelocityHandlerData(String body, Map<String, String> headers, int status) {
        this.body = body;
        // The headers are copied, so later changes to the caller's map do not reach this object,
        // and their order is kept. A null map throws NullPointerException.
        this.headers = new LinkedHashMap<>(headers);
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the held map itself, so changes made through it change these headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getStatus() {
        return status;
    }
}
