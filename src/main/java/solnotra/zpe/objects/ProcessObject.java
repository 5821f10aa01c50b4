/*
 * Gives scripts a handle on an operating-system Process: stop kills it forcibly and info reports
 * its command, arguments, user and CPU time as a map of strings. The constructor does not take the
 * process, so setProcess must be called before either script method is used.
 */
package solnotra.zpe.objects;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * The process object.
 */
public class ProcessObject extends ZPEStructure
{

    /**
     * Null until setProcess is called.
     */
    Process _process;

    /**
     * The process object.
     */
    public ProcessObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent)
    {
        super(runtime, parent, "ProcessObject");

        // Here is where we link internal methods (the methods must be added to ZPEObject outselves).
        addNativeMethod("stop", new stop_Command());
        addNativeMethod("info", new info_Command());
    }

    /**
     * Replaces any earlier process; the script methods act on whichever one is set when they run.
     */
    public void setProcess(Process p)
    {
        _process = p;
    }

    class stop_Command implements ZPEObjectNativeMethod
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
            // destroyForcibly does not wait for the process to end, and the result is true whether
            // or not it was still running.
            _process.destroyForcibly();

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
            return "stop";
        }
    }

    class info_Command implements ZPEObjectNativeMethod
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
            // Each ProcessHandle.Info field is an Optional: the map holds its bare value, or an
            // empty string where the system gives none.
            ZPEMap info = new ZPEMap();

            // info() is called again for each field, so each value comes from its own snapshot.
            // Arguments are joined with single spaces, so ["-l", "/tmp"] becomes "-l /tmp", and
            // the CPU Duration uses its ISO-8601 form, such as PT0.25S.
            String
                    cmd = _process.info().command().orElse(""),
                    args = _process.info().arguments().map(a -> String.join(" ", a)).orElse(""),
                    cpu = _process.info().totalCpuDuration().map(Object::toString).orElse("");

            info.put(new ZPEString("command"), new ZPEString(cmd));
            info.put(new ZPEString("arguments"), new ZPEString(args));
            info.put(new ZPEString("user"), new ZPEString(_process.info().user().orElse("")));
            info.put(new ZPEString("cpu_duration"), new ZPEString(cpu));

            return info;
        }

        @Override
        public int getRequiredPermissionLevel()
        {
            return 0;
        }

        @Override
        public String getName()
        {
            return "info";
        }
    }
}
