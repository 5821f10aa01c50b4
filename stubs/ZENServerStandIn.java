/*
 * STAND-IN for the ZEN server (the "ZENServer" named in the client's comments), the remote side that ZPE's ZEN client
 * talks to: solnotra.zpe.zen.ZENClient (the `--zen` terminal) and the ZENClient script object. A server that runs
 * commands for remote clients is not rebuilt; this single file replaces it so the client can be used and tested.
 *
 * It listens on localhost only and speaks the line protocol the client expects (every line is a 4-character prefix
 * plus content): the handshake clt:open_connection, svr:welcome, svr:get_password / pwd:<bcrypt hash> (checked with
 * BCrypt) / svr:password_incorrect, svr:welcome_message..._ends, svr:server_command_list..._ends, svr:ready; then
 * zpe:<code> (run with ZPE's own engine, its output sent back as msg: lines, then svr:done and svr:ready),
 * cmd:<ls|cd|exit> (msg: lines, svr:done, svr:ready; svr:not-accepted when refused; exit answers svr:close),
 * put:<n> uploads and get:<file> downloads, and clt:close_connection (answered with svr:bye). With a password, every
 * line after the handshake is AES-encrypted with the password right-padded to 16 characters, and file bytes travel
 * as HelperFunctions.writeEncryptedObject data, as the client does.
 *
 * Files are listed, received and served only inside the directory the stand-in was started in. The welcome text is
 * SERVER_MESSAGE from ZPE's zpe.properties ("Welcome to ZPE Remote." by default); ALLOW_SERVER_COMMANDS=false makes
 * it refuse ls, cd and exit. It is for trying the client, not for production: code sent to it runs with the rights of
 * the user who started it, one line at a time, each in a fresh runtime.
 *
 * Run:  java -cp target/zpe.jar stubs/ZENServerStandIn.java <port> [password]
 * Port 0 picks a free port; the port in use is printed on the first line.
 */

import org.mindrot.jbcrypt.BCrypt;
import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

public class ZENServerStandIn {

    /** The server commands sent in svr:server_command_list; the client sends lines starting with these as cmd:. */
    static final List<String> COMMANDS = List.of("ls", "cd", "exit");

    static final String DEFAULT_MESSAGE = "Welcome to ZPE Remote.";

    /** Longest protocol line accepted (file bytes are not lines). */
    static final int MAX_LINE = 1 << 20;

    /** The original standard output, for the server's own log while a script's output is being captured. */
    static final PrintStream LOG = System.out;

    /** Only one script runs at a time, because System.out is swapped while it runs. */
    static final Object RUN_LOCK = new Object();

    static Path root;
    static String paddedPassword;
    static byte[] key;
    static String welcomeMessage;
    static boolean allowCommands;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -cp target/zpe.jar stubs/ZENServerStandIn.java <port> [password]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            paddedPassword = HelperFunctions.padString(args[1], 16);
            key = paddedPassword.getBytes(StandardCharsets.UTF_8);
        }
        root = Path.of("").toAbsolutePath().toRealPath();
        loadSettings();

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        LOG.println("ZEN stand-in listening on localhost:" + server.getLocalPort()
                + (key != null ? " (password required)" : "") + ", serving " + root);
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(new Session(socket), "zen-session-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Reads ZPE's server settings (ZPE loads zpe.properties on its first use).
     */
    static void loadSettings() {
        String message = ZPEInstance.getServerMessageProperty();
        welcomeMessage = message != null && !message.isBlank() ? message : DEFAULT_MESSAGE;
        allowCommands = ZPEInstance.getAllowServerCommandsProperty();
    }

    /**
     * Resolves a path given by a client against its current directory; a leading / means the served directory.
     *
     * @return the normalised absolute path, or null if the text is not a path
     */
    static Path resolve(Path cwd, String text) {
        try {
            Path p = text.startsWith("/") ? root.resolve(text.substring(1)) : cwd.resolve(text);
            return p.toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * True if the path lies inside the served directory, following links of its nearest existing ancestor.
     */
    static boolean inside(Path p) {
        if (p == null || !p.startsWith(root)) {
            return false;
        }
        Path existing = p;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        try {
            return existing != null && existing.toRealPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /** The path as the client sees it: relative to the served directory, with a leading /. */
    static String display(Path p) {
        return "/" + root.relativize(p).toString().replace('\\', '/');
    }

    /**
     * Runs YASS code with ZPE's engine and returns what it printed (errors included).
     */
    static String runCode(String code) {
        synchronized (RUN_LOCK) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PrintStream oldErr = System.err;
            PrintStream oldOut = HelperFunctions.redirectSystemOutput(buffer);
            try {
                ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[0], false, new HashMap<>(), false);
            } catch (ExitHalt e) {
                // exit() in the script: the run simply ends.
            } catch (Throwable e) {
                System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                System.setOut(oldOut);
                System.setErr(oldErr);
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * One client connection.
     */
    static final class Session implements Runnable {

        final Socket socket;
        InputStream in;
        OutputStream out;
        /** Set once the handshake is over and a password is in use. */
        boolean encrypting = false;
        Path cwd = root;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            String who = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            LOG.println("Client " + who + " connected");
            try (socket) {
                in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                if (handshake()) {
                    serve();
                }
            } catch (Exception e) {
                LOG.println("Client " + who + ": " + e);
            }
            LOG.println("Client " + who + " disconnected");
        }

        /**
         * @return true if the client is accepted
         */
        boolean handshake() throws IOException {
            String first = readLine();
            if (!"clt:open_connection".equals(first)) {
                return false;
            }
            send("svr:welcome");
            if (key != null) {
                send("svr:get_password");
                String reply = readLine();
                if (reply == null || !reply.startsWith("pwd:") || !passwordMatches(reply.substring(4))) {
                    send("svr:password_incorrect");
                    LOG.println("Password refused");
                    return false;
                }
            }
            send("svr:welcome_message");
            for (String line : welcomeMessage.split("\\R")) {
                if (!line.equals("svr:welcome_message_ends")) {
                    send(line);
                }
            }
            send("svr:welcome_message_ends");
            // Listed even when ALLOW_SERVER_COMMANDS is off, so the client reports them as refused rather than
            // sending them as YASS code.
            send("svr:server_command_list");
            for (String c : COMMANDS) {
                send(c);
            }
            send("svr:server_command_list_ends");
            send("svr:ready");
            encrypting = key != null;
            return true;
        }

        static boolean passwordMatches(String hash) {
            try {
                return BCrypt.checkpw(paddedPassword, hash);
            } catch (RuntimeException e) {
                // Not a BCrypt hash.
                return false;
            }
        }

        /**
         * Answers the client's lines until it leaves.
         */
        void serve() throws Exception {
            String line;
            while ((line = receive()) != null) {
                if (line.startsWith("zpe:")) {
                    sendOutput(runCode(line.substring(4)));
                    send("svr:done");
                    send("svr:ready");
                } else if (line.startsWith("cmd:")) {
                    if (!command(line.substring(4).trim())) {
                        return;
                    }
                } else if (line.startsWith("put:")) {
                    if (!receiveFile(line.substring(4))) {
                        return;
                    }
                } else if (line.startsWith("get:")) {
                    if (!sendFile(line.substring(4).trim())) {
                        return;
                    }
                } else if (line.equals("clt:close_connection")) {
                    try {
                        send("svr:bye");
                    } catch (IOException ignored) {
                        // The client has usually gone already.
                    }
                    return;
                } else {
                    send("svr:not-accepted");
                    send("svr:ready");
                }
            }
        }

        /**
         * Runs a server command (ls, cd, exit).
         *
         * @return false if the connection is to be closed
         */
        boolean command(String text) throws IOException {
            String[] parts = text.split("\\s+", 2);
            String name = parts[0];
            String arg = parts.length > 1 ? parts[1].trim() : "";

            if (!allowCommands || !COMMANDS.contains(name)) {
                send("svr:not-accepted");
            } else if (name.equals("exit")) {
                send("svr:close");
                return false;
            } else if (name.equals("ls")) {
                Path dir = resolve(cwd, arg.isEmpty() ? "." : arg);
                if (!inside(dir) || !Files.isDirectory(dir)) {
                    send("msg:No such directory: " + arg);
                } else {
                    List<String> names = new ArrayList<>();
                    try (Stream<Path> files = Files.list(dir)) {
                        files.sorted().forEach(f -> names.add(f.getFileName() + (Files.isDirectory(f) ? "/" : "")));
                    }
                    for (String n : names) {
                        send("msg:" + n);
                    }
                }
            } else {
                Path dir = arg.isEmpty() ? root : resolve(cwd, arg);
                if (!inside(dir) || !Files.isDirectory(dir)) {
                    send("msg:No such directory: " + arg);
                } else {
                    cwd = dir;
                    send("msg:Now in " + display(cwd));
                }
            }
            send("svr:done");
            send("svr:ready");
            return true;
        }

        /**
         * Receives an upload: put:&lt;n&gt;, svr:ready, n raw bytes, put:done, put:file:&lt;name&gt;.
         *
         * @return false if the connection ended
         */
        boolean receiveFile(String lengthText) throws Exception {
            int length;
            try {
                length = Integer.parseInt(lengthText.trim());
            } catch (NumberFormatException e) {
                length = -1;
            }
            if (length < 0) {
                send("svr:not-accepted");
                send("svr:ready");
                return true;
            }
            send("svr:ready");
            byte[] data = in.readNBytes(length);
            if (data.length < length) {
                return false;
            }

            String line;
            do {
                line = receive();
            } while (line != null && !line.equals("put:done"));
            line = receive();
            if (line == null) {
                return false;
            }
            if (!line.startsWith("put:file:")) {
                send("msg:The upload had no file name.");
                send("svr:ready");
                return true;
            }
            String name = line.substring(9);

            if (key != null) {
                data = (byte[]) HelperFunctions.readEncryptedObject(data, key);
            }
            Path target = resolve(cwd, name);
            if (!inside(target) || target.equals(root) || Files.isDirectory(target)) {
                send("msg:Cannot write " + name + " here.");
            } else {
                try {
                    FileHelperFunctions.writeByteFile(target.toString(), data);
                    send("msg:Received " + display(target) + " (" + data.length + " bytes)");
                } catch (IOException e) {
                    send("msg:Cannot write " + name + ": " + e.getMessage());
                }
            }
            send("svr:ready");
            return true;
        }

        /**
         * Serves a download: put:&lt;n&gt;, waits for svr:ready, n raw bytes, put:done, put:file:&lt;name&gt;.
         * The client prompts again by itself afterwards, so no svr:ready follows.
         *
         * @return false if the connection ended
         */
        boolean sendFile(String name) throws Exception {
            Path target = resolve(cwd, name);
            if (!inside(target) || !Files.isRegularFile(target)) {
                send("msg:No such file: " + name);
                send("svr:ready");
                return true;
            }
            byte[] data = FileHelperFunctions.readFile(target.toString());
            if (key != null) {
                data = HelperFunctions.writeEncryptedObject(data, key);
            }
            if (data.length == 0) {
                // The client cannot receive zero bytes.
                send("msg:" + name + " is empty; nothing to send.");
                send("svr:ready");
                return true;
            }
            send("put:" + data.length);
            String reply = receive();
            if (reply == null) {
                return false;
            }
            if (!reply.equals("svr:ready")) {
                send("svr:not-accepted");
                send("svr:ready");
                return true;
            }
            out.write(data);
            out.flush();
            send("put:done");
            send("put:file:" + target.getFileName());
            return true;
        }

        /** Sends each line of a script's output as a msg: line. */
        void sendOutput(String output) throws IOException {
            if (output.isEmpty()) {
                return;
            }
            String[] lines = output.split("\\R", -1);
            int count = lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
            for (int i = 0; i < count; i++) {
                send("msg:" + lines[i]);
            }
        }

        /** Sends one line, encrypted once the handshake is over if a password is in use. */
        void send(String line) throws IOException {
            String text = line;
            if (encrypting) {
                try {
                    text = HelperFunctions.encrypt(key, key, line);
                } catch (java.security.GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Reads one line, decrypting it once the handshake is over if a password is in use. A line that cannot be
         * decrypted is returned empty (and so refused).
         */
        String receive() throws IOException {
            String line = readLine();
            if (line == null || !encrypting) {
                return line;
            }
            try {
                return HelperFunctions.decrypt(key, key, line);
            } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
                return "";
            }
        }

        /** Reads one raw line (UTF-8, \n or \r\n), or null at the end of the stream. */
        String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (b.size() >= MAX_LINE) {
                    throw new IOException("Line too long");
                }
                b.write(c);
            }
            if (c == -1 && b.size() == 0) {
                return null;
            }
            String s = b.toString(StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }
    }
}
