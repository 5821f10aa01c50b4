/*
 * Builds a code editor from two parts: a SyntaxHighlighter given the keyword style map, the quote
 * string and the variables string, and a LineNumberEditor wrapped around the highlighter's edit
 * component. Colour, size, bold and font-name calls go to the highlighter, while updateFont and
 * repaint go to the line-number wrapper. The static attribute sets hold default styles: all of
 * them use size 18, and all but DEFAULT_NULL use the Courier New family, each with its own colour
 * and weight. Because they are public, static and mutable, every instance shares them.
 */
package solnotra.zpe.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class CodeEditorView
{
	SyntaxHighlighter mainSyntax;

	LineNumberEditor lineNumbers;

	/**
	 * Carries only the font size, with no colour or family, unlike the other sets.
	 */
	public static SimpleAttributeSet DEFAULT_NULL = new SimpleAttributeSet();


	public static SimpleAttributeSet DEFAULT_NORMAL = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_COMMENT = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_STRING = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_KEYWORD = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_PREDEFINED_FUNCTION = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_HEREDOC = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_BOOLEAN = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_VAR = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_DOC = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_TYPE = new SimpleAttributeSet();
	public static SimpleAttributeSet DEFAULT_SPECIAL = new SimpleAttributeSet();


	/**
	 * One constant per styled category, eleven in all, listed in the same order as the eleven
	 * DEFAULT_ sets that follow DEFAULT_NULL.
	 */
	public enum ATTR_TYPE
	{
		Normal, Comment, Quote, Keyword, Function, Heredoc, Bool, Var, Doc, Type, Special
	}


	public static final String DEFAULT_FONT_FAMILY = "Courier New";
	public static final int DEFAULT_FONT_SIZE = 18;

	/**
	 * Runs once when the class loads, before any instance exists, so the sets are fully populated
	 * by the time the first highlighter is built.
	 */
	static
	{
		StyleConstants.setFontSize(DEFAULT_NULL, DEFAULT_FONT_SIZE);


		StyleConstants.setForeground(DEFAULT_NORMAL, Color.BLACK);
		StyleConstants.setFontFamily(DEFAULT_NORMAL, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_NORMAL, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_COMMENT, new Color(170, 170, 170));
		StyleConstants.setItalic(DEFAULT_COMMENT, true);
		StyleConstants.setFontFamily(DEFAULT_COMMENT, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_COMMENT, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_STRING, new Color(0, 150, 0));
		StyleConstants.setFontFamily(DEFAULT_STRING, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_STRING, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_KEYWORD, new Color(200, 0, 255));
		StyleConstants.setBold(DEFAULT_KEYWORD, true);
		StyleConstants.setFontFamily(DEFAULT_KEYWORD, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_KEYWORD, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_PREDEFINED_FUNCTION, new Color(24, 155, 220));
		StyleConstants.setFontFamily(DEFAULT_PREDEFINED_FUNCTION, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_PREDEFINED_FUNCTION, DEFAULT_FONT_SIZE);

		// Uses the same colour as DEFAULT_PREDEFINED_FUNCTION, so heredoc text and predefined
		// functions look alike.
		StyleConstants.setForeground(DEFAULT_HEREDOC, new Color(24, 155, 220));
		StyleConstants.setFontFamily(DEFAULT_HEREDOC, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_HEREDOC, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_BOOLEAN, new Color(200, 100, 0));
		StyleConstants.setFontFamily(DEFAULT_BOOLEAN, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_BOOLEAN, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_VAR, new Color(255, 0, 0));
		StyleConstants.setFontFamily(DEFAULT_VAR, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_VAR, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_DOC, new Color(46, 159, 175));
		StyleConstants.setBold(DEFAULT_DOC, true);
		StyleConstants.setFontFamily(DEFAULT_DOC, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_DOC, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_TYPE, new Color(150, 0, 150));
		// Setting bold to false stores an explicit false attribute rather than leaving it absent,
		// so where this set is merged over a bold one the text ends up not bold.
		StyleConstants.setBold(DEFAULT_TYPE, false);
		StyleConstants.setFontFamily(DEFAULT_TYPE, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_TYPE, DEFAULT_FONT_SIZE);

		StyleConstants.setForeground(DEFAULT_SPECIAL, new Color(148, 113, 154));
		StyleConstants.setBold(DEFAULT_SPECIAL, true);
		StyleConstants.setFontFamily(DEFAULT_SPECIAL, DEFAULT_FONT_FAMILY);
		StyleConstants.setFontSize(DEFAULT_SPECIAL, DEFAULT_FONT_SIZE);
	}


	public CodeEditorView(HashMap<String, SimpleAttributeSet> keywords, String quotes, String variables)
	{
		// The highlighter must be built first because the line-number wrapper takes its edit
		// field.
		mainSyntax = new SyntaxHighlighter(this, keywords, quotes, variables);


		lineNumbers = new LineNumberEditor(mainSyntax.edit);
	}


	/**
	 * Returns the highlighter's own pane, whereas getEditor returns the line-number wrapper around
	 * it.
	 */
	public Component getEditPane()
	{
		return mainSyntax.getEditPane();
	}

	public void setAttributeColor(ATTR_TYPE attr, Color c)
	{
		mainSyntax.setAttributeColor(attr, c);
	}

	public void setFontSize(int fontSize)
	{
		mainSyntax.setFontSize(fontSize);
	}

	public void makeBold(boolean v)
	{
		mainSyntax.makeBold(v);
	}

	public void setFontName(String fontName)
	{
		mainSyntax.setFontName(fontName);
	}

	/**
	 * Only the line-number wrapper gets this font; the highlighter's text changes through
	 * setFontSize and setFontName instead.
	 */
	public void updateFont(Font f)
	{
		lineNumbers.updateFont(f);
	}

	public JComponent getEditor()
	{
		return lineNumbers;
	}

	public void repaint()
	{
		lineNumbers.repaint();
	}
}
