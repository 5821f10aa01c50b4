/*
 * Keeps a number variable whose field holds its own ZPENumber: setValue, which both constructors
 * call after super(...), copies the incoming value into a new ZPENumber instead of keeping the
 * argument object, and getValue returns that copy.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

/**
 * Represents a ZPE number variable.
 */
public class ZPENumberVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  private ZPENumber value;

  public ZPENumberVariable(String id, ZPENumber value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    setValue(value);

  }

  public ZPENumberVariable(String id, ZPENumber value, int scope, ZPEPropertyWrapper container, byte type)
      throws ZPERuntimeException {
    super(id, value, scope, container, type);
    setValue(value);
  }

  @Override
  public ZPEType getValue() {
    if (value == null) {
      throw new RuntimeException("ZPENumber is null");
    }
    return value;
  }

  @Override
  public void setValue(ZPEType v) {
    super.setValue(v);
    // A ZPENumber argument is copied through currentValue(); any other ZPEType is cast to
    // java.lang.Number and wrapped, so a value that is not a Number throws ClassCastException.
    if (v instanceof ZPENumber) {
    	value = new ZPENumber(((ZPENumber) v).currentValue());
    }else {
    	value = new ZPENumber((Number) v);
    }
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.NUMBER;
  }
}
