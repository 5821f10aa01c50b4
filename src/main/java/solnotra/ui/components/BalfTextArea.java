/*
 * A read-only, non-opaque text area whose text colour follows dark mode: the manager's dark
 * foreground when dark mode is on, and the constructor's colour otherwise.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JTextArea;

public class BalfTextArea extends JTextArea {

	Color foreground;

	public BalfTextArea(String text, Color foreground) {
		super(text);
		this.setOpaque(false);
		this.foreground = foreground;
		this.setForeground(foreground);
        // Calls super directly because this class's own setEditable ignores every call.
        super.setEditable(false);


        BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
            if (enabled) {
                this.setForeground(BalfLafManager.getInstance().getDarkColorForeground());
            } else {
                this.setForeground(foreground);
            }
        });
	}

    // The text area always stays read-only
    @Override
    public void setEditable(boolean isEditable) {

    }
}
