/*
 * Wraps a CronJob given at construction as the script type "ScheduledCommand". Its only script
 * method, interupt, cancels that job and returns true.
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.CronJob;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;

/**
 * The scheduled command object.
 */
public class ScheduledCommandObject extends ZPEStructure
{

	private static final long serialVersionUID = -9018875900253391603L;
	/**
	 * Set once by the constructor. The method registered just before it reads this field only when
	 * called, so the order of the two steps has no effect.
	 */
	CronJob job;

    /**
     * The scheduled command object.
     */
    public ScheduledCommandObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, CronJob job) throws ZPERuntimeException {
        super(runtime, parent, "ScheduledCommand");

        addNativeMethod("interupt", new interupt_Command());

        this.job = job;
    }

    class interupt_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[0];
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            // Returns true whatever the job's state was before the call.
            job.cancel();

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "interupt";
        }
    }
}
