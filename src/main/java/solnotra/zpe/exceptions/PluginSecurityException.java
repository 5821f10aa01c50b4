package solnotra.zpe.exceptions;

import java.io.Serial;

/**
 * A plug-in tried to use a class it is not allowed to use.
 */
public class PluginSecurityException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Name of the offending plug-in.
     */
    public String plugin;

    /**
     * Name of the forbidden class.
     */
    public String className;

    /**
     * Keeps the names in fields so handlers can read them without parsing the message.
     */
    public PluginSecurityException(String plugin, String className) {
        super("The plugin " + plugin + " tried to use the restricted class " + className + ".");
        this.plugin = plugin;
        this.className = className;
    }
}
