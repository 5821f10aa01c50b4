/*
 * Runs an interactive terminal session against a ZEN server over one socket, using text lines that
 * start with a four-character tag such as svr:, msg:, cmd:, zpe: or put:. openConnection completes
 * the handshake up to svr:ready. maintainConnection then alternates between getInput, which reads
 * and dispatches a user line, and processLine, which handles server lines and prompts again when
 * the server is ready. With a password set, encrypted sends and all reads after the handshake go
 * through HelperFunctions using passcode_bytes, and files travel as raw bytes after a length line.
 */
package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ZENAuthenticationException;
import solnotra.zpe.interfaces.ZPEType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * The client version of ZEN. The client is like a terminal. It allows ZPE commands to be sent over a socket to a ZENServer. 
 */
public class ZENClient {

    BufferedReader in;

    /**
     * Autoflush is on, so each println in send reaches the server at once.
     */
    PrintWriter out;

    Socket socket = null;

    /**
     * When null, send and processText leave lines as plain text, and the get_password step asks
     * for the password on the console.
     */
    String password = null;
    String prompt = "zpe > ";
    String host_name = "";
    int port_number;
    ZPERuntimeEnvironment runtime;
    /**
     * Holds the names sent by the server during the handshake; getInput routes a line whose first
     * word is listed here to sendCommand.
     */
    ArrayList<String> serverCommands = new ArrayList<String>();
    Terminal terminal = null;
    /**
     * Null until openConnection builds it; getInput reads plain System.in while it is null.
     */
    LineReader reader = null;
    /**
     * UTF-8 bytes of the padded password, passed as both byte arguments to encrypt and decrypt and
     * used as the key for file bodies.
     */
    byte passcode_bytes[];

    /**
     * Right pads the user's string. This means if key is 13 characters long, it becomes 16. 
     * @param s - the string to be padded
     * @return the padded string
     */
    private String pad(String s) {
        return HelperFunctions.padString(s, 16);

    }
    /**
     * Create a new ZENClient object.
     * 
     * @param hostName   the host name to connect to
     * @param portNumber the port number on the server to connect to
     * @param z          the ZEPRuntimeEnvironment
     */
    public ZENClient(String hostName, int portNumber, ZPERuntimeEnvironment z) {
        this(hostName, null, portNumber, z);
    }

    /**
     * Create a new ZENClient object.
     * 
     * @param hostName   the host name to connect to
     * @param password   the password to encrypt with
     * @param portNumber the port number on the server to connect to
     * @param z          the ZEPRuntimeEnvironment
     */
    public ZENClient(String hostName, String password, int portNumber, ZPERuntimeEnvironment z) {
        host_name = hostName;
        port_number = portNumber;
        runtime = z;
        this.password = pad(password);
        // Any exception is swallowed, so passcode_bytes keeps its previous value, which is null in
        // a new client.
        try {
            passcode_bytes = this.password.getBytes("UTF-8");
        } catch (Exception e) {
        }

    }

    /**
     * Sends a string to the output stream, encrypting it first if requested and a password is set.
     * 
     * @param s
     */
    private void send(String s, boolean encrypted) {

        // Text is encrypted only when the flag is set and a password exists; clt:open_connection
        // and pwd: lines are sent with the flag off, so they always go out as plain text. Any
        // failure becomes an IllegalStateException.
        try {
            if (encrypted) {
                if (password != null) {
                    /* password is an instance variable of the ZENClientClass */
                    out.println(HelperFunctions.encrypt(passcode_bytes, passcode_bytes, s));
                } else {
                    out.println(s);
                }
            } else {
                out.println(s);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The message could not be encrypted, so it was not sent.", e);
        }
    }

    /**
     * Opens a connection to the server.
     * 
     */
    public void openPersistentConnection() {
        // The order is fixed: handshake, then the read loop until the server ends the stream, then
        // the close message. Every failure other than an unknown host, including a refused
        // password, is reduced to printing its message.
        try {
            openConnection();
            maintainConnection();
            closeConnection();
            ZPECore.print("Connection has been terminated.");

        } catch (UnknownHostException e) {

            ZPECore.print("Unknown host error. Check that host is actively running a ZENServer instance.");

        } catch (Exception e) {
            ZPECore.print(e.getMessage());
        }
    }

    /**
     * Closes the connection with the server. 
     */
    public void closeConnection() {
        // Encrypted when a password is set; a failure while closing the socket is ignored, so the
        // notice still prints.
        send("clt:close_connection", true);
        try {
            socket.close();
        } catch (IOException ex) {
        }
        System.out.println("Disconnected from the server. Server says `bye`.");

    }

    /**
     * Opens a connection to the server.
     * 
     * @throws UnknownHostException
     * @throws IOException
     * @throws ZENAuthenticationException
     */
    public void openConnection() throws UnknownHostException, IOException, ZENAuthenticationException {
        socket = new Socket(host_name, port_number);
        out = new PrintWriter(socket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        send("clt:open_connection", false);
        
        /* Set up the line reader
         */
        this.terminal = TerminalBuilder.terminal();
        this.reader = LineReaderBuilder.builder().terminal(terminal).build();
        
        // History lives in client-history.txt in the working directory; a failure to read it is
        // printed and the session goes on.
        try {
            ZPEHelperFunctions.readHistory(reader, "client-history.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String line;
        // Handshake lines skip processText, so they are never decrypted. Each line needs at least
        // four characters, or substring throws StringIndexOutOfBoundsException. Unknown tags are
        // ignored, and only svr:ready or the end of the stream leaves the loop normally.
        while ((line = in.readLine()) != null) {
            String cmd = line.substring(0, 4); //cmd is the first four chars
            String content = line.substring(4);

            if (cmd.equals("svr:")) {
                if (content.equals("welcome")) {
                    ZPECore.print("Connection to server succeeded on port number " + port_number);
                } else if (content.equals("welcome_message")) {
                    String message = "";
                    while ((line = in.readLine()) != null) {
                        if (line.equals("svr:welcome_message_ends")) {
                            break;
                        }
                        message += line + System.lineSeparator();
                    }
                    System.out.println(message);
                } else if (content.equals("ready")) {
                    break;
                } else if (content.equals("get_password")) {
                    if (password == null) {
                        ZPECore.print("Enter the password for the server now.", false);

                        password = pad(String.valueOf(System.console().readPassword()));

                        try {
                            passcode_bytes = password.getBytes("UTF-8");
                        } catch (Exception e) {
                        }

                    }

                    // A new salt per request means the same password yields a different hash
                    // string each time; only this hash is sent, in plain text.
                    String salt = BCrypt.gensalt();
                    String s = BCrypt.hashpw(password, salt);
                    send("pwd:" + s, false);

                } else if (content.equals("password_incorrect")) {
                    System.out.println("Incorrect password");
                    socket.close();
                    terminal.close();
                    throw new ZENAuthenticationException("Connection refused.");
                } else if (content.equals("server_command_list")) {
                    // Names are appended, so a repeated list adds duplicates.
                    while ((line = in.readLine()) != null) {
                        if (line.equals("svr:server_command_list_ends")) {
                            break;
                        }

                        serverCommands.add(line);
                    }
                } else if (content.equals("close")) {
                    ZPECore.print("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
                    socket.close();
                    System.exit(0);
                }

            } else if (cmd.equals("msg:")) {
                ZPECore.print(content);
            }

        }
    }

    /**
     * Maintains the connection with the server by running an infinite loop and checking for server messages.
     * @throws Exception
     */
    public void maintainConnection() throws Exception {

        // Only the first prompt is taken here; later ones come from processLine when the server
        // signals ready or a file arrives. The loop ends when the server closes its side.
        getInput();

        String line = "";
        while ((line = in.readLine()) != null) {
            processLine(line);
        }

    }

    /**
     * Sends a ZPE command to the server. 
     * 
     * @param cmd
     * @return the return value from the server
     * @throws Exception
     */
    public ZPEType sendZPECommand(String cmd) throws Exception {
        ZPECore.print("`" + cmd + "` -> " + host_name + "[" + port_number + "]");
        // Replies are decrypted line by line, and msg: payloads are printed until svr:done or
        // svr:not-accepted ends the loop.
        send("zpe:" + cmd, true);

        String fromServer;

        while ((fromServer = in.readLine()) != null) {
            fromServer = processText(fromServer);

            if (fromServer.startsWith("msg:")) {
                String msg = fromServer.substring(4, fromServer.length());
                System.out.println(msg);

            } else if (fromServer.startsWith("svr:done")) {
                /* We are done */
                break;
            } else if (fromServer.startsWith("svr:not-accepted")) {
                System.out.println("This command is not accepted");
                break;
            } else if (fromServer.startsWith("svr:ready")) {
                /* The ready line that ended the previous reply when no terminal loop read it (script use) */
            } else {
                System.out.println(fromServer);
            }

        }
        // Always null; results reach the user only as printed output.
        return null;
    }

    /**
     * Sends a ZENCore command to the server.
     * 
     * @param cmd
     * @throws Exception
     */
    public void sendCommand(String cmd) throws Exception {

        send("cmd:" + cmd, true);

        String fromServer;

        // Unlike sendZPECommand, svr:not-accepted does not end this loop. Only svr:done, svr:close
        // (which exits the JVM) or the end of the stream do.
        while ((fromServer = in.readLine()) != null) {

            fromServer = processText(fromServer);

            if (fromServer.startsWith("msg:")) {
                String msg = fromServer.substring(4);
                System.out.println(msg);

            } else if (fromServer.startsWith("svr:done")) {
                /* We are done */
                break;
            } else if (fromServer.startsWith("svr:not-accepted")) {
                System.out.println("This command is not accepted");
            } else if (fromServer.startsWith("svr:ready")) {
                /* The ready line that ended the previous reply when no terminal loop read it (script use) */
            } else if (fromServer.startsWith("svr:close")) {
                ZPECore.print("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
                socket.close();
                System.exit(0);
            } else {
                System.out.println(fromServer);
            }

        }
    }

    /**
     * Sends data to the server.
     * 
     * @param f
     * @param data
     * @throws Exception
     */
    public void sendData(String f, String newFileName, byte[] data) throws Exception {
        try {

            // The body is encrypted before its length is taken, so put: announces the length of
            // the encrypted bytes.
            if (password != null) {
                data = HelperFunctions.writeEncryptedObject(data, passcode_bytes);
            }

            send("put:" + data.length, true);

            String line = "";

            // Lines before svr:ready are discarded. The body then goes straight to the socket
            // stream, bypassing the PrintWriter and with no line ending, so the receiver counts
            // bytes by the announced length.
            while ((line = in.readLine()) != null) {
                line = processText(line);
                if (line.startsWith("svr:ready")) {
                    socket.getOutputStream().write(data);
                    break;
                }
            }

            // The trailer is put:done followed by put:file: with the name the receiver should
            // store the body under.
            send("put:done", true);
            send("put:file:" + newFileName, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of send: with a password, every incoming line is decrypted using passcode_bytes for
     * both byte arguments; otherwise it is returned unchanged.
     */
    String processText(String line) throws Exception {
        if (password != null) {
            return HelperFunctions.decrypt(passcode_bytes, passcode_bytes, line);
        }

        return line;
    }

    /**
     * Resolves name against the normalized absolute working directory, folding away . and .., then
     * compares by path elements. With base /w, "sub/a.txt" gives /w/sub/a.txt and passes, while
     * "../a.txt" gives /a.txt and fails. An absolute "/etc/a" replaces the base and fails, /w2 is
     * not inside /w, and "" or "." equals the base and fails.
     */
    private static boolean isInsideWorkingDirectory(String name) {
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private void processLine(String line) throws Exception {
        boolean ready = false;
        line = processText(line);

        // Lines under four characters cannot carry a tag and are printed as they are.
        if (line.length() < 4) {
            System.out.println(line); //Normally an error
            return;
        }

        String cmd = line.substring(0, 4); //cmd is the first four chars
        String content = line.substring(4);
        
        if (cmd.equals("svr:")) {//Server call command starts with svr:

            if (content.equals("bye")) {
                ZPECore.print("The server closed the connection.");
                return;
            } else if (content.equals("ready")) {
                ready = true;
            }
        } else if (cmd.equals("put:")) {//Server put data
            // Mirror of sendData: acknowledge with svr:ready, read exactly len raw bytes, then
            // scan for the put:done line and the put:file: line after it.
            send("svr:ready", true);

            int len = HelperFunctions.stringToInteger(content);

            byte[] bytes = new byte[len];
            // One byte is read before the loop, and each pass stores it and then reads the next,
            // so len bytes are read in total. For len 3: read b0; pass 0 stores b0 and reads b1;
            // pass 1 stores b1 and reads b2; bytes[2] takes b2. With len 0 nothing is read.
            if (len > 0) {
                int readContent = socket.getInputStream().read();

                for (int i = 0; i < len - 1; i++) {
                    bytes[i] = (byte) readContent;
                    readContent = socket.getInputStream().read();
                }

                bytes[len - 1] = (byte) readContent;
            }

            // Used when the stream ends before a put:file: line arrives.
            String fname = "out.txt";

            while ((line = in.readLine()) != null) {

                line = processText(line);

                if (line.contentEquals("put:done")) {
                    line = processText(in.readLine());

                    if (line.startsWith("put:file:")) {
                        fname = line.substring(9);
                        break;
                    }
                }
            }

            if (password != null) {
                bytes = (byte[]) HelperFunctions.readEncryptedObject(bytes, passcode_bytes);
            }

            // Names from the server are written only when they resolve strictly inside the working
            // directory; otherwise the body is dropped with a message.
            if (isInsideWorkingDirectory(fname)) {
                FileHelperFunctions.writeByteFile(fname, bytes);
            } else {
                System.out.println("Cannot write " + fname + " outside the working directory.");
            }
            // A received file counts as the server's ready signal, so the user is prompted again.
            ready = true;
            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(prompt), true);
        } else if (cmd.equals("msg:")) {
            ZPECore.print(content);
        }

        if (ready) {
            getInput();
        }

    }

    /**
     * Gets the user's input to the terminal.
     * 
     */
    private void getInput() throws IOException {
        BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

        String lineinput = "";

        if (reader != null) {
            lineinput = reader.readLine(prompt);
            ZPEHelperFunctions.saveHistory(reader, "client-history.txt");
        } else {
            ZPECore.print(ZPEHelperFunctions.setConsoleEffectToYellow(prompt), true);

            lineinput = stdIn.readLine();
        }

        if (lineinput.startsWith("put ")) {

            // The syntax is put <local> [<remote>]: "put a/b.txt c.txt" sends a/b.txt as c.txt,
            // and "put a/b.txt" uses the base name b.txt. Only the first two space-separated words
            // count.
            String fullCommand = lineinput.substring(4);
            String f = fullCommand;
            String newFileName = new File(f).getName();

            if (fullCommand.contains(" ")) {
                f = fullCommand.split(" ")[0];
                newFileName = fullCommand.split(" ")[1];
            }

            if (new File(f).isFile()) {

                System.out.println(f + " -> " + host_name + "[" + port_number + "]");

                byte[] data;

                data = FileHelperFunctions.readFile(f);

                try {
                    // After a successful send no prompt is shown here; it follows when processLine
                    // next sees svr:ready.
                    sendData(f, newFileName, data);
                } catch (Exception e) {
                    System.err.println("Data could not be transmitted.");
                    // Local failures prompt again directly, since nothing was sent that would
                    // bring back a svr:ready.
                    getInput();
                }
            } else {
                System.out.println("File " + f + " not found.");
                getInput();
            }

        } else if (lineinput.startsWith("get ")) {
            String f = lineinput.substring(4);
            send("get:" + f, true);
        } else if (lineinput.startsWith("lls")) {

            // lls lists a local directory and never contacts the server; with no argument, dir
            // stays empty and resolves to the working directory.
            String dir = "";
            if (lineinput.length() > 3) {
                dir = lineinput.substring(4);
            }

            StringBuilder fileList = new StringBuilder();

            File f = new File(dir);
            f = new File(f.getAbsoluteFile().toString());

            if (f.exists() && f.isDirectory()) {

                for (File fi : f.listFiles()) {
                    fileList.append(fi.getAbsolutePath()).append(System.lineSeparator());
                }

                System.out.println(fileList);
            } else {
                System.out.println("This is not a directory to search.");
            }
            getInput();

        } else if (serverCommands.contains(lineinput.split(" ")[0])) {

            try {
                sendCommand(lineinput);
            } catch (Exception e) {
                System.err.println("Failed to execute server command.");
            }

        } else {

          // Any line starting with bye, such as "byebye", closes the connection and ends the JVM
          // instead of being sent as ZPE code.
          if (lineinput.startsWith("bye")) {
            closeConnection();
            System.exit(0);
          }

            try {
                sendZPECommand(lineinput);
            } catch (Exception e) {
                System.err.println("Failed to execute ZPE remote command.");
            }
        }
    }


}
