package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * An "about" box: a bold title, a multi-line message and one action button underneath. Its content
 * pane can also be embedded in another dialog (for example a JOptionPane).
 */
public class BalfAboutDialog extends JDialog {

    /**
     * Builds the dialog without showing it.
     *
     * @param title   the heading (also the window title)
     * @param message the text, line breaks kept
     * @param button  the button placed under the text, or null for none
     */
    public BalfAboutDialog(String title, String message, BalfButton button) {
        setTitle(title);
        // Modal, so setVisible(true) blocks the caller until the dialog is closed.
        setModal(true);
        setResizable(false);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(new EmptyBorder(12, 16, 12, 16));

        BalfLabel heading = new BalfLabel(title, Color.BLACK);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 18f));
        content.add(heading, BorderLayout.NORTH);

        BalfTextArea text = new BalfTextArea(message, Color.BLACK);
        // The text font is derived from the heading's, so both share one family and differ only in
        // style and size.
        text.setFont(heading.getFont().deriveFont(Font.PLAIN, 13f));
        // Not focusable, so the text area never takes keyboard focus away from the button.
        text.setFocusable(false);
        content.add(text, BorderLayout.CENTER);

        if (button != null) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttons.setOpaque(false);
            buttons.add(button);
            content.add(buttons, BorderLayout.SOUTH);
        }

        setContentPane(content);

        BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
            // In light mode the background is the system window colour, not a fixed one.
            content.setBackground(enabled ? BalfLafManager.getInstance().getDarkColorComponentBackground() : SystemColor.window);
            content.repaint();
        });

        // pack runs after the content pane is set, so the size fits the title, text and button. A
        // null reference centres the dialog on the screen.
        pack();
        setLocationRelativeTo(null);
    }
}
