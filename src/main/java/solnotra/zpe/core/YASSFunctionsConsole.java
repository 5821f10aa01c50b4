/*
 * Implements the console and program functions a script can call: exiting, writing to standard
 * output and error, reading a line, naming a value's type, reading back a serialised object,
 * speaking text, scheduling a function on a timer and starting another program. As in the other
 * function groups, each class passes its manual data to a category base class and overrides run,
 * and functions() hands one instance of each to the caller. ConsoleFunction sets mode to 1, and
 * deserialise and process_start raise permissionLevel to 4, which getManualEntry then reports.
 * File and process failures become ZPERuntimeException, except in speak, which turns them into a
 * false result.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.ProcessObject;
import solnotra.zpe.objects.ScheduledCommandObject;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Internal functions of the Console category (exit and the standard streams) and of the Program
 * category (types, objects, speech, scheduled functions and other programs).
 */
final class YASSFunctionsConsole {

    /**
     * Holds only nested classes and a static factory, so it is never instantiated.
     */
    private YASSFunctionsConsole() {
    }

    /**
     * Ten functions, freshly built on each call: exit through std_in take the Console category,
     * the rest the Program category.
     */
    static List<YASSFunctions> functions() {
        return List.of(new exit(), new std_new_line(), new std_err(), new std_out(), new std_in(),
                new type(), new deserialise(), new speak(), new schedule_function(), new process_start());
    }

    /**
     * Console functions cannot be overwritten by user functions.
     */
    abstract static class ConsoleFunction extends YASSFunctions {
        ConsoleFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("Console", parameters, returnType, minimumArguments, entry);
            // Set after super, replacing the default of 0 that getMode would otherwise report.
            mode = 1;
        }
    }

    abstract static class ProgramFunction extends YASSFunctions {
        /**
         * Leaves mode at 0, so unlike Console functions these may be overwritten by user
         * functions.
         */
        ProgramFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("Program", parameters, returnType, minimumArguments, entry);
        }
    }

    static final class exit extends ConsoleFunction {
        exit() {
            super("(number status = 0)", NONE, 0, "Stops the script. The status (default 0) becomes the exit status of the program.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) throws ExitHalt {
            // Stops by throwing rather than returning, so the halt travels up through the
            // interpreter; the status is cut to an int, e.g. 2.9 gives 2.
            throw new ExitHalt(a.length > 0 ? integer(a, 0) : 0);
        }
    }

    static final class std_new_line extends ConsoleFunction {
        std_new_line() {
            super("()", NONE, 0, "Prints a line break on the standard output.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Goes through the same print routine as std_out, so the line break lands on the same
            // output.
            ZPECore.print("");
            return ZPECore.UNDEFINED;
        }
    }

    static final class std_err extends ConsoleFunction {
        std_err() {
            super("(mixed value, ...)", NONE, 0, "Prints the values one after another on the standard error stream, followed by a line break.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Writes straight to System.err and ignores ALWAYS_BEAUTIFY_OUTPUT; a null argument
            // appears as the text null through StringBuilder.append.
            System.err.println(joined(a));
            return ZPECore.UNDEFINED;
        }
    }

    static final class std_out extends ConsoleFunction {
        std_out() {
            super("(mixed value, ...)", NONE, 0, "Prints the values one after another on the standard output, followed by a line break. "
                    + "With ALWAYS_BEAUTIFY_OUTPUT on, lists, maps and objects are printed beautified.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) throws ExitHalt, BreakPointHalt {
            StringBuilder out = new StringBuilder();
            for (ZPEType v : a) {
                // Strings are kept out of beautifying so they print as raw text, and null falls to
                // the plain branch, which prints null.
                if (ZPEInstance.ALWAYS_BEAUTIFY_OUTPUT && v != null && !(v instanceof ZPEString)) {
                    // beautify opens lists and maps on a new line; at the start of the output that
                    // line break is dropped.
                    String b = ZPEHelperFunctions.beautify(v, 0);
                    out.append(b.startsWith(System.lineSeparator()) ? b.substring(System.lineSeparator().length()) : b);
                } else {
                    out.append(v);
                }
            }
            // Values are joined with no separators, so std_out("a", 1) prints a directly followed
            // by the text of 1.
            ZPECore.print(out.toString());
            return ZPECore.UNDEFINED;
        }
    }

    static final class std_in extends ConsoleFunction {
        std_in() {
            super("(string prompt = \"\")", STRING, 0, "Prints the prompt, if one is given, on its own line, then reads one line from the standard input "
                    + "and returns it. At the end of the input the result is undefined.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Without a prompt an empty string is passed. A null from readLine marks the end of
            // the input and becomes undefined, so a script can tell an empty line from the end.
            String line = ZPECore.readLine(a.length > 0 ? text(a, 0) : "");
            return line == null ? ZPECore.UNDEFINED : str(line);
        }
    }

    static final class type extends ProgramFunction {
        type() {
            super("(mixed value)", STRING, 1, "Returns the type of the value: string, number, boolean, list, map, function, object, record, undefined or null.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // a[0] is present because minimumArguments is 1; the same helper names the types for
            // list_get_data_type.
            return str(ZPEHelperFunctions.getTypeString(a[0]));
        }
    }

    static final class deserialise extends ProgramFunction {

        /**
         * Only the engine's own classes and the basic Java ones may be read back from a file.
         */
        private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("solnotra.**;java.lang.*;java.util.*;java.math.*;!*");

        deserialise() {
            super("(string file)", OBJECT, 1, "Reads back an object that the object's serialise method wrote to the file and returns it as an object "
                    + "with the same name and public properties (objects inside it are read back too, and its methods run).");
            // Raised after super, so getManualEntry appends the required level to the entry.
            permissionLevel = 4;
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String file = text(a, 0);
            Object read;
            // The filter is set before readObject, so each class in the stream is checked while it
            // is read; the file is closed on both the normal and the error path.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                in.setObjectInputFilter(FILTER);
                read = in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // A missing file and a class the filter rejects both arrive here as IOException
                // and become a language error carrying the message.
                throw new ZPERuntimeException("The object in " + file + " could not be read: " + e.getMessage());
            }
            // Anything read back that is not a SerialisableObject is refused.
            if (read instanceof SerialisableObject s) {
                return toObject(s, runtime);
            }
            throw new ZPERuntimeException("The file " + file + " does not hold a serialised object.");
        }

        private static ZPEObject toObject(SerialisableObject s, ZPERuntimeEnvironment runtime) {
            // An object with an empty name accepts new properties; it is named once they are set.
            ZPEObject o = new ZPEObject(runtime, null, "");
            // Each stored variable becomes a property of type MIXED with PUBLIC access, whatever
            // access it had when written, with its value rebuilt by restore.
            for (Map.Entry<String, ZPEVariable> v : s.variables.entrySet()) {
                o.setProperty(v.getKey(), restore(v.getValue().getValue(), runtime), YASSByteCodes.PUBLIC, MIXED);
            }
            // Set only after all properties, since the empty name is what lets them be added.
            o.setId(s.name);
            return o;
        }

        /**
         * Walks nested lists and maps, rebuilding each with restored keys and elements, so objects
         * and functions at any depth become live values again; any other value is returned as it
         * is.
         */
        private static ZPEType restore(ZPEType v, ZPERuntimeEnvironment runtime) {
            if (v instanceof SerialisableObject s) {
                return toObject(s, runtime);
            } else if (v instanceof ZPEList l) {
                ZPEList out = new ZPEList();
                for (ZPEType e : l) {
                    out.add(restore(e, runtime));
                }
                return out;
            } else if (v instanceof ZPEMap m) {
                ZPEMap out = new ZPEMap();
                for (ZPEType k : m.keySet()) {
                    out.put(restore(k, runtime), restore(m.get(k), runtime));
                }
                return out;
            } else if (v instanceof IAST f) {
                // A function was written as {12, its name, its code}; a named function's code is its
                // own definition node. A method is bound to its object when it is called.
                return runtime.statements.buildFunction(f.id.isEmpty() ? f : f.left, null);
            }
            return v;
        }
    }

    static final class speak extends ProgramFunction {
        speak() {
            super("(string text)", BOOLEAN, 1, "Speaks the text aloud through the machine's speech program (espeak-ng). "
                    + "Returns true once it has been spoken, false if the speech program is missing or fails.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                // The text goes through standard input, so text starting with "-" is not taken as
                // an option.
                Process p = new ProcessBuilder("espeak-ng", "--stdin").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // Closing the stream ends the speech program's input, so it can finish the text
                // and exit and waitFor can return.
                try (OutputStream in = p.getOutputStream()) {
                    in.write(text(a, 0).getBytes(StandardCharsets.UTF_8));
                }
                // A non-zero exit status counts as failure.
                return bool(p.waitFor() == 0);
            } catch (IOException e) {
                // A failure to start, such as no speech program installed, is logged and returned
                // as false rather than raised.
                ZPECore.log("speak: " + e.getMessage());
                return bool(false);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so code further up can still
                // see the interrupt.
                Thread.currentThread().interrupt();
                return bool(false);
            }
        }
    }

    static final class schedule_function extends ProgramFunction {
        schedule_function() {
            super("(function f, number milliseconds, boolean repeat = false)", OBJECT, 2, "Runs the function f (without arguments) after the given "
                    + "number of milliseconds, or, with repeat true, every that many milliseconds. Returns a ScheduledCommand object "
                    + "whose interupt() method stops it.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // toFunction converts the argument; anything that does not yield a ZPEFunction is a
            // type error for argument 1.
            if (!(ZPEHelperFunctions.toFunction(a[0]) instanceof ZPEFunction f)) {
                throw new IncorrectDataTypeException("function", name(), "1");
            }
            // Negative delays become 0 and fractions are cut off, e.g. -5 runs at once and 2.7
            // waits 2 milliseconds.
            long delay = Math.max(0, (long) number(a, 1));
            boolean repeat = a.length > 2 && ZPEHelperFunctions.ToBoolean(a[2]);
            // Refused here because Timer.schedule throws IllegalArgumentException for a repeat
            // period that is not positive.
            if (repeat && delay == 0) {
                throw new ZPERuntimeException("A repeated function needs an interval of at least 1 millisecond.");
            }
            // Each call creates its own Timer, and with it its own background thread.
            Timer timer = new Timer("ZPE scheduled function");
            CronJob job = new CronJob(timer, f, !repeat);
            if (repeat) {
                timer.schedule(job, delay, delay);
            } else {
                timer.schedule(job, delay);
            }
            return new ScheduledCommandObject(runtime, null, job);
        }
    }

    static final class process_start extends ProgramFunction {
        process_start() {
            super("(string program, string argument, ...)", OBJECT, 1, "Starts the program with the given arguments; its output goes to the "
                    + "console. Returns a ProcessObject whose info() method describes the process and whose stop() method ends it.");
            permissionLevel = 4;
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            List<String> command = new ArrayList<>();
            // Each argument, the program name first, becomes one command word through
            // String.valueOf, so nothing is split on spaces or passed to a shell, and a null
            // argument becomes the word null.
            for (ZPEType v : a) {
                command.add(String.valueOf(v));
            }
            Process p;
            try {
                p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                // The child's standard input is closed at once, so a program that reads input sees
                // its end instead of waiting.
                p.getOutputStream().close();
            } catch (IOException e) {
                // command.get(0) exists because minimumArguments is 1.
                throw new ZPERuntimeException("The program " + command.get(0) + " could not be started: " + e.getMessage());
            }
            ProcessObject o = new ProcessObject(runtime, null);
            // The object keeps the process handle, which its info and stop methods use.
            o.setProcess(p);
            return o;
        }
    }
}
