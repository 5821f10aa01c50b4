/*
 * Drives the interactive interpreter by swapping System.in for prepared text and capturing
 * System.out and System.err in one buffer, then asserts on the exact prompt and output text.
 * capture() sets the static ZPEInstance flags the tests depend on, including an alias from str_len
 * to string_get_length that the manual test prints. restore() puts the streams back. Other tests
 * feed lines through runCodeInteractively and print manual entries through Manual. They also
 * interpret code that calls describe_code() and save a JLine history under the install path.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.impl.DumbTerminal;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;

/**
 * The interactive interpreter (plain-input path), its help mode and the manual, and describe_code().
 */
class YASSInteractiveInterpreterTest {

    /**
     * The real streams, kept so restore() can put them back after each test.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Both stdout and stderr write here, so error messages appear in the printed text in the order
     * they happen.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // pipedInputServesBothThePromptAndStdIn sets this to true to run the same kind of piped
        // input through the other path.
        ZPEInstance.INTERACTIVE_LINE_COMPLETION = false;
        ZPEInstance.SUPRESS_ERRORS = true;
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
        // This alias is what makes manualEntriesAndTheCommandList print str_len as an alias;
        // restore() sets the field back to null.
        Properties aliases = new Properties();
        aliases.put("str_len", "string_get_length");
        ZPEInstance.INTERNAL_ALIASES = aliases;
    }

    @AfterEach
    void restore() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
        ZPEInstance.INTERACTIVE_LINE_COMPLETION = true;
        ZPEInstance.INTERNAL_ALIASES = null;
    }

    private String printed() {
        // Turning the platform line separator into \n keeps the expected strings the same on every
        // OS.
        return printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /**
     * The input must be in place before the constructor runs, since building the session reads and
     * runs every line; the tests check the output right after it returns.
     */
    private YASSInteractiveInterpreter session(String lines) {
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        return new YASSInteractiveInterpreter();
    }

    @Test
    void linesShareTheGlobalScopeFlushForgetsVariablesAndHelpReturnsToThePrompt() {
        // Expected trace: the definition and the assignment print only a prompt, and twice($a)
        // prints 10. After -flush, $a prints undefined and $_ARGS an empty list, and the unknown
        // call prints an error. help() switches the prompt to "help >", where typing a name prints
        // its header. The first exit() leaves help mode and the second ends the session, so
        // "never" is not run.
        session("""
                function twice($x) return $x * 2 end function
                $a = 5
                std_out(twice($a))
                -flush
                std_out($a, $_ARGS)
                nope()
                help()
                twice
                exit()
                std_out("back")
                exit()
                std_out("never")
                """);
        String text = printed();
        assertTrue(text.startsWith("zpe > zpe > zpe > 10\nzpe > zpe > undefined[]\nzpe > Function nope does not exist.\n"), text);
        assertTrue(text.contains("help > twice ($x)\nhelp > You are now leaving"), text);
        assertTrue(text.endsWith("interpreter.\nzpe > back\nzpe > "), text);
        assertFalse(text.contains("never"));
    }

    @Test
    void aBreakpointListsOnlyTheVariablesOfTheCurrentLine() throws Exception {
        // With empty input the constructor returns at once, and the lines below run one by one
        // through runCodeInteractively on the same runtime.
        YASSInteractiveInterpreter repl = session("");
        // $z is set only inside f; the final assertion checks that this local never shows up in
        // the breakpoint listing.
        repl.runCodeInteractively("function f($y) $z = $y return nope($z) end function");
        // The call fails because nope does not exist.
        assertThrows(ZPERuntimeException.class, () -> repl.runCodeInteractively("f(1)"));
        repl.runCodeInteractively("$a = 1");
        // The hook runs after every statement; it stops the line once $b has been assigned.
        repl.RT.setTraverseAction(() -> {
            if (repl.RT.globalFunction.variableMap.containsKey("$b")) {
                ZPEHelperFunctions.throwBreakPointException(repl.RT);
            }
        });
        // Two statements are run together: the hook fires after $b = 2, so $c = 3 never runs and
        // the listing shows $a and $b.
        repl.runCodeInteractively("$b = 2\n$c = 3");
        String text = printed();
        assertTrue(text.contains("YASS Program Breakpoint: \n\n"), text);
        assertTrue(text.contains("$a [] -> 1\n") && text.contains("$b [] -> 2\n"), text);
        assertFalse(text.contains("$z") || text.contains("$c"), text);
    }

    @Test
    void manualEntriesAndTheCommandList() throws Exception {
        // A fresh runtime holds the user function dbl, whose doc comment becomes its manual
        // description.
        ZPERuntimeEnvironment rt = new ZPERuntimeEnvironment();
        ZPEKit.interpret(rt, "/**\n * Doubles a number\n */\nfunction dbl($x)\nreturn $x * 2\nend function",
                new ZPEType[0], false, Map.of(), false);
        // Three lookups are made, for an alias, a user function and an unknown name, and all print
        // into the same buffer in that order.
        Manual.getManualEntry(rt, "str_len");
        Manual.getManualEntry(rt, "dbl");
        Manual.getManualEntry(rt, "no_such_function");
        // The \s keeps the trailing space after the colon, which a text block would otherwise
        // strip.
        assertEquals("""
                str_len is an internal alias for string_get_length:\s
                string_get_length (string text) => number
                Returns the number of characters in the text.


                Minimum permission level: none
                Can be overwritten: Yes
                Function version 1.0


                dbl ($x)
                @description Doubles a number
                No manual entry found.
                """, printed());

        // Clears the manual output so the command list is checked on its own.
        printed.reset();
        Manual.printCommands();
        String text = printed();
        assertTrue(text.contains("\nZPE aliases\n\n  str_len => string_get_length;\n"), text);
        assertTrue(text.contains("ZPE functions (" + YASSPredefinedFunctions.getCommands().size() + " available):"), text);
        assertTrue(text.contains("\n  String functions\n\n"), text);
        assertTrue(text.contains("\n    string_get_length(string text)\n"), text);
        assertTrue(text.contains("\nImported native functions\n"), text);
    }

    @Test
    void describeCodeExplainsTheBodyOfTheReferencedFunction() throws Exception {
        // count is never called. describe_code describes only the body of the function held in $f,
        // and the native str_len held in $g describes as {native code}.
        ZPEType sentences = ZPEKit.interpret(new ZPERuntimeEnvironment(), """
                function count($n)
                  $total = $n * 2
                  while $total < 10
                    $total = $total + 1
                  end while
                  if $total >= 12
                    std_out("big", $total)
                  end if
                  for ($i = 0; $i < 3; $i++)
                    std_out($i)
                  end for
                  for $j = 1 to $n
                    $total = $total - $j
                  end for
                  return $total
                end function
                $f = count
                $unused = 1
                $g = str_len
                return [$f->describe_code(), $g->describe_code()]
                """, new ZPEType[0], false, Map.of(), false);
        // Each statement of count's body gives one sentence, in order; the return statement adds
        // none.
        assertEquals("[[assigns $n × 2 to the $total variable, "
                + "while $total is less than 10 the program assigns $total + 1 to the $total variable"
                + " and then repeats this as long as the original condition holds., "
                + "checks if $total is greater than or equal to 12 and if it is the program calls the function 'std_out'"
                + " with the actual parameters being passed in as ['big' and $total], "
                + "loops incrementing $i on each pass of the loop, the program then calls the function 'std_out'"
                + " with the actual parameters being passed in as [$i], repeating this 3 times, "
                + "the program loops until the local for loop variable, $j, which is initially set to 1, becomes $n"
                + " repeating the following code: assigns $total - $j to the $total variable. ], {native code}]",
                sentences.toString());
    }

    @Test
    void pipedInputServesBothThePromptAndStdIn() {
        // With completion on, the same piped text must feed both the prompt and std_in: the line
        // Ann is consumed by std_in() and never run as code.
        ZPEInstance.INTERACTIVE_LINE_COMPLETION = true;
        // The preemptive timeout fails the test, rather than letting it hang, if the session waits
        // for input that never arrives.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> session("$n = std_in()\nAnn\nstd_out(\"hi \", $n)\nstd_out(2)\n"));
        assertEquals("zpe > zpe > hi Ann\nzpe > 2\nzpe > ", printed());
    }

    @Test
    void savedHistoryKeepsTheNewestLine() throws Exception {
        // A dumb terminal over empty streams gives a LineReader without a real console.
        LineReader reader = LineReaderBuilder.builder()
                .terminal(new DumbTerminal(InputStream.nullInputStream(), OutputStream.nullOutputStream())).build();
        reader.getHistory().add("echo(1)");
        reader.getHistory().add("echo(2)");
        // The history file is written under the install path, oldest line first, with no newline
        // after the newest line.
        ZPEHelperFunctions.saveHistory(reader, "history.txt");
        assertEquals("echo(1)\necho(2)", Files.readString(Path.of(ZPEInstance.getInstallPath(), "history.txt")));
    }
}
