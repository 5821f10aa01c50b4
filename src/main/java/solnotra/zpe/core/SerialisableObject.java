/*
 * Holds a name and a map of variables as one serialisable ZPE value. When CASE_INSENSITIVE is set,
 * keys are lowercased first, so "Count" and "count" share one entry.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;

class SerialisableObject implements Serializable, ZPEType {

    private static final long serialVersionUID = 1194033694894330541L;

    String name = "";
    HashMap<String, ZPEVariable> variables;

    public SerialisableObject(){
        variables = new HashMap<>();
    }

    public void pushVariable(String key, ZPEVariable variable){

        if(ZPEInstance.CASE_INSENSITIVE) key = key.toLowerCase();
        variables.put(key, variable);
    }

}
