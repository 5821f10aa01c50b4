package solnotra.ui;

import solnotra.HelperFunctions;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * The single look-and-feel manager of the Balf components. It holds the dark-mode state (read from
 * the system through HelperFunctions.isDarkMode() when first created), the current colour theme
 * and the colours components use in dark mode, and tells registered listeners when either changes.
 */
public class BalfLafManager {

    /**
     * Notified when dark mode is switched on or off.
     */
    public interface DarkModeListener {
        void darkModeChanged(boolean enabled);
    }

    /**
     * Notified when the theme changes; the new theme is read with getTheme().
     */
    public interface ThemeChangeListener {
        void themeChanged();
    }

    /**
     * A colour theme: a background and a foreground colour.
     */
    public static class Theme {
        private final Color background;
        private final Color foreground;

        public Theme(Color background, Color foreground) {
            this.background = background;
            this.foreground = foreground;
        }

        public Color getBackground() {
            return background;
        }

        public Color getForeground() {
            return foreground;
        }
    }

    /**
     * Guarded by the synchronized getInstance.
     */
    private static BalfLafManager instance;

    /**
     * Notification loops iterate over a snapshot, so a listener may register another during a
     * notification without a ConcurrentModificationException.
     */
    private final List<DarkModeListener> darkModeListeners = new CopyOnWriteArrayList<>();
    private final List<ThemeChangeListener> themeChangeListeners = new CopyOnWriteArrayList<>();

    private volatile boolean darkMode;
    /**
     * Volatile so a change made on any thread is seen by readers on the event dispatch thread.
     */
    private volatile Theme theme = null;

    private final Color darkColorBackground = new Color(30, 30, 32);
    private final Color darkColorForeground = new Color(230, 230, 230);
    private final Color darkColorComponentBackground = new Color(45, 45, 48);
    private final Color darkColorInputBackground = new Color(58, 58, 62);

    private BalfLafManager() {
        // Read only once. Later changes to the system setting are not followed.
        darkMode = HelperFunctions.isDarkMode();
    }

    /**
     * Gets the manager, creating it (and reading the system dark-mode setting) on first use.
     *
     * @return the single manager
     */
    public static synchronized BalfLafManager getInstance() {
        if (instance == null) {
            instance = new BalfLafManager();
        }
        return instance;
    }

    /**
     * Registers a dark-mode listener. If dark mode is already on, the listener is told at once so the
     * component starts dark.
     *
     * @param l the listener
     */
    public void addDarkModeListener(DarkModeListener l) {
        darkModeListeners.add(l);
        // Light is taken as each component's starting state, so no call is made while dark mode is
        // off.
        if (darkMode) {
            onEventThread(() -> l.darkModeChanged(true));
        }
    }

    public void addThemeChangeListener(ThemeChangeListener l) {
        themeChangeListeners.add(l);
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Switches dark mode on or off and notifies every listener (on the event dispatch thread) when
     * the state changes.
     *
     * @param enabled true for dark mode
     */
    public void setDarkMode(boolean enabled) {
        if (enabled == darkMode) {
            return;
        }
        darkMode = enabled;
        // Each notification carries the value it was queued with, and invokeLater keeps the order,
        // so listeners see every switch in sequence.
        onEventThread(() -> {
            for (DarkModeListener l : darkModeListeners) {
                l.darkModeChanged(enabled);
            }
        });
    }

    /**
     * The current theme, or null when components use their own colours.
     *
     * @return the theme or null
     */
    public Theme getTheme() {
        return theme;
    }

    /**
     * Sets the theme (null restores each component's own colours) and notifies theme listeners.
     *
     * @param theme the new theme
     */
    public void setTheme(Theme theme) {
        // Listeners are told even when the same theme is set again. They read getTheme() when they
        // run, so a queued call may already see a later theme.
        this.theme = theme;
        onEventThread(() -> {
            for (ThemeChangeListener l : themeChangeListeners) {
                l.themeChanged();
            }
        });
    }

    public Color getDarkColorBackground() {
        return darkColorBackground;
    }

    public Color getDarkColorForeground() {
        return darkColorForeground;
    }

    public Color getDarkColorComponentBackground() {
        return darkColorComponentBackground;
    }

    public Color getDarkColorInputBackground() {
        return darkColorInputBackground;
    }

    private static void onEventThread(Runnable r) {
        // On the event dispatch thread the listeners run before the setter returns. From any other
        // thread they are queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
