package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPECustomFunction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.TreeMap;

/**
 * Loads native plug-ins: the jar files in the plug-in directory (ZPEInstance.PLUGIN_DIRECTORY,
 * INSTALL_PATH/native-plugins/).
 * <p>
 * The jars are opened with one URLClassLoader and their functions are found with
 * java.util.ServiceLoader: a plug-in jar lists its ZPECustomFunction implementations (each with a
 * public no-argument constructor) in
 * {@code META-INF/services/solnotra.zpe.interfaces.ZPECustomFunction}, one class name per line. Every
 * function is registered in {@link #IMPORTED_CUSTOM_COMMANDS} under its getName(), where the
 * runtime finds it (ZPERuntimeEnvironment.getInternalFunction) so scripts call it like an internal
 * function. A function is skipped, with a log entry, when its name is that of an internal function
 * (which would always win), is listed in DISABLED_FUNCTIONS, or its class cannot be loaded.
 */
public class ZPEPluginManager {

    /**
     * The imported plug-in functions by name.
     */
    static final Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = new TreeMap<>();

    private ZPEPluginManager() {
    }

    /**
     * Loads the functions of every jar in the plug-in directory.
     *
     * @return the number of functions registered
     */
    public static int loadPlugins() {
        // listFiles returns null when the directory is missing or unreadable, which counts as no
        // plug-ins. The suffix check ignores case, so ".JAR" also loads.
        File[] jars = new File(ZPEInstance.PLUGIN_DIRECTORY).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return 0;
        }
        // Sorting fixes the class path order, so the order of discovery does not depend on the
        // directory listing. When two functions share a name, the one found later replaces the
        // earlier.
        Arrays.sort(jars);
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try {
                // A jar whose path cannot become a URL is logged and left out; the other jars
                // still load.
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                ZPECore.log("Plug-in " + jar + " could not be opened: " + e.getMessage());
            }
        }
        // The loader stays open: the functions' classes are loaded through it whenever they run.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ZPEPluginManager.class.getClassLoader());
        int count = 0;
        // The iterator loads and creates each function lazily, so class errors surface inside the
        // loop below rather than here.
        Iterator<ZPECustomFunction> functions = ServiceLoader.load(ZPECustomFunction.class, loader).iterator();
        while (true) {
            ZPECustomFunction f;
            try {
                if (!functions.hasNext()) {
                    break;
                }
            } catch (ServiceConfigurationError e) {
                // A broken service list ends the search rather than being read again and again.
                ZPECore.log("The plug-in service list could not be read: " + e.getMessage());
                break;
            }
            try {
                f = functions.next();
            } catch (ServiceConfigurationError e) {
                ZPECore.log("A plug-in function could not be loaded: " + e.getMessage());
                // Only this entry is skipped; the iteration carries on with the next one.
                continue;
            }
            if (register(f)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks run in this order: empty or internal name first, then the disabled list. A name
     * already imported is simply replaced and counted again.
     */
    private static boolean register(ZPECustomFunction f) {
        String name = f.getName();
        if (name == null || name.isEmpty() || YASSPredefinedFunctions.getInternalMethod(name) != null) {
            ZPECore.log("Plug-in function " + name + " (" + f.getClass().getName() + ") was skipped: its name is empty or already an internal function.");
            return false;
        }
        if (YASSPredefinedFunctions.isDisabledName(name)) {
            ZPECore.log("Plug-in function " + name + " is disabled.");
            return false;
        }
        IMPORTED_CUSTOM_COMMANDS.put(name, f);
        return true;
    }
}
