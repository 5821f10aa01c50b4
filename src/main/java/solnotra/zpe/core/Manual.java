/*
 * Looks up a function by name and prints its manual entry to the console, or prints a list of
 * every alias, built-in command and imported native function. The two-argument getManualEntry
 * tries the environment's internal functions first, which come back either as a Class implementing
 * ZPEInternalFunction or as a ZPECustomFunction instance. If neither kind is found, it falls back
 * to the global function's functionMap of script-defined functions. printCommands runs startup on
 * a new environment before it reads the registries.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEInternalFunction;

import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Used for common manual functionality
 */
class Manual {

    /**
     * Returns a string value for a given YASSType
     *
     * @param type The type
     * @return A string
     */
    private static String translateReturnTypeToString(byte type) {
        // Only the seven listed type codes get their own name; any other code prints as "mixed".
        return switch (type) {
            case NULL -> "null";
            case STRING -> "string";
            case NUMBER -> "number";
            case LIST -> "list";
            case MAP -> "associative_array";
            case FUNCTION_TYPE -> "function";
            case BOOLEAN -> "boolean";
            default -> "mixed";
        };
    }

    /**
     * Gets the manual entry for an internal or custom function
     *
     * @param entry The method or keyword to be searched for
     */
    public static void getManualEntry(String entry) {
        // Delegates with a newly built environment instead of an existing one.
        getManualEntry(new ZPERuntimeEnvironment(5), entry);
    }

    /**
     * Gets the manual entry for an internal or custom function
     *
     * @param environment the runtime environment
     * @param entry       The method or keyword to be searched for
     */
    public static void getManualEntry(ZPERuntimeEnvironment environment, String entry) {

        // A non-null result that is neither a Class nor a ZPECustomFunction prints nothing, and so
        // does a Class that does not implement ZPEInternalFunction.
        Object function = environment.getInternalFunction(entry);
        if (function != null) {
            if (function instanceof Class c) {

                if (ZPEInternalFunction.class.isAssignableFrom(c)) {
                    // This unchecked cast rests on the isAssignableFrom test just above.
                    Class<? extends ZPEInternalFunction> fn = (Class<? extends ZPEInternalFunction>) c;
                    String alias = YASSPredefinedFunctions.internalAliases.get(entry);
                    // The alias line appears only when the entry is itself a key in
                    // internalAliases.
                    if (YASSPredefinedFunctions.internalAliases.containsKey(entry)) {
                        ZPECore.print(ZPEHelperFunctions.setConsoleEffectToCyan(entry + " is an internal alias for " + alias + ": "));
                    }
                    // The output is the header and the return type name joined by "=>", for
                    // example "header => number".
                    ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(YASSPredefinedFunctions.getManualHeader(fn) + " => " + translateReturnTypeToString(YASSPredefinedFunctions.getReturnType(fn))));

                    ZPECore.print(YASSPredefinedFunctions.getManualEntry(fn));
                    ZPECore.print();
                    int per = YASSPredefinedFunctions.requiredPermissionLevels(fn);
                    // A level of 0 prints as "none", and any other level prints as its number.
                    if (per == 0) {
                        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("Minimum permission level: none"));
                    } else {
                        ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("Minimum permission level: " + per));
                    }
                    // Only mode 1 is reported as not overwritable; every other mode prints "Yes".
                    ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("Can be overwritten: " + (YASSPredefinedFunctions.getMode(fn) == 1 ? "No" : "Yes")));
                    ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("Function version " + YASSPredefinedFunctions.getVersion(fn)));
                    ZPECore.print();
                }
            } else if (function instanceof ZPECustomFunction fn) {

                String alias = YASSPredefinedFunctions.internalAliases.get(entry);
                if (YASSPredefinedFunctions.internalAliases.containsKey(entry)) {
                    ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen(entry + " is an internal alias for " + alias + ": "));
                }
                // Custom functions use "->" instead of "=>" and print no overwrite or version
                // lines.
                ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen(fn.getManualHeader() + " -> " + translateReturnTypeToString(fn.getReturnType())));

                ZPECore.print(fn.getManualEntry());
                int per = fn.getRequiredPermissionLevel();
                if (per == 0) {
                    ZPECore.print("Minimum permission level: none");
                } else {
                    ZPECore.print("Minimum permission level: " + per);
                }
            }

        } else {

            // This fallback covers functions declared in the script and stored in the global
            // function's map.
            if (environment.globalFunction.functionMap.containsKey(entry)) {
                ZPEFunction fn = environment.globalFunction.functionMap.get(entry);

                StringBuilder params = new StringBuilder();
                // The comma goes after every name except the last, so [a, b, c] gives "(a, b, c)"
                // and an empty list gives "()".
                for (int i = 0; i < fn.parameterNames.size(); i++) {
                    String param = fn.parameterNames.get(i);
                    if (i == fn.parameterNames.size() - 1) {
                        params.append(param);
                    } else {
                        params.append(param).append(", ");
                    }
                }

                // The signature is printed once, also for a function without documentation.
                ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen(entry + " (" + params + ")"));
                if (fn.documentation != null) {

                    // Each documentation entry is printed as @key text, with one pair of
                    // surrounding quotes removed from the text.
                    HashMap<String, String> documentation = (HashMap<String, String>) fn.documentation;


                    // Entries appear in HashMap iteration order, which need not match the order
                    // they were declared in.
                    for (String key : documentation.keySet()) {
                        String doc = documentation.get(key);
                        if (doc.startsWith("\"") && doc.endsWith("\"")) doc = doc.substring(1, doc.length() - 1);
                        ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("@" + key + " " + doc));

                    }
                }
            } else {
                ZPECore.print("No manual entry found.");
            }
        }

    }

    /**
     * Prints a list of all of the built-in commands
     */
    public static void printCommands() {


        // A startup failure is rethrown as an unchecked RuntimeException, so printCommands
        // declares no checked exception.
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
        try {
            environment.runStartup();
        } catch (ZPERuntimeException e){
            throw new RuntimeException(e);
        }

        ZPECore.print("");
        ZPECore.print("ZPE aliases");
        ZPECore.print("");
        for (String key : YASSPredefinedFunctions.internalAliases.keySet()) {
            ZPECore.print("  " + key + " => " + YASSPredefinedFunctions.internalAliases.get(key) + ";");
        }
        ZPECore.print("");
        ZPECore.print("");
        ZPECore.print("ZPE functions (" + (ZPEInstance.BUILT_IN_COMMANDS.getCommandCount()) + " available):");
        ZPECore.print("");
        // A heading is printed each time the category changes from the previous command's.
        // Grouping therefore relies on getCommands returning commands of one category next to each
        // other, and starting from "" forces a heading before the first command.
        String lastCategory = "";
        for (String command : YASSPredefinedFunctions.getCommands()) {
            Class<? extends ZPEInternalFunction> func = YASSPredefinedFunctions.getInternalMethod(command);
            String permission_level = "" + YASSPredefinedFunctions.requiredPermissionLevels(func);
            if (!lastCategory.equals(YASSPredefinedFunctions.getCategory(func))) {
                lastCategory = YASSPredefinedFunctions.getCategory(func);
                System.out.println();
                System.out.println("  " + lastCategory + " functions");
                System.out.println();
            }


            // This strips the command name and its following space from the header, so for command
            // "foo" a header "foo (x)" prints as "foo(x)".
            String header = YASSPredefinedFunctions.getManualHeader(func).replace(command + " ", "");

            ZPECore.print("    " + command + header);
        }
        ZPECore.print("");
        ZPECore.print("");
        ZPECore.print("Imported native functions");
        ZPECore.print("");
        // Lists only the keys of the imported command map, with no headers or permissions.
        for (String name : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet()) {
            ZPECore.print("  " + name);
        }
        ZPECore.print("");
        ZPECore.print("");
    }
}
