/*
 * Acts as an interactive console for running a script file, either as a child process or by asking
 * a server on a localhost socket to run it. Output lines arrive on background threads and are
 * appended on the event thread, with a style chosen by stream and line prefix. After each line
 * inputStartOffset moves to the document end, so typed text lands after the newest output. The key
 * listener confines edits to that tail and, on Enter, sends the typed line through processWriter.
 * currentProcess, processWriter, inputStartOffset and finished are shared by runAsProcess, the
 * reader threads, the waiter thread and the key handler.
 */
package solnotra.zpe.editor;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ConsoleOutputTextArea extends JTextPane
{
	private static final long serialVersionUID = 1L;

	/**
	 * The process started by the latest runAsProcess call; destroyCurrentProcess clears it.
	 */
	private Process currentProcess;
	private BufferedWriter processWriter;
	/**
	 * Document offset where user input begins; everything before it is output, which the key
	 * listener protects. Example: after the output "Name?\n" it is 6, and typing "Bob" then Enter
	 * sends the text from offset 6 to the end, "Bob".
	 */
	private int inputStartOffset = 0;
	private final StyledDocument doc;
	private final Style keyStyle;
	private final Style warningStyle;
	private final Style additionalStyle;
	private final Style outputStyle;
	private final Style errorStyle;
	private final Style assertStyle;
	private final Style inputStyle;



	public ConsoleOutputTextArea(String text, Color foreground)
	{

		setBorder(new EmptyBorder(10, 10, 10, 10));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		setBackground(Color.BLACK);
		setCaretColor(Color.WHITE);
		setEditable(false);

		doc = getStyledDocument();
		outputStyle = doc.addStyle("output", null);
		StyleConstants.setForeground(outputStyle, Color.WHITE);

		keyStyle = doc.addStyle("key", null);
		StyleConstants.setForeground(keyStyle, new Color(0, 200, 0));

		warningStyle = doc.addStyle("warning", null);
		StyleConstants.setForeground(warningStyle, new Color(255, 128, 0));

		additionalStyle = doc.addStyle("additional", null);
		StyleConstants.setForeground(additionalStyle, new Color(181, 181, 181));

		errorStyle = doc.addStyle("error", null);
		StyleConstants.setForeground(errorStyle, Color.RED);

		assertStyle = doc.addStyle("assert", null);
		StyleConstants.setForeground(assertStyle, new Color(139, 0, 255));

		inputStyle = doc.addStyle("input", null);
		StyleConstants.setForeground(inputStyle, Color.CYAN);

		addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{
				// The pane is editable only while waiting for input, so typing at any other time
				// does nothing.
				if (!isEditable())
				{
					return;
				}


				// Printable characters at or after the input start are inserted by hand in the
				// input style and the event is consumed, so the default insertion does not add a
				// second copy; all other typing is swallowed so output cannot be overwritten.
				if (getCaretPosition() >= inputStartOffset && !Character.isISOControl(e.getKeyChar()))
				{
					try
					{
						int pos = getCaretPosition();
						doc.insertString(pos, String.valueOf(e.getKeyChar()), inputStyle);
						setCaretPosition(pos + 1);
						e.consume();
					}
					catch (BadLocationException e1)
					{

					}
				}
				else
				{
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				if (!isEditable())
				{
					e.consume();
					return;
				}

				// Any non-navigation key pressed with the caret inside the output sends the caret
				// to the end; arrows, Shift and Control still act there so the user can move and
				// select.
				if (getCaretPosition() < inputStartOffset && !isNavKey(e))
				{
					setCaretPosition(doc.getLength());
					e.consume();
				}

				// Backspace at the input start would delete the last output character, so it is
				// blocked.
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() <= inputStartOffset)
				{
					e.consume();
				}

				// Enter is consumed so the default action inserts no newline; a newline is
				// appended in the input style instead, and editing stays off until the next output
				// line turns it back on.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					e.consume();
					try
					{
						int inputLen = doc.getLength() - inputStartOffset;
						String inputLine = doc.getText(inputStartOffset, inputLen).trim();
						appendStyled("\n", inputStyle);
						setEditable(false);
						if (processWriter != null)
						{
							processWriter.write(inputLine);
							processWriter.newLine();
							processWriter.flush();
						}
					}
					catch (Exception ex)
					{
						// A failed read or write, for example to a process that has already
						// exited, also leaves editing off.
						setEditable(false);
					}
				}
			}
		});
	}

	public Process getProcess()
	{
		return currentProcess;
	}

	public void destroyCurrentProcess()
	{
		if (currentProcess != null)
		{
			currentProcess.destroy();
			currentProcess = null;
		}
	}

	private ArrayList<ProcessFinishedListener> processFinishedListeners = new ArrayList<>();

	/**
	 * The listener is called once at registration and again after each process started by
	 * runAsProcess exits; runOverSocket never calls it.
	 */
	public void addProcessFinishedListener(ProcessFinishedListener listener)
	{
		processFinishedListeners.add(listener);
		listener.onProcessFinished();
	}

	/**
	 * Arrow keys, Shift and Control are the keys allowed to act while the caret is in the output
	 * area.
	 */
	private boolean isNavKey(KeyEvent e)
	{
		int k = e.getKeyCode();

		return (k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_SHIFT
				|| k == KeyEvent.VK_CONTROL);
	}

	/**
	 * Written on the waiter thread and on the event thread and read on the event thread, hence
	 * volatile; once it is set, newly arriving lines no longer re-enable input.
	 */
	volatile boolean finished = false;

	public void runAsProcess(Path file, boolean useNativeWhenAvailable, String extras)
	{
		setText("");
		setEditable(false);
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

		ProcessBuilder pb;

		// The native binary is used only when its file exists and the caller allows it; otherwise
		// the jar is launched with java -jar.
		if (new File(ZPEHelperFunctions.getBinaryPath()).exists() && useNativeWhenAvailable)
		{
			pb = new ProcessBuilder(ZPEHelperFunctions.getBinaryPath(), "-r", file.toAbsolutePath().toString(), "--silent");
			if (extras != null && !extras.isEmpty())
			{
				// extras is split on single spaces, so "-a b" becomes two arguments, and two
				// spaces in a row produce an empty argument.
				pb.command().addAll(Arrays.asList(extras.split(" ")));
			}

			appendStyled("Running using ZPE native binary.\n\n", keyStyle);
		}
		else
		{

			String jarPath;
			// Falls back to the executable path when no jar path is recorded.
			if (ZPEInstance.getJarExecPath().isEmpty())
			{
				jarPath = ZPEInstance.getExecutablePath();
			}
			else
			{
				jarPath = ZPEInstance.getJarExecPath();
			}

			if (HelperFunctions.isWindows())
			{
				// On Windows a path such as "/C:/zpe/zpe.jar" becomes "C:/zpe/zpe.jar".
				if (jarPath.startsWith("/"))
				{
					jarPath = jarPath.substring(1);
				}
			}

			ArrayList<String> args = new ArrayList<>();
			args.add("java");
			args.add("-jar");
			args.add(jarPath);
			args.add("-r");
			args.add(file.toAbsolutePath().toString());
			args.add("--silent");

			if (extras != null && !extras.isEmpty())
			{
				args.addAll(Arrays.asList(extras.split(" ")));
			}


			pb = new ProcessBuilder(args);
		}


		try
		{
			// Reset before the start so output from the new run can re-enable input.
			finished = false;
			// Timing starts before the launch, so the reported milliseconds include process
			// start-up as well as the parse, compile and execute stages.
			long start = System.currentTimeMillis();
			currentProcess = pb.start();
			// Local copy so the waiter thread keeps its own process even if currentProcess is
			// later cleared or replaced by another run.
			Process process = currentProcess;

			pushStreamToTextArea(currentProcess.getErrorStream(), errorStyle);

			// Lines sent on Enter reach the process's standard input through this writer.
			processWriter = new BufferedWriter(new OutputStreamWriter(currentProcess.getOutputStream()));

			pushStreamToTextArea(currentProcess.getInputStream(), outputStyle);


			new Thread(() ->
			{
				try
				{
					int exitCode = process.waitFor();
					long end = System.currentTimeMillis();
					// Notifying listeners, the exit message and deleting the temporary file all
					// happen on the event thread after exit; a failed delete is ignored.
					SwingUtilities.invokeLater(() ->
					{
						setEditable(true);
						for (ProcessFinishedListener listener : processFinishedListeners)
						{
							listener.onProcessFinished();
						}
						appendStyled("\n\nProcess exited with code " + exitCode + ". Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);
						System.out.println("Process exited with code " + exitCode + ". Executed parse, compile and execute stages for " + (end - start) + " ms.");
						setEditable(false);
						try
						{
							Files.delete(file);
						}
						catch (IOException e)
						{

						}
					});
					// Set on the waiter thread right after the exit work is queued, so later
					// output lines stop re-enabling input.
					finished = true;
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}).start();
		}
		catch (IOException e)
		{
			// On this path no reader or waiter thread exists, so no listener is notified.
			appendStyled("[Error starting process]\n", outputStyle);
		}
	}

	public void runOverSocket(Path file)
	{
		setText("");
		setEditable(false);
		// The port is fixed at 9342 on localhost.
		appendStyled("Running ZPE Lite on localhost socket 9342\n\n", additionalStyle);
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

		long start = System.currentTimeMillis();
		// Runs entirely on the calling thread and returns only after the server closes the
		// connection; try-with-resources then closes the socket and its streams.
		try (
				Socket socket = new Socket("localhost", 9342); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);)
		{
			// Wraps the same socket output, so a line entered with Enter goes to the server
			// instead of to a process.
			processWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			String cmd = "/file=" + file.toAbsolutePath();
			// The request is one line, "/file=" plus the absolute path, and the auto-flushing
			// PrintWriter sends it at once on println.
			out.println(cmd);
			String line;
			while ((line = in.readLine()) != null)
			{
				appendStyled(line + "\n", outputStyle);
				setCaretPosition(doc.getLength());
				// After each server line the input start moves to the end and editing is enabled,
				// so the user can reply after any line.
				inputStartOffset = doc.getLength();
				setEditable(true);
			}

			long end = System.currentTimeMillis();
			appendStyled("Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			appendStyled("[Error running over socket: " + e.getMessage() + "]\n", outputStyle);
		}
	}

	private void pushStreamToTextArea(InputStream inputStream, Style style)
	{
		// Captures the current process at call time, so this reader waits on the process it was
		// started for.
		Process process = currentProcess;
		new Thread(() ->
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
			{
				String line;


				while ((line = reader.readLine()) != null)
				{
					String outputLine = line;
					SwingUtilities.invokeLater(() ->
					{

						Style actualStyle = style;
						setEditable(false);
						// Only error-stream lines are restyled: the assertion prefix gives the
						// assert colour and the warning prefix the warning colour, while other
						// lines stay red.
						if (style == errorStyle)
						{
							if (outputLine.startsWith("Assertion failure exception caused by"))
							{
								actualStyle = assertStyle;
							}
							if (outputLine.startsWith("ZPE WARNING : "))
							{
								actualStyle = warningStyle;
							}
						}

						appendStyled(outputLine + "\n", actualStyle);
						setCaretPosition(doc.getLength());
						// New input always starts after the newest output, so anything typed but
						// not yet sent when more output arrives falls into the protected area.
						inputStartOffset = doc.getLength();
						if (!finished)
						{
							setEditable(true);
							requestFocusInWindow();
						}
					});
				}

				// Wait for the process to exit, then stop editing
				if (process != null)
				{
					// Both the output and error readers wait here, and the finished check adds
					// "[Process finished]" only if nothing earlier has already marked the run
					// finished.
					process.waitFor();
					SwingUtilities.invokeLater(() ->
					{
						if (!finished)
						{
							finished = true;
							appendStyled("\n[Process finished]\n", outputStyle);
						}
						setEditable(false);
					});
				}
			}
			catch (IOException | InterruptedException e)
			{
				appendStyled("[Error reading output]\n", outputStyle);
			}
		}).start();
	}

	/**
	 * Always inserts at the current end of the document; a BadLocationException is ignored.
	 */
	private void appendStyled(String str, Style style)
	{
		try
		{
			doc.insertString(doc.getLength(), str, style);
		}
		catch (BadLocationException e)
		{
		}
	}


	/**
	 * Callback run once at registration and after each exit of a process started by runAsProcess.
	 */
	public interface ProcessFinishedListener
	{
		void onProcessFinished();
	}
}
