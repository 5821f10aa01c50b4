/*
 * Tests the editor's console pane, syntax colouring and chat client against real processes,
 * sockets and a local HTTP server. Console tests start a run, then poll the pane's text on the
 * Swing event thread through waitFor and type input through typeLine, which inserts text and hands
 * an Enter press straight to the pane's key listeners. Tests that need a built jar or an
 * executable binary are skipped by assumptions when either is missing.
 */
package solnotra.zpe.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPEInstance;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorPartsTest {

    /**
     * JUnit supplies a fresh folder per test for scripts, compiled classes and created files.
     */
    @TempDir
    Path tmp;

    /**
     * The pane runs a script through the real jar: the prompt arrives, the typed line reaches the
     * script's input, the exit line is shown and the temporary file is deleted.
     */
    @Test
    void consolePaneRunsScriptThroughJar() throws Exception {
        Path jar = Path.of("target/zpe.jar").toAbsolutePath();
        // Skips rather than fails when the jar has not been built.
        assumeTrue(Files.exists(jar), "target/zpe.jar has not been built");

        Path script = tmp.resolve("ask.yas");
        Files.writeString(script, "$name = input(\"Name?\")\nstd_out(\"Hello \" & $name)\n");

        // Loaded from the jar itself, so the pane launches that jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Class<?> paneClass = loader.loadClass("solnotra.zpe.editor.ConsoleOutputTextArea");
            // Reflection is needed because the class from the jar's loader is a different class
            // from the test's own ConsoleOutputTextArea; its constructor takes a string and a
            // colour, here empty and null.
            JTextPane pane = (JTextPane) paneClass.getConstructor(String.class, java.awt.Color.class).newInstance("", null);
            paneClass.getMethod("runAsProcess", Path.class, boolean.class, String.class).invoke(pane, script, false, "");

            waitFor(pane, t -> t.contains("Name?"));
            // Answers the script's input prompt.
            typeLine(pane, "Ada");

            String text = waitFor(pane, t -> t.contains("Hello Ada") && t.contains("Process exited with code"));
            assertTrue(text.contains("Process exited with code 0."), text);
            assertFalse(Files.exists(script), "the temporary file is deleted");
        }
    }

    /**
     * Where the native binary is present (on macOS, as the pane is told here), the extras reach it
     * as arguments of their own after --silent, and no extras add nothing.
     */
    @Test
    void nativeRunGetsExtrasAsArgumentsOfTheirOwn() throws Exception {
        // A shell script that prints each argument in brackets on its own line and then done, so
        // the pane's text shows exactly which arguments arrived.
        Path binary = Path.of(ZPEInstance.getInstallPath(), "zpe-aarch64");
        Files.createDirectories(binary.getParent());
        Files.writeString(binary, "#!/bin/sh\nfor a in \"$@\"; do echo \"[$a]\"; done\necho done\n");
        assumeTrue(binary.toFile().setExecutable(true));
        // Processes work out their platform from os.name on the first start, so one starts first.
        new ProcessBuilder("true").start().waitFor();
        String os = System.getProperty("os.name");
        try {
            // A null extras value names its file null.yas through string concatenation.
            for (String extras : new String[] {"-a -b", null}) {
                ConsoleOutputTextArea pane = new ConsoleOutputTextArea("", null);
                // os.name is changed only around the runAsProcess call and put back right after,
                // and again in finally.
                System.setProperty("os.name", "Mac OS X");
                pane.runAsProcess(Files.createFile(tmp.resolve(extras + ".yas")), true, extras);
                System.setProperty("os.name", os);
                String text = waitFor(pane, t -> t.contains("done") && t.contains("Process exited with code"));
                // -a -b must arrive as two arguments, [-a] and [-b], after [--silent].
                assertTrue(text.contains("[--silent]\n" + (extras == null ? "" : "[-a]\n[-b]\n") + "done\n"), text);
            }
        } finally {
            System.setProperty("os.name", os);
            Files.delete(binary);
        }
    }

    @Test
    void chatGptAsksTheServiceAndReadsTheAnswer() throws Exception {
        Class<?> standIn = compileStandIn("ChatServiceStandIn");
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = (HttpServer) standIn.getMethod("start", int.class).invoke(null, 0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions";
            // Builds the client with an explicit URL, key and model instead of loaded settings.
            ChatGPT chat = new ChatGPT(url, "test-key", "standin-model");

            String raw = chat.sendMessage("Write a program. The task is: reverse the list of names. For example: function add($x, $y)");
            // The raw reply is the service's JSON, which carries the requested model name.
            assertTrue(raw.contains("\"model\":\"standin-model\""), raw);

            String code = ChatGPT.parseResultsToMessage(raw);
            assertTrue(code.startsWith("function reverse_list_names($input)\n"), code);
            assertTrue(code.endsWith("end function"), code);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void chatGptNeedsUrlKeyAndModel() {
        // Nothing has loaded the settings in this JVM, so they are all unset.
        assertThrows(IllegalStateException.class, ChatGPT::getInstance);
        // A key made of a single space counts as missing.
        assertThrows(IllegalStateException.class, () -> new ChatGPT("http://localhost:1/", " ", "m"));
    }

    @Test
    void repliesOfTheWrongShapeAreRejected() {
        // Non-JSON text, a reply with no choices and an error object are all rejected, and the
        // error object's message is carried into the exception.
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("<html>502 Bad Gateway</html>"));
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("{\"choices\":[]}"));
        MalformedJSONException e = assertThrows(MalformedJSONException.class,
                () -> ChatGPT.parseResultsToMessage("{\"error\":{\"message\":\"Incorrect API key provided\"}}"));
        assertTrue(e.getMessage().contains("Incorrect API key provided"));
    }

    @Test
    void blockCommentsAreStyledAsCommentsAndDocComments() throws Exception {
        HashMap<String, SimpleAttributeSet> keywords = new HashMap<>();
        keywords.put("end", CodeEditorView.DEFAULT_KEYWORD);
        // A doc comment, a block comment spanning two lines with end inside it, then a bare end
        // after the comment closes.
        String text = "/** the end */\n/* $x end\n */ end\n";
        JTextPane[] pane = new JTextPane[1];
        // The pane is built and filled on the Swing event thread.
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = (JTextPane) new CodeEditorView(keywords, "\"", "$").getEditPane();
            pane[0].setText(text);
        });

        // The first end lies inside the doc comment, the x after $ and the next end lie inside the
        // block comment, and only the last end takes the keyword colour.
        assertEquals(foreground(CodeEditorView.DEFAULT_DOC), foregroundAt(pane[0], text.indexOf("end")));
        assertEquals(foreground(CodeEditorView.DEFAULT_COMMENT), foregroundAt(pane[0], text.indexOf("$x") + 1));
        assertEquals(foreground(CodeEditorView.DEFAULT_COMMENT), foregroundAt(pane[0], text.indexOf("end\n */")));
        assertEquals(foreground(CodeEditorView.DEFAULT_KEYWORD), foregroundAt(pane[0], text.lastIndexOf("end")));
    }

    /**
     * Against a ZPE Lite host that prints the squares of 1 to 100, reads a number and prints the
     * sum: the lines come in order, the typed line reaches the host, then the timing line follows.
     */
    @Test
    void socketRunShowsLinesInOrderAndSendsTypedLine() throws Exception {
        // Listens on loopback only; the accepting thread reads one line from the pane, sends the
        // 100 squares, then waits for the typed number and answers with 338350, the sum of those
        // squares, plus that number.
        try (ServerSocket lite = new ServerSocket(9342, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = lite.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintStream out = new PrintStream(s.getOutputStream(), true);
                    in.readLine();
                    for (int i = 1; i <= 100; i++) {
                        out.println(i * i);
                    }
                    out.println("sum " + (338350 + Integer.parseInt(in.readLine())));
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }).start();
            ConsoleOutputTextArea pane = new ConsoleOutputTextArea("", null);
            // runOverSocket runs on its own thread, joined for at most 20 seconds after the typed
            // line.
            Thread run = new Thread(() -> pane.runOverSocket(tmp.resolve("squares.yas")));
            run.start();

            // Waits for the last square, 10000, and for the pane to accept typing.
            waitFor(pane, t -> t.endsWith("\n10000\n") && pane.isEditable());
            typeLine(pane, "1");
            run.join(20_000);
            // A predicate that is always true just reads the current text.
            String text = waitFor(pane, t -> true);
            String squares = IntStream.rangeClosed(1, 100).mapToObj(i -> i * i + "\n").collect(Collectors.joining());
            // (?s) lets .* cross lines; the squares follow a blank line, then come the echoed 1,
            // the sum 338351 and the timing line with any number of milliseconds.
            assertTrue(text.matches("(?s).*\n\n" + squares + "1\nsum 338351\nExecuted parse, compile and execute stages for \\d+ ms\\."), text);
        }
    }

    private static Color foreground(AttributeSet style) {
        return StyleConstants.getForeground(style);
    }

    /**
     * Reads the foreground of the character run that contains the offset.
     */
    private static Color foregroundAt(JTextPane pane, int offset) {
        return StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(offset).getAttributes());
    }

    /** Types the text at the end of the pane and presses Enter. */
    private static void typeLine(JTextPane pane, String text) throws Exception {
        // Inserts at the document's end and then delivers a synthetic Enter press to each key
        // listener, all on the event thread; insertion errors are rethrown unchecked because the
        // Runnable cannot throw checked exceptions.
        SwingUtilities.invokeAndWait(() -> {
            try {
                pane.getDocument().insertString(pane.getDocument().getLength(), text, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            KeyEvent enter = new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener l : pane.getKeyListeners()) {
                l.keyPressed(enter);
            }
        });
    }

    /** Compiles stubs/NAME.java against the project's classes and loads it. */
    private Class<?> compileStandIn(String name) throws Exception {
        // The folder or jar holding the project's classes, used as the compile class path.
        Path classes = Path.of(ChatGPT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac.run returns 0 on success and writes the class into the temporary folder.
        int status = javac.run(null, null, null, "-d", tmp.toString(), "-cp", classes.toString(),
                Path.of("stubs", name + ".java").toString());
        assertEquals(0, status, "the stand-in compiles");
        // The parent is the test's loader, so the loaded class links to the same project classes
        // as the test.
        URLClassLoader loader = new URLClassLoader(new URL[]{tmp.toUri().toURL()}, getClass().getClassLoader());
        return loader.loadClass(name);
    }

    private static String waitFor(JTextPane pane, Predicate<String> done) throws Exception {
        // Polls every 100 ms for up to 60 seconds, reading the text on the event thread each time;
        // on timeout it fails with the last text seen.
        long deadline = System.currentTimeMillis() + 60_000;
        String[] text = new String[1];
        while (System.currentTimeMillis() < deadline) {
            SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
            if (done.test(text[0])) {
                return text[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out; pane shows:\n" + text[0]);
    }
}
