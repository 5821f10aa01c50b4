/*
 * Wraps a component in a scroll pane whose two scroll bars share an inner UI delegate that paints
 * a narrow rounded thumb over a flat track and gives the arrow buttons zero size. A listener on
 * the shared look-and-feel manager sets the darkMode field, recolours the viewport and repaints.
 * The delegate reads that same field on every paint, so the track and thumb colours switch with
 * it. Until the listener first fires, the light colours are used.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A scroll pane with thin, rounded scroll bars and no arrow buttons, whose track and viewport
 * follow dark mode.
 */
public class BalfScrollbar extends JScrollPane {

    /**
     * Cross-axis size of each bar: the width of the vertical bar and the height of the horizontal
     * one; the other dimension is given as 0.
     */
    private static final int THICKNESS = 8;

    private boolean darkMode = false;

    public BalfScrollbar(Component view) {
        super(view);
        getVerticalScrollBar().setUI(new ThinScrollBarUI());
        getHorizontalScrollBar().setUI(new ThinScrollBarUI());
        getVerticalScrollBar().setPreferredSize(new Dimension(THICKNESS, 0));
        getHorizontalScrollBar().setPreferredSize(new Dimension(0, THICKNESS));
        // Moves the vertical view 12 pixels per unit scroll; the horizontal bar keeps its default
        // increment.
        getVerticalScrollBar().setUnitIncrement(12);

        BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
            darkMode = enabled;
            getViewport().setBackground(enabled ? BalfLafManager.getInstance().getDarkColorComponentBackground() : Color.WHITE);
            repaint();
        });
    }

    /**
     * Paints a rounded thumb over a flat track; the arrow buttons have no size.
     */
    private class ThinScrollBarUI extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return zeroButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return zeroButton();
        }

        /**
         * A button sized 0×0 for every size query, so the basic UI leaves no room for arrows and
         * the track runs the full length of the bar.
         */
        private JButton zeroButton() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            g.setColor(darkMode ? BalfLafManager.getInstance().getDarkColorComponentBackground() : Color.WHITE);
            g.fillRect(r.x, r.y, r.width, r.height);
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            // Nothing is drawn when the thumb rectangle is empty or the bar is disabled, leaving
            // only the track.
            if (r.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color thumb = darkMode ? new Color(110, 110, 115) : new Color(180, 180, 185);
            g2.setColor(isThumbRollover() ? thumb.darker() : thumb);
            // The arc equals the shorter side, so the thumb's ends are round; an 8×40 vertical
            // thumb gives an arc of 8.
            int arc = Math.min(r.width, r.height);
            // Inset by one pixel on every side, so an 8-pixel-wide thumb is drawn 6 pixels wide
            // inside the track.
            g2.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, arc, arc);
            g2.dispose();
        }
    }
}
