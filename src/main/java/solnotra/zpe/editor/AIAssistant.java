/*
 * Lets the user type a task into a padded text area and, on Generate, wraps that text between a
 * fixed instruction and a short YASS example, sends it through the ChatGPT singleton and turns the
 * reply into a message string. If that succeeds, a new AIAssistantResult window gets the string
 * and the editor pane passed to the constructor, and this frame is disposed. On any failure a
 * dialog reports the problem and the frame stays open with the typed task intact.
 */
package solnotra.zpe.editor;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPECore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class AIAssistant extends JFrame
{

	JTextArea mainEditor;
	/**
	 * Reference to this frame, used by the Generate handler to centre the result window on it and
	 * then dispose it.
	 */
	AIAssistant aiAssistant = this;


	public AIAssistant(JEditorPane edit)
	{

		final JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.white);
		scrollPane.setEnabled(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		mainEditor = new JTextArea();
		// Paints nothing but reports 10-pixel insets on every side, so the text is padded without
		// a visible line; it is not opaque, so the area's background shows through.
		mainEditor.setBorder(new Border()
		{
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{

			}

			@Override
			public Insets getBorderInsets(Component c)
			{
				return new Insets(10, 10, 10, 10);
			}

			@Override
			public boolean isBorderOpaque()
			{
				return false;
			}
		});

		scrollPane.setViewportView(mainEditor);

		mainPanel.add(scrollPane, BorderLayout.CENTER);

		BalfButton generateBtn = new BalfButton("Generate", -1);
		generateBtn.disableDarkMode();

		generateBtn.addActionListener(e ->
		{
			// Stays null if getInstance throws, and the null check below then skips the whole
			// request after the message dialog.
			ChatGPT chatGpt = null;

			try
			{
				chatGpt = ChatGPT.getInstance();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, "ChatGPT is not configured correctly.");
			}

			// result is declared outside the try so the malformed-reply handler can log the raw
			// reply.
			String results = "";
			String result = "";
			if (chatGpt != null)
			{
				try
				{
					String msg = "Write a program in the YASS (Yet Another Scripting Syntax) language used in the ZPE Programming Environment. Use ONLY the YASS syntax as described at https://www.zpe-docs.example/projects/zpe/documentation/, and output CODE ONLY. The task is: ";
					msg += mainEditor.getText();
					msg += "For example: function add($x, $y)\n return $x + $y\nend function";
					result = chatGpt.sendMessage(msg);
					results = ChatGPT.parseResultsToMessage(result);
					// The result window receives the original editor pane, and the assistant is
					// disposed only after the result is shown, so a failed request leaves this
					// frame open.
					AIAssistantResult aiRes = new AIAssistantResult(results, edit);
					aiRes.setVisible(true);
					aiRes.setLocationRelativeTo(aiAssistant);
					aiAssistant.dispose();
				}
				catch (IOException ex)
				{
					JOptionPane.showMessageDialog(this, "Error generating code using ChatGPT.");
				}
				catch (MalformedJSONException ex)
				{
					// Logs the raw reply before telling the user, so text that could not be parsed
					// can still be inspected.
					ZPECore.log(result);
					JOptionPane.showMessageDialog(this, "The result sent back was the wrong format.");
				}
			}

		});

		mainPanel.add(generateBtn, BorderLayout.SOUTH);

		setSize(new Dimension(600, 400));
	}

}
