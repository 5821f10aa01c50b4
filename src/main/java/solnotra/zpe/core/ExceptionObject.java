/*
 * Defines the script-level Exception structure, which keeps a message string and exposes it
 * through two native methods registered at construction: _construct sets the message from a script
 * argument and get_message returns it. Both constructors register the same pair, and the second
 * also seeds the message from Java. Static helpers raise interpreter, argument and permission
 * errors as Java exceptions.
 */
package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.ArgumentException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.io.Serial;

public class ExceptionObject extends ZPEStructure {

    @Serial
    private static final long serialVersionUID = 825077236238620239L;

    /**
     * Default text kept until a constructor or _construct supplies another.
     */
    String message = "No Exception specified.";

    public ExceptionObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "Exception");
        addNativeMethod("_construct", new _construct_Command());
        addNativeMethod("get_message", new get_message_Command());
    }

    public ExceptionObject(ZPERuntimeEnvironment r, ZPEPropertyWrapper parent, String message) throws ZPERuntimeException {
        super(r, parent, "Exception");
        this.message = message;
        addNativeMethod("_construct", new _construct_Command());
        addNativeMethod("get_message", new get_message_Command());
    }

    public String getMessage() {
        return this.message;
    }

    class _construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            // Overwrites any message passed to the Java constructor, storing the parameter's
            // toString text, or an empty message when none is given.
            ExceptionObject.this.message = java.util.Objects.toString(parameters.get("message"), "");
            // The stored text is also returned, so the call yields the message it has just set.
            return new ZPEString(ExceptionObject.this.message);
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
     * Takes no parameters and returns the current message, reflecting any earlier _construct call.
     */
    class get_message_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPEString(ExceptionObject.this.message);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_message";
        }

    }

    @Override
    public String toString() {
        return "ZPEExceptionObject";
    }

    /**
     * Always throws a ZPERuntimeException carrying the text s.
     */
    public static void ThrowInterpreterError(String s) throws ZPERuntimeException {
        throw new ZPERuntimeException(s);
    }

    public static void ThrowArgumentError(String name, String count) throws ArgumentException {
        // While ZPEInstance.DEBUGGING is set, the argument error is suppressed and the call
        // returns normally, so callers go on with the arguments they have.
        if (ZPEInstance.DEBUGGING) {
            return;
        }
        throw new ArgumentException(name, count);
    }

    /**
     * Throws an unchecked RuntimeException, so no throws clause is needed; the message names the
     * command and level, for example command foo with level 3.
     */
    public static void ThrowPermissionError(String name, String level) {
        throw new RuntimeException("The command " + name + " cannot be executed as it requires permission level " + level + ".");
    }
}
