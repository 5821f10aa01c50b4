package solnotra.zpe.interfaces;

import java.io.Serial;

/**
 * Checked umbrella for errors a running script can raise and handle.
 */
public abstract class ZPEException extends Exception {

    /**
     * The class is abstract, so callers must throw concrete subclasses of it.
     */
    @Serial
    private static final long serialVersionUID = 1L;
}
