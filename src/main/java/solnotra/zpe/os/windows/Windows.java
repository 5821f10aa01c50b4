/*
 * Declares a public class with no fields, methods or constructors.
 */
package solnotra.zpe.os.windows;

public class Windows
{
}
