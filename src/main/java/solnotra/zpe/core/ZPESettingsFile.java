package solnotra.zpe.core;

import java.io.Serial;
import java.io.Serializable;

/**
 * The install's identity, written once with Java serialisation to zpe.settings.
 */
public class ZPESettingsFile implements Serializable {

    /**
     * Changing this value makes zpe.settings files already written fail to deserialise.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Random serial id of this install.
     */
    public String serialID;

    /**
     * Random unique id of this install.
     */
    public String uniqueID;

    public ZPESettingsFile() {
    }
}
