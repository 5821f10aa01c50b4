package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.gui.ZPEConsole;
import solnotra.zpe.types.Undefined;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.jline.reader.LineReader;

/**
 * The initialisation class for ZPE.
 *
 */
public class ZPECore {
    /**
     * The version code for YASS.
     */
    public static final String VERSION_NUMBER_MAJOR = "1.13";
    /**
     * The minor version code for YASS.
     */
    public static final String VERSION_NUMBER_MINOR = "9";
    /**
     * The version number for the CLI application.
     */
    public static final String CLI_VERSION_NUMBER = "1.8.1";
    /**
     * The version name for YASS.
     */
    public static final String YASS_VERSION_NAME = "YASS 25.5";

    public static final String YASS_VERSION_YEAR = "2025";

    /**
     * This variable determine which name YASS goes under.
     */
    public static final String VERSION_NAME = "Gillygate";

    /**
     * The date of this version of the YASS Binary
     */
    public static final String VERSION_DATE = "September 2025";
    /**
     * The error level at which warnings are printed
     */
    public static final int ERROR_WARNING_LEVEL = 1;
    /**
     * The error level at which warnings are thrown as exceptions
     */
    public static final int ERROR_EXCEPTION_LEVEL = 2;
    /**
     * The Java error level
     */
    public static final int ERROR_JAVA_LEVEL = 3;

    /**
     * A static implementation of the undefined type
     */
    public final static Undefined UNDEFINED = new Undefined();
    /**
     * A static implementation of the undefined path type
     */
    public final static UndefinedPath UNDEFINED_PATH = new UndefinedPath();

    /**
     * If this is true, the start-up scripts will be ignored.
     */
    public static boolean IGNORE_STARTUP = false;

    /**
     * Get the full YASS version number
     *
     * @return The version number including the build version
     */

    public static String getVersionNumber() {
        return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
    }

    public static String getCLIVersionNumber() { return CLI_VERSION_NUMBER; }

    public static String getVersionDate() {
        return VERSION_DATE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }


    public static void print() {
        print(System.lineSeparator());
    }

    /**
     * Prints a line of text to the console
     *
     * @param text the text to print
     */
    public static void print(String text) {
        System.out.print(text + System.lineSeparator());

    }


    /**
     * Prints a line of text to the console
     *
     * @param text      the text to print
     * @param same_line true if a new line should not be appended
     */
    public static void print(String text, boolean same_line) {
        if (same_line) {
            System.out.print(text);
        } else {
            print(text);
        }
    }

    public static String readLine() {
        return readLine("");
    }


    public static String[] programArguments = new String[0];

    private static BufferedReader stdin;
    private static java.io.InputStream stdinSource;

    /**
     * The one reader kept for System.in (rebuilt when System.in is replaced), shared by scripts and
     * the interactive interpreter: a second reader would lose the input the other had read ahead
     * (e.g. every further line of piped input).
     */
    static BufferedReader standardInput() {
        if (stdin == null || stdinSource != System.in) {
            stdinSource = System.in;
            stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        return stdin;
    }

    /**
     * Reads a line from the keyboard
     *
     * @param out the text to print out if required
     * @return the input as a string
     */

    public static String readLine(String out) {

        // An empty prompt prints nothing. A non-empty one is printed with a line break after it,
        // so input starts on the next line.
        if (!out.isEmpty()) {
            print(out, false);
        }

        BufferedReader in = standardInput();

        String line;
        try {
            // This returns null at end of input. A read failure is reported on stderr and gives an
            // empty string instead.
            line = in.readLine();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            line = "";
        }
        return line;
    }

    /**
     * Prints a warning message with a new line appended to the end
     *
     * @param message the message to print
     */
    public static void printWarning(String message) throws ZPERuntimeException {
        // Level 0 is silent. Level 1 prints the warning to stderr. Level 2 and above print it and
        // then throw, so the caller's code after the warning does not run.
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            System.err.println("ZPE WARNING : " + message);
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            throw new ZPERuntimeException("ZPE WARNING: " + message);
        }
    }

    public static void printError(String err) throws ZPERuntimeException {
        printError(err, null);
    }

    public static void printError(String err, LineReader r) throws ZPERuntimeException {
        // With errors suppressed, the message is only shown and execution carries on. It goes in
        // red above the prompt when a line reader is given, otherwise to stderr. Otherwise the
        // error is always thrown.
        if (ZPEInstance.getSupressErrorsProperty()) {
            if(r != null){
                r.printAbove(ZPEHelperFunctions.setConsoleEffectToRed(err));
            }
            else{
                System.err.println(err);
            }
            return;

        }
        throw new ZPERuntimeException(err);
    }

    /**
     * Prints a warning message with a new line appended to the end
     *
     * @param message the message to print
     */
    public static void PrintCompileWarning(String message) throws CompileException {
        // Compile warnings go to stdout through print, unlike runtime warnings, which go to
        // stderr. The same level thresholds apply.
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_WARNING_LEVEL) {
            print("ZPE WARNING : " + message);
        }
        if (ZPEInstance.getErrorLevelProperty() >= ERROR_EXCEPTION_LEVEL) {
            throw new CompileException("ZPE WARNING: " + message);
        }
    }

    /**
     * Prints an error with a badly formatted line of code
     *
     * @param err the argument which is badly formatted
     */
    public static void printCompileError(String err) throws CompileException {
        // When suppressed, the error goes to stderr and compilation carries on without an
        // exception.
        if (ZPEInstance.getSupressErrorsProperty()) {
            System.err.println(err);
            return;
        }

        throw new CompileException(err);
    }

    /**
     * Used to debugging functionality to generate a string value which represents the AST tree structure
     *
     * @param node  The starting point node
     * @param depth The depth of the tree
     * @return a string value
     */
    static String ASTtoString(IAST node, int depth) {
        YASSByteCodes byteCodes = new YASSByteCodes();
        String symbol = byteCodes.symbolToString(node.type);
        String out = "";
        // A node with an empty id adds no line of its own, but its children and siblings are still
        // walked.
        if (!node.id.isEmpty()) {
            out += tabulate(depth) + symbol + " : {ID:" + node.id + "}" + "\n";
        }

        if (node.left != null) {
            out += ASTtoString(node.left, depth + 1);
        }

        if (node.middle != null) {
            out += ASTtoString(node.middle, depth + 1);
        }

        // The value is only walked when it holds a subtree. Plain values are left out of the
        // output.
        if (node.value instanceof IAST) {
            out += ASTtoString((IAST) node.value, depth + 1);
        }

        if (node.next != null) {
            // Siblings keep the same depth while children go one deeper. Every sibling adds a
            // level of recursion, so long chains use deep stacks.
            out += ASTtoString(node.next, depth);
        }

        return out;
    }

    /**
     * Implements a tabulation function
     *
     * @param depth the depth to implement on the AST
     * @return an empty string composed of tab characters
     */
    static String tabulate(int depth) {
        StringBuilder out = new StringBuilder();
        // Each level adds two spaces, so depth 3 gives six spaces.
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        return out.toString();
    }

    static void saveUrl(String filename, String urlString) throws IOException {

        URL url = new URL(urlString);

        // Both streams are closed by try-with-resources even when the download fails. Any existing
        // file at filename is overwritten.
        try (BufferedInputStream in = new BufferedInputStream(url.openStream()); FileOutputStream fout = new FileOutputStream(filename)) {
            final byte data[] = new byte[1024];

            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                // Only count bytes are written, because a read can return fewer than 1024.
                fout.write(data, 0, count);
            }
        }

    }

    /**
     * Gets the build version of ZPE
     *
     * @return an integer indictating the build version
     */
    public static int getBuildVersion() {
        // The build number is parsed from the text held in the build information.
        return HelperFunctions.stringToInteger(ZPEBuildInformation.build);
    }

    public static String getBuildDate() {
        return ZPEBuildInformation.date;
    }

    public static String getBuildTime() {
        return ZPEBuildInformation.time;
    }

    /**
     * Logs a message to the error logs
     *
     * @param message the message to log
     */
    public static void log(String message) {
        String fileName = ZPEInstance.getInstallPath() + "/log.txt";
        // A log over 2,000,000 bytes is moved into the log path under a nanoTime-stamped name. If
        // the move fails, it is deleted. A missing log file has length 0, so it is never rotated.
        if (new File(fileName).length() > 2000000) {
            try {
                boolean res = new File(fileName).renameTo(new File(ZPEInstance.getLogPath() + "/log-" + System.nanoTime() + ".txt"));
                if (!res) {
                    new File(fileName).delete();
                }
            } catch (Exception ignored) {

            }
        }

        File logDirectory = new File(ZPEInstance.getLogPath());

        File[] files = logDirectory.listFiles();
        // Only the single oldest file is removed per call once the log directory holds more than
        // three files, so a larger backlog shrinks by one on each log call.
        if (files != null && files.length > 3) {
            try {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                files[0].delete();
            } catch (Exception ignored) {

            }
        }
        try {
            // The file is opened in append mode. Any failure is swallowed, so logging never throws
            // to the caller.
            FileWriter fw = new FileWriter(fileName, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(message);
            bw.newLine();
            bw.close();
        } catch (Exception ignored) {

        }
    }

    public static void startConsole(String[] args) {
        HashMap<String, String> argv = null;
        try {
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            // A flag given without its value stops start-up with an unchecked exception.
            throw new RuntimeException(e);
        }

        if(argv.containsKey("--debugging")){
            ZPEKit.setDebugging(true);
        }

        ZPEConsole c = new ZPEConsole(5);
        c.setAlwaysOnTop(true);

    }

}
