package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.os.windows.Windows;

import java.io.File;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Holds the global settings, paths and state of the ZPE engine.
 */
public class ZPEInstance {

    /**
     * This sets the tab used by ZPE. Two spaces are used so that no tab character is inserted.
     */
    public static final String TAB = "  ";

    /**
     * This static variable contains the path of the executable.
     */
    static String EXECUTABLE_PATH = String.valueOf(new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().getPath()));

    
    /**
     * This static variable contains the path of the install directory.
     */
    static final String INSTALL_PATH = HelperFunctions.getAppDataDirectory("examplevendor/zpe", System.getProperty("user.home") + "/ev/zpe").getAbsolutePath() + "/";

    /**
     * This static variable contains the path of the plugin directory.
     */
    static final String PLUGIN_DIRECTORY = INSTALL_PATH + "native-plugins/";

    /**
     * This constant is the path of the current user's transpilers directory.
     */
    final static String TRANSPILERS_DIRECTORY = INSTALL_PATH + "transpilers/";

    /**
     * This string contains the sand-box directory.
     */
    static final String SANDBOX_DIR = INSTALL_PATH + "sandbox/";

    /**
     * This string contains the path of the standard log directory.
     */
    static final String LOG_PATH = INSTALL_PATH + "logs/";

    /**
     * This string contains the path of the main properties file.
     */
    static final String CONFIGURATION_PATH = INSTALL_PATH + "zpe.properties";

    /**
     * This string contains the path of the base settings.
     */
    static final String BASE_SETTINGS_PATH = INSTALL_PATH + "zpe.settings";

    /**
     * This string contains the path of the ZPE libraries.
     */
    final static String ZPE_LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "libraries/";

    /**
     * This string contains the path of the ZPE libraries.
     */
    final static String LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "libraries/";

    /**
     * This string contains the cache directory.
     */
    static final String CACHE_DIRECTORY = INSTALL_PATH + ".cache/";

    /**
     * Provides a way to directly access the standard output stream.
     */
    static final PrintStream STD_OUT = System.out;

    /**
     * Provides a way to directly access the standard error stream.
     */
    static final PrintStream STD_ERR = System.err;

    /**
     * Lockdown mode.
     */
    static boolean LOCKDOWN;

    /**
     * The time at which the execution of the VM started.
     */
    static Date StartTime;

    /**
     * This config key is used to force ZPE to not use color.
     */
    static boolean FORCE_DISABLE_COLOUR = false;

    /**
     * This config key allows includes in the compiler.
     */
    static boolean ALLOW_COMPILER_INCLUDES = true;

    /**
     * This config key is used to show the compiler complete message.
     */
    static boolean SHOW_COMPILE_COMPLETE_MESSAGE = true;

    /**
     * This config key is used to enable experimental configurations.
     */
    static boolean EXPERIMENTAL = false;

    /**
     * Sets the error level of the engine.
     */
    static int ERROR_LEVEL = 1;

    /**
     * Sets silent mode.
     */
    static boolean SILENT = false;

    /**
     * This configuration key specifies if ZPE should use color.
     */
    static boolean USE_COLOR = false;

    /**
     * This sets case insensitivity in the compiler.
     */
    static boolean CASE_INSENSITIVE = false;

    /**
     * The current permission level of the application.
     */
    static int USER_DEFINED_PERMISSION_LEVEL = 3;

    /**
     * Whether the permission level is locked; it is read through getPermissionLevelLockedProperty
     * and defaults to false.
     */
    static boolean PERMISSION_LEVEL_LOCKED = false;

    /**
     * This specifies if the server should auto update.
     */
    static boolean SERVER_AUTO_UPDATE = false;
    
    /**
     * Stores a string representing the server message.
     */
    static String SERVER_MESSAGE = "";

    /**
     * Stores a boolean which specifies if camel case compilation should be enforced.
     */
    static boolean USE_CAMEL_CASE = false;

    /**
     * This specifies if index safety should be enabled.
     */
    static boolean INDEX_SAFETY = false;

    /**
     * This setting determines if short if statements are allowed.
     */
    static boolean ALLOW_SHORT_IFS = true;

    /**
     * Stores a list of commands that have been disabled.
     */
    static String[] DISABLED_COMMANDS = new String[0];

    /**
     * Stores a list of objects that have been disabled.
     */
    static String[] DISABLED_OBJECTS = new String[0];

    /**
     * This stores the currently set script to be run.
     */
    static File SCRIPT_PATH = new File("");

    /**
     * This variable stores the directory of the current script.
     */
    static String SCRIPT_DIRECTORY = "";

    /**
     * The current working directory, taken from PWD when it is set.
     */
    static String CWD = System.getenv().containsKey("PWD")
			? System.getenv().get("PWD")
			: new File("").getAbsoluteFile().getPath();

    /**
     * If server commands are allowed.
     */
    static boolean ALLOW_SERVER_COMMANDS = false;

    /**
     * This is the document root.
     */
    static String DOCUMENT_ROOT = System.getProperty("user.home") + "/public_html/";
    
    /**
     * Hashmap of all the built-in structures.
     */
    static Map<String, Class<? extends ZPEStructure>> BUILT_IN_STRUCTURES = null;
    
    /**
     * The list of common commands of Yass.
     */
    static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;

    /**
     * List of imported YASS libraries.
     */
    static List<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();

    /**
     * List of imported objects from libraries.
     */
    static Map<String, Class<?>> IMPORTED_ZPE_LIBRARY_OBJECTS = new HashMap<>();

    /**
     * Enables optimisations during compilation.
     */
    static boolean OPTIMISE_COMPILES = false;

    /**
     * This is the path to the online server.
     */
    static String ONLINE_PATH = "https://online.zpe.examplevendor.example";

    /**
     * The path to the ZULE server.
     */
    static String ZULE_PATH = "https://zpe.examplevendor.example/zule";

    /**
     * This is the update URI.
     */
    static String UPDATE_PATH = "https://www.examplevendor.example/projects/zpe/version.php?verbose=true";

    /**
     * If errors are suppressed.
     */
    static boolean SUPRESS_ERRORS = true;

    /**
     * If sand-boxing is enabled.
     */
    static boolean USE_SANDBOX = true;

    /**
     * Uses an option base of 1 for arrays.
     */
    static boolean OPTION_BASE_1 = true;

    /**
     * Allow unbound variables.
     */
    static boolean ALLOW_UNBOUND_VARIABLES = true;

    /**
     * How the GUI is started.
     */
    static int GUI_START = 0;

    /**
     * stores if ZPEC should be used.
     */
    static boolean USE_ZPEC = false;

    /**
     * This variable specifies if explicit variable declarations are needed.
     */
    static boolean REQUIRE_EXPLICIT_VARIABLE_DECLARATION = false;

    /**
     * If output should always be beautified.
     */
    static boolean ALWAYS_BEAUTIFY_OUTPUT = false;

    /**
     * ChatGPT url string
     */
    static String CHATGPT_URL = null;

    /**
     * ChatGPT api key
     */
    static String CHATGPT_KEY = null;

    /**
     * ChatGPT model
     */
    static String CHATGPT_MODEL = null;

    /**
     * Hashmap of constants that should be used by the compiler.
     */
    static Map<String, YASSCompiler.CompilerConstant> CONSTANTS = new HashMap<>();

    /**
     * An AST to prepend to a script.
     */
    static IAST AUTO_PREPEND = null;

    /**
     * The main properties.
     */
    static Properties MAIN_PROPERTIES = null;

    /**
     * The internal aliases.
     */
    static Properties INTERNAL_ALIASES = null;

    /**
     * Stores an instance of the Windows class for interfacing with a Windows computer.
     */
    static Windows WINDOWS_INSTANCE = null;

    /**
     * Last time an email was sent.
     */
    static long lastemailsend = -1L;

    /**
     * True if interactive.
     */
    static boolean INTERACTIVE = false;

    /**
     * True if ZPE is in debug mode.
     */
    static boolean DEBUGGING = false;

    /**
     * List of interactive compiler constants.
     */
    static Map<String, YASSCompiler.CompilerConstant> INTERACTIVE_COMPILER_CONSTANTS = new HashMap<>();

    /**
     * Interactive line completion.
     */
    static boolean INTERACTIVE_LINE_COMPLETION = true;

    /**
     * The console window controller.
     */
    static JFrame CONSOLE_WINDOW_CONTROLLER = null;

    /**
     * This sets a ZPE property at runtime.
     */
    static void setProp(final String prop, final String value) {
        // Throws a NullPointerException while MAIN_PROPERTIES is still null. Properties also
        // rejects a null key or value. This changes only the in-memory properties, and the static
        // setting fields such as ERROR_LEVEL are not updated here.
        MAIN_PROPERTIES.setProperty(prop, value);
    }
    
    /**
     * Returns if ZPE should force disable colour.
     */
    public static boolean getForceDisableColourProperty() {
        return FORCE_DISABLE_COLOUR;
    }
    
    /**
     * Returns if ZPE should allow compiler includes.
     */
    public static boolean getAllowCompilerIncludesProperty() {
        return ALLOW_COMPILER_INCLUDES;
    }
    
    /**
     * Returns if ZPE should show the compile complete message.
     */
    public static boolean getShowCompilerCompleteMessageProperty() {
        return SHOW_COMPILE_COMPLETE_MESSAGE;
    }
    
    /**
     * Returns if ZPE is in experimental mode.
     */
    public static boolean getExperimentalModeProperty() {
        return EXPERIMENTAL;
    }
    
    /**
     * Returns the error level.
     */
    public static int getErrorLevelProperty() {
        return ERROR_LEVEL;
    }

    /**
     * Returns if ZPE should use colour.
     */
    public static boolean getUseColorProperty() {
        return USE_COLOR;
    }
    
    /**
     * returns if the ZPE compiler should allow lack of case in statements.
     */
    public static boolean getCaseInsensitiveCompileProperty() {
        return CASE_INSENSITIVE;
    }
    
    /**
     * Returns the permission level locked property.
     */
    public static boolean getPermissionLevelLockedProperty() {
        return PERMISSION_LEVEL_LOCKED;
    }
    /**
     * Defaults to true, so errors are suppressed unless configuration turns this off.
     */
    public static boolean getSupressErrorsProperty() {
        return SUPRESS_ERRORS;
    }
    /**
     * Defaults to 3 and is not validated here.
     */
    public static int getUserDefinedPermissionLevelProperty() {
        return USER_DEFINED_PERMISSION_LEVEL;
    }
    public static String getServerMessageProperty() {
        return SERVER_MESSAGE;
    }
    public static boolean getAllowServerCommandsProperty() {
        return ALLOW_SERVER_COMMANDS;
    }
    
    /**
     * Defaults to true, so sand-boxing is on unless it is switched off.
     */
    public static boolean useSandbox() {
        return USE_SANDBOX;
    }
    /**
     * Defaults to true, so arrays are treated as starting at 1 unless this is changed.
     */
    public static boolean getOptionBase1Property() {
        return OPTION_BASE_1;
    }
    
    public static boolean getIndexSafetyProperty() {
        return INDEX_SAFETY;
    }
    
    public static boolean getAllowShortIfsProperty() {
        return ALLOW_SHORT_IFS;
    }
    
    public static String getOnlinePathProperty() {
        return ONLINE_PATH;
    }
    
    /**
     * Like the other directory constants, this ends in "/" and sits under the install path.
     */
    public static String getLogPath() {
        return LOG_PATH;
    }
    
    /**
     * Defaults to a File with an empty path rather than null, so callers do not receive null
     * before a script is set.
     */
    public static File getScriptPath() {
        return SCRIPT_PATH;
    }
    
    /**
     * The install path always ends in "/" so file names can be appended directly. For example,
     * getInstallPath() + "zpe.properties" equals getConfigurationPath().
     */
    public static String getInstallPath() {
        return INSTALL_PATH;
    }
    
    

    /*
    Setters
     */

    /**
     * Sets the error level.
     */
    public static void setErrorLevel(final int l) {
        // No range check is made, so any int, including negative values, becomes the error level.
        ERROR_LEVEL = l;
    }
    
    /**
     * Returns the executable path.
     */
    public static String getExecutablePath() {
        return EXECUTABLE_PATH;
    }

    /**
     * Returns the host cache directory.
     */
    public static String getCacheDirectory() {
        // The cache lives in the hidden ".cache/" folder under the install path.
        return CACHE_DIRECTORY;
    }
    
    public static String getConfigurationPath() {
        return CONFIGURATION_PATH;
    }
    
    /**
     * Leaves WINDOWS_INSTANCE null on every other platform, so users of it must check for null.
     * Calling this again replaces any existing instance.
     */
    static void Startup() {
        if (HelperFunctions.isWindows()) {
            WINDOWS_INSTANCE = new Windows();
        }
    }
    
    /*
    Returns the path of the running jar, or an empty string if it cannot be resolved.
     */
    public static String getJarExecPath() {
        try {
            // The URI conversion decodes percent escapes. A jar under "/My Apps/" comes back as
            // "/My Apps/zpe.jar", whereas getExecutablePath keeps the raw URL path with "%20".
            return ZPECore.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (URISyntaxException e) {
            // Callers get an empty string rather than null when the location is not a valid URI,
            // so they must test for emptiness before building paths from it.
            return "";
        }
    }

    public static void setToInteractive(boolean i) {
        // Only records the flag. Nothing else in this class changes when interactive mode is
        // switched.
        INTERACTIVE = i;
    }

    /**
     * Null until configured. The same holds for the key and model getters, so callers must check
     * each value before use.
     */
    public static String getChatGPTURL() {
        return CHATGPT_URL;
    }

    public static String getChatGPTKey() {
        return CHATGPT_KEY;
    }

    public static String getChatGPTModel() {
        return CHATGPT_MODEL;
    }
    
    /**
     * LOCKDOWN has no initializer, so this is false until something sets it.
     */
    public static boolean isLockedDown() {
        return LOCKDOWN;
    }
    
    /**
     * Throws a NullPointerException until BUILT_IN_STRUCTURES has been assigned, since it starts
     * as null. An empty map gives an empty array. Names come out in the map's iteration order, so
     * callers must not rely on any sorting.
     */
    public static String[] getBuiltInStructuresNames() {
        String[] result = new String[BUILT_IN_STRUCTURES.size()];
        int i = 0;
        // The array was sized from size() before this loop, so the map must not change while it
        // runs.
        for (String s : BUILT_IN_STRUCTURES.keySet()) {
            result[i] = s;
            ++i;
        }
        return result;
    }

    // The first use of ZPE (the command line, ZPEKit, the macro window or any other host) loads
    // the settings, once.
    static {
        Startup();
        ZPEStartup.loadSettings();
    }
}
