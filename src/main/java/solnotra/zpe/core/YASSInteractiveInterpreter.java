/*
 * Runs an interactive read-eval-print session for YASS, and the whole session happens inside the
 * constructor. When line completion is enabled and a console exists, it builds a JLine terminal
 * and reader. The reader completes every command and alias and keeps its history in history.txt.
 * Otherwise it prints its own prompt and reads plain lines from ZPECore's standard input. Each
 * line is either a directive (-clear, -flush, help()) or YASS code, which runCodeInteractively
 * compiles and runs against one shared runtime. Each run passes its compiler's global function on
 * to the next line, so declarations carry over between lines. ZPEInstance.INTERACTIVE stays true
 * until the loop ends.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.completer.StringsCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * A class that handles interactive interpretation of YASS programs.
 */
public class YASSInteractiveInterpreter {
    
    /**
     * Creates a new instance of the interactive intepreter.
     */
    public YASSInteractiveInterpreter() {
        // Completion is optional. If anything below throws, or there is no console (piped input),
        // reader stays null and the loop falls back to plain System.in with a printed prompt, read
        // through the same reader as std_in.
        Terminal terminal = null;
        LineReader reader = null;
        // Completion is attempted only when the flag is on and System.console() is non-null, which
        // is the case when input is an interactive console.
        if (ZPEInstance.INTERACTIVE_LINE_COMPLETION && System.console() != null) {
            try {

                int i = 0;
                // The array is sized for commands plus aliases, and the shared index i makes the
                // alias loop continue where the command loop stopped.
                String[] funcs = new String[ZPEKit.getAllCommands().size() + ZPEKit.getAllAliases().size()];
                for (var cmd : ZPEKit.getAllCommands()) {
                    funcs[i] = cmd;
                    i++;
                }

                for (var cmd : ZPEKit.getAllAliases()) {
                    funcs[i] = cmd;
                    i++;
                }

                terminal = TerminalBuilder.terminal();
                reader = LineReaderBuilder.builder()
                        .terminal(terminal)
                        .completer(new StringsCompleter(funcs))
                        .expander(null)
                        .build();

                // This has its own try so that a history read failure leaves the already built
                // reader in use instead of falling back to plain input.
                try {
                    ZPEHelperFunctions.readHistory(reader, "history.txt");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String currentLine = "";
        
        in = ZPECore.standardInput();
        
        // Only the tail node of the prepended chain is kept, so that every run can splice the
        // line's own statements after it.
        if (ZPEInstance.AUTO_PREPEND != null) {
            prependedFileLast = IAST.getLast(ZPEInstance.AUTO_PREPEND);
        }

        ZPEInstance.INTERACTIVE = true;
        if (reader == null) {
            // The prompt is printed by hand only without a reader, because readLine prints the
            // prompt it is given.
            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
        }

        try {
            if (reader != null) {
                // The return value of readLine is ignored, and the text is taken from the parsed
                // line the reader has just produced.
                reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
                currentLine = reader.getParsedLine().line();
            }
            else {
                currentLine = in.readLine();
            }

            // exit() must match exactly, because the directives below are trimmed but this test is
            // not. For example, " exit()" reaches the default branch and is compiled as code.
            while (currentLine != null && !currentLine.equals("exit()")) {
                if (reader != null) {
                    // Every line that reaches here is added to history, and the history file is
                    // saved again after each line, so a killed session keeps its lines.
                    reader.getHistory().add(currentLine);
                    ZPEHelperFunctions.saveHistory(reader, "history.txt");
                }
                switch (currentLine.trim()) {
                    case "-clear" -> {
                        ZPEHelperFunctions.clearScreen();
                        if (reader == null) {
                            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
                        }
                    }
                    case "-flush" -> {
                        // -flush empties the global variable map and then restores the system
                        // variables, so built-in values survive the flush.
                        RT.globalFunction.variableMap.clear();
                        RT.addSystemVariable();
                        if (reader == null) {
                            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
                        }
                    }
                    case "help()" -> {
                        openHelp(reader);
                        if (reader == null) {
                            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
                        }
                    }
                    default -> {
                        try {
                            // The prompt is reprinted only after a successful run, and the catch
                            // below reprints it after a failure.
                            runCodeInteractively(currentLine);
                            if (reader == null) {
                                ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
                            }
                        } catch (Exception e) {
                            // An out-of-range index from compiling or running a line is reported
                            // as an unclosed string or expression rather than with its own
                            // message.
                            if (e instanceof IndexOutOfBoundsException) {
                                ZPECore.printError("Unclosed expression. Check that strings have been properly closed.", reader);
                            } else {
                                ZPECore.printError(e.getMessage(), reader);
                            }
                            HelperFunctions.delay(200);
                            if (reader == null) {
                                ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "), true);
                            }
                        }
                    }
                }

                if (reader != null) {
                    reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("zpe > "));
                    currentLine = reader.getParsedLine().line();
                } else {
                    currentLine = in.readLine();
                }
            }
        }
        catch (UserInterruptException uie) {
            // A CTRL+C was sent.
            System.err.println(ZPEHelperFunctions.setConsoleEffectToRed("Interrupt request fired."));
            // Ctrl+C ends the whole process at this point, so INTERACTIVE is not reset and the
            // terminal is not closed.
            System.exit(0);
        }
        catch (EndOfFileException eof) {
            // A CTRL+D ends the session.
        }
        catch (Exception ex) {
            // Any other exception ends the loop, but control still falls through to the cleanup
            // below.
            ex.printStackTrace();
        }
        // Cleanup runs after exit(), end of input, Ctrl+D or an unexpected exception.
        ZPEInstance.INTERACTIVE = false;
        if (terminal != null) {
            try {
                terminal.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Compiles and runs one line. A fresh compiler is seeded with the previous line's global
     * function, so names declared earlier are known while compiling. Compile and runtime
     * exceptions propagate to the loop. Because they skip the last statement, interactiveGlobal
     * then keeps its earlier reference.
     */
    void runCodeInteractively(String code) throws CompileException, ZPERuntimeException {
        YASSCompiler c = new YASSCompiler();
        
        if(interactiveGlobal != null) {
            c.global = interactiveGlobal;
        }
        
        // The returned root is a head node, and its next field holds the line's first statement.
        IAST rootNode = c.compile(code);
        
        RT.globalFunction.code = rootNode;
        
        // The prepended chain is inserted between the root and the line's statements. For a line
        // "x = 1", the chain becomes root, then the prepended statements up to prependedFileLast,
        // then "x = 1", so the prepended code runs before every line.
        if (ZPEInstance.AUTO_PREPEND != null) {
            prependedFileLast.next = rootNode.next;
            rootNode.next = ZPEInstance.AUTO_PREPEND;
        }
        
        // System variables are added again before every run.
        RT.addSystemVariable();
        // A line starts at the top level: frames left by an earlier line's error or breakpoint go.
        RT.callStack.get().clear();
        
        try {
            RT.globalFunction.run();
            
        } catch (ExitHalt e) {
            // The halt message is parsed as the process exit status.
            System.exit(HelperFunctions.stringToInteger(e.getMessage()));
        } catch (BreakPointHalt e) {
            // A breakpoint prints each variable with the name of the function that owns it and its
            // value. It then returns normally, so the compiler's global is still kept below.
            System.out.println("YASS Program Breakpoint: ");
            System.out.println();
            
            Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(RT);
            for (String s : vars.keySet()) {
                System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
            }
        } catch (IncorrectDataTypeException | InternalException ex) {
            // Wrapping in an unchecked exception lets these escape without changing the signature.
            // The loop prints the wrapper's message, which is the cause's toString().
            throw new RuntimeException(ex);
        }
        
        // This is reached only after a run that did not throw, and it makes this line's
        // declarations visible to the next line.
        interactiveGlobal = c.global;
    }
    
    /**
     * Runs a nested help prompt until a line equal to exit() is entered. "-commands" lists every
     * command, and any other trimmed text is looked up as a manual entry using the session
     * runtime. With a reader, Ctrl+D or Ctrl+C is not caught here and ends the whole interactive
     * session in the constructor's handlers.
     */
    void openHelp(LineReader reader) {
        ZPECore.print("Welcome to ZPE 1.13! This is the built-in help facility.");
        ZPECore.print("From here you can enter the name of any predefined function within this version of ZPE,"
                + " or the name of any library function that has been imported. For a full list of all of these"
                + " functions, type -commands.");
        ZPECore.print();
        ZPECore.print("It is fully recommended that you visit the online documentation on the Internet at https://www.docs.example/projects/zpe/documentation/"
                + " before using ZPE/YASS.");
        ZPECore.print();
        ZPECore.print("You may type 'exit()' at any time to leave this interactive help program and return to the main"
                + " interactive interpreter.");

        String currentLine = "";
        
        while (!currentLine.equals("exit()")) {
            try {
                if (reader != null) {
                    currentLine = reader.readLine(ZPEHelperFunctions.setConsoleEffectToGreen("help > "));
                } else {
                    ZPECore.print(ZPEHelperFunctions.setConsoleEffectToGreen("help > "), true);
                    // End of input leaves help as "exit()" does.
                    currentLine = Objects.requireNonNullElse(in.readLine(), "exit()");
                }
                // exit() is checked before lookup so that it is never treated as a manual entry.
                if (!currentLine.equals("exit()")) {
                    if (currentLine.trim().equals("-commands")) {
                        Manual.printCommands();
                    }
                    else {
                        Manual.getManualEntry(RT, currentLine.trim());
                    }
                }
            } catch (IOException e) {
                // An I/O error is logged and the help loop continues reading.
                ZPECore.log("Error in help in interactive intepreter. " + e.getMessage());
            }
        }
        ZPECore.print("You are now leaving the interactive help program and will return to the main interactive interpreter.");
    }
    
    /**
     * Null until the first line that runs without throwing, so the first line compiles with a
     * fresh global.
     */
    YASSCompiler.CompilerFunction interactiveGlobal = null;
    /**
     * One runtime serves the whole session, and its global function is given new code for each
     * line.
     */
    ZPERuntimeEnvironment RT = new ZPERuntimeEnvironment();
    /**
     * Set only when AUTO_PREPEND is non-null, and used only under that same condition.
     */
    IAST prependedFileLast;
    /**
     * The plain input (used when no terminal is built): ZPECore's reader, shared by the prompt, help
     * mode and the scripts' own input so that none loses lines another has buffered.
     */
    BufferedReader in;
}
