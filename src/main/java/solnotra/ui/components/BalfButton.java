package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * A flat button with rounded corners that follows dark mode unless told not to.
 */
public class BalfButton extends JButton {

    private static final Color LIGHT_FILL = new Color(232, 232, 237);
    private static final Color LIGHT_EDGE = new Color(196, 196, 204);

    /**
     * The corner arc in pixels; -1 gives fully rounded ends.
     */
    private final int arc;
    private boolean darkMode = false;
    private boolean followsDarkMode = true;

    /**
     * Creates a rounded button.
     *
     * @param text the label
     * @param arc  the corner arc in pixels, or -1 for fully rounded ends
     */
    public BalfButton(String text, int arc) {
        super(text);
        this.arc = arc;
        // Painting is done in paintComponent, so the look and feel's own fill, focus ring and
        // border are turned off to keep them from drawing over or around the rounded shape.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        // Not opaque, so the parent shows through the corners outside the rounded rectangle.
        setOpaque(false);
        setRolloverEnabled(true);
        setBorder(new EmptyBorder(2, 6, 2, 6));
        setForeground(Color.BLACK);

        // The listener stays registered after disableDarkMode; the followsDarkMode check on every
        // call is what makes later changes have no effect.
        BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
            if (followsDarkMode) {
                darkMode = enabled;
                setForeground(enabled ? BalfLafManager.getInstance().getDarkColorForeground() : Color.BLACK);
                repaint();
            }
        });
    }

    /**
     * Keeps the button in its light colours whatever the dark-mode setting.
     */
    public void disableDarkMode() {
        followsDarkMode = false;
        darkMode = false;
        setForeground(Color.BLACK);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Hints and colours are set on a copy so they do not carry over into the label painting
        // done by super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int w = getWidth();
        int h = getHeight();
        // With -1 the arc equals the height, so the short ends are half circles; a 24-pixel-high
        // button gets a 24-pixel arc.
        int a = arc == -1 ? h : arc;

        Color fill = darkMode ? BalfLafManager.getInstance().getDarkColorComponentBackground().brighter() : LIGHT_FILL;
        Color edge = darkMode ? fill.brighter() : LIGHT_EDGE;
        ButtonModel m = getModel();
        // Disabled takes precedence over pressed, and pressed over rollover. Pressed counts only
        // while armed, so dragging off a held button shows the normal fill again.
        if (!isEnabled()) {
            fill = darkMode ? fill.darker() : fill.brighter();
        } else if (m.isPressed() && m.isArmed()) {
            fill = fill.darker();
        } else if (m.isRollover()) {
            fill = darkMode ? fill.brighter() : new Color(220, 220, 228);
        }

        g2.setColor(fill);
        // Using w - 1 and h - 1 keeps the one-pixel outline inside the component's bounds.
        g2.fillRoundRect(0, 0, w - 1, h - 1, a, a);
        g2.setColor(edge);
        g2.drawRoundRect(0, 0, w - 1, h - 1, a, a);
        g2.dispose();

        // The label is drawn last, over the fill, with the original Graphics rather than the
        // disposed copy.
        super.paintComponent(g);
    }
}
