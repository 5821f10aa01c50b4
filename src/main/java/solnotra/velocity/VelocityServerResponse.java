package solnotra.velocity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response a server is building for one request, as a handler sees it: the headers set so far and the status
 * code. A handler starts from these and returns its own in a VelocityHandlerData.
 */
public class VelocityServerResponse {

    /**
     * Kept in insertion order, so headers come out in the order they were put.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final int status;

    public VelocityServerResponse(int status) {
        this.status = status;
    }

    /**
     * The live map: a handler adds or reads headers here directly.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getStatus() {
        return status;
    }
}
