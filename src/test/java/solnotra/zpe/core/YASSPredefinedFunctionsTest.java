/*
 * Tests the built-in YASS functions and objects by interpreting short programs and comparing the
 * string form of the returned value. The run helpers build a fresh ZPERuntimeEnvironment at a
 * given permission level, 3 by default, so no state carries from one program to the next. They can
 * also pass in predefined variables. Tests that change static ZPEInstance settings such as
 * OPTION_BASE_1, DISABLED_COMMANDS or INTERNAL_ALIASES rely on tearDown to reset them. Some tests
 * use the real file system, a child process, a socket and /proc/self/fd, with @TempDir folders for
 * their files.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YASSPredefinedFunctionsTest {

    /**
     * The index base in force before the test, put back in tearDown; every test starts zero-based.
     */
    private boolean base1;

    @BeforeEach
    void setUp() {
        base1 = ZPEInstance.OPTION_BASE_1;
        ZPEInstance.OPTION_BASE_1 = false;
        ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE = false;
    }

    @AfterEach
    void tearDown() {
        ZPEInstance.OPTION_BASE_1 = base1;
        ZPEInstance.DISABLED_COMMANDS = new String[0];
        ZPEInstance.INTERNAL_ALIASES = null;
    }

    /**
     * String.valueOf turns a null result into the text "null" instead of throwing.
     */
    static String run(int level, String code, Map<String, ZPEType> variables) throws Exception {
        ZPEType v = ZPEKit.interpret(new ZPERuntimeEnvironment(level), code, new ZPEType[0], false, variables, false);
        return String.valueOf(v);
    }

    static String run(int level, String code) throws Exception {
        return run(level, code, Map.of());
    }

    /**
     * Level 3 is enough for most functions; the file, process, image and socket tests pass level
     * 4.
     */
    static String run(String code) throws Exception {
        return run(3, code);
    }

    @Test
    void consoleWritesThroughZPECoreAndExitCarriesTheStatus() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped only around this one run and restored in finally, so assertion
        // output later in the test is not captured.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run("std_out(\"a\", 1, [2])\nstd_new_line()");
        } finally {
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        assertEquals("a1[2]" + nl + nl, buffer.toString(StandardCharsets.UTF_8));
        // exit raises ExitHalt out of interpret, carrying the status as its message.
        ExitHalt halt = assertThrows(ExitHalt.class, () -> run("exit(3)"));
        assertEquals("3", halt.getMessage());
    }

    @Test
    void mathsReadsTextAsNumbers() throws Exception {
        // square_root(16) is 4, and floor("2.7") reads the text as 2.7 and gives 2, so the sum is
        // 6.
        assertEquals("6", run("return square_root(16) + floor(\"2.7\")"));
        assertEquals("12.5", run("return value(\"12.5\")"));
        // 25 is above the upper bound 10, so it is clamped to 10.
        assertEquals("10", run("return limit_real(25, 0, 10)"));
    }

    @Test
    void charactersFollowTheIndexBase() throws Exception {
        assertEquals("A", run("return integer_to_character(65)"));
        assertEquals("66", run("return character_to_integer(\"B\")"));
        // Zero-based, index 1 of abc is b; with OPTION_BASE_1 the same index gives a.
        assertEquals("b", run("return string_get_character_at(\"abc\", 1)"));
        ZPEInstance.OPTION_BASE_1 = true;
        assertEquals("a", run("return string_get_character_at(\"abc\", 1)"));
    }

    @Test
    void stringsSplitCutAndSearch() throws Exception {
        // The empty field between the two dots is kept, which gives four parts.
        assertEquals("[a, b, , c]", run("return string_split(\"a.b..c\", \".\")"));
        // The zero-based start positions of bc in abcabc are 1 and 4.
        assertEquals("[1, 4]", run("return string_find_occurrences(\"abcabc\", \"bc\")"));
        // substring takes index 1 up to but not including 3, giving bc. string_cut removes that
        // same range, leaving ad. string_splice replaces 2 characters from index 1 with XY.
        assertEquals("bc", run("return string_substring(\"abcd\", 1, 3)"));
        assertEquals("ad", run("return string_cut(\"abcd\", 1, 3)"));
        assertEquals("aXYd", run("return string_splice(\"abcd\", 1, 2, \"XY\")"));
        assertEquals("[ab, cd, e]", run("return string_divide(\"abcde\", 2)"));
        // Matches do not overlap: aaaa holds aa at 0 and 2 only, so the count is 2, not 3.
        assertEquals("2", run("return string_count_occurrences(\"aaaa\", \"aa\")"));
        assertEquals("2018", run("$d = string_to_date(\"15/08/2018\", \"dd/MM/yyyy\")\nreturn $d->year()"));
        // With no format given, the yyyy-MM-dd text is still read, and month() keeps the leading
        // zero as 08.
        assertEquals("08", run("$d = string_to_date(\"2018-08-15\")\nreturn $d->month()"));
    }

    @Test
    void filesNeedLevelFourAndWorkOnTheFileSystem(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a.txt");
        Files.writeString(file, "hello");
        String f = "\"" + file + "\"";
        String copy = "\"" + dir.resolve("sub/b.txt") + "\"";
        // file_exists at level 3 is refused with a message naming level 4, while file_get_name at
        // the same level is allowed.
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run(3, "return file_exists(" + f + ")"));
        assertTrue(e.getMessage().contains("requires a permission level of 4"), e.getMessage());
        assertEquals("a.txt", run(3, "return file_get_name(" + f + ")"));
        // The folder sub is created first so that file_copy has a parent directory to write into.
        assertEquals("true", run(4, "directory_create(\"" + dir.resolve("sub") + "\")\nreturn file_copy(" + f + ", " + copy + ")"));
        assertEquals("hello", run(4, "return file_open(" + copy + ")"));
        assertEquals("5", run(4, "return file_size(" + copy + ")"));
        // The listing shows a.txt and the new sub folder, in that order.
        assertEquals("[a.txt, sub]", run(4, "return directory_list_files(\"" + dir + "\")"));
        // The result of file_delete is ignored; the existence check afterwards shows the copy is
        // gone.
        assertEquals("false", run(4, "file_delete(" + copy + ")\nreturn file_exists(" + copy + ")"));
    }

    @Test
    void deserialiseReadsBackWhatSerialiseWrote(@TempDir Path dir) throws Exception {
        String file = "\"" + dir.resolve("box.ser") + "\"";
        // The Box structure is serialised to a file and read back into $c. The definition name,
        // both fields and a method call on the copy must match the original, with area(2) giving 3
        // × 2 = 6.
        assertEquals("Box 3 [1, 2] 6", run(4, "structure Box\n  public $w = 3\n  public $items = [1, 2]\n"
                + "  public function area($h)\n    return $w * $h\n  end function\nend structure\n"
                + "$b = Box()\n$b->serialise(" + file + ")\n$c = deserialise(" + file + ")\n"
                + "return string_concatenate($c->get_definition(), \" \", $c->$w, \" \", $c->$items, \" \", $c->area(2))"));
    }

    @Test
    void listsChangeTheGivenListAndFollowTheIndexBase() throws Exception {
        // list_insert_at_index puts 9 at index 1 of [0, 1] and list_add_element appends 2, both
        // changing $l in place with no reassignment.
        assertEquals("[0, 9, 1, 2]", run("$l = [0, 1]\nlist_insert_at_index($l, 1, 9)\nlist_add_element($l, 2)\nreturn $l"));
        assertEquals("[5]", run("$l = [5, 6]\nlist_pop($l)\nreturn $l"));
        // 7 is at zero-based index 2, and at index 3 once OPTION_BASE_1 is set.
        assertEquals("2", run("return list_get_index_of([5, 6, 7], 7)"));
        ZPEInstance.OPTION_BASE_1 = true;
        assertEquals("3", run("return list_get_index_of([5, 6, 7], 7)"));
        assertEquals("7", run("return list_get_at_index([5, 6, 7], 3)"));
        // The list holds a number and a string, and list_get_data_type reports that as mixed.
        assertEquals("mixed", run("return list_get_data_type([1, \"a\"])"));
    }

    @Test
    void mapsFindNumericKeysByValue() throws Exception {
        // list_to_map keys the elements by index, so key 1 gives b; the lookup by the number 1
        // finds that key.
        assertEquals("b", run("$m = list_to_map([\"a\", \"b\"])\nreturn map_get($m, 1)"));
        // map_flip swaps keys and values, so [y=>1, x=>2] becomes [1=>y, 2=>x].
        assertEquals("[1=>y, 2=>x]", run("$m = map_put([\"y\" => 1], \"x\", 2)\nreturn map_flip($m)"));
        assertEquals("[x=>1, y=>2]", run("return map_create_ordered([\"x\" => 1, \"y\" => 2])"));
        // A missing key yields undefined rather than an error.
        assertEquals("undefined", run("return map_get([\"x\" => 1], \"z\")"));
    }

    @Test
    void statisticsTakeAListOrSeparateNumbers() throws Exception {
        // The sorted list is 1, 2, 3, 4, so the median is the mean of 2 and 3, which is 2.5.
        assertEquals("2.5", run("return calculate_median([4, 1, 3, 2])"));
        assertEquals("2", run("return calculate_mode(1, 2, 2, 3)"));
        // The mean is 5 and the squared deviations sum to 32. 32 / 8 = 4, whose square root is 2,
        // so the divisor is the count, not the count minus one.
        assertEquals("2", run("return calculate_standard_deviation([2, 4, 4, 4, 5, 5, 7, 9])"));
        // 17.5 is what interpolating at rank 0.25 × (4 − 1) = 0.75 gives: 10 + 0.75 × (20 − 10).
        assertEquals("17.5", run("return calculate_percentile([10, 20, 30, 40], 25)"));
        // Halfway from 10 to 20 is 15.
        assertEquals("15", run("return calculate_linear_interpolation(10, 20, 0.5)"));
    }

    @Test
    void dataFormatsDecodeJsonCsvAndXml() throws Exception {
        // The encoded map is decoded back, and element 1 of its list a is 2.
        assertEquals("2", run("$m = json_decode(json_encode([\"a\" => [1, 2]]))\nreturn list_get_at_index(map_get($m, \"a\"), 1)"));
        // The CSV comes in as the predefined variable $text. Quoted fields keep their comma and a
        // doubled quote becomes one quote. CRLF ends a record, and the trailing comma leaves an
        // empty last field.
        assertEquals("[[a, b,c], [d\"e, ]]", run(3, "return csv_decode($text)", Map.of("text", new ZPEString("a,\"b,c\"\r\n\"d\"\"e\",\n"))));
        // The decoded XML is a map whose children list holds one map per element, with name,
        // attributes and text.
        assertEquals("[item, x, c]", run("$x = xml_decode(\"<r><item id='x'>c</item></r>\")\n$i = list_get_at_index(map_get($x, \"children\"), 0)\n"
                + "return [map_get($i, \"name\"), map_get(map_get($i, \"attributes\"), \"id\"), map_get($i, \"text\")]"));
    }

    @Test
    void aliasesFromThePropertiesCallTheirTarget() throws Exception {
        // Two aliases with the same target check that several names can lead to one function.
        Properties aliases = new Properties();
        aliases.setProperty("str_ucase", "string_to_uppercase");
        aliases.setProperty("shout", "string_to_uppercase");
        ZPEInstance.INTERNAL_ALIASES = aliases;
        assertEquals(run("return string_to_uppercase(\"ab\")"), run("return str_ucase(\"ab\")"));
        assertEquals("AB", run("return shout(\"ab\")"));
    }

    @Test
    void disabledFunctionIsRefusedByAnyOfItsNames() throws Exception {
        Properties aliases = new Properties();
        aliases.setProperty("str_len", "string_get_length");
        ZPEInstance.INTERNAL_ALIASES = aliases;
        // Disabling the alias also blocks the target name, and the error names the target.
        ZPEInstance.DISABLED_COMMANDS = new String[]{"str_len"};
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> run("return string_get_length(\"abc\")"));
        assertEquals("Function string_get_length has been disabled and cannot be run.", e.getMessage());
        // Clearing the list again lets the alias call through to string_get_length.
        ZPEInstance.DISABLED_COMMANDS = new String[0];
        assertEquals("3", run("return str_len(\"abc\")"));
    }

    @Test
    void everyListedFunctionHasItsManualDataAndCategoriesAreContiguous() {
        // Each category must form one unbroken run in getCommands order; a category that comes
        // back after another one fails the set add.
        String last = "";
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String name : YASSPredefinedFunctions.getCommands()) {
            var f = YASSPredefinedFunctions.getInternalMethod(name);
            assertTrue(YASSPredefinedFunctions.getManualHeader(f).startsWith(name + " ("), name);
            String category = YASSPredefinedFunctions.getCategory(f);
            if (!category.equals(last)) {
                assertTrue(seen.add(category), "category " + category + " is split");
                last = category;
            }
        }
        // The command total is pinned, so adding or removing a built-in means updating this
        // number.
        assertEquals(84, ZPEInstance.BUILT_IN_COMMANDS.getCommandCount());
    }

    @Test
    void converterUsesTheTrueFactorForEveryUnit() throws Exception {
        // Each conversion should come out as a whole number of the target unit, so a wrong factor
        // for yr, um, cm or mm shows up as a value other than 1. One yard is 0.9144 metres.
        assertEquals("[0.9144, 1, 1, 1, 1, 1]", run("$c = Converter()\n$c->set_value(1, \"yr\") $a = $c->to_metres()\n"
                + "$c->set_value(1000000, \"um\") $b = $c->to_metres()\n$c->set_value(160934.4, \"cm\") $d = $c->to_miles()\n"
                + "$c->set_value(1000, \"mm\") $e = $c->to_metres()\n$c->set_value(1609344, \"mm\") $f = $c->to_miles()\n"
                + "$c->set_value(914400, \"um\") $g = $c->to_yards()\nreturn [$a, $b, $d, $e, $f, $g]"));
    }

    @Test
    void processInfoHoldsTheBareValues() throws Exception {
        // A real sleep process is started with the argument 5 and stopped after its info is read.
        // The info map holds the command path, the argument, a user and a CPU duration.
        String info = run(4, "$p = process_start(\"sleep\", \"5\")\n$i = $p->info()\n$p->stop()\nreturn $i");
        assertTrue(info.matches("\\[command=>\\S*/sleep, arguments=>5, user=>\\S+, cpu_duration=>\\S*]"), info);
    }

    @Test
    void openingAFileThatIsNoImageReturnsFalse(@TempDir Path dir) throws Exception {
        Path text = Files.writeString(dir.resolve("a.png"), "not an image");
        // A text file named .png must make open return false rather than throw.
        assertEquals("false", run(4, "$i = ImageObject()\nreturn $i->open(\"" + text + "\")"));
    }

    @Test
    void exceptionWithoutAMessageHasAnEmptyOne() throws Exception {
        // An Exception made with no message gives the empty string from get_message.
        assertEquals("", run("$e = Exception()\nreturn $e->get_message()"));
    }

    @Test
    void savingAnImageWithAlphaAsJpegWritesIt(@TempDir Path dir) throws Exception {
        // A new ImageObject saved under a .jpg name must report true.
        assertEquals("true", run(4, "$i = ImageObject()\nreturn $i->save(\"" + dir.resolve("a.jpg") + "\")"));
    }

    @Test
    void sequentialFileIsClosedAtItsEndAndWhenOpenedAgain(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "x\ny");
        String f = "\"" + file + "\"";
        // open is called twice on the same file, then the loop reads to the end, leaving the last
        // line y in $l.
        assertEquals("y", run(4, "$s = SequentialFileObject()\n$s->open(" + f + ")\n$s->open(" + f + ")\n"
                + "while $s->has_next()\n  $l = $s->read_line()\nend while\nreturn $l"));
        // /proc/self/fd lists this process's open descriptors; none may still resolve to the file,
        // so the handles from both opens were closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.toFile().getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    void socketOpenFreesItsPortWhenItEnds() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 picks a free port for the test to reuse.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The client retries every 20 ms until the YASS socket is listening, then sends one line
        // and stops. As a daemon thread it does not keep the JVM alive.
        Thread client = new Thread(() -> {
            while (true) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    s.getOutputStream().write("a\n".getBytes(StandardCharsets.UTF_8));
                    return;
                } catch (Exception notListeningYet) {
                    LockSupport.parkNanos(20_000_000);
                }
            }
        });
        client.setDaemon(true);
        client.start();
        // The empty function got is passed to open as the handler for received lines.
        assertEquals("true", run(4, "function got($l)\nend function\n$s = Socket()\nreturn $s->open(" + port + ", got)"));
        // Binding the same port again succeeds only if the YASS socket has released it.
        assertDoesNotThrow(() -> new ServerSocket(port).close());
    }
}
