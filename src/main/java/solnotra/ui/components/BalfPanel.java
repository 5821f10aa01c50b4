/*
 * A panel that fills its bounds as a rounded rectangle in its background colour. On dark-mode
 * changes it switches between the dark colour and the background captured at construction.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public class BalfPanel extends JPanel {

	Color orgBackground;
	/**
	 * The default dark colour, one step brighter than the manager's dark background.
	 */
	Color darkColour = BalfLafManager.getInstance().getDarkColorBackground().brighter();

	private int cornerRadius = 0; // rounded corners

	public BalfPanel() {
		super();
		init();
	}

	public BalfPanel(LayoutManager lm) {
		super(lm);
		init();
	}

	private void init() {
		this.setDoubleBuffered(true);
		// This is captured before any caller can set a colour, so leaving dark mode restores the
		// look-and-feel default, not a later setBackground value.
		orgBackground = getBackground();
		BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
			if (enabled) {
				enableDarkMode();
			} else {
				disableDarkMode();
			}
		});
	}

	public void setCornerRadius(int radius) {
		this.cornerRadius = radius;
		// The standard paint of an opaque panel fills the whole rectangle over the rounded corners.
		if (radius > 0) {
			setOpaque(false);
		}
		repaint();
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * The colour is only stored here. It is applied at the next switch into dark mode.
	 */
	public void setDarkColour(Color darkColour) {
		this.darkColour = darkColour;
		repaint();
	}

	private void enableDarkMode() {
		setBackground(darkColour);
		repaint();
	}

	private void disableDarkMode() {
		setBackground(orgBackground);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius);
		g2.setColor(getBackground());
		g2.fill(shape);
		g2.dispose();
		// This runs after the rounded fill. While the panel is still opaque, it paints over the
		// whole rectangle, corners included.
		super.paintComponent(g);
	}
}
