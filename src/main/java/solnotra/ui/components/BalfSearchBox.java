/*
 * A text field drawn as a rounded box, with a placeholder and magnifier icon, its own blinking
 * caret, and a popup list of matching suggestions. Each edit filters the stored suggestions by a
 * case-insensitive substring match and lists their display texts in a popup under the box. Arrow
 * keys move the selection, and Enter or a click notifies the registered listeners. The background
 * and border are painted into a cached image. On each paint, the placeholder, the caret and then
 * the field's own text are drawn over that image. Dark-mode listeners switch the colours of the
 * text, background and list.
 */
package solnotra.ui.components;

import solnotra.HelperFunctions;
import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

public class BalfSearchBox extends JTextField {

	private boolean darkMode = false;
	JPopupMenu suggestionPopup = new JPopupMenu();
	SuggestionList suggestionList = new SuggestionList();
	/**
	 * The full set of suggestions, kept across edits. showSuggestions filters it on every document
	 * change without changing it.
	 */
	ArrayList<SearchSuggestion> suggestions = new ArrayList<>();
	/**
	 * The placeholder drawn while the field is empty and unfocused.
	 */
	String searchText = "Search...";

	/**
	 * The arc passed to the rounded-rectangle calls. A value of -1 makes the arc equal the width
	 * and height, which gives fully round ends.
	 */
	int arc;

	/**
	 * The border is drawn only when this is above zero.
	 */
	int borderWidth = 0;
	Color borderColor = null;
    private boolean showCaret = true;
    /**
     * Flips showCaret every 500 ms while the field has focus, which makes the caret drawn in
     * paintComponent blink.
     */
    private Timer caretTimer;


	public BalfSearchBox(int arc) {
		this.arc = arc;
		setup();
	}

	public BalfSearchBox(String searchText, int arc) {
		this.searchText = searchText;
		this.arc = arc;
		setup();
	}

	public void setSearchText(String searchText){
		this.searchText = searchText;
	}

	private void setup() {
		setMaximumSize(new Dimension(190, 25));
		setPreferredSize(new Dimension(190, 35));
		setBorder(new EmptyBorder(16, 3, 16, 3));
		setForeground(Color.BLACK);
		setOpaque(false);
		// Replaces the standard caret with one that paints nothing. paintComponent draws the
		// visible caret instead.
		setCaret(new HiddenCaret());
		
		BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
			darkMode = enabled;
			if(darkMode){
				setForeground(Color.WHITE);
			}else{
				setForeground(Color.BLACK);
			}
		});

		caretTimer = new Timer(500, e -> {
			showCaret = !showCaret;
			repaint();
		});

		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// A focus loss leaves showCaret false, so after regaining focus the caret first
				// appears on the first tick, 500 ms later.
				caretTimer.start(); // resume blinking
			}

			@Override
			public void focusLost(FocusEvent e) {
				caretTimer.stop(); // stops blinking
				showCaret = false; // ensures caret hidden when unfocused
				repaint();
			}
		});

		try {
			setFont(HelperFunctions.getSystemDisplayFont(12));
		} catch (Exception ex) {
			// If the system display font cannot be loaded, this falls back to a plain 12 pt font
			// named by the helper.
			setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 12));
		}

		if(darkMode) {
			this.setForeground(Color.WHITE);
		}else{
			this.setForeground(Color.BLACK);
		}

		suggestionPopup.setBorder(new EmptyBorder(0, 0, 0, 0));
		BalfScrollbar scrollPane = new BalfScrollbar(suggestionList);
		suggestionList.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		suggestionPopup.add(scrollPane);
		// The popup is made non-focusable while it shows the list under the field.
		suggestionPopup.setFocusable(false);

		// Every insert, removal or attribute change runs the filter again, so the popup follows
		// the text as it is typed.
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				showSuggestions();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				showSuggestions();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				showSuggestions();
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				repaint();
			}

		});

		suggestionList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Listeners are notified only when a row is selected, and the popup is hidden
				// afterwards.
				String selected = suggestionList.getSelectedValue();
				if (selected != null) {
					for(SearchSuggestedClickListener l : suggestionListeners){
						l.onSearchSuggestionClicked(selected);
					}
					suggestionPopup.setVisible(false);
				}
			}
		});

		// Handled on key release. Up and down keep the selection between 0 and suggestions.size()
		// - 1. Enter goes either to the suggestion listeners or to the key-press listeners.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				if(suggestionList != null) {
					int cur = suggestionList.getSelectedIndex();
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						if(cur + 1 < suggestions.size()){
							suggestionList.setSelectedIndex(cur+1);
						}
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						if(cur - 1 > -1){
							suggestionList.setSelectedIndex(cur-1);
						}
					}else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
						// showSuggestions selects row 0 whenever it shows the popup. So Enter
						// after typing text that has matches reports the first match. With no
						// matches the list is emptied, the selection is -1, and the raw text goes
						// to the key-press listeners.
						if(suggestionList.getSelectedIndex() != -1) {
							for (SearchSuggestedClickListener l : suggestionListeners) {
								l.onSearchSuggestionClicked(suggestionList.getSelectedValue());
							}
						}
						else{
							for(KeyPressListener l : keyPressListeners){
								l.onKeyPress(getText());
							}
						}
					}

				}
			}
		});
	}

	public void addSuggestion(SearchSuggestion suggestion) {
		suggestions.add(suggestion);
	}

	public void deleteSuggestion(SearchSuggestion suggestion) {
		suggestions.remove(suggestion);
	}

	public void deleteAllSuggestions() {
		suggestions.clear();
	}

	/**
	 * The cache is cleared here because border width and colour are not part of the check in
	 * paintComponent.
	 */
	public void addBorder(int width, Color color) {
		this.borderWidth = width;
		this.borderColor = color;
		cache = null;
		repaint();
	}
	
	private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean lastDarkMode = false;
    private int lastArc = -2;

    /**
     * For size 14, the circle has radius 5 and is 10 px across, starting at (x, y). The handle
     * runs 4 px diagonally from (x + 9, y + 9).
     */
    private void drawSearchIcon(Graphics2D g2, int x, int y, int size) {
		// Magnifier circle
		g2.setStroke(new BasicStroke(2f));
		g2.setColor(new Color(150, 150, 150));
		int radius = size / 2 - 2;
		g2.drawOval(x, y, radius * 2, radius * 2);

		// Handle
		int handleLength = size / 2 - 3;
		int cx = x + radius + 4;
		int cy = y + radius + 4;
		g2.drawLine(cx, cy, cx + handleLength, cy + handleLength);
	}


	private BufferedImage cache;

    @Override
    public void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // The cache is rebuilt only on a change of size, dark mode or arc, or after addBorder
        // clears it.
        boolean needsRepaint = (cache == null
                || width != lastWidth
                || height != lastHeight
                || darkMode != lastDarkMode
                || arc != lastArc);

        if (needsRepaint) {
            // 1. Create a fresh transparent buffer to prevent trailing
            cache = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = cache.createGraphics();

            // 2. Set high-quality rendering hints on the buffer
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // 3. An arc of -1 means fully rounded ends
            int arcWidth = (arc == -1) ? width : this.arc;
            int arcHeight = (arc == -1) ? height : this.arc;
            
            // 4. Calculate inset to ensure we don't draw on the pixel before/after the edge,
            // keeping 1 pixel of clear space
            int inset = (borderWidth / 2) + 1;

            // 5. Draw Background
            g2.setColor(darkMode ? BalfLafManager.getInstance().getDarkColorInputBackground() : Color.WHITE);
            // Draw slightly inside the actual component bounds
            g2.fillRoundRect(inset, inset, width - inset * 2, height - inset * 2, arcWidth, arcHeight);

            // 6. Draw Border
            if (borderWidth > 0) {
                // With borderWidth 2 the inset is 2. A 190 px wide field then gets a 186 px fill
                // and a border rectangle 190 - 2 - 4 = 184 px wide, so the stroke, which is
                // centred on its path, stays within the fill.
                g2.setColor(this.borderColor);
                g2.setStroke(new BasicStroke(borderWidth));
                // Adjust drawing to stay perfectly within the arc bounds
                g2.drawRoundRect(
                    inset, 
                    inset, 
                    width - borderWidth - inset * 2, 
                    height - borderWidth - inset * 2, 
                    arcWidth, 
                    arcHeight
                );
            }

            g2.dispose();

            // Update state trackers
            lastWidth = width;
            lastHeight = height;
            lastDarkMode = darkMode;
            lastArc = arc;
        }

        // 7. Final render to screen
        g.drawImage(cache, 0, 0, null);

		// A separate copy for the overlays, so their hints, colour and font do not carry into
		// super.paintComponent.
		Graphics2D g2 = (Graphics2D) g.create();

		// Only draw placeholder if empty and not focused
		if(getText().isEmpty() && !hasFocus() && !isFocusOwner()){
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(150,150,150));
			g2.setFont(new Font(getFont().getName(), Font.PLAIN, getFont().getSize()));

			// The placeholder text starts to the right of the 14 px icon, which is drawn at x = 5.
			int x = 27;
            
            // Draw simple magnifier icon
            drawSearchIcon(g2, 5, (getHeight() - 14) / 2, 14);
            
			FontMetrics fm = g2.getFontMetrics();
			// This baseline centres the font's full line height in the field.
			int y = (height - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(searchText, x, y);
		}

		// Draw custom caret if focused
		if (isFocusOwner() && showCaret) {
			try {
				g2.setColor(darkMode ? Color.WHITE : Color.BLACK); // caret color
				// The caret is a bar 1 px wide at the caret position's view rectangle, and as tall
				// as that rectangle.
				java.awt.Shape shape = modelToView2D(getCaretPosition());
				if (shape != null) {
					java.awt.geom.Rectangle2D rect = shape.getBounds2D();
					g2.fillRect((int) rect.getX(), (int) rect.getY(), 1, (int) rect.getHeight());
				}
			} catch (BadLocationException e) {
				// ignore
			}
		}

		g2.dispose();

		// Called last. The field is not opaque, so the default painting does not fill a background
		// and draws the text over the cached box and overlays.
		super.paintComponent(g);
	}


	// Inner padding for text
	@Override
	public Insets getInsets() {
		// Fixed 10 px padding on each side for the text. The empty border set in setup does not
		// affect these insets.
		return new Insets(0, 10, 0, 10);
	}

	private void showSuggestions() {
		// Matching ignores case and surrounding whitespace. For example, input " Ap" matches a
		// suggestion "apple", and the list shows that suggestion's displayText.
		String input = getText().trim().toLowerCase();

		// Empty input, like no matches below, hides the popup and empties the list, which also
		// clears the selection.
		if (input.isEmpty()) {
			suggestionPopup.setVisible(false);
			suggestionList.setListData(new String[0]);
			return;
		}

		ArrayList<String> matches = new ArrayList<>();
		for (SearchSuggestion s : suggestions) {
			if (s.suggestion.toLowerCase().contains(input)) {
				matches.add(s.displayText);
			}
		}

		if (matches.isEmpty()) {
			suggestionPopup.setVisible(false);
			suggestionList.setListData(new String[0]);
			return;
		}
		suggestionList.setListData(matches.toArray(new String[0]));

		// getLocationOnScreen throws when the field is not showing. The catch then skips showing
		// the popup, but the list stays filled.
		try {
			// Throws if the component is not on screen
			getLocationOnScreen();

			Rectangle bounds = suggestionList.getCellBounds(0, 0);
			int height = bounds != null ? bounds.height : -1;

			// The popup is 100 px wider than the field and is shown 100 px to its left, so the two
			// right edges line up. With fewer than 10 matches, its height is the match count times
			// the first row's height (3 rows of 18 px give 54 px). Otherwise it is fixed at 200
			// px.
			int plusWidth = 100;
			if (matches.size() < 10) {
				suggestionPopup.setPopupSize(this.getWidth() + plusWidth, matches.size() * height);
			} else {
				suggestionPopup.setPopupSize(this.getWidth() + plusWidth, 200);
			}

			suggestionPopup.show(this, -plusWidth, this.getHeight());
			suggestionList.setSelectedIndex(0);
		} catch (IllegalComponentStateException ex) {

		}

	}

	/**
	 * Listeners are notified in the order they were added.
	 */
	private final List<SearchSuggestedClickListener> suggestionListeners = new ArrayList<>();
	private final List<KeyPressListener> keyPressListeners = new ArrayList<>();

	public void addSearchSuggestionListener(SearchSuggestedClickListener listener) {
		suggestionListeners.add(listener);
	}

	public void addKeyPressListener(KeyPressListener listener){
		keyPressListeners.add(listener);
	}

	public void removeSearchSuggestionListener(SearchSuggestedClickListener listener) {
		suggestionListeners.remove(listener);
	}

	public void removeKeyPressListener(KeyPressListener listener) {
		keyPressListeners.remove(listener);
	}

	public interface SearchSuggestedClickListener {
		void onSearchSuggestionClicked(String suggestion);
	}

	public interface KeyPressListener {
		void onKeyPress(String text);
	}

	/**
	 * The suggestion list keeps its own dark-mode flag, which a separate listener sets.
	 */
	public class SuggestionList extends JList<String> {
		boolean darkMode = false;

		public SuggestionList() {
			setOpaque(false);
            // A new label is built for every cell. It is opaque so that the selected and
            // unselected backgrounds set here are visible.
            setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
				JLabel label = new JLabel(value);
				label.setOpaque(true); // needed for custom bg

				if (darkMode) {
					label.setBackground(isSelected ? new Color(60, 60, 80) : new Color(40, 40, 40));
				} else {
					label.setBackground(isSelected ? new Color(220, 220, 255) : Color.WHITE);
				}
				label.setForeground(darkMode ? Color.WHITE : Color.BLACK);

				return label;
			});
			
			BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
				darkMode = enabled;
				if(darkMode){
					setForeground(Color.WHITE);
				}else{
					setForeground(Color.BLACK);
				}
			});
		}

		/**
		 * The list is not opaque, so its background is filled here before the default painting
		 * draws the cells.
		 */
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g.create();

			if (darkMode) {
				g2d.setColor(new Color(40, 40, 40)); // dark grey background
			} else {
				g2d.setColor(Color.WHITE); // white background

			}

			g2d.fillRect(0, 0, getWidth(), getHeight());

			g2d.dispose();

			// Continue with default painting (text, cells, etc.)
			super.paintComponent(g);
		}

	}

	/**
	 * suggestion is the text matched against the input. displayText is what the list shows and
	 * what listeners receive.
	 */
	public static class SearchSuggestion {
		public String suggestion, displayText;

		public SearchSuggestion(String suggestion, String displayText) {
			this.suggestion = suggestion;
			this.displayText = displayText;
		}
	}

	/**
	 * Paints nothing, so the only visible caret is the one drawn in paintComponent.
	 */
	private static class HiddenCaret extends DefaultCaret {
		@Override
		public void paint(Graphics g) {
			// Override to do nothing, effectively hiding the caret
		}
	}
}
