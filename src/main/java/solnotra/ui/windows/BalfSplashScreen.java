package solnotra.ui.windows;

import solnotra.HelperFunctions;
import solnotra.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * This is the basic splash screen for my custom apps. Provides a modern, rounded corner view of the window.
 */
public class BalfSplashScreen extends JWindow {

  /**
   * The text that shows when loading
   */
  String loadingText;

  /**
   * The loading label
   */
  final JLabel loading;

  /**
   * Cycles the dots of the loading label
   */
  final Timer timer;

  /**
   * Create a new splash screen
   *
   * @param appName The name of the app. Used for macOS
   * @param name The name to display on the splash screen
   * @param copyright A copyright message
   * @param loadingMessage A loading message
   * @param logo The central logo
   * @param backgroundColour The background colour for the splash
   * @param appIcon The application icon to use when possible
   */
  public BalfSplashScreen(String appName, String name, String copyright, String loadingMessage, ImageIcon logo, Color backgroundColour, ImageIcon appIcon) {

    // These properties only take effect if set before the toolkit builds its first window, so they
    // come first in the constructor.
    System.setProperty("apple.awt.application.name", appName);
    System.setProperty("apple.awt.application.appearance", "system");

    if (appIcon != null) {
      setIconImage(appIcon.getImage());

      // Taskbar icon support varies by platform; any failure here is ignored so the splash still
      // appears.
      try {
        // Attempt to set the Taskbar icon also
        if (Taskbar.isTaskbarSupported()) {
          Taskbar taskbar = Taskbar.getTaskbar();
          taskbar.setIconImage(appIcon.getImage());
        }
      } catch (Exception ignored) {
      }
    }

    // The rounded container becomes the content pane further down, so every visible child must sit
    // inside it rather than on the window directly.
    JPanel container = UIUtils.roundFrame(this, 30, backgroundColour);

    JPanel content = new JPanel();

    content.setOpaque(false);
    content.setLayout(new BorderLayout(10, 10));

    add(container);

    loadingText = loadingMessage;

    // Logo label
    JLabel logoLabel = null;
    if (logo != null) {
      // The logo is always scaled to 64 by 64 pixels, whatever its source size or aspect ratio.
      Image scaledImage = logo.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
      logoLabel = new JLabel(new ImageIcon(scaledImage), SwingConstants.CENTER);
      logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
    }

    // Title label
    JLabel title = new JLabel(name, SwingConstants.CENTER);
    // If the system display font cannot be loaded, fall back to the best available font at the
    // same size.
    try {
      title.setFont(HelperFunctions.getSystemDisplayFont(26));
    } catch (Exception exception) {
      title.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 26));
    }
    title.setForeground(Color.WHITE);
    title.setBorder(new EmptyBorder(8, 0, 8, 0));

    // Loading label
    loading = new JLabel(loadingMessage, SwingConstants.CENTER);
    try {
      loading.setFont(HelperFunctions.getSystemUserFont(14));
    } catch (Exception exception) {
      loading.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14));
    }
    loading.setForeground(Color.LIGHT_GRAY);

    // Layout
    content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    // With no logo, the north region stays empty and the title moves up.
    if (logo != null) {
      content.add(logoLabel, BorderLayout.NORTH);
    }
    JPanel mainContent = new JPanel(new BorderLayout());
    JLabel copyrightLbl = new JLabel(copyright, SwingConstants.CENTER);

    try {
      copyrightLbl.setFont(HelperFunctions.getSystemUserFont(12));
    } catch (Exception exception) {
      copyrightLbl.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 12));
    }

    copyrightLbl.setForeground(Color.WHITE);
    copyrightLbl.setBorder(new EmptyBorder(0, 0, 20, 0));

    mainContent.add(title, BorderLayout.NORTH);
    mainContent.add(copyrightLbl, BorderLayout.CENTER);
    mainContent.setOpaque(false);

    content.add(mainContent, BorderLayout.CENTER);

    content.add(loading, BorderLayout.SOUTH);

    container.add(content, BorderLayout.CENTER);
    setContentPane(container);

    // Size must be set before centring, because centring uses the current size.
    setSize(350, 220);
    setLocationRelativeTo(null); // center screen

    // Cycle the trailing dots of the loading message
    timer = new Timer(600, _e -> {
      // Checks run from longest suffix to shortest, since "..." also ends with ".." and ".";
      // reordering would stall the cycle. Text goes base, ".", "..", "..." and back to base every
      // 600 ms.
      if (loading.getText().endsWith("...")) {
        loading.setText(loadingText);
      } else if (loading.getText().endsWith("..")) {
        loading.setText(loadingText + "...");
      } else if (loading.getText().endsWith(".")) {
        loading.setText(loadingText + "..");
      } else {
        loading.setText(loadingText+ ".");
      }
    });

    timer.start();
  }

  /**
   * Shows the splash screen for a time and then closes the splash screen
   * @param milliseconds The time to show for
   */
  public void showFor(int milliseconds) {
    setVisible(true);

    try {
      // This blocks the calling thread for the full time; called on the event dispatch thread, it
      // freezes painting and the dot timer.
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    setVisible(false);
    // Dispose releases the native window; the dot timer is stopped after it.
    dispose();
    timer.stop();
  }
}
