package solnotra.velocity;

/**
 * This is the interface that is used to handle requests for file types identified by their extension.
 * 
 */
public interface VelocityRequestHandler {
    VelocityHandlerData handle(VelocityServerResponse response, String data, Object additional);

    /**
     * Extension naming which requested files this handler serves.
     */
    String getExtension();
}
