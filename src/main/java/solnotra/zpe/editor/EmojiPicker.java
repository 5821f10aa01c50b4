package solnotra.zpe.editor;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Frame showing each emoji in the string as a 48-point label.
 */
public class EmojiPicker extends JFrame
{
	public EmojiPicker()
	{
		getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		String emojis = "\uD83D\uDE02\uD83E\uDD2A\uD83D\uDE25\uD83D\uDE0A\u263A\uFE0F\uD83E\uDD13\uD83D\uDE0E\uD83D\uDE00";

		// Step by code point so surrogate pairs stay together
		for (int i = 0; i < emojis.length(); i += Character.charCount(emojis.codePointAt(i)))
		{

			JLabel l = new JLabel();

			// The font is loaded again for each emoji, and its stream closed after. Any failure skips
			// that emoji and prints the error.
			try (InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("files/NotoColorEmoji-Regular.ttf"))
			{
				assert stream != null;
				Font font = Font.createFont(Font.TRUETYPE_FONT, stream).deriveFont(48f);
				l.setFont(font);
				// Uses the code point rather than the char, so a surrogate pair stays one label.
				l.setText(new String(Character.toChars(emojis.codePointAt(i))));

				add(l);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
