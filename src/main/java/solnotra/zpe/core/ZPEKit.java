package solnotra.zpe.core;

import solnotra.zpe.editor.CodeEditorView;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;

import javax.swing.text.SimpleAttributeSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The embedding API: compile and run YASS code in a runtime, check and explain code, and list the
 * language's keywords and functions.
 */
public class ZPEKit {

    /**
     * The spellings of the YASS keywords, types and literals highlighted by editors.
     */
    private static final String[] KEYWORDS = {
        "function", "end", "if", "else", "while", "for", "to", "return", "break", "goto", "module",
        "structure", "record", "inherits", "static", "private", "public", "global", "try", "catch",
        "throw", "import", "include", "and", "or", "not", "this", "true", "false", "null", "undefined",
        "mixed", "string", "number", "boolean", "list", "map", "object",
    };

    /**
     * Compiles code and runs it in the runtime.
     *
     * @param runtime       the runtime to run in; its globals persist between calls
     * @param code          the YASS code
     * @param arguments     the program arguments ($_ARGS, and the argument of main)
     * @param prepend       whether the AUTO_PREPEND code runs first
     * @param variables     values bound as global variables before the run (a missing $ is added)
     * @param runEntryPoint whether a main (or start) function is run after the top-level code
     * @return what main returned, or what a top-level return gave
     */
    public static ZPEType interpret(ZPERuntimeEnvironment runtime, String code, ZPEType[] arguments, boolean prepend,
                                    Map<String, ZPEType> variables, boolean runEntryPoint) throws CompileException, BreakPointHalt, ExitHalt {
        if (!ZPECore.IGNORE_STARTUP) {
            runtime.runStartup();
        }
        if (arguments == null) {
            arguments = new ZPEType[0];
        }
        // Compiling before the arguments and variables are set means a CompileException leaves
        // them unchanged.
        IAST head = new YASSCompiler().compile(code);
        if (prepend && ZPEInstance.AUTO_PREPEND != null) {
            // A copy, so the shared prepended tree is never linked to one program's code.
            IAST prepended = IAST.copy(ZPEInstance.AUTO_PREPEND);
            IAST.getLast(prepended).next = head.next;
            head.next = prepended;
        }
        runtime.scriptArguments = arguments;
        runtime.addSystemVariable();
        if (variables != null) {
            for (Map.Entry<String, ZPEType> v : variables.entrySet()) {
                // "name" and "$name" bind the same global.
                String name = v.getKey().startsWith("$") ? v.getKey() : "$" + v.getKey();
                runtime.addGlobalVariable(name, v.getValue(), YASSByteCodes.PUBLIC, YASSByteCodes.MIXED);
            }
        }
        // Frames above this depth belong to this call and are popped if it fails, so the runtime
        // can be used again.
        int depth = runtime.callStack.get().size();
        try {
            runtime.globalFunction.code = head;
            ZPEType result = runtime.globalFunction.run();
            if (runEntryPoint) {
                // main is preferred over start when both exist.
                ZPEFunction entry = runtime.globalFunction.functionMap.get("main");
                if (entry == null) {
                    entry = runtime.globalFunction.functionMap.get("start");
                }
                if (entry != null) {
                    ZPEList list = new ZPEList();
                    for (ZPEType a : arguments) {
                        list.add(a);
                    }
                    // The arguments are passed as one list, and only if the entry function
                    // declares parameters.
                    result = runtime.runFunction(entry, entry.parameterNames.isEmpty() ? new ZPEType[0] : new ZPEType[]{list});
                }
            }
            return result;
        } catch (ZPERuntimeException e) {
            while (runtime.callStack.get().size() > depth) {
                runtime.callStack.get().pop();
            }
            throw e;
        }
    }

    /**
     * @return true when the code compiles
     * @throws CompileException with the compiler's message when it does not
     */
    public static boolean validateCode(String code) throws CompileException {
        // compile throws on failure, so false is not expected in practice.
        return new YASSCompiler().compile(code) != null;
    }

    /**
     * Explains code in English, one sentence per line.
     */
    public static String explainCode(String code) throws CompileException {
        return String.join(System.lineSeparator(), new YASSUnfold().explain(code));
    }

    /**
     * The words an editor highlights, mapped to the CodeEditorView styles: keywords, types,
     * booleans, special values, built-in functions and aliases, and built-in structures.
     */
    public static HashMap<String, SimpleAttributeSet> getKeywordSet() {
        HashMap<String, SimpleAttributeSet> set = new HashMap<>();
        // Later puts override earlier ones, so a keyword that is also a function or structure name
        // gets the keyword style.
        for (String command : getAllCommands()) {
            set.put(command, CodeEditorView.DEFAULT_PREDEFINED_FUNCTION);
        }
        for (String alias : getAllAliases()) {
            set.put(alias, CodeEditorView.DEFAULT_PREDEFINED_FUNCTION);
        }
        for (String structure : ZPERuntimeEnvironment.builtInStructures().keySet()) {
            set.put(structure, CodeEditorView.DEFAULT_SPECIAL);
        }
        YASSByteCodes codes = new YASSByteCodes();
        for (String word : KEYWORDS) {
            byte code = codes.stringToByteCode(word);
            // Relies on the type codes from MIXED to OBJECT forming one contiguous range.
            if (code >= YASSByteCodes.MIXED && code <= YASSByteCodes.OBJECT) {
                set.put(word, CodeEditorView.DEFAULT_TYPE);
            } else if (code == YASSByteCodes.BOOLEAN_LITERAL) {
                set.put(word, CodeEditorView.DEFAULT_BOOLEAN);
            } else if (code == YASSByteCodes.UNDEFINED || code == YASSByteCodes.NULL || code == YASSByteCodes.THIS) {
                set.put(word, CodeEditorView.DEFAULT_SPECIAL);
            } else if (code != YASSByteCodes.NAME && code != YASSByteCodes.UNKNOWN) {
                set.put(word, CodeEditorView.DEFAULT_KEYWORD);
            }
        }
        return set;
    }

    /**
     * The names of the built-in functions and of the imported plug-in functions.
     */
    public static Collection<String> getAllCommands() {
        // Built-in functions come first, in category order, and duplicate plug-in names are
        // dropped.
        Collection<String> commands = new LinkedHashSet<>(YASSPredefinedFunctions.getCommands());
        commands.addAll(ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet());
        return commands;
    }

    public static Collection<String> getAllAliases() {
        // A copy, because the alias view is rebuilt from the properties each time it is read.
        return new ArrayList<>(YASSPredefinedFunctions.internalAliases.keySet());
    }

    /**
     * The global scope of a runtime, where its global variables live.
     */
    public static ZPEFunction getGlobalFunction(ZPERuntimeEnvironment runtime) {
        return runtime.globalFunction;
    }

    public static void setDebugging(boolean debugging) {
        ZPEInstance.DEBUGGING = debugging;
    }
}
