/*
 * Puts a syntax-highlighted editor, an output area and a Run button in one window, and hands the
 * editor's text to ZPEKit.interpret on a daemon thread. The field running is the only guard
 * against overlapping runs: runCode sets it, and only the worker's completion task clears it, on
 * the event thread, together with re-enabling the button and showing the status. System.out and
 * System.err are process-wide, so the worker saves both before redirecting and restores them in a
 * finally block.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.editor.CodeEditorView;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The window opened by {@code zpe -g}: the user types YASS code in the editor at the top, runs it
 * with Run (or Ctrl/Cmd+Enter, F5), and reads what it prints in the output box below. Every run
 * uses the same runtime, created with the permission level given to the constructor. Code runs on a
 * background thread, with System.out and System.err sent to the output box while it runs.
 */
public class ZPEConsole extends JFrame {

    private static final long serialVersionUID = 1L;

    final ZPERuntimeEnvironment runtime;
    final CodeEditorView editor;
    final JEditorPane input;
    final JTextArea output;
    final BalfButton runButton;
    final JLabel status;
    /**
     * Set from the moment runCode starts a worker until that worker's completion task runs; while
     * it is set, further run requests are ignored.
     */
    private volatile Thread running = null;

    /**
     * Builds and shows the console.
     *
     * @param permissionLevel the permission level of the runtime the code runs in
     */
    public ZPEConsole(int permissionLevel) {
        super("ZPE Console");
        runtime = new ZPERuntimeEnvironment(permissionLevel);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        try {
            setIconImage(ZPEHelperFunctions.getLogo().getImage());
        } catch (RuntimeException ignored) {
            // No logo resource: the window keeps the default icon.
        }

        String monospaced = HelperFunctions.getBestAvailableFont(true);

        // The keyword set, then the two quote characters double and single, then $ as the variable
        // prefix, in the order SyntaxHighlighter takes them.
        editor = new CodeEditorView(ZPEKit.getKeywordSet(), "\"'", "$");
        editor.setFontName(monospaced);
        editor.setFontSize(14);
        editor.updateFont(new Font(monospaced, Font.PLAIN, 12));
        // The cast needs getEditPane to return a JEditorPane or a subclass such as JTextPane; any
        // other component fails here with a ClassCastException.
        input = (JEditorPane) editor.getEditPane();
        input.setBorder(BorderFactory.createEmptyBorder(6, 5, 5, 5));
        JScrollPane inputScroll = new JScrollPane(input);
        // A row header scrolls vertically with the viewport, which keeps the line-number gutter
        // level with the text.
        inputScroll.setRowHeaderView(editor.getEditor());
        inputScroll.setBorder(BorderFactory.createEmptyBorder());

        output = new JTextArea();
        output.setEditable(false);
        output.setLineWrap(true);
        output.setFont(new Font(monospaced, Font.PLAIN, 13));
        output.setBackground(new Color(250, 250, 250));
        JScrollPane outputScroll = new JScrollPane(output);
        outputScroll.setBorder(BorderFactory.createTitledBorder("Output"));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inputScroll, outputScroll);
        // Of any extra height the window gains, 60% goes to the editor and 40% to the output; 260
        // px is only the starting divider position.
        split.setResizeWeight(0.6);
        split.setDividerLocation(260);
        split.setBorder(BorderFactory.createEmptyBorder());

        runButton = new BalfButton("Run", 15);
        runButton.setToolTipText("Run the code (Ctrl+Enter or F5)");
        runButton.addActionListener(e -> runCode());
        BalfButton clearButton = new BalfButton("Clear output", 15);
        // Clearing does not stop a run in progress, so its later output is appended to the emptied
        // box.
        clearButton.addActionListener(e -> output.setText(""));
        status = new JLabel("Ready");

        JPanel bar = new JPanel(new BorderLayout());
        bar.setBorder(new EmptyBorder(4, 6, 4, 6));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.add(runButton);
        buttons.add(clearButton);
        bar.add(buttons, BorderLayout.WEST);
        bar.add(status, BorderLayout.EAST);

        JComponent content = (JComponent) getContentPane();
        content.setLayout(new BorderLayout());
        content.add(bar, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);

        AbstractAction run = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runCode();
            }
        };
        // Ctrl on most platforms and Cmd on macOS; both keystrokes below map to the same "run"
        // action.
        int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // WHEN_IN_FOCUSED_WINDOW makes the bindings fire whichever child has focus, including the
        // editor.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuKey), "run");
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "run");
        content.getActionMap().put("run", run);

        input.setText("// Type YASS code here and press Run\n");
        setSize(new Dimension(720, 560));
        setLocationRelativeTo(null);
        setVisible(true);
        // Called after setVisible because a component in a window that is not showing cannot take
        // the focus.
        input.requestFocusInWindow();
    }

    /**
     * Runs the editor's text unless a run is still going. Output is appended to the output box; a
     * compile error, an exit or a runtime error is reported there too.
     */
    void runCode() {
        if (running != null) {
            return;
        }
        // Read on the event thread before the worker starts, so the worker never touches the Swing
        // document.
        String code = input.getText();
        runButton.setEnabled(false);
        status.setText("Running...");

        running = new Thread(() -> {
            long start = System.currentTimeMillis();
            PrintStream originalOut = System.out;
            PrintStream originalErr = System.err;
            HelperFunctions.redirectSystemOutput(output);
            // Taken after redirection so the error messages below and the flush in finally go
            // through the same stream the script printed to.
            PrintStream toOutput = System.out;
            String result;
            try {
                ZPEKit.interpret(runtime, code, new ZPEType[0], false, new HashMap<>(), false);
                result = "Finished";
            } catch (CompileException e) {
                toOutput.println("Compile error: " + e.getMessage());
                result = "Compile error";
            } catch (ExitHalt e) {
                // The message is the exit status as text, so exit status 3 gives "Exited (3)".
                result = "Exited" + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")");
            } catch (BreakPointHalt e) {
                toOutput.println("YASS Program Breakpoint:");
                // Lists every variable of the shared runtime as "name -> value" at the point where
                // the breakpoint stopped the script.
                for (Map.Entry<String, ZPEHelperFunctions.VariableInformation> v : ZPEHelperFunctions.listAllVariables(runtime).entrySet()) {
                    toOutput.println(v.getKey() + " -> " + v.getValue().value.getValue());
                }
                result = "Stopped at a breakpoint";
            } catch (RuntimeException e) {
                toOutput.println("Error: " + e.getMessage());
                result = "Error";
            } finally {
                toOutput.flush();
                System.setOut(originalOut);
                System.setErr(originalErr);
            }

            // Timed from the worker's start, so the redirection is included; a 42 ms run that ends
            // normally shows "Finished in 42 ms".
            String done = result + " in " + (System.currentTimeMillis() - start) + " ms";
            // The status, the button and running are touched only on the event thread, which is
            // also where runCode reads running.
            SwingUtilities.invokeLater(() -> {
                status.setText(done);
                runButton.setEnabled(true);
                running = null;
            });
        }, "ZPE console run");
        // A daemon thread does not keep the JVM alive, so a script still running does not stop the
        // program from exiting.
        running.setDaemon(true);
        running.start();
    }
}
