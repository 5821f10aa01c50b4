/*
 * Shows a given explanation of code as wrapped, read-only text in a borderless scroll pane inside
 * an always-on-top dialog that is disposed when closed.
 */
package solnotra.zpe.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows an explanation of YASS code
 *
 */
public class YASSUnfoldDialog extends JDialog{

	private static final long serialVersionUID = -5246323084901677773L;

	/**
	 * Constructs the dialog
	 * 
	 * @param explain the explanation of the code
	 */
	public YASSUnfoldDialog(String explain) {
		setAlwaysOnTop(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("YASS Unfold code explainer");
		getContentPane().setLayout(new BorderLayout(0, 0));
		// The dialog's maximum size is 300 by 300, while the scroll pane prefers 500 by 500.
		setMaximumSize(new Dimension(300,300));

	    JScrollPane scrollPane = new JScrollPane();
	    getContentPane().add(scrollPane, BorderLayout.CENTER);
	    scrollPane.setBorder(BorderFactory.createEmptyBorder());
	    scrollPane.setBackground(getContentPane().getBackground());
		scrollPane.setPreferredSize(new Dimension(500,500));
		
		JTextArea lblMainInformation = new JTextArea("");
		lblMainInformation.setLineWrap(true);
		lblMainInformation.setAlignmentX(Component.LEFT_ALIGNMENT);
		scrollPane.setViewportView(lblMainInformation);
		lblMainInformation.setEditable(false);
		// Giving the text area the content pane's background makes it read like a label rather
		// than an input field.
		lblMainInformation.setBackground(getContentPane().getBackground());
		lblMainInformation.setText(explain);
		
		// Moves the caret to the start so the scroll view opens at the top of the explanation.
		lblMainInformation.setCaretPosition(0);
	}

	/**
	 * Closes the window associated with c
	 * @param c the component
	 */
	private void close(Component c) {
		// Hides the enclosing window rather than disposing it, and does nothing when c has no
		// window ancestor.
		Window w = SwingUtilities.getWindowAncestor(c);
		if (w != null) {
			w.setVisible(false);
		}
	}

}
