/*
 * Builds a Swing window for editing and running scripts against a set of linked objects, showing
 * everything the process prints in an output pane. The constructor points System.out and
 * System.err at the output text area through a stream adapter, builds a syntax-highlighted editor
 * whose keyword set includes each linked object's id, and wires menus for files, editing, object
 * viewing, macros, execution and help. A close request on the window puts the original streams
 * back. Running the script, from the Run button or the Execute item, hands the editor text and the
 * linked objects, keyed by id, to the interpreter with the runtime given at construction. Macro
 * state lives in currentMacro and in the visibility of the two macro items, and the add and save
 * actions pass the editor text to listeners registered through the two add methods.
 */
package solnotra.zpe.gui;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.editor.CodeEditorView;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.SimpleAttributeSet;

public class ZPEMacroInterface extends JFrame {

    private static final long serialVersionUID = 4508802298090684343L;
    /**
     * Shared by the save and open choosers. The save chooser turns off the all-files option so
     * this filter is its only choice, while the open chooser keeps the all-files option.
     */
    static FileNameExtensionFilter yassFileFilter = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
    /**
     * Used as the parent component for dialogs raised from the menu handlers.
     */
    private final ZPEMacroInterface frame = this;
    private final JTextArea outputBox;
    private final JEditorPane mainEditor;
    /**
     * Both original streams are captured before the constructor replaces them, so the
     * window-closing handler can restore them.
     */
    private final PrintStream originalOut;
    private final PrintStream originalErr;
    CodeEditorView mainSyntax;
    ZPERuntimeEnvironment environment;
    /**
     * Name of the macro last loaded from the Macros menu, or null before any choice and after New;
     * it is handed to save listeners as the macro name.
     */
    String currentMacro = null;
    /**
     * The object-list comment that New resets the editor to. With objects "a" and "b" it is "//
     * Available predefined objects: a, b\n"; with no objects it is just "\n". The header line
     * shown at start-up is not part of it.
     */
    final String initialText;
    /**
     * New makes this visible and hides the save item, and choosing a stored macro does the
     * reverse, so only one of the two is offered at a time.
     */
    JMenuItem addAsNewMacroButton = new JMenuItem("Use as new Macro");
    JMenuItem saveCurrentMacroItem = new JMenuItem("Save current macro");

    /**
     * linkedObjects is read for its length and iterated, so it must be non-null. A null
     * currentMacros leaves out the Macros menu, while an empty map gives the menu with only its
     * two action items.
     */
    public ZPEMacroInterface(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros) {

        originalOut = System.out;
        originalErr = System.err;
        outputBox = new JTextArea(4, 40);
        // This static flag is set before any script component is built, so it applies to every
        // later use in the process, not just this window.
        ZPECore.IGNORE_STARTUP = true;
        // One adapter serves both streams, so normal and error output interleave in the pane in
        // the order they are written, from any thread in the process, for as long as the
        // redirection stays in place.
        JTextAreaOutputStream out = new JTextAreaOutputStream(outputBox);
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(out));
        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

        // The original streams are restored only here, on a close request, and the handler then
        // disposes the window itself.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.setOut(originalOut);
                System.setErr(originalErr);
                e.getWindow().dispose();
            }
        });

        // If the system look and feel cannot be set, the exception is dropped and Swing's default
        // stays in use.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        environment = runtime;
        //This the main panel
        JPanel mainPanel = new JPanel();
        getContentPane().add(mainPanel);
        mainPanel.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane(); //put the scroll pane up
        scrollPane.setBackground(Color.white);
        scrollPane.setEnabled(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The vertical bar is always shown and the horizontal one never is, so long editor lines
        // do not scroll sideways in this pane.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        /*
            This section maps the keywords to be included in the syntax highlighter.
         */
        HashMap<String, SimpleAttributeSet> YASSKeywords = ZPEKit.getKeywordSet();

        // Builds the comment that lists the linked object ids. In the same loop, each id is added
        // to the keyword map with the default keyword style, so the ids are highlighted in the
        // editor.
        StringBuilder editorComment = new StringBuilder();
        if (linkedObjects.length > 0) {
            editorComment.append("// Available predefined objects: ");
        }

        // c counts the items written so far; a separator is added after every item except the
        // last, so three objects x, y, z give "x, y, z".
        int c = 0;
        for (ZPEObject o : linkedObjects) {
            YASSKeywords.put(o.getId(), CodeEditorView.DEFAULT_KEYWORD);
            editorComment.append(o.getId());
            if (c != linkedObjects.length - 1) {
                editorComment.append(", ");
            }
            c++;
        }
        // The newline is added even when there are no objects, so the list then reduces to a
        // single empty line.
        editorComment.append("\n");

        initialText = editorComment.toString();

        // Created after the loop, so the keyword map it receives already holds the object ids.
        mainSyntax = new CodeEditorView(YASSKeywords, "\"'", "$");

        mainSyntax.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, Color.black);
        // The cast relies on the view's edit pane being a JEditorPane.
        mainEditor = (JEditorPane) mainSyntax.getEditPane(); //get the JTextPane in our custom text area
        mainEditor.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        scrollPane.setViewportView(mainEditor);

        // Font choice depends on the platform; the output box below uses the same pair of fonts at
        // size 13.
        if (HelperFunctions.isMac()) {
            mainEditor.setFont(new java.awt.Font("Consolas", Font.PLAIN, 14));
        } else {
            mainEditor.setFont(new java.awt.Font("Courier New", Font.PLAIN, 14));
        }
        // The row header holds the view's line-number bar beside the text.
        scrollPane.setRowHeaderView(mainSyntax.getEditor()); //sets the line number bar in our custom text area
        mainSyntax.setFontSize(14);
        mainSyntax.repaint();

        // At start-up the editor shows a header line above the object list; New later resets it to
        // the list alone.
        mainEditor.setText("// ZPE Macro Scripting Interface\n" + editorComment);

        final JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        menuBar.add(fileMenu);

        JMenuItem newMenuItem = new JMenuItem("New");
        // Accelerators use the platform menu shortcut mask, which is Command on macOS and Ctrl on
        // other systems.
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
        // Clears the macro selection so a later save cannot target the previously loaded macro,
        // and offers adding the text as a new macro instead.
        newMenuItem.addActionListener(e -> {
            mainEditor.setText(initialText);
            currentMacro = null;
            addAsNewMacroButton.setVisible(true);
            saveCurrentMacroItem.setVisible(false);
        });
        fileMenu.add(newMenuItem);

        JMenuItem saveAsMenuItem = new JMenuItem("Save As");
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
        saveAsMenuItem.addActionListener(e -> { //Listener for a save as button event
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(yassFileFilter);
            fc.setAcceptAllFileFilterUsed(false);
            int returnVal = fc.showSaveDialog(getContentPane());
            if (returnVal == JFileChooser.APPROVE_OPTION) { //if the user enters a name
                File file = fc.getSelectedFile(); //open the file
                // For example, a chosen path "/work/demo" is written as "/work/demo.yas", while
                // "/work/demo.yas" is kept as it is.
                String extension = "yas";
                try { //finally save the file
                    // The extension is appended unless the chosen name already has it. The write
                    // uses false for its last argument.
                    String path = file.getAbsolutePath();
                    FileHelperFunctions.writeFile(path.endsWith("." + extension) ? path : path + "." + extension, mainEditor.getText(), false);
                } catch (IOException ex) { //was any errors, warn the user
                    JOptionPane.showMessageDialog(mainEditor, "The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        fileMenu.add(saveAsMenuItem);

        fileMenu.add(new JSeparator());

        JMenuItem openMenuItem = new JMenuItem("Open");
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
        openMenuItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(yassFileFilter);
            int returnVal = fc.showOpenDialog(getContentPane());
            // The file's whole text replaces the editor content without any check on its
            // extension. currentMacro and the macro items are left as they were.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                try {
                    mainEditor.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
                    // The caret and scroll reset are queued behind the updates caused by setText,
                    // so the view ends up at the top of the loaded file.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            mainEditor.setCaretPosition(0);
                            scrollPane.getVerticalScrollBar().setValue(0);
                        }
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(getContentPane(), "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        fileMenu.add(openMenuItem);

        // Edit
        JMenu editMenu = new JMenu("Edit");
        menuBar.add(editMenu);

        JMenuItem cutMenuItem = new JMenuItem("Cut");
        cutMenuItem.addActionListener( e -> mainEditor.cut());
        cutMenuItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));
        editMenu.add(cutMenuItem);

        JMenuItem copyMenuItem = new JMenuItem("Copy");
        copyMenuItem.addActionListener( e -> mainEditor.copy());
        copyMenuItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));
        editMenu.add(copyMenuItem);

        JMenuItem pasteMenuItem = new JMenuItem("Paste");
        pasteMenuItem.addActionListener( e -> mainEditor.paste());
        pasteMenuItem.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));
        editMenu.add(pasteMenuItem);

        // These bindings apply while the editor or any of its children has focus. They map the
        // same shortcut keys as the Edit menu items to the editor's own cut, copy and paste.
        InputMap im = mainEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = mainEditor.getActionMap(); 

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");
        am.put("Cut", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainEditor.cut();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
        am.put("Copy", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainEditor.copy();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
        am.put("Paste", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainEditor.paste();
            }
        });

        // The Objects menu appears only when there are linked objects, and each click on an entry
        // opens a fresh viewer for that object.
        if (linkedObjects.length > 0) {
            JMenu objectsMenu = new JMenu("Objects");
            menuBar.add(objectsMenu);

            for (ZPEObject o : linkedObjects) {
                JMenuItem menuItem = new JMenuItem(o.getId());
                menuItem.addActionListener(e -> {
                    ZPEMacroInterfaceObjectViewer viewer = new ZPEMacroInterfaceObjectViewer(o);
                    viewer.setVisible(true);
                });
                objectsMenu.add(menuItem);
            }
        }

        if (currentMacros != null) {
            JMenu macroMenu = new JMenu("Macros");

            macroMenu.add(addAsNewMacroButton);
            // Every registered listener receives the full editor text, in registration order; with
            // none registered the item does nothing.
            addAsNewMacroButton.addActionListener(e -> {
                for (AddAsMacroButtonClickedListener listener : addMacroButtonClickedListeners) {
                    listener.onAddAsMacroButtonClicked(mainEditor.getText());
                }
            });

            // The field is pointed at this new item, so the visibility changes made by New and by
            // the macro entries act on it. It stays hidden until a stored macro is chosen.
            saveCurrentMacroItem = new JMenuItem("Save macro");
            macroMenu.add(saveCurrentMacroItem);
            saveCurrentMacroItem.setVisible(false);
            saveCurrentMacroItem.addActionListener(e -> {
                for (SaveMacroButtonClickedListener listener : saveMacroButtonClickedListeners) {
                    // Passes the name held in currentMacro together with the current editor text.
                    listener.onSaveMacroButtonClicked(currentMacro, mainEditor.getText());
                }
            });

            // Entries follow the map's key iteration order, which is not sorted. Each entry reads
            // its text from the map when clicked, marks itself as the current macro, and swaps
            // which of the two macro items is visible.
            if (!currentMacros.isEmpty()) {
                macroMenu.addSeparator();

                for (String macro : currentMacros.keySet()) {
                    JMenuItem menuItem = new JMenuItem(macro);
                    menuItem.addActionListener(e -> {
                        saveCurrentMacroItem.setVisible(true);
                        addAsNewMacroButton.setVisible(false);
                        currentMacro = macro;
                        mainEditor.setText(currentMacros.get(macro));
                    });
                    macroMenu.add(menuItem);
                }
            }

            menuBar.add(macroMenu);
        }

        JMenu scriptMenu = new JMenu("Script");
        menuBar.add(scriptMenu);

        JMenuItem executeMenuItem = new JMenuItem("Execute");
        scriptMenu.add(executeMenuItem);
        // Bound to F5 combined with the platform shortcut modifier.
        executeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifierKey));
        executeMenuItem.addActionListener(e -> executeCode(linkedObjects));

        scriptMenu.add(new JSeparator());

        JMenuItem validateScriptMenuItem = new JMenuItem("Validate Script");
        scriptMenu.add(validateScriptMenuItem);
        validateScriptMenuItem.addActionListener(e -> {
            try {
                // A false result and a CompileException both lead to the same "invalid" message.
                boolean result = ZPEKit.validateCode(mainEditor.getText());
                if (result) {
                    JOptionPane.showMessageDialog(frame, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(frame, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
                }
            } catch (CompileException ex) {
                JOptionPane.showMessageDialog(frame, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
            }

        });


        JMenu helpMenu = new JMenu("Help");
        menuBar.add(helpMenu);

        JMenuItem aboutMenuItem = new JMenuItem("About ZPE");
        helpMenu.add(aboutMenuItem);
        // Builds the about text, loads the logo from the classpath, scales it to 60 by 60 pixels,
        // and also sets it as this window's icon before showing the dialog.
        aboutMenuItem.addActionListener( e -> {
            String msg = "";
            msg += "ZPE version 1.13.9." + ZPECore.getBuildVersion() + " [Gillygate]\n";
            msg += "Built on: " + ZPECore.getBuildDate() + " at " + ZPECore.getBuildTime() + "\n";
            msg += "Copyright Alex Morgan 2011 - 2025";
            msg += "\n\n";
            msg += "Powered by Zenith Parsing Engine version 1.5";
            msg += "\n\nFor more information visit\nhttps://www.zpe-project.example/projects/zpe/";


            BalfButton btnVisitWebsiteButton = new BalfButton("More", 15);
            btnVisitWebsiteButton.addActionListener(event -> {
                try {
                    solnotra.HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
                }
            });
            URL imagePath = this.getClass().getResource("/files/ZPELogoLighter.png");
            assert imagePath != null;
            ImageIcon lighterLogoFull = new ImageIcon(imagePath);
            Image newimg = lighterLogoFull.getImage().getScaledInstance(60, 60, java.awt.Image.SCALE_SMOOTH);
            ImageIcon lighterLogo = new ImageIcon(newimg);

            try {
                this.setIconImage(lighterLogo.getImage());
            }catch (Exception ignored){}
            

            // The about dialog's content pane is embedded as the message, and the empty options
            // array gives the pane no buttons of its own.
            JOptionPane op = new JOptionPane(new BalfAboutDialog("ZPE & YASS", msg, btnVisitWebsiteButton).getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, lighterLogo, new String[] {  });

            JDialog dlg = op.createDialog(frame, "About ZPE");
            // Application-modal, so input to every window of the application is blocked until the
            // dialog closes.
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
        });

        helpMenu.add(new JSeparator());
        JMenuItem websiteItem = new JMenuItem("Visit the ZPE website");
        helpMenu.add(websiteItem);
        websiteItem.addActionListener(e -> {
            try {
                // A malformed address or a failure to launch the browser is reported in a dialog
                // rather than thrown.
                solnotra.HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(frame, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });




        // The menu bar is added to the north edge of the content pane rather than set as the
        // frame's menu bar, so it sits above the main panel.
        this.add(menuBar, BorderLayout.NORTH);

        this.setSize(new Dimension(700, 500));

        final BalfButton executeBtn = new BalfButton("Run", 15);
        executeBtn.setFont(new Font(executeBtn.getFont().getName(), Font.PLAIN, 10));
        int width = 40;
        int height = 20;

        // Preferred, maximum and minimum are all set to 40 by 20, which fixes the button's size
        // under any layout.
        executeBtn.setPreferredSize(new Dimension(width, height));
        executeBtn.setMaximumSize(new Dimension(width, height));
        executeBtn.setMinimumSize(new Dimension(width, height));

        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());


        bottomPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        outputBox.setEditable(false);
        outputBox.setLineWrap(true);
        outputBox.setWrapStyleWord(true);
        if (HelperFunctions.isMac()) {
            outputBox.setFont(new java.awt.Font("Consolas", Font.PLAIN, 13));
        } else {
            outputBox.setFont(new java.awt.Font("Courier New", Font.PLAIN, 13));
        }
        outputBox.setBorder(BorderFactory.createTitledBorder("Immediate Output"));
        JScrollPane outputScroll = new JScrollPane(outputBox);
        outputScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        JPanel bottomButtons = new JPanel();

        JPanel executeButtonPanel = new JPanel();
        executeButtonPanel.setLayout(new BorderLayout());
        executeButtonPanel.add(executeBtn, BorderLayout.CENTER);
        executeButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        // The glue takes up the spare width, pushing the button panel added next to the right end
        // of the menu bar. The panel is fixed at 60 by 25 pixels.
        menuBar.add(Box.createHorizontalGlue());
        width = 60;
        height = 25;
        executeButtonPanel.setPreferredSize(new Dimension(width, height));
        executeButtonPanel.setMaximumSize(new Dimension(width, height));
        executeButtonPanel.setMinimumSize(new Dimension(width, height));
        executeButtonPanel.setOpaque(false);
        menuBar.add(executeButtonPanel, Component.RIGHT_ALIGNMENT);

        // bottomButtons stays empty and occupies the area above the output scroll pane.
        bottomPanel.add(bottomButtons, BorderLayout.NORTH);
        bottomPanel.add(outputScroll, BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(scrollPane);
        splitPane.setBottomComponent(bottomPanel);
        // The divider starts 200 pixels down. A resize weight of 0.85 gives the editor 85 percent
        // of any change in height, so growing the window by 100 pixels adds 85 to the editor and
        // 15 to the output.
        splitPane.setDividerLocation(200);
        splitPane.setResizeWeight(0.85);
        splitPane.setContinuousLayout(false);
        splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mainPanel.add(splitPane, BorderLayout.CENTER);

        final JLabel footerLabel = new JLabel("<html><body><p>&copy; Alex Morgan 2015 - 2025</p></body></html>", SwingConstants.CENTER);
        footerLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        footerLabel.setBackground(Color.white);
        footerLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
        // A centred footer label runs along the bottom edge of the main panel.
        mainPanel.add(footerLabel, BorderLayout.SOUTH);

        // Runs the same path as the Execute menu item, with the same linked objects.
        executeBtn.addActionListener( e -> executeCode(linkedObjects));
        executeBtn.disableDarkMode();
        setTitle("ZPE Macro Interface Editor");
    }

    /**
     * The function that actually executes the code
     * @param modifiableObjects    the objects that can be modified
     */
    private void executeCode(ZPEObject[] modifiableObjects) {
        // The output pane is cleared before each run. Every linked object is registered under its
        // id, and if two share an id the later one replaces the earlier. Because this runs on the
        // event thread while the stream adapter queues its appends, printed text appears only
        // after the interpreter returns.
        outputBox.setText("");
        Map<String, ZPEType> vars = new HashMap<>();
        for (ZPEObject o : modifiableObjects) {
            vars.put(o.getId(), o);
        }
        try {
            ZPEKit.interpret(environment, mainEditor.getText(), new ZPEType[0], false, vars, false);
        } catch (CompileException | BreakPointHalt | ZPERuntimeException ex) {
            // Compile errors, breakpoint halts and runtime errors show their message in a dialog,
            // while an exit halt gets its own prefix.
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }catch (ExitHalt ex){
            JOptionPane.showMessageDialog(this, "Exit Halt: " + ex.getMessage());
        }
    }


    /**
     * A class that allows text areas to be linked to output streams
     */
    static class JTextAreaOutputStream extends OutputStream {
        /**
         * Each write is queued onto the event thread, where the text is appended and the caret
         * moved to the end, so the area follows the newest output.
         */
        private final JTextArea textArea;

        public JTextAreaOutputStream(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void write(int b) {
            SwingUtilities.invokeLater(() -> {
                textArea.append(String.valueOf((char) b));
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }

        @Override
        public void write(byte[] b, int off, int len) {
            String text = new String(b, off, len);
            SwingUtilities.invokeLater(() -> {
                textArea.append(text);
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }
    }

    /**
     * Receives the full editor text when "Use as new Macro" is chosen.
     */
    public interface AddAsMacroButtonClickedListener {
        void onAddAsMacroButtonClicked(String macroText);
    }

    /**
     * Receives the current macro name and the editor text when the save item is chosen.
     */
    public interface SaveMacroButtonClickedListener {
        void onSaveMacroButtonClicked(String macroName, String macroText);
    }

    /**
     * Field initializers run before the constructor body despite their place in the source, so
     * this list exists when the menu handlers capture it. Handlers read the list at click time, so
     * listeners added after construction still fire.
     */
    private final List<AddAsMacroButtonClickedListener> addMacroButtonClickedListeners = new ArrayList<>();

    public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener) {
        addMacroButtonClickedListeners.add(listener);
    }

    private final List<SaveMacroButtonClickedListener> saveMacroButtonClickedListeners = new ArrayList<>();

    public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener) {
        saveMacroButtonClickedListeners.add(listener);
    }

    public void setTraverseAction(Runnable action){
        // Forwards the action to the runtime environment passed to the constructor.
        environment.setTraverseAction(action);
    }

}
