/*
 * Wraps a java.awt.Point as the script type "Point". _construct sets its coordinates from optional
 * x and y arguments, and getPoint gives Java code the same Point instance, so later changes made
 * from either side are shared.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.Point;

/**
 * An object templete for a 'point'.
 */
public class PointObject extends ZPEStructure
{

    /**
	 * The classes ID for when serializing.
	 */
	private static final long serialVersionUID = -2752529375666084798L;

	/**
	 * Starts at (0, 0), which _construct keeps for any coordinate not passed.
	 */
	Point point = new Point();

    public PointObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) throws ZPERuntimeException
    {
        super(runtime, parent, "Point");

        addNativeMethod("_construct", new _construct_Command());
    }

    class _construct_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "x", "y" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            int x = 0, y = 0;

            if (parameters.containsKey("x"))
            {
                // The argument is turned into text and parsed, so a number and a numeric string
                // both work.
                x = HelperFunctions.stringToInteger(parameters.get("x").toString());
            }

            if (parameters.containsKey("y"))
            {
                y = HelperFunctions.stringToInteger(parameters.get("y").toString());
            }

            point.x = x;
            point.y = y;

            // Returns the parent it was given rather than a status value.
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "_construct";
        }
    }

    public Point getPoint()
    {
        return point;
    }


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
    @Override
    public String
            toString()
    {
        // Uses Point's own format, for example java.awt.Point[x=3,y=4].
        return point.toString();
    }

}
