package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * Small static helpers shared by the Balf windows and components.
 */
public class UIUtils {

    private UIUtils() {
    }

    /**
     * Gives a window rounded corners. The window is made transparent where the platform supports
     * per-pixel translucency, otherwise it is cut to a rounded shape. The returned panel paints the
     * rounded background and is meant to become the window's content pane.
     *
     * @param window     the window (frames and dialogs are made undecorated if not yet shown)
     * @param radius     the corner radius in pixels
     * @param background the background colour of the rounded area
     * @return a panel with a BorderLayout that paints the rounded background
     */
    public static JPanel roundFrame(Window window, int radius, Color background) {
        // A window that is already displayable cannot change its decoration without an
        // IllegalComponentStateException, so it keeps its frame.
        if (!window.isDisplayable()) {
            if (window instanceof Frame) {
                ((Frame) window).setUndecorated(true);
            } else if (window instanceof Dialog) {
                ((Dialog) window).setUndecorated(true);
            }
        }

        // A decorated window that is already shown keeps its normal frame; only the panel is rounded.
        boolean undecorated = !(window instanceof Frame && !((Frame) window).isUndecorated())
                && !(window instanceof Dialog && !((Dialog) window).isUndecorated());
        GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
        // Without either translucency mode the window stays rectangular, and only the panel paints
        // rounded corners.
        if (undecorated && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            // A fully transparent window background lets only the panel's rounded fill show,
            // leaving the corners see-through.
            window.setBackground(new Color(0, 0, 0, 0));
        } else if (undecorated && device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            // Without translucency the window itself is cut to shape, following every resize.
            window.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The shape is first applied on a resize event, such as when pack or setSize
                    // gives the window its size.
                    window.setShape(new RoundRectangle2D.Double(0, 0, window.getWidth(), window.getHeight(), radius, radius));
                }
            });
        }

        JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Works on a copy so the antialiasing hint and colour do not carry over to child
                // components.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(background);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
                g2.dispose();
            }
        };
        // Non-opaque so the area outside the rounded rectangle is not filled with the default
        // background.
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Turns a colour into the grey of the same brightness (ITU-R BT.601 luma), keeping its alpha.
     *
     * @param c the colour
     * @return the grey colour
     */
    public static Color transformToGrayscaleColour(Color c) {
        // Pure red (255, 0, 0) becomes grey 76 (0.299 * 255 = 76.2).
        int grey = (int) Math.round(0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
        grey = Math.min(255, Math.max(0, grey));
        return new Color(grey, grey, grey, c.getAlpha());
    }
}
