package solnotra.zpe.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * The gutter beside a text pane: one number per line, level with the line it numbers, with the
 * caret's line drawn darker. Meant as the row header of the pane's scroll pane.
 */
public class LineNumberEditor extends JComponent {

    private final JTextPane edit;

    /**
     * Edits and resizes change the width or line positions, so they relayout. A caret move only
     * changes which number is darker, so it only repaints.
     */
    public LineNumberEditor(JTextPane edit) {
        this.edit = edit;
        setFont(new Font(CodeEditorView.DEFAULT_FONT_FAMILY, Font.PLAIN, 14));
        setBorder(new EmptyBorder(0, 8, 0, 8));
        setForeground(new Color(140, 140, 140));
        setBackground(new Color(245, 245, 245));
        setOpaque(true);

        edit.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
        // The text's height and line positions change when the pane is resized or restyled.
        edit.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                changed();
            }
        });
        edit.addCaretListener(e -> repaint());
    }

    /**
     * Uses the font for the numbers and resizes the gutter to fit it.
     *
     * @param f the font
     */
    public void updateFont(Font f) {
        setFont(f);
        changed();
    }

    private void changed() {
        // Positions are only valid once the text view has been laid out again.
        SwingUtilities.invokeLater(() -> {
            revalidate();
            repaint();
        });
    }

    @Override
    public Dimension getPreferredSize() {
        // Even an empty document has one line element, so the gutter always has room for at least
        // two digits.
        int lines = edit.getDocument().getDefaultRootElement().getElementCount();
        // Example: 1234 lines need 4 digits, so the width is 16 pixels of border plus four widths
        // of '0'.
        int digits = Math.max(2, String.valueOf(lines).length());
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        // Matches the pane's height so the row header scrolls level with the text.
        int height = Math.max(edit.getHeight(), edit.getPreferredSize().height);
        return new Dimension(in.left + in.right + digits * fm.charWidth('0'), height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the hint and colours stay out of the caller's Graphics; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle clip = g2.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        g2.setColor(getBackground());
        g2.fillRect(clip.x, clip.y, clip.width, clip.height);

        g2.setFont(getFont());
        FontMetrics fm = g2.getFontMetrics();
        Insets in = getInsets();
        Element root = edit.getDocument().getDefaultRootElement();
        int caretLine = root.getElementIndex(edit.getCaretPosition());

        // Only lines whose rows meet the clip are drawn; the lines come from the model offsets at
        // the clip's top and bottom edges.
        int first = root.getElementIndex(edit.viewToModel2D(new Point(0, clip.y)));
        int last = root.getElementIndex(edit.viewToModel2D(new Point(0, clip.y + clip.height)));
        // The count check keeps the loop inside the document if the bottom offset maps past the
        // last line.
        for (int line = first; line <= last && line < root.getElementCount(); line++) {
            try {
                Rectangle2D r = edit.modelToView2D(root.getElement(line).getStartOffset());
                if (r == null) {
                    continue;
                }
                String number = String.valueOf(line + 1);
                // Right-aligns the number against the right border.
                int x = getWidth() - in.right - fm.stringWidth(number);
                // Centres the text on the line's row. Example: a row at y 40 with height 20,
                // ascent 14 and descent 4 gives a baseline of 40 + (20 + 14 - 4) / 2 = 55.
                int y = (int) (r.getY() + (r.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                g2.setColor(line == caretLine ? getForeground().darker().darker() : getForeground());
                g2.drawString(number, x, y);
            } catch (BadLocationException ignored) {
                // The line went away while painting; the next paint shows the new text.
            }
        }
        g2.dispose();
    }
}
