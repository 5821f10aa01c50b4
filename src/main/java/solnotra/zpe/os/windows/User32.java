/*
 * Declares an interface with no methods in the Windows OS package.
 */
package solnotra.zpe.os.windows;

public interface User32 {
}
