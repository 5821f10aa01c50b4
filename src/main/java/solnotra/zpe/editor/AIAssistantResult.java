package solnotra.zpe.editor;

import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Frame showing the code the AI assistant generated, with a button that puts the code into the
 * editor pane the assistant was opened for.
 */
public class AIAssistantResult extends JFrame {

    private static final long serialVersionUID = 1L;

    private final JTextArea codeArea;
    private final JEditorPane target;

    /**
     * Creates the frame.
     *
     * @param results the generated code, possibly wrapped in a Markdown code fence
     * @param target  the editor pane that receives the code, or null for none
     */
    public AIAssistantResult(String results, JEditorPane target) {
        this.target = target;
        setTitle("AI Assistant result");
        // Closing disposes only this frame and leaves the application running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        getContentPane().add(mainPanel);

        // The code stays editable so the user can adjust it before inserting.
        codeArea = new JTextArea(stripCodeFence(results));
        codeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        codeArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The caret goes to 0 so the view opens at the top of the code.
        codeArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(codeArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        BalfButton insertBtn = new BalfButton("Insert into editor", -1);
        insertBtn.disableDarkMode();
        // Insertion dereferences target, so without one the button stays disabled.
        insertBtn.setEnabled(target != null);
        insertBtn.addActionListener(e -> {
            try {
                insertIntoTarget();
                // The frame closes only after a successful insert. On failure it stays open so the
                // code is not lost.
                dispose();
            } catch (BadLocationException ex) {
                JOptionPane.showMessageDialog(this, "The code could not be inserted into the editor.");
            }
        });
        mainPanel.add(insertBtn, BorderLayout.SOUTH);

        setSize(new Dimension(600, 400));
    }

    /**
     * Replaces the target's selection (or inserts at its caret) with the code shown.
     */
    private void insertIntoTarget() throws BadLocationException {
        Document doc = target.getDocument();
        // Selection start and end are ordered here before the selected range is removed.
        int start = Math.min(target.getSelectionStart(), target.getSelectionEnd());
        int end = Math.max(target.getSelectionStart(), target.getSelectionEnd());
        if (end > start) {
            doc.remove(start, end - start);
        }
        String code = codeArea.getText();
        doc.insertString(start, code, null);
        // The caret is left after the inserted code.
        target.setCaretPosition(start + code.length());
        target.requestFocusInWindow();
    }

    /**
     * Chat models often answer with the code inside a ``` fence; only the code inside is kept.
     */
    private static String stripCodeFence(String text) {
        // A missing result shows as empty text.
        if (text == null) {
            return "";
        }
        String trimmed = text.strip();
        if (trimmed.startsWith("```")) {
            // The opening fence line and any language tag are dropped. A fence with no newline
            // yields nothing, and "```java\nx=1\n```" yields "x=1".
            int firstLineEnd = trimmed.indexOf('\n');
            if (firstLineEnd < 0) {
                return "";
            }
            trimmed = trimmed.substring(firstLineEnd + 1);
            // The last fence is taken as the closing one so earlier backticks stay in the code.
            // Without a closing fence, the rest is kept.
            int closing = trimmed.lastIndexOf("```");
            if (closing >= 0) {
                trimmed = trimmed.substring(0, closing);
            }
            // This removes the newline that came before the closing fence.
            trimmed = trimmed.stripTrailing();
        }
        return trimmed;
    }
}
