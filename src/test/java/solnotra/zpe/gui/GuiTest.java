/*
 * Drives the Swing windows and editor parts through their own buttons, menus, key listeners and
 * dialogs, then checks what shows up. The checks cover macro output and linked object state,
 * console runs and compile errors, syntax colours, dark-mode switching, search-box Enter handling
 * and Save As naming. Components are built and touched on the event dispatch thread with
 * invokeAndWait. An empty invokeAndWait acts as a barrier, so updates queued with invokeLater have
 * landed before assertions read them. Shared helpers find components breadth-first, poll for shown
 * dialogs, and poll the console until its Run button is enabled again.
 */
package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.generic.BinarySearchTree;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfSearchBox;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.editor.CodeEditorView;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the GUI windows through their own controls; needs a display (Xvfb in CI).
 */
class GuiTest {

    /**
     * A host object as a host program would link it: a property and a native method.
     */
    static class Counter extends ZPEStructure {
        /**
         * Starts count at 1 and registers a native add method whose single parameter is named
         * amount.
         */
        Counter(ZPERuntimeEnvironment runtime) {
            super(runtime, null, "counter");
            addProperty("count", new ZPENumber(1), 2);
            addNativeMethod("add", new ZPEObjectNativeMethod() {
                @Override
                public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
                    // The amount argument is looked up by the name getParameterNames returns. It
                    // is parsed with parseInt, added to the current count, stored back as a new
                    // ZPENumber, and the stored value is returned. With count 1 and amount 41 this
                    // gives 42. A non-integer amount makes parseInt throw NumberFormatException.
                    int total = ((ZPENumber) getProperty("count")).intValue() + Integer.parseInt(parameters.get("amount").toString());
                    setProperty("count", new ZPENumber(total));
                    return getProperty("count");
                }

                @Override
                public String[] getParameterNames() {
                    return new String[] {"amount"};
                }

                @Override
                public String[] getParameterTypes() {
                    return new String[] {"number"};
                }

                @Override
                public int getRequiredPermissionLevel() {
                    return 0;
                }

                @Override
                public String getName() {
                    return "add";
                }
            });
        }
    }

    @Test
    void macroWindowRunsTheMacroAgainstItsLinkedObject() throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(3);
        Counter counter = new Counter(runtime);
        // Both standard streams are saved here and put back in finally, whatever the outcome,
        // since the window's closing is what otherwise restores them.
        PrintStream out = System.out;
        PrintStream err = System.err;
        // The window is created on the event dispatch thread, so it is handed back through this
        // reference; a lambda can only capture effectively final locals.
        AtomicReference<ZPEMacroInterface> window = new AtomicReference<>();
        try {
            // counter is the only linked object, so the macro reaches it as $counter, the name
            // given to its super constructor.
            SwingUtilities.invokeAndWait(() -> window.set(new ZPEMacroInterface(runtime, new ZPEObject[] {counter}, null)));
            JEditorPane editor = find(window.get(), JEditorPane.class, e -> true);
            // The output area is picked by its Immediate Output titled border, which sets it apart
            // from any other JTextArea in the window.
            JTextArea output = find(window.get(), JTextArea.class, a -> a.getBorder() instanceof TitledBorder
                    && ((TitledBorder) a.getBorder()).getTitle().equals("Immediate Output"));
            BalfButton run = find(window.get(), BalfButton.class, b -> b.getText().equals("Run"));

            // Setting the text and clicking Run in one task means the click always sees the new
            // macro text.
            SwingUtilities.invokeAndWait(() -> {
                editor.setText("$counter->add(41)\nstd_out(\"count is \", $counter->count)\n");
                run.doClick();
            });
            // Output reaches the box through invokeLater; this waits for those updates.
            SwingUtilities.invokeAndWait(() -> { });

            // 1 + 41 = 42 shows that add ran against the linked object itself and wrote its
            // property back.
            assertEquals(42, ((ZPENumber) counter.getProperty("count")).intValue());
            assertTrue(output.getText().contains("count is 42"), output.getText());
        } finally {
            System.setOut(out);
            System.setErr(err);
            SwingUtilities.invokeAndWait(() -> window.get().dispose());
        }
    }

    @Test
    void consoleRunsCodeAndReportsCompileErrors() throws Exception {
        AtomicReference<ZPEConsole> console = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The console's input, runButton, output and status fields are read directly, which
            // works because this test shares the package.
            console.set(new ZPEConsole(3));
            console.get().input.setText("$x = 2 + 3\nstd_out(\"sum \", $x)\n");
            console.get().runButton.doClick();
        });
        ZPEConsole c = console.get();
        // The run is awaited by polling the Run button's enabled state on the event dispatch
        // thread.
        waitForRun(c);
        assertTrue(c.output.getText().contains("sum 5"), c.output.getText());
        assertTrue(c.status.getText().startsWith("Finished"), c.status.getText());

        SwingUtilities.invokeAndWait(() -> {
            // The unclosed parenthesis cannot compile; reusing the same console also shows it
            // accepts a second run.
            c.input.setText("std_out((\n");
            c.runButton.doClick();
        });
        waitForRun(c);
        assertTrue(c.output.getText().contains("Compile error"), c.output.getText());
        SwingUtilities.invokeAndWait(c::dispose);
    }

    @Test
    void highlighterColoursKeywordsStringsVariablesAndComments() throws Exception {
        // Only function and end are keywords; return is not, so its colour is left unchecked.
        HashMap<String, SimpleAttributeSet> keywords = new HashMap<>();
        keywords.put("function", CodeEditorView.DEFAULT_KEYWORD);
        keywords.put("end", CodeEditorView.DEFAULT_KEYWORD);
        // end appears three times: inside the string, inside the comment, and as the keyword that
        // closes the function.
        String text = "function f($x)\n  return \"the end\" // end\nend function\n";
        AtomicReference<CodeEditorView> view = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The assertions exercise the second argument through a double-quoted string and the
            // third through the $ before x.
            view.set(new CodeEditorView(keywords, "\"'", "$"));
            ((JTextPane) view.get().getEditPane()).setText(text);
        });
        JTextPane pane = (JTextPane) view.get().getEditPane();

        assertEquals(colour(CodeEditorView.DEFAULT_KEYWORD), colourAt(pane, text.indexOf("function")));
        assertEquals(colour(CodeEditorView.DEFAULT_NORMAL), colourAt(pane, text.indexOf("f(")));
        // Adding 1 lands on the x, showing that the variable colour covers the name after the $
        // sign.
        assertEquals(colour(CodeEditorView.DEFAULT_VAR), colourAt(pane, text.indexOf("$x") + 1));
        // A keyword inside a string or a comment keeps the string or comment colour.
        assertEquals(colour(CodeEditorView.DEFAULT_STRING), colourAt(pane, text.indexOf("the end") + 4));
        // indexOf("// end") + 3 lands on the e of end after the comment marker.
        assertEquals(colour(CodeEditorView.DEFAULT_COMMENT), colourAt(pane, text.indexOf("// end") + 3));
        assertEquals(colour(CodeEditorView.DEFAULT_KEYWORD), colourAt(pane, text.indexOf("end function")));

        // The keyword colour is changed without setting the text again, so this checks that text
        // already in the document is recoloured.
        SwingUtilities.invokeAndWait(() -> view.get().setAttributeColor(CodeEditorView.ATTR_TYPE.Keyword, Color.BLUE));
        assertEquals(Color.BLUE, colourAt(pane, text.indexOf("function")));
    }

    @Test
    void darkModeListenersFollowTheSwitch() throws Exception {
        // The manager is a single shared instance; the listener added below is never removed, so
        // it stays registered after this test.
        BalfLafManager manager = BalfLafManager.getInstance();
        List<Boolean> seen = new CopyOnWriteArrayList<>();
        AtomicReference<BalfLabel> label = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // The label is given blue; the assertions show it turns white in dark mode and goes
            // back to blue.
            label.set(new BalfLabel("label", Color.BLUE));
            manager.addDarkModeListener(seen::add);
        });

        SwingUtilities.invokeAndWait(() -> manager.setDarkMode(true));
        assertEquals(Color.WHITE, label.get().getForeground());
        SwingUtilities.invokeAndWait(() -> manager.setDarkMode(false));
        assertEquals(Color.BLUE, label.get().getForeground());
        // The listener got each switch once, in the order it was made.
        assertEquals(List.of(true, false), seen);
    }

    /**
     * Enter picks the suggestion only while the text matches one; after text that matches none,
     * or none at all, the key-press listeners get the typed text.
     */
    @Test
    void searchBoxEnterGivesTheTypedTextOnceNoSuggestionMatches() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                BalfSearchBox box = new BalfSearchBox(10);
                box.addSuggestion(new BalfSearchBox.SearchSuggestion("apple", "Apple"));
                box.addSearchSuggestionListener(s -> seen.add("suggestion " + s));
                box.addKeyPressListener(t -> seen.add("typed " + t));
                frame.add(box);
                frame.pack();
                frame.setVisible(true);
                // Trace: app is a prefix of apple, so the suggestion is picked. appxyz matches
                // nothing, so the typed text goes out. app picks the suggestion again, and the
                // empty text goes out as typed text.
                for (String text : new String[] {"app", "appxyz", "app", ""}) {
                    box.setText(text);
                    // The Enter release is built by hand and passed straight to each key listener
                    // rather than through the event queue. All four presses therefore run in order
                    // inside this one task.
                    KeyEvent enter = new KeyEvent(box, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
                    for (KeyListener l : box.getKeyListeners()) {
                        l.keyReleased(enter);
                    }
                }
            });
            // The entry "typed " with nothing after the space is the empty text from the last
            // press.
            assertEquals(List.of("suggestion Apple", "typed appxyz", "suggestion Apple", "typed "), seen);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void macroRunTimeErrorIsShownLikeACompileError() throws Exception {
        ZPEMacroInterface window = openMacroWindow();
        try {
            JEditorPane editor = find(window, JEditorPane.class, e -> true);
            BalfButton run = find(window, BalfButton.class, b -> b.getText().equals("Run"));
            // The click is queued with invokeLater so the test thread stays free to poll for the
            // dialog it opens.
            SwingUtilities.invokeLater(() -> {
                editor.setText("std_out(nope(1))\n");
                run.doClick();
            });
            JOptionPane message = findInDialog(JOptionPane.class);
            assertEquals("Function nope does not exist.", message.getMessage());
            // Disposing the dialog's window closes the error message before the macro window
            // itself is closed.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        } finally {
            closeMacroWindow(window);
        }
    }

    @Test
    void macroSaveAsKeepsAGivenExtension(@TempDir Path dir) throws Exception {
        ZPEMacroInterface window = openMacroWindow();
        try {
            JMenu file = find(window, JMenu.class, m -> m.getText().equals("File"));
            // A JMenu keeps its items in its popup menu rather than among the menu bar's children,
            // so the search starts from getPopupMenu.
            JMenuItem saveAs = find(file.getPopupMenu(), JMenuItem.class, i -> i.getText().equals("Save As"));
            SwingUtilities.invokeLater(saveAs::doClick);
            JFileChooser chooser = findInDialog(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                // The chosen name already ends in .yas; the two assertions check it is neither
                // dropped nor doubled.
                chooser.setSelectedFile(dir.resolve("a.yas").toFile());
                chooser.approveSelection();
            });
            // The file is written once the chooser has closed.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(Files.exists(dir.resolve("a.yas")));
            assertFalse(Files.exists(dir.resolve("a.yas.yas")));
        } finally {
            closeMacroWindow(window);
        }
    }

    private static ZPEMacroInterface openMacroWindow() throws Exception {
        AtomicReference<ZPEMacroInterface> window = new AtomicReference<>();
        // A fresh runtime with no linked objects.
        SwingUtilities.invokeAndWait(() -> window.set(new ZPEMacroInterface(new ZPERuntimeEnvironment(3), new ZPEObject[0], null)));
        return window.get();
    }

    /** Closes the window as a user would, which puts back the standard streams. */
    private static void closeMacroWindow(ZPEMacroInterface window) throws Exception {
        // Dispatching WINDOW_CLOSING runs the window's own close handling, which dispose alone
        // would not fire.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** Waits for a shown dialog that holds a component of the type. */
    private static <T extends Component> T findInDialog(Class<T> type) throws Exception {
        // The search gives up after 20 seconds, looking every 50 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    try {
                        // find throws AssertionError when this dialog lacks the type, and the
                        // catch below moves on to the next window.
                        return find((JDialog) w, type, c -> true);
                    } catch (AssertionError notThisOne) {
                        // another dialog
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName() + " was shown");
    }

    private static void waitForRun(ZPEConsole c) throws Exception {
        // The sleep comes before each check, so at least 50 ms pass after the click before the
        // button is first read. The check gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        while (!done.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // The button state is read on the event dispatch thread so it reflects any updates
            // already queued there.
            SwingUtilities.invokeAndWait(() -> done.set(c.runButton.isEnabled()));
        }
        assertTrue(done.get(), "the run did not finish");
    }

    private static Color colour(AttributeSet style) {
        return StyleConstants.getForeground(style);
    }

    private static Color colourAt(JTextPane pane, int offset) {
        // getCharacterElement returns the run of text holding the offset; the foreground of that
        // run is the colour shown there.
        return StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(offset).getAttributes());
    }

    /**
     * Breadth-first: children are queued after everything already waiting, so the match nearest
     * the root is returned, the first in component order among equals. The root itself is never
     * tested, and having no match throws AssertionError.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<Component> queue = new ArrayList<>(List.of(root.getComponents()));
        while (!queue.isEmpty()) {
            Component c = queue.remove(0);
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                queue.addAll(List.of(((Container) c).getComponents()));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }
}
