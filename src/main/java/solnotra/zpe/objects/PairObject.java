/*
 * Provides a script object that holds a key and a value as two public properties and prints itself
 * as "[key : value]". The _construct command stores both arguments in those properties. The
 * _output command and toString both read them back through the inherited properties map, so a pair
 * built with key a and value 1 prints "[a : 1]".
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.YASSByteCodes;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;

/**
 * The Class PairObject. <strong>PairObject</strong>
 */
public class PairObject extends ZPEStructure {

    /**
     * Instantiates a new pair object.
     *
     * @param runtime         the runtime
     * @param propertyWrapper the wrapper
     */
    public PairObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper propertyWrapper) {
        // The object is registered under the name Pair, not PairObject.
        super(runtime, propertyWrapper, "Pair");

        // Both properties start as null until _construct runs, so printing before construction
        // shows null on each side.
        addProperty("key", null, YASSByteCodes.PUBLIC);
        addProperty("value", null, YASSByteCodes.PUBLIC);

        addNativeMethod("_construct", new _construct_Command());
        addNativeMethod("_output", new _output_Command());
    }

    /**
     * The Class _construct_Command.
     */
    class _construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"key", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // The two arguments are stored as they are passed in, and the result is always true.
            setProperty("key", parameters.get("key"));
            setProperty("value", parameters.get("value"));
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_construct";
        }
    }

    /**
     * The Class _output_Command.
     */
    class _output_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Script-side output uses the same text as toString, wrapped in a ZPEString.
            return new ZPEString(myOut());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "_output";
        }
    }

    /**
     * To string.
     *
     * @return the pair as "[key : value]"
     */
    @Override
    public String toString() {
        // Reads the current property values each time it is called, so changes to key or value
        // after construction show up in the output.
        return "[" + properties.get("key") + " : " + properties.get("value") + "]";
    }

    /**
     * My out.
     *
     * @return the string form of the pair
     */
    public String myOut() {
        // Delegates to toString so that the script output and Java string forms cannot differ.
        return toString();
    }
}
