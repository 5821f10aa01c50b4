/*
 * Keeps a ZPEObject as a typed variable next to the ZPEVariable superclass; getValue returns the
 * typed field and getAssignedType reports OBJECT, while the constructors store their argument
 * without the check that setValue makes.
 */
package solnotra.zpe.variables;

import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

/**
 * Represents a ZPE object variable.
 */
public class ZPEObjectVariable extends ZPEVariable {

  private static final long serialVersionUID = -585874420407833921L;
  private ZPEObject objectValue = null;

  public ZPEObjectVariable(String id, ZPEObject value, ZPEPropertyWrapper container) throws ZPERuntimeException {
    super(id, value, container);
    this.objectValue = value;
  }

  public ZPEObjectVariable(
      String id, ZPEObject value, int scope, ZPEPropertyWrapper container, byte type)
      throws ZPERuntimeException {
    super(id, value, scope, container, type);
    this.objectValue = value;
  }

  @Override
  public ZPEType getValue() {
    return objectValue;
  }

  @Override
  public void setValue(ZPEType v){
    // The type check comes before super.setValue, so a value that is not an object throws
    // ClassCastException and neither the superclass nor objectValue is updated. Null also fails
    // here, because instanceof is false for null.
    if(v instanceof ZPEObject) {
      super.setValue(v);
      this.objectValue = (ZPEObject) v;
    }else{
      throw new ClassCastException("Cannot convert to ZPEObject.");
    }
  }

  @Override
  public byte getAssignedType() {
    return YASSByteCodes.OBJECT;
  }
}
