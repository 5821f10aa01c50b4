/*
 * Holds a named syntax tree with an access level and a module index that defaults to -1, as a
 * serialisable record.
 */
package solnotra.zpe.core;

import java.io.Serial;
import java.io.Serializable;

class AbstractRecord implements Serializable {

    @Serial
    private static final long serialVersionUID = 4408064178506526528L;
    String name = "";
    IAST code = null;
    int access = 0;
    int module = -1;

    public AbstractRecord(String name, IAST code, int access) {
        this.name = name;
        this.access = access;
        this.code = code;
    }

}
