/*
 * Tests the ZEN client against servers run as separate java processes. Two servers are started
 * once for the class, one without and one with a password, and each one's free port is read from
 * its first output line. Client output is captured by swapping System.out. The terminal loop is
 * fed through a replaced System.in that hands over one line per read. The cases cover the
 * handshake and commands, an encrypted session, a refused wrong password, and the terminal's put
 * and lls commands with no server.
 */
package solnotra.zpe.zen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.exceptions.ZENAuthenticationException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The ZEN client against the ZEN server stand-in (stubs/ZENServerStandIn.java), run as a child java process.
 */
@Timeout(120)
class ZENClientTest {

    @TempDir
    static Path dir;

    static Process plainServer;
    static Process passwordServer;
    static int plainPort;
    static int passwordPort;

    @BeforeAll
    static void startServers() throws IOException {
        Files.createDirectories(dir.resolve("served"));
        Files.writeString(dir.resolve("served/notes.txt"), "notes");
        // Each server is launched and then read before the next starts; port blocks until that
        // server prints its listening line.
        plainServer = launch();
        plainPort = port(plainServer);
        passwordServer = launch("s3cret");
        passwordPort = port(passwordServer);
    }

    @AfterAll
    static void stopServers() {
        for (Process p : new Process[]{plainServer, passwordServer}) {
            // A null entry means startServers stopped before launching that server.
            if (p != null) {
                p.destroy();
            }
        }
    }

    /** Starts the stand-in on a free port, serving dir/served, with its ZPE settings under dir. */
    static Process launch(String... password) throws IOException {
        // The source file is run directly by the current JDK on the test class path, and the
        // trailing 0 asks for a free port.
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
                Path.of("stubs/ZENServerStandIn.java").toAbsolutePath().toString(), "0"));
        // With no password given, the varargs array is empty and adds nothing.
        command.addAll(List.of(password));
        // The working directory is dir/served, which is what ls lists; stderr is merged so port
        // also sees error output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.resolve("served").toFile()).redirectErrorStream(true);
        builder.environment().remove("XDG_DATA_HOME");
        return builder.start();
    }

    /** Reads the port from the stand-in's first line, then keeps draining its output. */
    static int port(Process server) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            Matcher m = Pattern.compile("listening on localhost:(\\d+)").matcher(line);
            if (m.find()) {
                // Once the port is known, the rest of the output is read on a daemon thread. That
                // way the child never blocks on a full pipe, and the thread does not keep the JVM
                // alive.
                Thread drain = new Thread(() -> r.lines().forEach(l -> { }));
                drain.setDaemon(true);
                drain.start();
                return Integer.parseInt(m.group(1));
            }
            seen.append(line).append('\n');
        }
        // fail always throws, so nothing is really returned; the lines collected so far show why
        // startup failed.
        return fail("The stand-in did not start:\n" + seen);
    }

    interface ClientAction {
        void run() throws Exception;
    }

    /** Runs the action and returns what the client printed. */
    static String output(ClientAction action) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static boolean hasLine(String output, String line) {
        // Matches whole lines only, so 42 is not found inside a longer line such as a port number.
        return output.lines().anyMatch(line::equals);
    }

    @Test
    void handshakeThenRunsCodeAndListsADirectory() throws Exception {
        ZENClient client = new ZENClient("localhost", plainPort, null);
        String out = output(() -> {
            client.openConnection();
            client.sendZPECommand("std_out(6 * 7)");
            client.sendCommand("ls");
            client.closeConnection();
        });

        assertTrue(out.contains("Connection to server succeeded on port number " + plainPort), out);
        assertTrue(out.contains("Welcome to ZPE Remote."), out);
        assertTrue(hasLine(out, "42"), out);
        assertTrue(hasLine(out, "notes.txt"), out);
        // No reply line came back with a svr: prefix.
        assertFalse(out.contains("svr:"), out);
    }

    @Test
    void passwordEncryptsTheSession() throws Exception {
        ZENClient client = new ZENClient("localhost", "s3cret", passwordPort, null);
        String out = output(() -> {
            client.openConnection();
            // Reply lines are decrypted with the password; plain or wrongly keyed lines would make this throw.
            client.sendZPECommand("std_out(6 * 7)");
            client.closeConnection();
        });

        assertTrue(hasLine(out, "42"), out);
    }

    @Test
    void wrongPasswordIsRefused() {
        ZENClient client = new ZENClient("localhost", "guess", passwordPort, null);
        // openConnection throws during the handshake, before any command is sent.
        assertThrows(ZENAuthenticationException.class, () -> output(client::openConnection));
    }

    /**
     * The terminal prompts again after a put of a missing file or of a folder, and lls lists the named folder.
     * No server: nothing more comes in, and what is sent goes nowhere.
     */
    @Test
    void terminalPromptsAfterMissingPutAndListsNamedFolder() throws Exception {
        // Port 0 and the replaced in and out mean no server is reached: reads end at once and
        // writes are discarded, so only local commands produce output.
        ZENClient client = new ZENClient("localhost", 0, null);
        client.in = new BufferedReader(new StringReader(""));
        client.out = new PrintWriter(Writer.nullWriter());
        InputStream keyboard = System.in;
        // put of dir is refused like a missing file because dir is a folder; lls of dir should
        // print the served subfolder.
        System.setIn(typed("put nothere.txt", "put " + dir, "lls " + dir, "std_out(1)"));
        try {
            String out = output(client::maintainConnection);
            assertTrue(out.contains("File nothere.txt not found."), out);
            assertTrue(out.contains("File " + dir + " not found."), out);
            // The listing holds the served folder as a full path on a line of its own.
            assertTrue(hasLine(out, dir.resolve("served").toString()), out);
        } finally {
            System.setIn(keyboard);
        }
    }

    /** The lines as typed at a keyboard: each read hands over at most one line. */
    static InputStream typed(String... lines) {
        InputStream all = new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return all.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = 0;
                int c = 0;
                // Bytes are copied until len is reached, a newline has been copied, or the data
                // ends. For ls, a newline, then pwd, and a large buffer, the first call returns
                // the 3 bytes up to and including the first newline.
                while (n < len && c != '\n' && (c = all.read()) != -1) {
                    b[off + n++] = (byte) c;
                }
                // The result is -1 only when nothing was read and bytes were asked for; a len of 0
                // gives 0, as the InputStream contract requires.
                return n == 0 && len > 0 ? -1 : n;
            }
        };
    }
}
