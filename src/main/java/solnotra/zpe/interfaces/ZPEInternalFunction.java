package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;

/**
 * A built-in (internal) YASS function. Each internal function is one class implementing this
 * interface, registered in YASSPredefinedFunctions, which is the only caller of these members: the
 * runtime runs a function through YASSPredefinedFunctions.mainMethod, which first refuses disabled
 * functions and calls below the required permission level.
 */
public interface ZPEInternalFunction {

    /**
     * The manual header: the function name, a space, then the parameter list, e.g.
     * {@code "string_trim (string text)"}.
     */
    String getManualHeader();

    /**
     * The manual entry: what the function does, its arguments and its result.
     */
    String getManualEntry();

    /**
     * The return type code, as translated by the manual (119 string, 120 number, 121 boolean, 122 list,
     * 123 map, 124 function, -4 null, anything else mixed).
     */
    byte getReturnType();

    /**
     * The minimum runtime permission level needed to run the function; 0 means none.
     */
    int getRequiredPermissionLevel();

    /**
     * The mode of the function: 1 means a user function of the same name cannot overwrite it.
     */
    int getMode();

    /**
     * The version of the function.
     */
    String getVersion();

    /**
     * The category under which the manual lists the function, e.g. {@code "String"}.
     */
    String getCategory();

    /**
     * Runs the function.
     *
     * @param arguments the already evaluated arguments
     * @param runtime   the runtime the call happens in
     * @return the result of the function (never null; a function with no result gives undefined)
     */
    ZPEType MainMethod(ZPEType[] arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt;
}
