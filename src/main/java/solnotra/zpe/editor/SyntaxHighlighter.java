package solnotra.zpe.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The text pane of a CodeEditorView. After every edit the whole text is styled again: words found
 * in the keyword map take the style the map gives them, text between quote characters is a string,
 * words starting with the variable prefix are variables, "//" starts a comment to the end of the
 * line and "/*" one to the closing star and slash ("/**" a documentation comment). Styles start as
 * copies of the CodeEditorView defaults and change through setAttributeColor, setFontSize,
 * setFontName and makeBold.
 */
public class SyntaxHighlighter {

    /**
     * The pane being edited; the line-number view follows it.
     */
    final JTextPane edit;

    private final CodeEditorView view;
    private final HashMap<String, SimpleAttributeSet> keywords;
    private final String quotes;
    private final String variables;

    /**
     * This editor's own copy of each category's style.
     */
    private final EnumMap<CodeEditorView.ATTR_TYPE, SimpleAttributeSet> styles = new EnumMap<>(CodeEditorView.ATTR_TYPE.class);

    /**
     * Maps the shared default style sets (the values put in keyword maps) to their category, so a
     * keyword styled with e.g. DEFAULT_KEYWORD follows this editor's Keyword colour.
     */
    private final Map<AttributeSet, CodeEditorView.ATTR_TYPE> defaultCategories = new IdentityHashMap<>();

    private String fontName = null;
    private int fontSize = -1;
    private boolean bold = false;

    /**
     * A null map, quote list or prefix disables that kind of highlighting. The keyword map is kept
     * as given, not copied.
     */
    SyntaxHighlighter(CodeEditorView view, HashMap<String, SimpleAttributeSet> keywords, String quotes, String variables) {
        this.view = view;
        this.keywords = keywords == null ? new HashMap<>() : keywords;
        this.quotes = quotes == null ? "" : quotes;
        this.variables = variables == null ? "" : variables;

        register(CodeEditorView.ATTR_TYPE.Normal, CodeEditorView.DEFAULT_NORMAL);
        register(CodeEditorView.ATTR_TYPE.Comment, CodeEditorView.DEFAULT_COMMENT);
        register(CodeEditorView.ATTR_TYPE.Quote, CodeEditorView.DEFAULT_STRING);
        register(CodeEditorView.ATTR_TYPE.Keyword, CodeEditorView.DEFAULT_KEYWORD);
        register(CodeEditorView.ATTR_TYPE.Function, CodeEditorView.DEFAULT_PREDEFINED_FUNCTION);
        register(CodeEditorView.ATTR_TYPE.Heredoc, CodeEditorView.DEFAULT_HEREDOC);
        register(CodeEditorView.ATTR_TYPE.Bool, CodeEditorView.DEFAULT_BOOLEAN);
        register(CodeEditorView.ATTR_TYPE.Var, CodeEditorView.DEFAULT_VAR);
        register(CodeEditorView.ATTR_TYPE.Doc, CodeEditorView.DEFAULT_DOC);
        register(CodeEditorView.ATTR_TYPE.Type, CodeEditorView.DEFAULT_TYPE);
        register(CodeEditorView.ATTR_TYPE.Special, CodeEditorView.DEFAULT_SPECIAL);

        edit = new JTextPane(new HighlightedDocument());
        edit.setFont(new Font(CodeEditorView.DEFAULT_FONT_FAMILY, Font.PLAIN, CodeEditorView.DEFAULT_FONT_SIZE));
    }

    /**
     * The copy is what colour changes edit, so the shared defaults stay as they are. Identity keys
     * keep equal-looking default sets apart.
     */
    private void register(CodeEditorView.ATTR_TYPE type, SimpleAttributeSet defaults) {
        styles.put(type, new SimpleAttributeSet(defaults));
        defaultCategories.put(defaults, type);
    }

    Component getEditPane() {
        return edit;
    }

    /**
     * Changes only this editor's copy, then restyles the text so the new colour shows.
     */
    void setAttributeColor(CodeEditorView.ATTR_TYPE attr, Color c) {
        StyleConstants.setForeground(styles.get(attr), c);
        highlight();
    }

    void setFontSize(int size) {
        fontSize = size;
        updatePaneFont();
        highlight();
    }

    void setFontName(String name) {
        fontName = name;
        updatePaneFont();
        highlight();
    }

    /**
     * Makes all text bold, or restores each style's own weight.
     *
     * @param bold true for bold text
     */
    void makeBold(boolean bold) {
        this.bold = bold;
        updatePaneFont();
        highlight();
    }

    private void updatePaneFont() {
        Font f = edit.getFont();
        // A name or size never set keeps the pane's current one.
        String name = fontName != null ? fontName : f.getFamily();
        int size = fontSize > 0 ? fontSize : f.getSize();
        edit.setFont(new Font(name, bold ? Font.BOLD : Font.PLAIN, size));
        view.repaint();
    }

    /**
     * The style actually applied for a set: a category's own copy when the set is one of the
     * defaults, then the font settings of this editor on top.
     */
    private SimpleAttributeSet effective(AttributeSet base) {
        // Each call builds a new set, so adding font settings never alters a category copy or a
        // keyword map's set.
        CodeEditorView.ATTR_TYPE category = defaultCategories.get(base);
        SimpleAttributeSet s = new SimpleAttributeSet(category != null ? styles.get(category) : base);
        if (fontName != null) {
            StyleConstants.setFontFamily(s, fontName);
        }
        if (fontSize > 0) {
            StyleConstants.setFontSize(s, fontSize);
        }
        if (bold) {
            StyleConstants.setBold(s, true);
        }
        return s;
    }

    private SimpleAttributeSet effective(CodeEditorView.ATTR_TYPE type) {
        return effective(styles.get(type));
    }

    /**
     * Styles the whole text again.
     */
    void highlight() {
        HighlightedDocument doc = (HighlightedDocument) edit.getStyledDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return;
        }

        SimpleAttributeSet normal = effective(CodeEditorView.ATTR_TYPE.Normal);
        SimpleAttributeSet comment = effective(CodeEditorView.ATTR_TYPE.Comment);
        SimpleAttributeSet docComment = effective(CodeEditorView.ATTR_TYPE.Doc);
        SimpleAttributeSet quote = effective(CodeEditorView.ATTR_TYPE.Quote);
        SimpleAttributeSet var = effective(CodeEditorView.ATTR_TYPE.Var);
        // Resolves each keyword map set once per pass; identity keys because the map's sets are
        // told apart by reference.
        Map<AttributeSet, SimpleAttributeSet> keywordStyles = new IdentityHashMap<>();

        // Resets everything to normal first, so text that stopped being a comment or string loses
        // that style.
        doc.setCharacterAttributes(0, text.length(), normal, true);

        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // Comments are checked before quotes and words, so quotes and keywords inside a
            // comment stay comment-coloured.
            if (text.startsWith("//", i)) {
                int end = text.indexOf('\n', i);
                end = end == -1 ? n : end;
                doc.setCharacterAttributes(i, end - i, comment, true);
                i = end;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                end = end == -1 ? n : end + 2;
                doc.setCharacterAttributes(i, end - i, text.startsWith("/**", i) ? docComment : comment, true);
                i = end;
            } else if (quotes.indexOf(c) != -1) {
                // A string runs to the same quote character; a backslash escapes the next character.
                int end = i + 1;
                // An unclosed string runs to the end of the text.
                while (end < n && text.charAt(end) != c) {
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                // After a trailing backslash, end can be one past the text; the min keeps the
                // range inside it.
                end = Math.min(n, end + 1);
                doc.setCharacterAttributes(i, end - i, quote, true);
                i = end;
            } else if (!variables.isEmpty() && text.startsWith(variables, i)
                    && i + variables.length() < n && isWordChar(text.charAt(i + variables.length()))) {
                int end = wordEnd(text, i + variables.length());
                doc.setCharacterAttributes(i, end - i, var, true);
                i = end;
            } else if (isWordChar(c)) {
                int end = wordEnd(text, i);
                // Whole words only, matched exactly, so "If" does not match "if".
                SimpleAttributeSet style = keywords.get(text.substring(i, end));
                if (style != null) {
                    doc.setCharacterAttributes(i, end - i, keywordStyles.computeIfAbsent(style, this::effective), true);
                }
                i = end;
            } else {
                i++;
            }
        }
    }

    /**
     * Word characters are letters, digits and underscore.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int wordEnd(String text, int from) {
        int end = from;
        while (end < text.length() && isWordChar(text.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * A document that restyles itself after each insertion and removal.
     */
    private class HighlightedDocument extends DefaultStyledDocument {

        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            super.insertString(offset, str, a);
            highlight();
        }

        @Override
        public void remove(int offset, int length) throws BadLocationException {
            super.remove(offset, length);
            highlight();
        }
    }
}
