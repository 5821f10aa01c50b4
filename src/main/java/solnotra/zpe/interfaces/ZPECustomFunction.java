package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;

/**
 * A function supplied by a native plug-in jar. ZPEPluginManager.loadPlugins finds the
 * implementations of this interface in the jars of the plug-in directory and registers each one
 * under {@link #getName()}; scripts then call it like an internal function. Implementations need a
 * public no-argument constructor.
 */
public interface ZPECustomFunction {

    /**
     * The name scripts call the function by.
     */
    String getName();

    /**
     * The manual header: the function name, a space, then the parameter list.
     */
    String getManualHeader();

    /**
     * The manual entry: what the function does.
     */
    String getManualEntry();

    /**
     * The minimum runtime permission level needed to run the function; 0 means none.
     */
    int getRequiredPermissionLevel();

    /**
     * The return type code (see ZPEInternalFunction.getReturnType).
     */
    byte getReturnType();

    /**
     * Runs the function.
     *
     * @param arguments the already evaluated arguments
     * @param runtime   the runtime the call happens in
     * @return the result of the function
     */
    ZPEType MainMethod(ZPEType[] arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt;
}
