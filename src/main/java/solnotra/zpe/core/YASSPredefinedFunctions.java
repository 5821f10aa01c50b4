package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The registry of internal (built-in) YASS functions. Every function is a class implementing
 * ZPEInternalFunction (see the YASSFunctions* files), identified by its Class; the registry keeps one
 * instance of each, listed by category. The runtime runs a function only through
 * {@link #mainMethod}, which refuses disabled functions and calls below the permission level.
 */
public class YASSPredefinedFunctions {

    /**
     * The functions by name, one category after the other (the manual prints a heading whenever the
     * category changes).
     */
    private static final Map<String, ZPEInternalFunction> FUNCTIONS = new LinkedHashMap<>();

    /**
     * Serves the Class-based lookups. It holds the same instances as FUNCTIONS.
     */
    private static final Map<Class<? extends ZPEInternalFunction>, ZPEInternalFunction> BY_CLASS = new HashMap<>();

    /**
     * The internal aliases (alias name to internal function name): a live view of the aliases read
     * from aliases.properties (ZPEInstance.INTERNAL_ALIASES), sorted by alias. It is empty until the
     * properties have been loaded.
     */
    static final Map<String, String> internalAliases = new AbstractMap<>() {
        // Rebuilt from the current properties on every call, so keySet and iteration always
        // reflect INTERNAL_ALIASES. The TreeMap sorts by alias, and targets are trimmed.
        @Override
        public Set<Entry<String, String>> entrySet() {
            Properties p = ZPEInstance.INTERNAL_ALIASES;
            Map<String, String> aliases = new TreeMap<>();
            if (p != null) {
                for (String key : p.stringPropertyNames()) {
                    aliases.put(key, p.getProperty(key).trim());
                }
            }
            return Collections.unmodifiableMap(aliases).entrySet();
        }

        @Override
        public String get(Object key) {
            Properties p = ZPEInstance.INTERNAL_ALIASES;
            // Reads the property directly, so a single lookup does not build the whole map. A
            // non-String key gives null.
            String target = p == null || !(key instanceof String) ? null : p.getProperty((String) key);
            return target == null ? null : target.trim();
        }

        @Override
        public boolean containsKey(Object key) {
            // Overridden so that containsKey uses the direct lookup instead of scanning entrySet.
            return get(key) != null;
        }
    };

    static {
        // Registration order sets the category order in FUNCTIONS and therefore in the manual.
        register(YASSFunctionsConsole.functions());
        register(YASSFunctionsMaths.functions());
        register(YASSFunctionsStrings.functions());
        register(YASSFunctionsFiles.functions());
        register(YASSFunctionsCollections.functions());
        register(YASSFunctionsStatistics.functions());
        register(YASSFunctionsData.functions());
        // An instance that already exists is kept.
        if (ZPEInstance.BUILT_IN_COMMANDS == null) {
            ZPEInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
        }
    }

    private static void register(Collection<YASSFunctions> functions) {
        for (YASSFunctions f : functions) {
            // A name registered again replaces the function but keeps its first position in the
            // LinkedHashMap.
            FUNCTIONS.put(f.name(), f);
            BY_CLASS.put(f.getClass(), f);
        }
    }

    /**
     * @return the number of internal functions
     */
    int getCommandCount() {
        return FUNCTIONS.size();
    }

    /**
     * @return the names of the internal functions, grouped by category
     */
    static Collection<String> getCommands() {
        return Collections.unmodifiableSet(FUNCTIONS.keySet());
    }

    /**
     * Finds an internal function by its name or by one of its aliases.
     *
     * @param name the name
     * @return the function's class, or null if there is no such function
     */
    static Class<? extends ZPEInternalFunction> getInternalMethod(String name) {
        ZPEInternalFunction f = FUNCTIONS.get(name);
        if (f == null) {
            // An alias resolves one level only; an alias naming another alias is not followed. An
            // unknown alias gives a null key, which the LinkedHashMap finds nothing for.
            f = FUNCTIONS.get(internalAliases.get(name));
        }
        return f == null ? null : f.getClass();
    }

    private static ZPEInternalFunction function(Class<? extends ZPEInternalFunction> f) {
        ZPEInternalFunction fn = BY_CLASS.get(f);
        if (fn == null) {
            // A null class is reported by name instead of as a NullPointerException.
            throw new ZPERuntimeException("Unknown internal function " + (f == null ? "null" : f.getName()) + ".");
        }
        return fn;
    }

    /**
     * @return the internal name of the function
     */
    static String getName(Class<? extends ZPEInternalFunction> f) {
        // isDisabled compares this with alias targets, so it must equal the internal name that
        // aliases point to.
        return f.getSimpleName();
    }

    static String getManualHeader(Class<? extends ZPEInternalFunction> f) {
        return function(f).getManualHeader();
    }

    static String getManualEntry(Class<? extends ZPEInternalFunction> f) {
        return function(f).getManualEntry();
    }

    static byte getReturnType(Class<? extends ZPEInternalFunction> f) {
        return function(f).getReturnType();
    }

    static int requiredPermissionLevels(Class<? extends ZPEInternalFunction> f) {
        return function(f).getRequiredPermissionLevel();
    }

    /**
     * @return 1 if a user function may not overwrite the function, else 0
     */
    static int getMode(Class<? extends ZPEInternalFunction> f) {
        return function(f).getMode();
    }

    static String getVersion(Class<? extends ZPEInternalFunction> f) {
        return function(f).getVersion();
    }

    static String getCategory(Class<? extends ZPEInternalFunction> f) {
        return function(f).getCategory();
    }

    /**
     * Tells whether a name is listed in ZPEInstance.DISABLED_COMMANDS (DISABLED_FUNCTIONS in
     * zpe.properties).
     */
    static boolean isDisabledName(String name) {
        // Entries are trimmed and compared case-sensitively. DISABLED_COMMANDS must not be null.
        for (String d : ZPEInstance.DISABLED_COMMANDS) {
            if (d.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A function is disabled when its internal name or any alias of it is listed in
     * ZPEInstance.DISABLED_COMMANDS, so another name cannot be used to get round it.
     */
    static boolean isDisabled(Class<? extends ZPEInternalFunction> f) {
        String name = getName(f);
        for (String d : ZPEInstance.DISABLED_COMMANDS) {
            // Listing an alias also disables the function it points to.
            if (d.trim().equals(name) || name.equals(internalAliases.get(d.trim()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs an internal function.
     *
     * @param f         the function's class
     * @param arguments the evaluated arguments
     * @param runtime   the runtime the call happens in
     * @return the result (undefined when the function gives nothing)
     * @throws ZPERuntimeException if the function is disabled, the runtime's permission level is below
     *                             the function's, or the function fails
     */
    static ZPEType mainMethod(Class<? extends ZPEInternalFunction> f, ZPEType[] arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
        // An unknown class fails here, before the disabled and permission checks.
        ZPEInternalFunction fn = function(f);
        String name = getName(f);
        // Checked before the permission level, so a disabled function is reported as disabled
        // whatever the level.
        if (isDisabled(f)) {
            throw new ZPERuntimeException("Function " + name + " has been disabled and cannot be run.");
        }
        if (runtime.getPermissionLevel() < fn.getRequiredPermissionLevel()) {
            throw new ZPERuntimeException("Function " + name + " requires a permission level of " + fn.getRequiredPermissionLevel() + " and cannot be run.");
        }
        try {
            // Functions always get an array, and a null result becomes UNDEFINED.
            ZPEType result = fn.MainMethod(arguments == null ? new ZPEType[0] : arguments, runtime);
            return result == null ? ZPECore.UNDEFINED : result;
        } catch (ZPERuntimeException e) {
            throw e;
        } catch (IndexOutOfBoundsException e) {
            // Bad positions given to charAt or substring in the string functions end up here.
            throw new ZPERuntimeException("Function " + name + ": index out of range (" + e.getMessage() + ").", e);
        } catch (RuntimeException e) {
            throw new ZPERuntimeException("Function " + name + " failed: " + e, e);
        }
    }
}
