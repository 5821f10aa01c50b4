/*
 * Sets up the interpreter's install folder at startup and loads its settings into shared static
 * fields of ZPEInstance. loadSettings is the entry point. It first calls
 * makeConfigurationDirectories, which creates the folders and writes the default configuration,
 * settings, constants and alias files, each only where it is missing. It then calls
 * loadProperties, which reads the lockdown flag, the main properties, the aliases and the
 * constants, and finally copies each property into a runtime field. Because defaults are written
 * before anything is read, a first run reads back the files it has just created, and
 * MAIN_PROPERTIES then acts as a cache for later loadProperties calls.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static solnotra.zpe.core.ZPEInstance.*;
import static solnotra.zpe.core.ZPECore.log;
import static solnotra.zpe.core.ZPECore.printError;

/**
 * A set of functions that are used when starting the program.
 * <p>
 * These functions are internal only and should not be used publicly.
 *
 */
class ZPEStartup {

    /**
     * Populates the internal properties.
     * <p>
     * It first reads the lockdown state, then loads the properties, aliases and constants.
     * If loadProperties is called again, it will just return the properties file stored in memory.
     *
     * @return The properties.
     */
    static Properties loadProperties() {
        // The lockdown state is decided on every call, before the cache check below, so a changed
        // lockdown file is picked up even when the properties are already loaded. Only the exact
        // value "true" turns it on; a missing file, a missing key or a read failure leaves it off.
        File lockdownFile = ZPEHelperFunctions.getPlatformSpecificLockdownFile();

        if (lockdownFile.exists()) {
            try {
                Properties props = HelperFunctions.readProperties(lockdownFile.getAbsolutePath());

                if (props.containsKey("lockdown")) {
                    LOCKDOWN = props.getProperty("lockdown").equals("true");
                } else {
                    LOCKDOWN = false;
                }

            } catch (IOException e) {
                LOCKDOWN = false;
            }

        } else {
            LOCKDOWN = false;
        }


        // On a cache hit, aliases and constants are not reloaded either, since they are only read
        // on the path below.
        if (MAIN_PROPERTIES != null) {

            return MAIN_PROPERTIES;
        }

        String filename = CONFIGURATION_PATH;

        // A read failure leaves MAIN_PROPERTIES null, so this call returns null and the next call
        // tries all three loads again; aliases and constants are still attempted this time.
        try {
            MAIN_PROPERTIES = HelperFunctions.readProperties(filename);
        } catch (Exception ignored) {
        }

        // Load the internal function aliases
        try {
            INTERNAL_ALIASES = HelperFunctions.readProperties(INSTALL_PATH + "/aliases.properties");
        } catch (Exception ignored) {
        }

        try {
            // A failure here is swallowed, leaving CONSTANTS at whatever it held before.
            CONSTANTS = readConstants();
        } catch (ZPERuntimeException ignored) {

        }

        return MAIN_PROPERTIES;
    }

    /**
     * Reads the constants from constants.json
     *
     * @return A list of the constants ready to be passed to the compilers.
     */
    static Map<String, YASSCompiler.CompilerConstant> readConstants() throws ZPERuntimeException {

        ZenithJSONParser j = new ZenithJSONParser();
        Map<String, YASSCompiler.CompilerConstant> constants = new HashMap<>();

        try {

            // Each top-level key of constants.json names a constant whose value is a map with
            // "value" and "type" entries, the layout writeDefaultConstants produces. A missing
            // file yields only the version entries added below.
            if (new File(INSTALL_PATH + "/constants.json").exists()) {

                ZPEMap readFile = (ZPEMap) j.jsonDecode(FileHelperFunctions.readFileAsString(INSTALL_PATH + "/constants.json"), false);

                for (ZPEType s : readFile.keySet()) {
                    ZPEMap r = (ZPEMap) readFile.get(s);
                    // The type is parsed from its string form by stringToInteger and then cast to
                    // byte, so only numbers within byte range come through unchanged.
                    constants.put(s.toString(), new YASSCompiler.CompilerConstant(r.get(new ZPEString("value")).toString(), (byte) HelperFunctions.stringToInteger(r.get(new ZPEString("type")).toString())));
                }
            }
        } catch (IOException e) {
            // I/O and parse errors are reported but not rethrown, so callers still get a map
            // holding at least the version entries.
            ZPECore.log(e.getMessage());
        } catch (MalformedJSONException e) {
            ZPECore.log(e.getMessage());
            ZPECore.printError(e.getMessage());
        }

        // These are put after the file is read, so they replace any same-named entries from
        // constants.json.
        constants.put("ZPE_VERSION_MAJOR", new YASSCompiler.CompilerConstant("1.13", YASSByteCodes.STRING_LITERAL));
        constants.put("ZPE_VERSION_MINOR", new YASSCompiler.CompilerConstant("9", YASSByteCodes.STRING_LITERAL));
        constants.put("ZPE_VERSION_BUILD", new YASSCompiler.CompilerConstant(ZPECore.getBuildVersion() + "", YASSByteCodes.STRING_LITERAL));
        constants.put("ZPE_CLI_VERSION", new YASSCompiler.CompilerConstant("1.8.1", YASSByteCodes.STRING_LITERAL));

        return constants;
    }

    /**
     * Creates the default settings file. This contains the default properties such as serial id and unique ids.
     */
    static void createDefaultSettingsFile() {
        // The object is written with Java serialisation, so whatever reads BASE_SETTINGS_PATH back
        // needs a compatible ZPESettingsFile class.
        ZPESettingsFile f = new ZPESettingsFile();
        f.serialID = ZPEHelperFunctions.generateRandomWord(256);
        f.uniqueID = ZPEHelperFunctions.generateRandomWord(256);

        try {
            FileOutputStream fileOutput = new FileOutputStream(BASE_SETTINGS_PATH);
            ObjectOutputStream oos = new ObjectOutputStream(fileOutput);
            oos.writeObject(f);
            oos.close();

        } catch (IOException i) {
            // A failure is only logged; startup carries on without stopping.
            ZPECore.log(i.getMessage());
        }
    }

    /**
     * Creates a constant entry holding its value and type.
     */
    private static ZPEMap createConst(ZPEType value, byte type) {
        // Builds the "value"/"type" pair that readConstants expects for every constant. The type
        // byte is stored as a number, and readConstants turns it back through its string form.
        ZPEMap output = new ZPEMap();
        output.put(new ZPEString("value"), value);
        output.put(new ZPEString("type"), new ZPENumber(type));
        return output;
    }

    /**
     * Writes out the default set of constants to constants.json.
     */
    static void writeDefaultConstants() {
        // Values are stored as strings with a separate byte code type, and readConstants passes
        // both to CompilerConstant; for example, PI is the string "3.141592653589793" tagged REAL.
        ZPEMap constants_list = new ZPEMap();

        constants_list.put(new ZPEString("EPSILON"), createConst(new ZPEString("2.220446049250313E-16"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("PI"), createConst(new ZPEString("3.141592653589793"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("PLANCK"), createConst(new ZPEString("6.62606957E-34"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("LIGHT_SPEED"), createConst(new ZPEString("2.99792458E8"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("COULOMB_CONSTANT"), createConst(new ZPEString("8.987551787E9"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("EULER_NUMBER"), createConst(new ZPEString("2.7182818285"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("GRAVITATIONAL_CONSTANT"), createConst(new ZPEString("6.67408E-11"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("ATOMIC_MASS"), createConst(new ZPEString("1.6605390666E-27"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("GOLDEN_RATIO"), createConst(new ZPEString("1.618033988749895"), YASSByteCodes.REAL));
        constants_list.put(new ZPEString("INFINITY"), createConst(new ZPEString("2147483647"), YASSByteCodes.INTEGER));

        ZenithJSONParser j = new ZenithJSONParser();
        // The install folder must already exist for this write, which makeConfigurationDirectories
        // ensures by creating it before it calls this method.
        String content = j.jsonEncode(constants_list);

        try {
            // A write failure only prints a message; readConstants then finds no file and returns
            // just the version entries.
            FileHelperFunctions.writeFile(INSTALL_PATH + "/constants.json", content, false);
        } catch (IOException ignored) {
            System.err.println("Could not write default constants.");
        }
    }

    /**
     * Writes out the default set of aliases to aliases.properties.
     */
    static void writeDefaultAliases() {
        // Each key is an alias name and each value the internal function name it stands for.
        // Several aliases may share a target; for example, min and calculate_min both map to
        // calculate_minimum. Properties is hash-based, so the saved file lists entries in no fixed
        // order.
        Properties aliases = new Properties();
        aliases.put("bye_bye", "exit");
        aliases.put("new_line", "std_new_line");
        aliases.put("print_error", "std_err");
        aliases.put("echo", "std_out");
        aliases.put("get_input", "std_in");
        aliases.put("input", "std_in");
        aliases.put("get_type", "type");

        aliases.put("deserialize", "deserialise");

        aliases.put("sin", "sine");
        aliases.put("cos", "cosine");
        aliases.put("tan", "tangent");
        aliases.put("abs", "absolute_value");
        aliases.put("sqrt", "square_root");
        aliases.put("cbrt", "cube_root");
        aliases.put("flr", "floor");
        aliases.put("pessimistic", "floor");
        aliases.put("ceil", "ceiling");
        aliases.put("optimistic", "ceiling");
        aliases.put("int", "value");

        aliases.put("int_to_char", "integer_to_character");
        aliases.put("char_to_int", "character_to_integer");

        aliases.put("get_char_at", "string_get_character_at");
        aliases.put("char_at", "string_get_character_at");

        aliases.put("str_len", "string_get_length");
        aliases.put("str_count_occurrences", "string_count_occurrences");
        aliases.put("str_contains", "string_contains");
        aliases.put("str_split", "string_split");
        aliases.put("str_splice", "string_splice");
        aliases.put("str_divide", "string_divide");
        aliases.put("str_find", "string_find_occurrences");
        aliases.put("str_substring", "string_substring");
        aliases.put("str_lcase", "string_to_lowercase");
        aliases.put("str_ucase", "string_to_uppercase");
        aliases.put("str_replace", "string_replace");
        aliases.put("str_starts_with", "string_starts_with");
        aliases.put("str_ends_with", "string_ends_with");
        aliases.put("str_cut", "string_cut");
        aliases.put("str_trim", "string_trim");
        aliases.put("str_trim_start", "string_trim_start");
        aliases.put("str_trim_end", "string_trim_end");
        aliases.put("str_matches", "string_matches");
        aliases.put("str_to_date", "string_to_date");
        aliases.put("str_is_numeric", "string_is_numeric");
        aliases.put("is_numeric", "string_is_numeric");
        aliases.put("str_concatenate", "string_concatenate");
        aliases.put("str_is_lcase", "string_is_lowercase");
        aliases.put("str_is_ucase", "string_is_uppercase");
        aliases.put("str_text_compare", "string_text_compare");

        aliases.put("say", "speak");

        aliases.put("direxists", "directory_exists");
        aliases.put("dir_list", "directory_list_files");
        aliases.put("mkdir", "directory_create");

        aliases.put("fexists", "file_exists");
        aliases.put("fsize", "file_size");
        aliases.put("fname", "file_get_name");
        aliases.put("fopen", "file_open");
        aliases.put("fcopy", "file_copy");
        aliases.put("fdelete", "file_delete");

        aliases.put("list_add", "list_add_element");
        aliases.put("list_remove", "list_remove_element");
        aliases.put("list_get_at", "list_get_at_index");
        aliases.put("list_index_of", "list_get_index_of");
        aliases.put("list_insert_at", "list_insert_at_index");
        aliases.put("list_set_at", "list_set_at_index");
        aliases.put("array_get_data_type", "list_get_data_type");
        aliases.put("pop", "list_pop");

        aliases.put("list_to_associative_array", "list_to_map");
        aliases.put("associative_array_get", "map_get");
        aliases.put("associative_array_remove", "map_remove");
        aliases.put("associative_array_put", "map_put");
        aliases.put("associative_array_contains", "map_contains");
        aliases.put("associative_array_get_keys", "map_get_keys");
        aliases.put("associative_array_flip", "map_flip");
        aliases.put("associative_array_create_ordered", "map_create_ordered");

        aliases.put("clamp", "limit_real");
        aliases.put("calculate_min", "calculate_minimum");
        aliases.put("min", "calculate_minimum");
        aliases.put("calculate_max", "calculate_maximum");
        aliases.put("max", "calculate_maximum");
        aliases.put("mean", "calculate_mean");
        aliases.put("get_average", "calculate_mean");
        aliases.put("average", "calculate_mean");
        aliases.put("mode", "calculate_mode");
        aliases.put("median", "calculate_median");
        aliases.put("percentile", "calculate_percentile");
        aliases.put("standard_deviation", "calculate_standard_deviation");
        aliases.put("lerp", "calculate_linear_interpolation");

        aliases.put("to_json", "json_encode");
        aliases.put("parse_csv", "csv_decode");
        aliases.put("parse_json", "json_decode");
        aliases.put("parse_xml", "xml_decode");

        try {
            // If the file is not written, the alias read in loadProperties fails silently and
            // INTERNAL_ALIASES keeps its previous value.
            HelperFunctions.saveProperties(aliases, INSTALL_PATH + "/aliases.properties", "This is a list of internal function aliases.");
        } catch (Exception e) {
            ZPECore.printError("Aliases could not be saved correctly.");
        }
    }

    /**
     * Writes out the default properties to the configuration file.
     */
    static void writeDefaultProperties() {
        Properties prop = new Properties();
        // The install folder is created here as well as in makeConfigurationDirectories, so this
        // method also works when called on its own before that folder exists.
        File f = new File(INSTALL_PATH);
        System.out.println("Creating directory " + INSTALL_PATH + ".");
        if (!f.exists()) {
            if (!f.mkdirs()) {
                log("Properties folders `" + f.getAbsoluteFile() + "` could not be created in ZPEStartup");
            }
        }
        System.out.println("No properties file found. Setting to defaults.");
        // loadSettings reads these keys back and tests each boolean against the exact string
        // "true", so only that spelling enables a flag.
        prop.setProperty("ALLOW_COMPILER_INCLUDES", "true");
        prop.setProperty("SHOW_COMPILE_COMPLETE_MESSAGE", "false");
        prop.setProperty("ERROR_LEVEL", "2");
        prop.setProperty("DEFAULT_PERMISSION_LEVEL", "3");
        // "-" marks an unset level; loadSettings only overrides and locks the permission level
        // when this holds something else.
        prop.setProperty("PERMISSION_LEVEL", "-");
        prop.setProperty("CASE_INSENSITIVE_COMPILE", "false");
        prop.setProperty("SHORT_CIRCUIT_EVALUATION", "true");
        prop.setProperty("FORCE_CLI_COLOUR", "false");
        // Names are separated by semicolons. loadSettings splits on ";", and Java's split drops
        // the trailing empty piece, which gives three names here.
        prop.setProperty("DISABLED_FUNCTIONS", "shutdown;get_unique_id;update_zpe;");
        prop.setProperty("SERVER_AUTO_UPDATE", "false");
        prop.setProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        prop.setProperty("ALLOW_SERVER_COMMANDS", "true");
        prop.setProperty("USE_CAMEL_CASE", "false");
        prop.setProperty("INDEX_SAFETY", "false");
        prop.setProperty("ALLOW_SHORT_IFS", "true");
        prop.setProperty("OPTION_BASE_1", "false");
        prop.setProperty("ALLOW_UNBOUND_VARIABLES", "true");
        prop.setProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/public_html/");

        prop.setProperty("ONLINE_PATH", "https://online.zpe-project.example");
        prop.setProperty("ZULE_PATH", "https://zpe-project.example/zule");
        prop.setProperty("UPDATE_PATH", "https://www.zpe-project.example/projects/zpe/version.php?verbose=true");

        prop.setProperty("USE_SANDBOX", "true");

        // "-" means no prepend file; any other value is taken as the path of a script that
        // loadSettings compiles and keeps in AUTO_PREPEND.
        prop.setProperty("AUTO_PREPEND_PATH", "-");

        prop.setProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false");

        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");

        prop.setProperty("USE_ZPEC", "false");
        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");

        prop.setProperty("CHATGPT_URL", "https://api.openai.com/v1/chat/completions");
        // The key is left empty in the generated file.
        prop.setProperty("CHATGPT_KEY", "");
        prop.setProperty("CHATGPT_MODEL", "gpt-4o-mini");


        try {
            // A failure is logged and shown, but startup continues. loadProperties then cannot
            // read the file and returns null, so loadSettings leaves every runtime field
            // unchanged.
            HelperFunctions.saveProperties(prop, CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
        } catch (Exception e) {
            log(e.getMessage());
            printError("Startup properties could not be saved correctly.");
        }
    }

    /**
     * Loads the runtime settings from the settings.
     */
    static void loadSettings() {

        // This must run first, so that on a first start the default configuration file is on disk
        // before loadProperties reads it.
        makeConfigurationDirectories();

        Properties main_properties = loadProperties();
        // The result is null only when the configuration file could not be read; in that case
        // every runtime field keeps its current value.
        if (main_properties == null) {
            return;
        }

        // Most getProperty defaults match what writeDefaultProperties writes, so a key missing
        // from an older file usually behaves as on a fresh install.
        ALLOW_COMPILER_INCLUDES = main_properties.getProperty("ALLOW_COMPILER_INCLUDES", "true").equals("true");
        SHOW_COMPILE_COMPLETE_MESSAGE = main_properties.getProperty("SHOW_COMPILE_COMPLETE_MESSAGE", "false").equals("true");
        ERROR_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("ERROR_LEVEL", "2"));
        CASE_INSENSITIVE = main_properties.getProperty("CASE_INSENSITIVE_COMPILE", "").equals("true");
        USE_COLOR = main_properties.getProperty("FORCE_CLI_COLOUR", "false").equals("true");
        // An empty or missing value splits into a one-element array holding an empty string, not
        // an empty array. For example, "a;b;" yields {"a", "b"}.
        DISABLED_COMMANDS = main_properties.getProperty("DISABLED_FUNCTIONS", "").split(";");
        DISABLED_OBJECTS = main_properties.getProperty("DISABLED_OBJECTS", "").split(";");
        INDEX_SAFETY = main_properties.getProperty("INDEX_SAFETY", "false").equals("true");
        ALLOW_SHORT_IFS = main_properties.getProperty("ALLOW_SHORT_IFS", "true").equals("true");
        DOCUMENT_ROOT = main_properties.getProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/public_html/");
        USER_DEFINED_PERMISSION_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("DEFAULT_PERMISSION_LEVEL", "3"));
        SERVER_AUTO_UPDATE = main_properties.getProperty("SERVER_AUTO_UPDATE", "false").equals("true");
        SERVER_MESSAGE = main_properties.getProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        ALLOW_SERVER_COMMANDS = main_properties.getProperty("ALLOW_SERVER_COMMANDS", "true").equals("true");
        USE_CAMEL_CASE = main_properties.getProperty("USE_CAMEL_CASE", "false").equals("true");
        OPTION_BASE_1 = main_properties.getProperty("OPTION_BASE_1", "false").equals("true");
        ALLOW_UNBOUND_VARIABLES = main_properties.getProperty("ALLOW_UNBOUND_VARIABLES", "true").equals("true");

        // GUI_START and DISABLED_OBJECTS are not in the default file, so they take effect only
        // when added by hand; until then GUI_START falls back to 0.
        GUI_START = HelperFunctions.stringToInteger(main_properties.getProperty("GUI_START", "0"));

        ONLINE_PATH = main_properties.getProperty("ONLINE_PATH", "https://online.zpe-project.example");
        ZULE_PATH = main_properties.getProperty("ZULE_PATH", "https://zpe-project.example/zule");
        UPDATE_PATH = main_properties.getProperty("UPDATE_PATH", "https://www.zpe-project.example/projects/zpe/version.php?verbose=true");

        USE_SANDBOX = main_properties.getProperty("USE_SANDBOX", "true").equals("true");
        USE_ZPEC = main_properties.getProperty("USE_ZPEC", "false").equals("true");

        REQUIRE_EXPLICIT_VARIABLE_DECLARATION = main_properties.getProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false").equals("true");

        ALWAYS_BEAUTIFY_OUTPUT = main_properties.getProperty("ALWAYS_BEAUTIFY_OUTPUT", "false").equals("true");

        // These three stay null, not empty, when the key is absent from the file.
        CHATGPT_URL = main_properties.getProperty("CHATGPT_URL", null);
        CHATGPT_KEY = main_properties.getProperty("CHATGPT_KEY", null);
        CHATGPT_MODEL = main_properties.getProperty("CHATGPT_MODEL", null);


        // A PERMISSION_LEVEL other than "-" overrides DEFAULT_PERMISSION_LEVEL and marks the level
        // as locked. For example, "1" sets the level to 1 whatever DEFAULT_PERMISSION_LEVEL holds.
        if (!main_properties.getProperty("PERMISSION_LEVEL", "-").equals("-")) {
            USER_DEFINED_PERMISSION_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("PERMISSION_LEVEL", "3"));
            PERMISSION_LEVEL_LOCKED = true;
        }

        // A message of the form "file//name" is replaced by the contents of a file under the
        // install folder. The six-character prefix is cut and the rest is appended to INSTALL_PATH
        // as is, so "file///motd.txt" reads INSTALL_PATH + "/motd.txt". If the file is missing,
        // the raw "file//" text stays as the message; if reading fails, the default greeting is
        // used.
        if (SERVER_MESSAGE.startsWith("file//")) {
            String f = INSTALL_PATH + SERVER_MESSAGE.substring(6);
            File fi = new File(new File(f).getAbsolutePath());

            if (fi.exists()) {
                try {
                    SERVER_MESSAGE = FileHelperFunctions.readFileAsString(f);
                } catch (Exception ignored) {
                    SERVER_MESSAGE = "Welcome to ZPE Remote.";
                }
            }
        }

        if (!main_properties.getProperty("AUTO_PREPEND_PATH", "-").equals("-")) {
            File prepend = new File(main_properties.getProperty("AUTO_PREPEND_PATH", "-"));
            if (prepend.exists()) {
                try {
                    // AUTO_PREPEND is reset to an empty tree before compiling, so a failed read or
                    // compile leaves it empty rather than keeping an earlier prepend.
                    AUTO_PREPEND = new IAST();
                    YASSCompiler c = new YASSCompiler();
                    IAST temp = c.compile(FileHelperFunctions.readFileAsString(prepend.getAbsolutePath()));

                    // Drop the main/start body from the prepended code. The search starts at the
                    // head node, so a main that is the first statement is dropped too.
                    IAST current = temp;
                    // Only the first matching main or start function is unlinked, since the loop
                    // stops after relinking; any later ones stay in the tree.
                    while (current.next != null) {
                        if (current.next.type == YASSByteCodes.FUNCTION && (current.next.id.equals("main") || current.next.id.equals("start"))) {
                            current.next = current.next.next;
                            break;
                        }

                        current = current.next;
                    }

                    // The trimmed tree replaces the empty placeholder only after compilation and
                    // trimming have both succeeded.
                    AUTO_PREPEND = temp;

                } catch (Exception ignored) {
                    System.err.println("File " + INSTALL_PATH + "/prepend.yass could not be successfully prepended.");
                }
            }
        }
    }

    /**
     * Ensure that the configuration directories are made and initialised properly.
     */
    static void makeConfigurationDirectories() {
        // Each folder is created only when missing. Failures are logged rather than thrown, so
        // startup continues with whatever could be made.
        File installPath = new File(INSTALL_PATH);
        if (!installPath.exists()) {
            if (!(installPath.mkdirs())) {
                log("Could not make the install path directory");
            }
        }

        File logs = new File(LOG_PATH);
        if (!logs.exists()) {
            if (!logs.mkdirs()) {
                log("Could not make the logs directory");
            }
        }

        File tmpPath = new File(INSTALL_PATH + "/tmp");
        if (!tmpPath.exists()) {
            if (!tmpPath.mkdirs()) {
                log("Could not make the tmp directory");
            }
        }

        File libs = new File(LIBRARY_IMPORT_DIRECTORY);
        if (!libs.exists()) {
            if (!libs.mkdirs()) {
                log("Could not make the libs directory");
            }
        }

        File transpilers = new File(TRANSPILERS_DIRECTORY);
        if (!transpilers.exists()) {
            if (!transpilers.mkdirs()) {
                log("Could not make the converts import directory");
            }
        }

        File sandbox = new File(SANDBOX_DIR);
        if (!sandbox.exists()) {
            if (!sandbox.mkdirs()) {
                log("Could not make the sandbox directory");
            }
        }

        File plugins = new File(PLUGIN_DIRECTORY);
        if (!plugins.exists()) {
            if (!plugins.mkdirs()) {
                log("Could not make the plugins directory");
            }
        }

        // The default files are written after the folders above exist and only when missing, so
        // files a user has edited are never overwritten.
        File config = new File(CONFIGURATION_PATH);
        if (!config.exists()) {
            writeDefaultProperties();
        }

        File baseSettings = new File(BASE_SETTINGS_PATH);
        if (!baseSettings.exists()) {
            createDefaultSettingsFile();
        }

        File constants = new File(INSTALL_PATH + "/constants.json");
        if (!constants.exists()) {
            writeDefaultConstants();
        }

        File aliases = new File(INSTALL_PATH + "/aliases.properties");
        if (!aliases.exists()) {
            writeDefaultAliases();
        }

        // Unlike the folders above, a failure to create the cache folder is not logged.
        File cache = new File(getCacheDirectory());

        if (!cache.exists()) {
            cache.mkdirs();
        }
    }
}
