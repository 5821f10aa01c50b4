package solnotra.zpe.interfaces;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.exceptions.ExitHalt;

/**
 * A method of a built-in object that is written in Java. Its arguments are passed by name, in the
 * order of {@link #getParameterNames()}.
 */
public interface ZPEObjectNativeMethod extends ZPEType {

    /**
     * @param parameters the arguments keyed by parameter name
     * @param parent     the object the method belongs to
     * @return the result of the call
     * @throws ExitHalt if the method ends the script
     */
    ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ExitHalt;

    /**
     * @return the parameter names, in argument order
     */
    String[] getParameterNames();

    /**
     * @return the type names of the parameters ("string", "number", "list" ...)
     */
    String[] getParameterTypes();

    /**
     * @return the permission level a script needs to call this method
     */
    int getRequiredPermissionLevel();

    /**
     * @return the method name as scripts call it
     */
    String getName();
}
