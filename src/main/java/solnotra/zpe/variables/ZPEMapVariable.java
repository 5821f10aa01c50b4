/*
 * Keeps a ZPEMap as a typed variable: values from the constructors and setValue go both to the
 * ZPEVariable superclass and into assocValue, which getValue returns, and getAssignedType reports
 * MAP.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;

/**
 * Represents a ZPE map variable.
 */
public class ZPEMapVariable extends ZPEVariable {

  private static final long serialVersionUID = 5255880642710501246L;
  private ZPEMap assocValue;

  public ZPEMapVariable(String id, ZPEMap value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    this.assocValue = value;
  }

  public ZPEMapVariable(String id, ZPEMap value, int scope, ZPEPropertyWrapper container, byte type)
          throws ZPERuntimeException {
    super(id, value, scope, container, type);
    this.assocValue = value;
  }

  @Override
  public ZPEType getValue() {
    return assocValue;
  }

  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    // The cast follows super.setValue, so a value that is not a ZPEMap has already been passed
    // upward when ClassCastException is thrown, and assocValue keeps its old value.
    assocValue = (ZPEMap) v;
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.MAP;
  }
}
