/*
 * Tests the YASS front end. YASSUnfold.explain turns statements into English sentences, and
 * YASSCompiler.compile reports syntax errors and unbound variables with a line number.
 * ZPEKit.interpret runs a whole program. setUp saves two static ZPEInstance flags and turns off
 * the compile-complete message, and tearDown writes both flags back. This matters because one test
 * changes ALLOW_UNBOUND_VARIABLES, and these statics are shared by every test in the same JVM.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.interfaces.ZPEType;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class YASSCompilerTest {

    /**
     * Saved copies of the static flags, so each test ends with whatever the JVM had before it
     * began.
     */
    private boolean showMessage;
    private boolean unbound;

    @BeforeEach
    void setUp() {
        showMessage = ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE;
        unbound = ZPEInstance.ALLOW_UNBOUND_VARIABLES;
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
    }

    @AfterEach
    void tearDown() {
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = showMessage;
        ZPEInstance.ALLOW_UNBOUND_VARIABLES = unbound;
    }

    @Test
    void explainsFunctionIfWhileForAndAssignment() throws CompileException {
        String code = """
            // brackets keep the precedence: 2 - (3 * 4) + 1
            function add($x, number $y) : number
              return $x + $y
            end function
            $a = 2 - 3 * 4 + 1
            if ($a > 1)
              std_out("big")
            else
              std_out("small")
            end if
            while $a < 10
              $a++
            end while
            for ($i = 0; $i < 3; $i++)
              std_out($i)
            end for
            """;
        // The result holds one sentence per top-level statement: function, assignment, if, while
        // and for. The source comment line yields no sentence.
        List<String> explained = new YASSUnfold().explain(code);

        // Multiplication appears as × and the precedence the source implied is written out with
        // brackets.
        assertEquals(List.of(
            "defines a new function called 'add' that defines formal parameters to it as [$x and $y] that when called it: . ",
            "assigns 2 - (3 × 4) + 1 to the $a variable",
            "checks if $a is greater than 1 and if it is the program calls the function 'std_out' with the actual parameters being passed in as ['big']",
            "while $a is less than 10 the program  and then repeats this as long as the original condition holds.",
            "loops incrementing $i on each pass of the loop, the program then calls the function 'std_out' with the actual parameters being passed in as [$i], repeating this 3 times"),
            explained);
    }

    @Test
    void syntaxErrorGivesLineAndWhatWasExpected() {
        CompileException e = assertThrows(CompileException.class,
            () -> new YASSCompiler().compile("$a = 1\nif $a == 1\n  $a = 2\n"));
        assertEquals("Line 4: expected 'end if' but found the end of the code.", e.getMessage());
    }

    @Test
    void unboundVariableIsRefusedWhenTheSettingForbidsIt() {
        // Only this test turns unbound variables off; tearDown restores the earlier value.
        ZPEInstance.ALLOW_UNBOUND_VARIABLES = false;
        CompileException e = assertThrows(CompileException.class,
            () -> new YASSCompiler().compile("$a = 1\n$b = $a + $c\n"));
        assertTrue(e.getMessage().startsWith("Line 2: the variable $c"), e.getMessage());
    }

    @Test
    void compiledProgramRunsWithAlgebraicPrecedence() throws Exception {
        String code = """
            function area(number $w, number $h) : number
              return $w * $h
            end function
            $n = 2 - 3 * 4 + 1
            return "${area(2, 3)} and ${$n ^ 2 / 3}"
            """;
        // Each ${...} part is interpolated. area(2, 3) gives 6. $n is 2 - 12 + 1 = -9, so $n ^ 2 /
        // 3 is 81 / 3 = 27, which shows that ^ binds tighter than / and acts on -9 as a whole.
        ZPEType result = ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[0], false, null, false);
        assertEquals("6 and 27", result.toString());
    }
}
