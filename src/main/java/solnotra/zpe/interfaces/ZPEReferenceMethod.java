package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPEMemberType;

import java.io.Serializable;

/**
 * A member method of a built-in value (string, record), called as {@code $s->length()}. It is kept
 * inside the value, so it is serialised with it.
 */
public interface ZPEReferenceMethod extends Serializable {

    /**
     * @param owner     the value the method was called on
     * @param arguments the positional arguments
     * @return the result of the call
     */
    ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments);
}
