package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPEVariable;

/**
 * A value that owns named variables (an object, a function scope): scripts read and write them as
 * properties. Wrappers are chained through {@link #getParent()}.
 */
public interface ZPEPropertyWrapper extends ZPEType {

    /**
     * @return the value of the variable, or null when there is none
     */
    ZPEType getVariable(String name);

    /**
     * The plain form is what callers use when they have no type byte to give.
     */
    void setProperty(String name, ZPEType value);

    /**
     * The type byte is passed on unchanged, and its meaning belongs to the implementing wrapper.
     */
    void setProperty(String name, ZPEType value, byte type);

    void removeProperty(String name);

    /**
     * Use this rather than a null check on getVariable when only presence matters.
     */
    boolean hasVariable(String name);

    /**
     * @return the variable holder itself (not its value), or null
     */
    ZPEVariable getRawVariable(String name);

    /**
     * @return the enclosing wrapper, or null at the top
     */
    ZPEPropertyWrapper getParent();

    /**
     * @return the nearest enclosing object, or null
     */
    ZPEPropertyWrapper getParentObject();

    /**
     * @return an independent copy of this value
     */
    ZPEType copyOfMe();
}
