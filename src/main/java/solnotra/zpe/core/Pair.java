/*
 * Holds a name and its value as one serialisable ZPE value, and toString renders it as "name =>
 * value".
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

public class Pair implements Serializable, ZPEType {

    private static final long serialVersionUID = 8457939051691234204L;
    Object name;
    Object value;

    public Pair(Object name, Object value){
        this.name = name;
        this.value = value;
    }

    public Object getValue(){
        return value;
    }

    public Object getName(){
        return name;
    }

    @Override
    public String toString(){
        return name + " => " + value.toString();
    }

}
