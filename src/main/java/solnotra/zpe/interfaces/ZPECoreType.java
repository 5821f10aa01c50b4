package solnotra.zpe.interfaces;

/**
 * A built-in value type that is passed by value: assignment stores a copy made by {@link #copyOfMe()}.
 */
public interface ZPECoreType extends ZPEType {

    /**
     * @return an independent copy of this value
     */
    ZPEType copyOfMe();
}
