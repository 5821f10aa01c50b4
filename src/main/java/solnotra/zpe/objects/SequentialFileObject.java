/*
 * Reads a text file one line at a time with one line of look-ahead: open builds a BufferedReader
 * and reads the first line into current, has_next tests current, read_line returns current and
 * reads the next line, and get_current returns current without moving. For a file holding "a" and
 * "b", after open current is "a"; read_line gives "a" and leaves "b"; read_line gives "b" and
 * leaves null, and has_next then reports false. Reaching the end closes the reader.
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This is a sequential file object.
 */
public class SequentialFileObject extends ZPEStructure
{

    /**
	 * The classes ID for when serializing.
	 */
	private static final long serialVersionUID = 258448201218703335L;
	/**
	 * Null until open; after the end of the file it stays set but closed, and a later open closes
	 * it again, which a closed BufferedReader ignores.
	 */
	BufferedReader br = null;

    /**
     * The line that read_line returns next; null before open, at the end of the file, or after a
     * read error.
     */
    String current = null;

    /**
     * This is a sequential file object.
     */
    public SequentialFileObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
        throws ZPERuntimeException
    {
        super(runtime, parent, "SequentialFileObject");

        addNativeMethod("open", new open_Command());
        addNativeMethod("has_next", new has_next_Command());
        addNativeMethod("read_line", new read_line_Command());
        addNativeMethod("get_current", new get_current_Command());
    }

    class open_Command implements ZPEObjectNativeMethod
    {

        @Override
        public String[] getParameterNames()
        {
            return new String[] { "file" };
        }

        @Override
        public String[] getParameterTypes()
        {
            return new String[] { "string" };
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent)
        {
            String file = parameters.get("file").toString();

            try
            {
                // The Java open returns true or throws, so the false result comes only from the
                // catch below, for example when the file does not exist.
                return new ZPEBoolean(open(file));
            }
            catch (Exception ex)
            {
                ZPECore.log(ex.getMessage());
                return new ZPEBoolean(false);
            }
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            // Opening a file asks for level 4, while the other methods need 0.
            return 4;
        }

        @Override
        public String getName()
        {
            return "open";
        }
    }

    /**
     * Moves the look-ahead forward one line.
     */
    private void getNext()
    {
        try
        {
            current = br.readLine();
            // The file is closed as soon as its end is reached.
            if (current == null)
            {
                br.close();
            }
        }
        catch (Exception ex)
        {
            // A read error is treated like the end of the file, so has_next reports false.
            current = null;
        }
    }

    public boolean open(String filename)
            throws IOException
    {
        // Cleared first so that if the new file cannot be opened, has_next reports false rather
        // than a line from the earlier file.
        current = null;

        // A reader from an earlier open is closed before it is replaced.
        if (br != null)
        {
            br.close();
        }

        br = new BufferedReader(new FileReader(filename));

        // Reads the first line now, so that has_next gives a correct answer before any read_line.
        getNext();

        return true;
    }

    class has_next_Command implements ZPEObjectNativeMethod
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
            return new ZPEBoolean(current != null);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "has_next";
        }
    }

    class read_line_Command implements ZPEObjectNativeMethod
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
            // The line is saved before getNext moves on, since getNext overwrites current.
            String cur = current;

            getNext();

            return new ZPEString(cur);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "read_line";
        }
    }

    class get_current_Command implements ZPEObjectNativeMethod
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
            // Does not move forward, so repeated calls give the same line.
            return new ZPEString(current);
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "get_current";
        }
    }
}
