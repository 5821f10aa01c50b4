/*
 * Wraps a callable as a script structure that points either at a user-defined ZPEFunction or at a
 * built-in function class. setRef picks one target and clears the other. execute turns the
 * parameter tree into arguments and dispatches to the runtime or the predefined-function table.
 * Two native methods report documentation or an explained listing of the code, and with no target
 * set, execute and both methods return empty results.
 */
package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEString;

class FunctionReference extends ZPEStructure {

    /**
     * At most one of fun and internalFun is non-null after a setRef call; both stay null until one
     * is made.
     */
    ZPEFunction fun = null;
    Class<? extends ZPEInternalFunction> internalFun = null;
    String functionName = "";

    public FunctionReference(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(z, parent, "FunctionReference");
        addMethods();
    }

    public void setRef(String name, ZPEFunction f) {
        functionName = name;
        fun = f;
        internalFun = null;
    }

    /**
     * Points at a built-in class and drops any user function, so execute takes the native path.
     */
    public void setRef(String name, Class<? extends ZPEInternalFunction> s) {
        functionName = name;
        internalFun = s;
        fun = null;
    }

    /**
     * The user function is checked first; in both branches the arguments are generated from the
     * parameter tree by the owner runtime.
     */
    public ZPEType execute(IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

        if (fun != null) {
            return ownerRuntime.runFunction(fun, this.ownerRuntime.generateArguments(parameters));
        } else if (internalFun != null) {
            return YASSPredefinedFunctions.mainMethod(internalFun, this.ownerRuntime.generateArguments(parameters), this.ownerRuntime);
        }

        // Reached when no target is set, as before any setRef call, giving UNDEFINED rather than
        // an error.
        return ZPECore.UNDEFINED;
    }

    private void addMethods() throws ZPERuntimeException {
        addNativeMethod("get_description", new get_description_Command());
        addNativeMethod("describe_code", new describe_code_Command());
    }

    class get_description_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {

            // Prefixes the stored name, so a reference named foo gives "foo : " followed by the
            // manual entry or the function's documentation.
            if (internalFun != null) {
                return new ZPEString(functionName + " : " + YASSPredefinedFunctions.getManualEntry(internalFun));
            } else if (fun != null) {
                return new ZPEString(functionName + " : " + fun.documentation);
            } else {
                return new ZPEString("");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_description";
        }

    }

    class describe_code_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {

            // Built-in functions have no tree to explain, so a fixed placeholder is returned.
            if (internalFun != null) {
                return new ZPEString("{native code}");
            } else if (fun != null) {
                try {
                    YASSUnfold u = new YASSUnfold();
                    ZPEList l = new ZPEList();
                    // The body the function runs: a named function's code is its definition node,
                    // whose next is the statement after the definition, so only its left is explained.
                    l.addAll(u.explain(fun.isAnAnonymousFunction ? fun.code : fun.code.left));
                    return l;
                } catch (Exception e) {
                    return new ZPEString("");
                }
            } else {
                return new ZPEString("");
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "describe_code";
        }

    }
}
