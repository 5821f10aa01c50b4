/*
 * Records a structure's name, syntax tree, access level and the name it inherits from, and
 * collects its static functions once, at construction. The constructor walks the chain of nodes
 * linked by next and wraps each STATIC node's left subtree as a ZPEFunction keyed by the node's
 * id, so later lookups need no rescan.
 */
package solnotra.zpe.core;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;

class AbstractStructure implements Serializable {

    @Serial
    private static final long serialVersionUID = 4408064178506526528L;
    String name = "";
    IAST code = null;
    int access = 0;
    int module = -1;
    String inherits = "";
    private final HashMap<String, ZPEFunction> staticMethods = new HashMap<>();

    public AbstractStructure(ZPERuntimeEnvironment runtime, String name, IAST code, int access, String inherits) {
        this.name = name;
        this.access = access;
        this.inherits = inherits;

        IAST current = code;
        while (current != null) {
            // node type 112 holds a static function definition
            if (current.type == YASSByteCodes.STATIC) {
                // A later node with the same id replaces the earlier entry in the map.
                staticMethods.put(current.id, new ZPEFunction(runtime, current.id, current.left, true));
            }
            current = current.next;
        }

        this.code = code;
    }

    public boolean hasStaticFunction(String id) {
        return staticMethods.containsKey(id);
    }

    public ZPEFunction getStaticFunction(String id) {
        return staticMethods.get(id);
    }

}
