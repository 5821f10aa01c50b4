/*
 * Keeps a ZPEList as a typed variable: each value given to a constructor or setValue goes to the
 * ZPEVariable superclass and into listValue, which getValue returns, and getAssignedType reports
 * LIST.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;

/**
 * Represents a ZPE list variable.
 */
public class ZPEListVariable extends ZPEVariable {

    private static final long serialVersionUID = -585874420407833921L;
    private ZPEList listValue;

    public ZPEListVariable(String id, ZPEList value, ZPEPropertyWrapper container) throws ZPERuntimeException {
        super(id, value, container);
        listValue = value;
    }

    public ZPEListVariable(String id, ZPEList value, int scope, ZPEPropertyWrapper container, byte type)
            throws ZPERuntimeException {
        super(id, value, scope, container, type);
        listValue = value;
    }

    @Override
    public ZPEType getValue() {
        return listValue;
    }

    @Override
    public void setValue(ZPEType v) {
        // super.setValue runs before the cast, so a value that is not a list reaches the
        // superclass before ClassCastException is thrown; a null value passes the cast.
        super.setValue(v);
        listValue = (ZPEList) v;
    }

    @Override
    public byte getAssignedType() {
        return YASSByteCodes.LIST;
    }
}
