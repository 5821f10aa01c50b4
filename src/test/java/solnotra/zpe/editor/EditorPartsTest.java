package solnotra.zpe.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.ChatGPT;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorPartsTest {

    @TempDir
    Path tmp;

    /**
     * The pane runs a script through the real jar: the prompt arrives, the typed line reaches the
     * script's input, the exit line is shown and the temporary file is deleted.
     */
    @Test
    void consolePaneRunsScriptThroughJar() throws Exception {
        Path jar = Path.of("target/zpe.jar").toAbsolutePath();
        assumeTrue(Files.exists(jar), "target/zpe.jar has not been built");

        Path script = tmp.resolve("ask.yas");
        Files.writeString(script, "$name = input(\"Name?\")\nstd_out(\"Hello \" & $name)\n");

        // Loaded from the jar itself, so the pane launches that jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Class<?> paneClass = loader.loadClass("solnotra.zpe.editor.ConsoleOutputTextArea");
            JTextPane pane = (JTextPane) paneClass.getConstructor(String.class, java.awt.Color.class).newInstance("", null);
            paneClass.getMethod("runAsProcess", Path.class, boolean.class, String.class).invoke(pane, script, false, "");

            waitFor(pane, t -> t.contains("Name?"));
            SwingUtilities.invokeAndWait(() -> {
                try {
                    pane.getDocument().insertString(pane.getDocument().getLength(), "Ada", null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                KeyEvent enter = new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
                for (KeyListener l : pane.getKeyListeners()) {
                    l.keyPressed(enter);
                }
            });

            String text = waitFor(pane, t -> t.contains("Hello Ada") && t.contains("Process exited with code"));
            assertTrue(text.contains("Process exited with code 0."), text);
            assertFalse(Files.exists(script), "the temporary file is deleted");
        }
    }

    @Test
    void chatGptAsksTheServiceAndReadsTheAnswer() throws Exception {
        Class<?> standIn = compileStandIn("ChatServiceStandIn");
        HttpServer server = (HttpServer) standIn.getMethod("start", int.class).invoke(null, 0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions";
            ChatGPT chat = new ChatGPT(url, "test-key", "standin-model");

            String raw = chat.sendMessage("Write a program. The task is: reverse the list of names. For example: function add($x, $y)");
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
        assertThrows(IllegalStateException.class, () -> new ChatGPT("http://localhost:1/", " ", "m"));
    }

    @Test
    void repliesOfTheWrongShapeAreRejected() {
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("<html>502 Bad Gateway</html>"));
        assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("{\"choices\":[]}"));
        MalformedJSONException e = assertThrows(MalformedJSONException.class,
                () -> ChatGPT.parseResultsToMessage("{\"error\":{\"message\":\"Incorrect API key provided\"}}"));
        assertTrue(e.getMessage().contains("Incorrect API key provided"));
    }

    /** Compiles stubs/NAME.java against the project's classes and loads it. */
    private Class<?> compileStandIn(String name) throws Exception {
        Path classes = Path.of(ChatGPT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        int status = javac.run(null, null, null, "-d", tmp.toString(), "-cp", classes.toString(),
                Path.of("stubs", name + ".java").toString());
        assertEquals(0, status, "the stand-in compiles");
        URLClassLoader loader = new URLClassLoader(new URL[]{tmp.toUri().toURL()}, getClass().getClassLoader());
        return loader.loadClass(name);
    }

    private static String waitFor(JTextPane pane, Predicate<String> done) throws Exception {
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
