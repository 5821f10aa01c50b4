/*
 * Keeps a ZPEString as a typed variable: the constructors and setValue hand each value to the
 * ZPEVariable superclass and also store it in strvalue, which getValue returns, and
 * getAssignedType reports STRING.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

/**
 * Defines a variable that takes strings as it's value. 
 */
public class ZPEStringVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  private ZPEString strvalue = null;

  public ZPEStringVariable(String id, ZPEString value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    this.strvalue = value;
  }

  public ZPEStringVariable(String id, ZPEString value, int scope, ZPEPropertyWrapper container, byte type)
      throws ZPERuntimeException {
    super(id, value, scope, container, type);
    this.strvalue = value;
  }

  @Override
  public ZPEType getValue() {
    return strvalue;
  }

  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    // Because the cast follows super.setValue, a value of another type reaches the superclass
    // before ClassCastException is thrown; null passes the cast.
    strvalue = (ZPEString) v;
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.STRING;
  }
}
