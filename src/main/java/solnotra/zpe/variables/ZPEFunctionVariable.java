/*
 * Keeps a ZPEFunction as a typed variable alongside the ZPEVariable superclass: the constructors
 * store the given function in both places, getValue returns the typed field, and getAssignedType
 * reports FUNCTION_TYPE.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

/**
 * Represents a ZPE function variable.
 */
public class ZPEFunctionVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  private ZPEFunction functionValue = null;

  public ZPEFunctionVariable(String id, ZPEFunction value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    this.functionValue = value;
  }

  public ZPEFunctionVariable(String id, ZPEFunction value, int scope, ZPEPropertyWrapper container, byte type)
          throws ZPERuntimeException {
    super(id, value, scope, container, type);
    this.functionValue = value;
  }

  @Override
  public ZPEType getValue() {
    return functionValue;
  }

  @Override
  public void setValue(ZPEType v) {
    // Any incoming value is first converted through ZPEHelperFunctions.toFunction, and the
    // superclass and functionValue both receive the converted result, while the constructors store
    // their argument unconverted.
    v = ZPEHelperFunctions.toFunction(v);
    super.setValue(v);
    this.functionValue = (ZPEFunction) v;
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.FUNCTION_TYPE;
  }
}
