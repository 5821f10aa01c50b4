package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;

/**
 * A named module. Its body runs once in its own scope, whose functions are the module's
 * functions (called as module~function) and which sees the scope the module was defined in.
 */
public class ZPEModule {

    final String name;

    /**
     * The scope the module body runs in; it holds the module's functions and variables.
     */
    final ZPEFunction scope;

    ZPEModule(ZPERuntimeEnvironment runtime, String name, IAST body, ZPEFunction definedIn) {
        this.name = name;
        this.scope = new ZPEFunction(runtime, name, body, true);
        // Linking to the defining scope lets module code see the names around the place where the
        // module was written.
        this.scope.parent = definedIn;
    }

    /**
     * Runs the module body, defining its functions.
     */
    void load() throws ExitHalt, BreakPointHalt {
        scope.run();
    }

    /**
     * @return the module function with the given name, or null
     */
    public ZPEFunction getFunction(String name) {
        // Only functions defined directly in the module scope are found, with no climb to the
        // parent; functions appear only once load has run the body.
        return scope.functionMap.get(name);
    }
}
