/*
 * Paints a window footer as a filled shape with square top corners and curved bottom corners, with
 * a centred label and an optional status line aligned to the right. The constructor registers
 * three listeners: window focus on the owning frame, dark mode, and theme changes. Each one
 * updates shared fields and asks for a repaint. The shape is drawn into a cached image, and
 * paintComponent rebuilds that image only when the size, corner radius, dark mode or fill colour
 * changes, or when a focus change or setBackground discards it. While the frame is unfocused, the
 * fill is drawn in grayscale.
 */
package solnotra.ui.components;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BalfFooter extends JPanel {

	private final JLabel label;
	
	private Color backgroundColour;
	private Color foregroundColour;
	/**
	 * The constructor's colours, which the footer falls back to when the theme manager reports no
	 * theme.
	 */
	private final Color orgBackgroundColour;
	private final Color orgForegroundColour;
	private boolean darkMode = false;
	private String statusText = "";

	/**
	 * Specifies how much rounding there is for the corners.
	 */
	private int rounding;
	private final JFrame _frame;
	/**
	 * paintComponent reads this to choose grayscale. It starts true, so the first paint uses the
	 * real colour. Only the frame's focus listener changes it, so with no frame it stays true.
	 */
	boolean hasFocus = true;

	public BalfFooter(String text, Color background, Color foreground, int rounding, JFrame frame) {
		this.rounding = rounding;

		this.backgroundColour = background;
		this.foregroundColour = foreground;
		this.orgBackgroundColour = background;
		this.orgForegroundColour = foreground;
		_frame = frame;

		/**
		 * An inbuilt window listener that repaints the footer.
		 */
		if(_frame != null) {
			// Both handlers set hasFocus, discard the cached image and repaint the whole frame, so
			// the footer is redrawn in its focused or grayscale colour.
			_frame.addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					// Repaint when focus is gained
					hasFocus = true;
					cachedBackground = null;
					_frame.repaint();
				}
	
				@Override
				public void windowLostFocus(WindowEvent e) {
					// Repaint when focus is lost
					hasFocus = false;
					cachedBackground = null;
					_frame.repaint();
				}
			});
		}
		setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
		setLayout(new BorderLayout());
		setOpaque(false);
		setDoubleBuffered(true);

		label = new JLabel(text, SwingConstants.CENTER);
		label.setForeground(foreground);
		label.setOpaque(false);
		label.setBackground(new Color(255, 255, 255, 0));
		try {
			// If the font lookup fails, the exception is swallowed and the label keeps its default
			// font.
			label.setFont(HelperFunctions.getSystemDisplayFont(12));

		} catch (Exception e) {
		}

		add(label, BorderLayout.CENTER);
		
		BalfLafManager.getInstance().addDarkModeListener((enabled)->{
			darkMode = enabled;
			repaint();
		});

		// With no theme, the footer goes back to the constructor's colours. Otherwise it takes the
		// theme's background and foreground.
		BalfLafManager.getInstance().addThemeChangeListener(() -> {
			if (BalfLafManager.getInstance().getTheme() == null) {
				backgroundColour = orgBackgroundColour;
				foregroundColour = orgForegroundColour;
			} else {
				backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
				foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();
			}

			label.setForeground(foregroundColour);
			
			repaint();
		});
	}

	public void setRounding(int rounding) {
		this.rounding = rounding;
	}

	public void setText(String text) {
		label.setText(text);
	}
	
	public void setStatusText(String text) {
		this.statusText = text;
		repaint();
	}

	@Override
	public void setBackground(Color background) {
		backgroundColour = background;
		// Dropping the cache makes the next paint redraw with the new colour.
		cachedBackground = null;

		if (label != null) {
		}
		repaint();
	}

	@Override
	public void setForeground(Color foreground) {
		foregroundColour = foreground;

		if (label != null) {
		}
		repaint();
	}

	/**
	 * The painted footer background, reused between paints. It is replaced whenever any of the
	 * last* values below differ from the current inputs.
	 */
	private BufferedImage cachedBackground;
	private int lastWidth = -1, lastHeight = -1, lastRounding = -1;
	private boolean lastDarkMode = false;
	private Color lastBackground = null;

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		if (w <= 0 || h <= 0)
			return;

	    // The corner radius is the rounding minus 10, capped at half the height. Rounding 20 with
	    // height 30 gives min(10, 15) = 10. Rounding 40 with height 30 gives min(30, 15) = 15.
	    int r = (int) Math.min(rounding - 10, h / 2.0);
	    // In dark mode, the manager's dark background replaces the footer's own colour.
	    Color fill = darkMode ? BalfLafManager.getInstance().getDarkColorBackground() : backgroundColour;
	    
	    // 1. Check for Cache hit. 
	    // Focus changes clear the cache directly, so hasFocus is not part of this check.
	    boolean needsRepaint = (cachedBackground == null 
	        || w != lastWidth 
	        || h != lastHeight 
	        || r != lastRounding 
	        || darkMode != lastDarkMode
	        || (lastBackground != null && !fill.equals(lastBackground)));

	    if (needsRepaint) {
	        // A fresh ARGB image keeps every pixel outside the shape transparent, which shows
	        // through because the panel is not opaque.
	        cachedBackground = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2 = cachedBackground.createGraphics();
	        
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

	        // 2. Handle the Grayscale conversion INSIDE the buffer
	        // This ensures that if focus is lost, the color we save is gray.
	        if (!hasFocus && _frame != null) {
	            // This applies only when there is an owning frame. The gray colour is the one
	            // recorded in lastBackground.
	            fill = UIUtils.transformToGrayscaleColour(fill);
	        }

	        // 3. Create the path: starts top-left, goes clockwise.
	        g2.setColor(fill);
	        
	        // Draw the flat bottom-left rectangle segment
	        g2.fillRect(0, h / 2, w / 2, (h / 2) - r);
	        
	        // Draw the main rounded shape
	        java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
	        // The top edge is straight. Both bottom corners are quadratic curves of radius r, with
	        // the control point at the corner itself.
	        path.moveTo(0, 0);          // Top-left
	        path.lineTo(w, 0);          // Across to top-right
	        path.lineTo(w, h - r);      // Down to bottom-right start of curve
	        path.quadTo(w, h, w - r, h); // Bottom-right corner curve
	        path.lineTo(r, h);          // Across bottom
	        path.quadTo(0, h, 0, h - r); // Bottom-left corner curve
	        path.closePath();

	        g2.fill(path);
	        
	        g2.dispose();

	        // 4. Update trackers
	        lastWidth = w;
	        lastHeight = h;
	        lastRounding = r;
	        lastDarkMode = darkMode;
	        lastBackground = fill;
	    }

	    // 5. Draw the buffer and text
	    g.drawImage(cachedBackground, 0, 0, null);
	    
	    // Draw the status text
	    if(statusText != null && !statusText.isEmpty()){
			// Works on a copy so that the font and colour set here do not carry over into the
			// caller's Graphics.
			Graphics2D g3 = (Graphics2D) g.create();
			g3.setFont(new Font("Monospaced", Font.PLAIN, 10));
			g3.setColor(this.foregroundColour);
			
			FontMetrics fm = g3.getFontMetrics();
			int textWidth = fm.stringWidth(statusText);
			int x = w - textWidth - 10; // Right aligned with padding
			// This baseline centres the span from ascent to descent vertically. The x above leaves
			// a 10 px gap between the end of the text and the footer's right edge.
			int y = (h + fm.getAscent() - fm.getDescent()) / 2;
			
			g3.drawString(statusText, x, y);
			g3.dispose();
		}
	}
}
