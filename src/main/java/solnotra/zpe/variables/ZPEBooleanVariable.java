/*
 * Keeps a ZPEBoolean as a typed variable: the constructors and setValue pass each value to
 * ZPEVariable and also store it in boolValue, so getValue returns it without a cast, and
 * getAssignedType always reports BOOLEAN.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;

/**
 * Represents a ZPE boolean variable.
 */
public class ZPEBooleanVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  /**
   * The false default never survives construction, because Java runs this initializer after
   * super(...) returns and both constructors then assign value.
   */
  private ZPEBoolean boolValue = new ZPEBoolean(false);

  public ZPEBooleanVariable(String id, ZPEBoolean value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    this.boolValue = value;
  }

  public ZPEBooleanVariable(String id, ZPEBoolean value, int scope, ZPEPropertyWrapper container, byte type)
          throws ZPERuntimeException {
    super(id, value, scope, container, type);
    this.boolValue = value;
  }

  @Override
  public ZPEBoolean getValue() {
    return boolValue;
  }

  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    boolValue = (ZPEBoolean) v;
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.BOOLEAN;
  }
}
