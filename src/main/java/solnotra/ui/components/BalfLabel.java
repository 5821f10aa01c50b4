/*
 * A label whose text turns white while dark mode is on and goes back to the colour given at
 * construction when dark mode is turned off.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JLabel;

public class BalfLabel extends JLabel {

	Color foreground;

	public BalfLabel(String text, Color foreground) {
		super(text);
		this.foreground = foreground;
		this.setForeground(foreground);

		BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
				if (enabled) {
					this.setForeground(Color.white);
				} else {
					this.setForeground(foreground);
				}
		});
	}
}
