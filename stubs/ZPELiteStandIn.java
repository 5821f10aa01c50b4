/*
 * STAND-IN for "ZPE Lite", the host program that ConsoleOutputTextArea.runOverSocket talks to on
 * localhost port 9342. No ZPE Lite code exists in this project; this small host replaces it using
 * the project's own engine (ZPEKit.interpret in a fresh ZPERuntimeEnvironment).
 *
 * Protocol (as ConsoleOutputTextArea speaks it), one connection at a time:
 *   client -> "/file=<absolute path>\n"
 *   server runs that file; every line the script prints (stdout and stderr) goes back as a line;
 *   every further line the client sends is the script's next line of input (input()/std_in);
 *   the server closes the connection when the script ends.
 * At start it loads the ZPE plug-ins the way `zpe -r` does; the settings (zpe.properties, aliases
 * such as input -> std_in, constants) load on ZPE's first use.
 *
 * Run (single-file source launch) and leave it running; stop it with Ctrl+C or kill:
 *   java -cp target/zpe.jar stubs/ZPELiteStandIn.java
 */

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEPluginManager;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class ZPELiteStandIn {

    static final int PORT = 9342;

    public static void main(String[] args) throws Exception {
        PrintStream log = System.out;
        ZPEPluginManager.loadPlugins();

        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            log.println("ZPE Lite stand-in listening on localhost:" + PORT);
            while (true) {
                try (Socket client = server.accept()) {
                    serve(client, log);
                } catch (IOException e) {
                    log.println("Connection failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the file one client asks for with the process's standard streams pointed at the socket,
     * then puts them back.
     */
    private static void serve(Socket client, PrintStream log) throws IOException {
        InputStream fromClient = client.getInputStream();
        PrintStream toClient = new PrintStream(client.getOutputStream(), true, StandardCharsets.UTF_8);

        String request = readLine(fromClient);
        if (request == null) {
            return;
        }
        if (!request.startsWith("/file=")) {
            toClient.println("Unknown request: " + request);
            return;
        }
        Path file = Path.of(request.substring("/file=".length()).trim());
        log.println("Running " + file);
        String code;
        try {
            code = Files.readString(file);
        } catch (IOException e) {
            toClient.println("The file " + file + " could not be read.");
            return;
        }

        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        InputStream oldIn = System.in;
        System.setOut(toClient);
        System.setErr(toClient);
        System.setIn(new LineAtATimeInputStream(fromClient));
        try {
            ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[0], true, Map.of(), true);
        } catch (CompileException e) {
            toClient.println(e.getMessage());
        } catch (ExitHalt e) {
            // exit() ends the script normally.
        } catch (BreakPointHalt e) {
            toClient.println("YASS Program Breakpoint: " + e.getMessage());
        } catch (RuntimeException e) {
            toClient.println(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setIn(oldIn);
            toClient.flush();
        }
        log.println("Finished " + file);
    }

    /** Reads one line byte by byte, so nothing after it is consumed; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8).replace("\r", "");
    }

    /**
     * The engine opens a new buffered reader on System.in for every line it reads, so each read
     * here hands over at most one line and reports nothing more available; later lines stay in the
     * socket for the next read.
     */
    private static final class LineAtATimeInputStream extends InputStream {
        private final InputStream in;

        LineAtATimeInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int n = 0;
            while (n < len) {
                int c = in.read();
                if (c == -1) {
                    return n == 0 ? -1 : n;
                }
                b[off + n++] = (byte) c;
                if (c == '\n') {
                    break;
                }
            }
            return n;
        }

        @Override
        public int available() {
            return 0;
        }
    }
}
