/*
 * Runs small ZPE scripts end to end through ZPEKit.interpret and asserts on what they print,
 * return or throw. Before each test, capture redirects System.out and System.err into byte buffers
 * and sets the static ZPEInstance switches, so every run starts with base-0 indexing, no index
 * safety and suppressed errors unless the test changes them. Because those switches are static, a
 * test that flips one relies on the next capture or on restore to set it again. A few tests call
 * runtime methods directly, run a script file through ZPE.runScript, or start a separate JVM.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.editor.CodeEditorView;
import solnotra.zpe.exceptions.ArgumentException;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.types.ZPETuple;

class ZPERuntimeTest {

    /**
     * The real console streams, kept so restore can put them back after each test swaps in the
     * buffers.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * Collect everything the scripts print to standard output and error; neither buffer is cleared
     * between runs inside one test, so later reads include earlier output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /**
     * Autoflush with UTF-8 so the buffers hold each line as soon as it is printed; the switches
     * below are static, so each gets one known value before every test.
     */
    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
        ZPEInstance.OPTION_BASE_1 = false;
        ZPEInstance.INDEX_SAFETY = false;
        ZPEInstance.SUPRESS_ERRORS = true;
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
    }

    /**
     * Puts the console streams back and sets the shared switches that tests change; INDEX_SAFETY
     * is left alone here because capture sets it again before the next test.
     */
    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
        ZPEInstance.OPTION_BASE_1 = true;
        ZPEInstance.SUPRESS_ERRORS = true;
        // DISABLED_OBJECTS and AUTO_PREPEND are set by runsPrependedCodeAndRefusesDisabledObjects
        // and would otherwise carry into later tests.
        ZPEInstance.DISABLED_OBJECTS = new String[0];
        ZPEInstance.AUTO_PREPEND = null;
    }

    /**
     * Interprets the code in a fresh runtime environment with no arguments and no bound variables,
     * then returns the whole buffer with platform line separators turned into \n so expected
     * strings match on any system; a second call in the same test also returns the first call's
     * output.
     */
    private String run(String code) throws Exception {
        ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[0], false, Map.of(), true);
        return printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /**
     * One script covers main, a module call, recursion, a for loop, list and map indexing, and a
     * subclass whose constructor sets an inherited field. The loop gives 1+2+3+4 = 10, fact(5)
     * gives 120, and $l[1] hits the second element because indexes start at 0 here; main's line is
     * expected last, after the top-level statements.
     */
    @Test
    void runsFunctionsLoopsCollectionsStructuresModulesAndMain() throws Exception {
        String output = run("""
                function main()
                  std_out("main ", maths~square(3))
                end function
                module maths
                  function square($x)
                    return $x * $x
                  end function
                end module
                function fact($n)
                  if $n <= 1
                    return 1
                  end if
                  return $n * fact($n - 1)
                end function
                structure Animal
                  public $name = "animal"
                  public function speak()
                    return $name & " speaks"
                  end function
                end structure
                structure Dog inherits Animal
                  public function _construct($n)
                    this->$name = $n
                  end function
                end structure
                $total = 0
                for $i = 1 to 4
                  $total = $total + $i
                end for
                $l = [1, 2, 3]
                $l[1] = 10
                $m = ["a" => 1, "b" => 2]
                std_out($total, " ", fact(5), " ", $l, " ", $m["b"], " ", Dog("rex")->speak())
                """);
        assertEquals("10 120 [1, 10, 3] 2 rex speaks\nmain 9\n", output);
    }

    /**
     * Records take missing fields from their defaults, so Person("ann") keeps age 3 until it is
     * set to 40; twice(inc, 4) passes a function by name, giving (4+1)*2 = 10; append changes $s
     * in place, so it prints abc and then its length 3.
     */
    @Test
    void runsRecordsTuplesExceptionsReferencesAndStringMethods() throws Exception {
        String output = run("""
                record structure Person {string name = "nobody", number age = 3}
                $p = Person("ann")
                $p.age = 40
                $t = (1, "x")
                try
                  throw Exception("boom")
                catch ($e)
                  $caught = $e->get_message()
                end try
                function twice($f, $v)
                  return $f($v) * 2
                end function
                function inc($v)
                  return $v + 1
                end function
                $s = "ab"
                $s->append("c")
                std_out($p.name, " ", $p->get("age"), " ", $t[1], " ", $caught, " ", twice(inc, 4), " ", $s, $s->length())
                """);
        assertEquals("ann 40 x boom 10 abc3\n", output);
    }

    /**
     * AUTO_PREPEND holds compiled code that runs before the script, so $greeting is already set
     * when std_out reads it; the second call goes through run, and creating an object named in
     * DISABLED_OBJECTS must throw.
     */
    @Test
    void runsPrependedCodeAndRefusesDisabledObjects() throws Exception {
        ZPEInstance.AUTO_PREPEND = new YASSCompiler().compile("$greeting = \"hi\"");
        ZPEInstance.DISABLED_OBJECTS = new String[]{"DateObject"};
        ZPEKit.interpret(new ZPERuntimeEnvironment(), "std_out($greeting)", new ZPEType[0], true, Map.of(), false);
        assertEquals("hi", printed.toString(StandardCharsets.UTF_8).trim());

        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("$d = DateObject()"));
        assertTrue(e.getMessage().contains("disabled"));
    }

    @Test
    void everyBuiltInStructureIsRegisteredUnderItsScriptName() throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // Builds each registered structure class through its (runtime, property wrapper)
        // constructor and checks that its id equals the name it is registered under; a class
        // without that constructor fails the test with a reflection error.
        for (Map.Entry<String, Class<? extends ZPEStructure>> s : ZPERuntimeEnvironment.builtInStructures().entrySet()) {
            ZPEStructure object = s.getValue().getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class)
                    .newInstance(runtime, runtime.globalFunction);
            assertEquals(s.getKey(), object.getId());
        }
        // A Pair prints as [key : value].
        assertEquals("[a : 1]\n", run("std_out(Pair(\"a\", 1))"));
    }

    @Test
    void mainRunsAFileWithItsArgumentsAndReportsExitAndSyntaxErrors(@TempDir Path dir) throws Exception {
        // exit(3) must end the script before its last line, so never does not appear.
        Path script = dir.resolve("hello.yas");
        Files.writeString(script, "std_out(\"args \", $_ARGS)\nexit(3)\nstd_out(\"never\")\n");
        // scriptArguments drops -r with its path and the --silent flag, leaving [a, b] as $_ARGS,
        // and runScript returns the code given to exit.
        assertEquals(3, ZPE.runScript(script.toString(), ZPE.scriptArguments(new String[]{"-r", "x", "--silent", "a", "b"})));
        assertEquals("args [a, b]", printed.toString(StandardCharsets.UTF_8).trim());

        Files.writeString(script, "std_out(\"x\"\n$y =\n");
        assertEquals(1, ZPE.runScript(script.toString(), new String[0]));
        assertTrue(errors.toString(StandardCharsets.UTF_8).contains("Line 2"));
    }

    @Test
    void kitBindsVariablesValidatesAndDescribesCode() throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        // With a main($args) function, interpret returns main's value; x is bound from the map, so
        // 21 * 2 gives 42.
        ZPEType result = ZPEKit.interpret(runtime, "function main($args)\n return $x * 2\nend function",
                new ZPEType[0], false, Map.of("x", new ZPENumber(21)), true);
        assertEquals("42", result.toString());
        assertSame(runtime.globalFunction, ZPEKit.getGlobalFunction(runtime));

        // validateCode throws on a bare if, explainCode mentions the variable it finds, and the
        // keyword set maps words to the editor's shared style objects.
        assertThrows(CompileException.class, () -> ZPEKit.validateCode("if"));
        assertTrue(ZPEKit.explainCode("$a = 1").contains("$a"));
        assertSame(CodeEditorView.DEFAULT_KEYWORD, ZPEKit.getKeywordSet().get("while"));
        assertSame(CodeEditorView.DEFAULT_PREDEFINED_FUNCTION, ZPEKit.getKeywordSet().get("std_out"));
    }

    /**
     * Calls getIndex directly. With base 1, index 1 is the first list item and index 2 the second
     * character, while index 0 throws as long as INDEX_SAFETY is off; once it is on, index 3 past
     * a two-item list gives UNDEFINED, but indexing a number is still a type error.
     */
    @Test
    void indexesCountFromOneWithOptionBase1AndOutOfRangeDependsOnIndexSafety() {
        ZPEInstance.OPTION_BASE_1 = true;
        ZPEList list = new ZPEList();
        list.add(new ZPEString("a"));
        list.add(new ZPEString("b"));
        assertEquals("a", ZPERuntimeEnvironment.getIndex(list, new ZPENumber(1)).toString());
        assertEquals("b", ZPERuntimeEnvironment.getIndex(new ZPEString("ab"), new ZPENumber(2)).toString());
        assertThrows(ZPERuntimeException.class, () -> ZPERuntimeEnvironment.getIndex(list, new ZPENumber(0)));

        ZPEInstance.INDEX_SAFETY = true;
        assertSame(ZPECore.UNDEFINED, ZPERuntimeEnvironment.getIndex(list, new ZPENumber(3)));
        assertThrows(UnacceptableTypeException.class, () -> ZPERuntimeEnvironment.getIndex(new ZPENumber(5), new ZPENumber(1)));
    }

    @Test
    void privateMemberIsRefusedOutsideItsStructure() {
        // SUPRESS_ERRORS is turned off so the refused access surfaces as an exception whose
        // message names private.
        ZPEInstance.SUPRESS_ERRORS = false;
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("""
                structure Box
                  private $secret = 1
                end structure
                $b = Box()
                std_out($b->$secret)
                """));
        assertTrue(e.getMessage().contains("private"));
    }

    @Test
    void privateMethodRunsOnlyFromItsStructureAndProtectedFromItsCreator() throws Exception {
        String box = """
                structure Box
                  function plain()
                    return 1
                  end function
                  private function secret()
                    return 2
                  end function
                  public function reveal()
                    return this->secret()
                  end function
                end structure
                $b = Box()
                """;
        // plain has no modifier and still answers the top-level code that created $b; secret is
        // reached only through reveal, so the direct call throws.
        assertEquals("1\n2\n", run(box + "std_out($b->plain())\nstd_out($b->reveal())"));
        assertThrows(ZPERuntimeException.class, () -> run(box + "std_out($b->secret())"));
    }

    @Test
    void gotoToAMissingLabelStopsTheProgram() {
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("goto nowhere"));
        assertTrue(e.getMessage().contains("nowhere"));
    }

    @Test
    void gotoLeavesAnInnerBlockButCannotEnterOne() throws Exception {
        // A backward goto from inside an if reaches the top-level label, so $i climbs 1, 2, 3 and
        // the loop stops at 3; a forward jump into the if body must fail with cannot be reached.
        assertEquals("3\n", run("$i = 0\ntop:\n$i = $i + 1\nif $i < 3\n  goto top\nend if\nstd_out($i)"));
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("goto inner\nif true\n  inner:\nend if"));
        assertTrue(e.getMessage().contains("cannot be reached"));
    }

    @Test
    void wrongReturnTypeStopsTheProgram() {
        // A function declared to return number that returns text throws UnacceptableTypeException
        // once it is called.
        assertThrows(UnacceptableTypeException.class, () -> run("""
                function f() : number
                  return "text"
                end function
                f()
                """));
    }

    @Test
    void equalNumbersAreOneMapKeyAndStrictlyEqualAsIsNull() throws Exception {
        // $k++ turns 0 into 1, and that computed 1 finds the literal key 1; $m[1+1] overwrites key
        // 2 rather than adding an entry. 6/2 === 3 holds, lists with equal items compare equal,
        // and null is strictly equal to null.
        assertEquals("one\n[1=>one, 2=>TWO]\ntrue true true\n", run("""
                $m = [1 => "one", 2 => "two"]
                $k = 0
                $k++
                std_out($m[$k])
                $m[1+1] = "TWO"
                std_out($m)
                $n = null
                std_out(6/2 === 3, " ", [1+1] == [2], " ", $n === null)
                """));
    }

    @Test
    void wholeNumbersPrintWithoutENotation() throws Exception {
        // 100000 * 100 = 10000000 and 2147483647 + 1 = 2147483648, one past the largest Java int,
        // must both print as whole numbers, while 5 / 2 still gives 2.5.
        assertEquals("10000000 2147483648 2.5\n", run("std_out(100000 * 100, \" \", 2147483647 + 1, \" \", 5 / 2)"));
    }

    @Test
    void orderedMapListsAKeySetTwiceOnce() throws Exception {
        // zz keeps its first place after being set again to 3, so the map lists zz before aa with
        // one entry each.
        assertEquals("[zz=>3, aa=>2]\n", run("$o = map_create_ordered()\n$o[\"zz\"] = 1\n$o[\"aa\"] = 2\n$o[\"zz\"] = 3\nstd_out($o)"));
    }

    @Test
    void recordPrintsItsFieldsInDeclaredOrder() throws Exception {
        // Positional arguments fill the fields in declared order, and the printout shows type,
        // name and value for each field.
        assertEquals("record structure P {string name = Ann, number age = 30, string city = Oslo}\n", run("""
                record structure P {string name = "?", number age, string city = "x"}
                std_out(P("Ann", 30, "Oslo"))
                """));
    }

    @Test
    void stringGetFollowsOptionBase1() throws Exception {
        // With base 1, get(1) returns the first character, a.
        ZPEInstance.OPTION_BASE_1 = true;
        assertEquals("a\n", run("$s = \"abc\"\nstd_out($s->get(1))"));
    }

    @Test
    void stringOrderingFollowsOptionBase1() throws Exception {
        ZPEInstance.OPTION_BASE_1 = true;
        assertEquals("true true\n", run("std_out(\"ab\" < \"ac\", \" \", \"ba\" > \"ab\")"));
    }

    @Test
    void recordGetIdAndSetIdReachTheIdField() throws Exception {
        assertEquals("7\n9\n", run("""
                record structure User {number id = 7, string name = "Ann"}
                $u = User()
                std_out($u->get_id())
                $u->set_id(9)
                std_out($u.id)
                """));
    }

    @Test
    void tupleCopyLeavesTheOriginal() throws Exception {
        // Assigning a tuple copies it, so setting $b[0] to 5 leaves $a as (1, one).
        assertEquals("(1, one) (5, one)\n", run("$a = (1, \"one\")\n$b = $a\n$b[0] = 5\nstd_out($a, \" \", $b)"));
    }

    @Test
    void tupleIteratesItsValues() throws Exception {
        // The tuple returned by main comes back from interpret and is walked with a Java for-each,
        // yielding its values in order.
        ZPEType tuple = ZPEKit.interpret(new ZPERuntimeEnvironment(), "function main($args)\n return (1, \"one\")\nend function",
                new ZPEType[0], false, Map.of(), true);
        StringBuilder values = new StringBuilder();
        for (ZPEType v : (ZPETuple) tuple) {
            values.append(v).append(' ');
        }
        assertEquals("1 one ", values.toString());
    }

    @Test
    void chainedCallThroughAMethodKeepsTheMethod() throws Exception {
        // The same chained call is made twice, and both times it must reach two() through the this
        // returned by me().
        assertEquals("2\n2\n", run("""
                structure F
                  public function me()
                    return this
                  end function
                  public function two()
                    return 2
                  end function
                end structure
                $f = F()
                std_out($f->me()->two())
                std_out($f->me()->two())
                """));
    }

    @Test
    void methodCallsDoNotShareParametersOrLocals() throws Exception {
        // fact(5) recurses through this, so each call needs its own $n: 5*4*3*2*1 = 120. show(3)
        // leaves $b unset and prints 3 followed by a comma, with nothing carried over from the
        // earlier show(1, 2).
        assertEquals("120 1,2 3,\n", run("""
                structure F
                  public function fact($n)
                    if $n <= 1
                      return 1
                    end if
                    return this->fact($n - 1) * $n
                  end function
                  public function show($a, $b)
                    return $a & "," & $b
                  end function
                end structure
                $f = F()
                std_out($f->fact(5), " ", $f->show(1, 2), " ", $f->show(3))
                """));
    }

    @Test
    void propertyAssignmentEvaluatesItsValueOnce() throws Exception {
        // $i++ yields 0 and raises $i to 1; the expected 1 0 shows the right-hand side ran only
        // once.
        assertEquals("1 0\n", run("""
                structure B
                  public $v = 9
                end structure
                $b = B()
                $i = 0
                $b->$v = $i++
                std_out($i, " ", $b->$v)
                """));
    }

    @Test
    void refusedProtectedMemberGivesNoValue() throws Exception {
        // Members without a modifier, read from a function outside O, come back as null while the
        // public field still prints p, and no exception is expected.
        assertEquals("p null null\n", run("""
                structure O
                  $note = "hidden"
                  public $pub = "p"
                  function prot()
                    return "secret"
                  end function
                end structure
                function other($o)
                  std_out($o->$pub, " ", $o->$note, " ", $o->prot())
                end function
                other(O())
                """));
    }

    @Test
    void inheritAddsTheMembersOfTheNamedStructure() throws Exception {
        // inherit("A") on an existing object adds A's field and method, so both resolve on $o.
        assertEquals("from A hi\n", run("""
                structure A
                  public $a = "from A"
                  public function hi()
                    return "hi"
                  end function
                end structure
                structure C
                  public $c = 1
                end structure
                $o = C()
                $o->inherit("A")
                std_out($o->$a, " ", $o->hi())
                """));
    }

    @Test
    void argumentCountErrorsLetTheCallGoOnInDebuggingMode() throws Exception {
        // f takes one argument and _construct takes one, yet each is called with two.
        String code = """
                function f($a)
                  return $a
                end function
                structure P
                  public $x = 0
                  public function _construct($x)
                    this->$x = $x
                  end function
                end structure
                std_out(f(1, 2), " ", P(3, 4)->$x)
                """;
        // Without debugging the extra argument throws ArgumentException; with debugging the call
        // goes on with the first argument only, giving 1 and 3.
        assertThrows(ArgumentException.class, () -> run(code));
        ZPEKit.setDebugging(true);
        // Debugging is static state, so finally turns it off even when an assertion fails.
        try {
            assertEquals("1 3\n", run(code));
            // In debugging mode a built-in called with no arguments fails with an index out of
            // range message instead.
            ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("string_get_length()"));
            assertTrue(e.getMessage().contains("index out of range"));
        } finally {
            ZPEKit.setDebugging(false);
        }
    }

    @Test
    void aNamedFunctionIsAcceptedAsAFunctionValue() throws Exception {
        // add is passed by name to a parameter typed function and called there as $f(2, 3) = 5;
        // type(add) reports function.
        assertEquals("5 function\n", run("""
                function add($a, $b)
                  return $a + $b
                end function
                function apply(function $f)
                  return $f(2, 3)
                end function
                std_out(apply(add), " ", type(add))
                """));
    }

    @Test
    void aBuiltInMarkedNotOverwritableRunsOverAUserFunctionOfItsName() throws Exception {
        // The user's std_out is ignored, so real is printed, while the user's square_root replaces
        // the built-in and returns 1 instead of 4.
        assertEquals("real\n1\n", run("""
                function std_out($x)
                  return 1
                end function
                function square_root($x)
                  return 1
                end function
                std_out("real")
                std_out(square_root(16))
                """));
    }

    @Test
    void aScheduledFunctionAndTheProgramEachGetTheirOwnRightResults() throws Exception {
        // tick runs on a schedule while the main loop runs total(300) a hundred times. Both call
        // total, so a shared $s or $i would break the sums 1+...+20 = 210 and 1+...+300 = 45150;
        // no wrong sum is expected on either side, and at least one tick must run before interupt
        // stops the job.
        assertEquals("0 0 true\n", run("""
                $bad = 0
                $ticks = 0
                $wrong = 0
                $r = 0
                $job = 0
                function tick()
                  if total(20) != 210
                    $bad = $bad + 1
                  end if
                  $ticks = $ticks + 1
                end function
                function total($n)
                  $s = 0
                  for $i = 1 to $n
                    $s = $s + $i
                  end for
                  return $s
                end function
                $job = schedule_function(tick, 1, true)
                for $r = 1 to 100
                  if total(300) != 45150
                    $wrong = $wrong + 1
                  end if
                end for
                $job->interupt()
                std_out($wrong, " ", $bad, " ", $ticks > 0)
                """));
    }

    @Test
    void startUpMakesTheLogsFolderAndDropsThePrependsFirstMain(@TempDir Path home) throws Exception {
        // A child JVM whose user.home is the temporary folder reads ev/zpe/zpe.properties from
        // there, and that file points AUTO_PREPEND_PATH at the prepend script.
        Path prepend = Files.writeString(home.resolve("prepend.yas"), "function main()\n  std_out(\"from prepend\")\nend function\n$p = 1\n");
        Files.createDirectories(home.resolve("ev/zpe"));
        Files.writeString(home.resolve("ev/zpe/zpe.properties"), "AUTO_PREPEND_PATH=" + prepend + "\n");
        Path script = Files.writeString(home.resolve("s.yas"), "std_out(\"script \", $p)\n");
        // Uses the same java binary and class path as the test to run ZPE's main with -r and
        // --silent.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "solnotra.zpe.core.ZPE", "-r", script.toString(), "--silent");
        pb.environment().remove("XDG_DATA_HOME");
        Process p = pb.redirectErrorStream(true).start();
        // Only script 1 may appear, because the prepend's $p is set but its main never prints; the
        // logs folder must exist after start-up.
        assertEquals("script 1", new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        assertTrue(Files.isDirectory(home.resolve("ev/zpe/logs")));
    }

    @Test
    void theFirstUseOfZPELoadsTheSettings() throws Exception {
        // PI is read on the first run in a new runtime and must already be above 3.
        assertEquals("true\n", run("std_out(PI > 3)"));
    }

    @Test
    void aNullLeftOperandJoinsAsEmptyText() throws Exception {
        // nothing() returns no value, and joining it with & gives just b.
        assertEquals("b\n", run("""
                function nothing()
                end function
                std_out(nothing() & "b")
                """));
    }

    @Test
    void aRecordGivenMoreArgumentsThanFieldsIsAnArgumentError() {
        // Three arguments for a two-field record throw ArgumentException, and the message names
        // the expected count.
        ArgumentException e = assertThrows(ArgumentException.class, () -> run("""
                record structure P {number x, number y}
                $p = P(1, 2, 3)
                """));
        assertTrue(e.getMessage().contains("P expects 2"), e.getMessage());
    }

    @Test
    void inheritingAnUndeclaredStructureIsAnError() {
        // Naming an undeclared structure, either as the parent or in a later inherit call, must
        // throw with that name in the message.
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("""
                structure B inherits Missing
                  public $v = 1
                end structure
                $b = B()
                """));
        assertTrue(e.getMessage().contains("Missing"), e.getMessage());
        e = assertThrows(ZPERuntimeException.class, () -> run("""
                structure C
                  public $c = 1
                end structure
                $o = C()
                $o->inherit("Missing")
                """));
        assertTrue(e.getMessage().contains("Missing"), e.getMessage());
    }

    @Test
    void anIndexErrorWithoutAMessageEndsOnlyItsFunction() throws Exception {
        // set_pixel at (5, 5) on a 2 by 2 image fails inside paint, which then returns null, and
        // the program goes on to print after.
        assertEquals("null\nafter\n", run("""
                function paint()
                  $i = ImageObject()
                  $i->new_image(2, 2)
                  $i->set_pixel(5, 5, [1, 2, 3])
                end function
                std_out(paint())
                std_out("after")
                """));
    }
}
