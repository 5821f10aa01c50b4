package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ZPE program: {@code -r <file> [--silent] [arguments]} runs a script, {@code -g [--debugging]}
 * opens the console window, {@code --zen <host> <port> [password]} opens a ZEN terminal, {@code --install}
 * installs the zpe command, and no arguments start the interactive interpreter.
 */
public class ZPE {

    public static void main(String[] args) {
        // The script's own arguments (after -r <file>) are not ZPE's flags.
        int script = Arrays.asList(args).indexOf("-r");
        HashMap<String, String> argv;
        try {
            argv = HelperFunctions.generateArgumentMap(script < 0 ? args : Arrays.copyOf(args, Math.min(script + 2, args.length)));
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            System.err.println(e.getMessage());
            // Exit status 2 marks a usage error. The return keeps argv definitely assigned for the
            // compiler.
            System.exit(2);
            return;
        }
        boolean silent = false;
        for (String a : args) {
            // startsWith also matches launchers' glued forms such as "--silent a b". Every
            // argument is scanned, script arguments included.
            silent |= a.startsWith("--silent");
        }

        // First-run messages of the settings (loaded on the first use of ZPEInstance) and of the
        // plug-in loading are left out in silent mode.
        PrintStream out = System.out;
        if (silent) {
            // Output is swallowed while ZPEInstance first loads and plug-ins load. The finally
            // restores it even if loading throws.
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        }
        try {
            // This first use of ZPEInstance loads the settings inside the silenced window.
            ZPEInstance.SILENT = silent;
            ZPEInstance.StartTime = new java.util.Date();
            ZPEPluginManager.loadPlugins();
        } finally {
            System.setOut(out);
        }
        if (silent) {
            ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
        }

        if (args.length == 0) {
            new YASSInteractiveInterpreter();
        } else if (argv.containsKey("-r")) {
            // A script that ends normally leaves the process to end with its threads (scheduled
            // functions, windows).
            int status = runScript(argv.get("-r"), scriptArguments(args));
            // Exit is only forced for a non-zero status. With 0, main returns and live non-daemon
            // threads keep the process running.
            if (status != 0) {
                System.exit(status);
            }
        } else if (argv.containsKey("-g")) {
            ZPECore.startConsole(args);
        } else if (argv.containsKey("--zen")) {
            // Everything after --zen is host, port and optional password.
            openZENTerminal(Arrays.copyOfRange(args, Arrays.asList(args).indexOf("--zen") + 1, args.length));
        } else if (argv.containsKey("--install")) {
            try {
                ZPEHelperFunctions.installZPE();
            } catch (IOException e) {
                System.err.println("The installation failed: " + e.getMessage());
                System.exit(1);
            }
        } else {
            System.err.println("Usage: zpe -r <file> [--silent] [arguments] | zpe -g [--debugging] | zpe --zen <host> <port> [password] | zpe --install | zpe");
            System.exit(2);
        }
    }

    /**
     * Opens a ZEN terminal from {@code <host> <port> [password]}.
     */
    static void openZENTerminal(String[] target) {
        // System.exit ends the process, so execution never reaches the array reads below with too
        // few values.
        if (target.length < 2) {
            System.err.println("Usage: zpe --zen <host> <port> [password]");
            System.exit(2);
        }
        int port = HelperFunctions.stringToInteger(target[1]);
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // The password constructor is used only when a third value is given.
        ZENClient client = target.length > 2 ? new ZENClient(target[0], target[2], port, runtime) : new ZENClient(target[0], port, runtime);
        client.openPersistentConnection();
    }

    /**
     * The arguments after the script name, without --silent. An argument that glues extra words to
     * --silent (as some launchers pass them) gives those words.
     */
    static String[] scriptArguments(String[] args) {
        // For "-r s.yas '--silent a b' x" the result is "a", "b", "x".
        List<String> extras = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-r")) {
                // Skips the file name that follows -r.
                i++;
            } else if (args[i].startsWith("--silent")) {
                String rest = args[i].substring("--silent".length()).trim();
                // A glued rest of "null" is dropped.
                if (!rest.isEmpty() && !rest.equals("null")) {
                    extras.addAll(List.of(rest.split(" ")));
                }
            } else {
                extras.add(args[i]);
            }
        }
        return extras.toArray(new String[0]);
    }

    /**
     * Compiles and runs a script file.
     *
     * @return the process exit status: the script's exit(n), 0 when it ends normally, 1 after a
     * compile or runtime error or at a breakpoint
     */
    static int runScript(String path, String[] arguments) {
        // Made absolute so that getParent is never null for a bare file name such as "s.yas".
        File file = new File(path).getAbsoluteFile();
        ZPEInstance.SCRIPT_PATH = file;
        ZPEInstance.SCRIPT_DIRECTORY = file.getParent();
        ZPECore.programArguments = arguments;

        String code;
        try {
            code = FileHelperFunctions.readFileAsString(file.getPath());
        } catch (IOException e) {
            System.err.println("The file " + path + " could not be read.");
            return 1;
        }
        ZPEType[] values = new ZPEType[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = new ZPEString(arguments[i]);
        }
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        try {
            // Runs with AUTO_PREPEND, no preset variables, and the main or start function.
            ZPEKit.interpret(runtime, code, values, true, Map.of(), true);
            return 0;
        } catch (CompileException e) {
            System.err.println(e.getMessage());
            return 1;
        } catch (ExitHalt e) {
            // The exit status is carried in the message of ExitHalt.
            return HelperFunctions.stringToInteger(e.getMessage());
        } catch (BreakPointHalt e) {
            System.out.println("YASS Program Breakpoint: " + e.getMessage());
            // Prints every variable with the function it belongs to before giving up.
            for (Map.Entry<String, ZPEHelperFunctions.VariableInformation> v : ZPEHelperFunctions.listAllVariables(runtime).entrySet()) {
                System.out.println(v.getKey() + " [" + v.getValue().func.name + "] -> " + v.getValue().value);
            }
            return 1;
        } catch (ZPERuntimeException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Stops the running script at a breakpoint (thrown as a BreakPointHalt to the runner).
     */
    static void ThrowBreakPointException(ZPERuntimeEnvironment runtime) {
        // BreakPointHalt is thrown without being declared, so it passes through callers that do
        // not declare it and still reaches runScript.
        ZPE.<RuntimeException>throwUnchecked(new BreakPointHalt("in " + runtime.getCurrentFunction()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        // The cast is erased and never checked; it only makes the compiler treat T as unchecked.
        throw (T) t;
    }
}
