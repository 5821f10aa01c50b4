package solnotra.zpe.interfaces;

import java.io.Serializable;

/**
 * Any value a YASS script can hold: strings, numbers, booleans, lists, maps, objects, functions ...
 * Values are serialisable so objects holding them can be saved.
 */
public interface ZPEType extends Serializable {
}
