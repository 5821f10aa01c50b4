/*
 * Models a structure object whose properties are set up through addProperty and addNativeMethod;
 * pushProperty only stores under names that hasVariable accepts.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

public class ZPEStructure extends ZPEObject {

    private static final long serialVersionUID = -3219119018967043310L;

    protected ZPEStructure(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, String name) {
        super(z, parent, name);
    }

    @Override
    void pushProperty(String name, ZPEVariable variable) throws ZPERuntimeException {
        // When hasVariable rejects the name, only a warning is printed and nothing is stored, so
        // assignment cannot add new properties.
        if (hasVariable(name)) {
            properties.put(name, variable);
        } else {
            ZPECore.printWarning("Attempted to access undefined property of object " + name);
        }
    }

    public void addProperty(String n, ZPEType v, int scope) throws ZPERuntimeException {
        // Properties added here take the given scope and the MIXED type.
        properties.put(n, createGeneralVariable(n, v, scope, this, YASSByteCodes.MIXED));
    }

    public void addNativeMethod(String name, ZPEObjectNativeMethod fun) throws ZPERuntimeException {
        // Native methods are always registered with PUBLIC scope and the MIXED type.
        properties.put(name, new ZPEVariable(name, fun, YASSByteCodes.PUBLIC, this, YASSByteCodes.MIXED));
    }
}
