/*
 * Marker value whose only behaviour is printing as "UNDEFINED_PATH".
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

public class UndefinedPath implements ZPEType {

    @Override
    public String toString(){
        return "UNDEFINED_PATH";
    }

}
