/*
 * Holds only a constructor, which reports an error through ZPECore.printError when the host
 * platform is not Windows.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.exceptions.ZPERuntimeException;

public class WindowsObject {
	
	public WindowsObject() throws ZPERuntimeException
	{
		if(HelperFunctions.isWindows() == false)
		{
			ZPECore.printError("Platform is not Windows.");
		}
	}

}
