package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * An object which does nothing.
 */
public class DoNothingObject extends ZPEStructure {

    private static final long serialVersionUID = -915984124189814969L;

    /**
     * An object which does nothing.
     * <object name="DoNothingObject">
     * <parent name="Standard" />
     * </object>
     *
     * @param ownerRuntime The runtime within which the object exists
     * @param parent       The core which is the parent (inherits from)
     */
    public DoNothingObject(ZPERuntimeEnvironment ownerRuntime, ZPEPropertyWrapper parent) {
        // Registers no native methods, so this object exposes only what ZPEStructure itself
        // provides, under the name DoNothingObject.
        super(ownerRuntime, parent, "DoNothingObject");
    }
}
