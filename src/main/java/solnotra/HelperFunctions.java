package solnotra;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * General helper functions that are not specific to ZPE: command-line arguments, properties files,
 * number and date parsing, AES encryption, HTTP requests, platform checks, fonts and output
 * redirection. All members are static.
 */
public class HelperFunctions {

    /** AES in CBC mode with PKCS#5 padding, used by encrypt/decrypt and the encrypted object helpers. */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    /** Longest time a desktop-setting query (isDarkMode) may take before it counts as "not dark". */
    private static final long SETTING_QUERY_SECONDS = 3;

    /** Monospaced families preferred by getBestAvailableFont, in order, when installed. */
    private static final String[] MONOSPACED_FAMILIES = {"JetBrains Mono", "Menlo", "SF Mono", "Consolas",
            "DejaVu Sans Mono", "Liberation Mono", "Courier New"};

    /** Proportional families preferred by getBestAvailableFont, in order, when installed. */
    private static final String[] PROPORTIONAL_FAMILIES = {"Segoe UI", "Helvetica Neue", "Noto Sans",
            "DejaVu Sans", "Liberation Sans", "Arial"};

    private HelperFunctions() {
    }

    /**
     * Thrown by generateArgumentMap when a single-dash flag is directly followed by another single-dash
     * flag instead of its value.
     */
    public static class NoArgumentValueProvided extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * @param flag the flag that has no value
         */
        public NoArgumentValueProvided(String flag) {
            super("No value was provided for the argument " + flag);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Command-line arguments                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Builds a map from command-line arguments. A single-dash flag such as {@code -r} or {@code -g}
     * takes the next argument as its value ({@code -r file.yas} maps "-r" to "file.yas"); one that is last or
     * followed by a switch has no value and maps to "" ({@code -g --debugging}). A double-dash
     * flag such as {@code --silent} or {@code --debugging} is a switch and maps to "". Any other argument
     * that is not the value of a flag is kept as a key with the value "". An argument such as "-5"
     * (a dash followed by a digit) is a value, not a flag.
     *
     * @param args the arguments given to the program
     * @return the map of flags (and free arguments) to their values
     * @throws NoArgumentValueProvided if a single-dash flag is directly followed by another single-dash flag
     */
    public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
        HashMap<String, String> map = new HashMap<>();
        // A null array gives an empty map rather than an exception.
        if (args == null) {
            return map;
        }
        // A repeated key keeps its last value. For example,
        // {"-r","file.yas","-g","--debugging","x"} gives -r=file.yas, -g="", --debugging="" and
        // x="".
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The argument becomes a key with the value "" when it is a switch, is not a flag, is
            // the last argument, or is a flag followed by a switch.
            if (arg.startsWith("--") || !isFlag(arg) || i + 1 >= args.length || args[i + 1].startsWith("--")) {
                map.put(arg, "");
            } else {
                // For example, {"-r","-g"} throws for -r, while {"-n","-5"} maps -n to "-5"
                // because "-5" is not a flag.
                if (isFlag(args[i + 1])) {
                    throw new NoArgumentValueProvided(arg);
                }
                map.put(arg, args[i + 1]);
                // Skips the consumed value so it is not read again as a key.
                i++;
            }
        }
        return map;
    }

    private static boolean isFlag(String arg) {
        // A lone "-" is not a flag, so it is kept as a free argument.
        return arg.length() > 1 && arg.charAt(0) == '-' && !Character.isDigit(arg.charAt(1));
    }

    /* ------------------------------------------------------------------ */
    /* Properties, resources and directories                                */
    /* ------------------------------------------------------------------ */

    /**
     * Reads a properties file.
     *
     * @param filename the path of the file
     * @return the properties it holds
     * @throws IOException if the file is missing or cannot be read
     */
    public static Properties readProperties(String filename) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(filename)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Writes properties to a file, replacing it, with the comment as the header line.
     *
     * @param p       the properties to save
     * @param path    the file to write
     * @param comment the header comment
     * @throws IOException if the file cannot be written
     */
    public static void saveProperties(Properties p, String path, String comment) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // store writes the comment, then a date line, then the entries in ISO 8859-1 with
            // escapes.
            p.store(out, comment);
        }
    }

    /**
     * Gets the per-user application data directory for an application: {@code %APPDATA%/vendorApp} on
     * Windows, {@code ~/Library/Application Support/vendorApp} on macOS and
     * {@code $XDG_DATA_HOME/vendorApp} (or {@code ~/.local/share/vendorApp}) on other systems. When the
     * platform's base directory does not exist, the fallback is returned. The directory is not created.
     *
     * @param vendorApp the vendor/application sub path, e.g. "vendor/app"
     * @param fallback  the directory to use when the platform location is not available
     * @return the directory
     */
    public static File getAppDataDirectory(String vendorApp, String fallback) {
        String home = System.getProperty("user.home");
        File base = null;
        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isEmpty()) {
                base = new File(appData);
            }
        } else if (isMac()) {
            if (home != null) {
                base = new File(home, "Library/Application Support");
            }
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            if (xdg != null && !xdg.isEmpty()) {
                base = new File(xdg);
            } else if (home != null) {
                base = new File(home, ".local/share");
            }
        }
        // The platform base must already exist as a directory. Nothing is created, and the
        // returned vendorApp directory may not exist yet.
        if (base != null && base.isDirectory()) {
            return new File(base, vendorApp);
        }
        return new File(fallback);
    }

    /**
     * Reads a class-path resource as UTF-8 text.
     *
     * @param path the absolute resource name, e.g. "/files/install.txt"
     * @return the whole text of the resource
     * @throws IOException if the resource does not exist or cannot be read
     */
    public static String getResource(String path) throws IOException {
        // Without a leading "/", the name is resolved relative to this class's package.
        InputStream in = HelperFunctions.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("Resource " + path + " was not found");
        }
        return readText(in);
    }

    /** Reads a stream to its end as UTF-8 text and closes it. */
    private static String readText(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Serialises an object to bytes.
     *
     * @param obj a serialisable object
     * @return its serialised form
     * @throws IOException if the object cannot be serialised
     */
    public static byte[] toByteArray(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so its buffered block data is flushed
        // into them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    /* ------------------------------------------------------------------ */
    /* Text, numbers and dates                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Right pads a string with spaces to the given length. Longer strings are returned unchanged.
     *
     * @param s      the string, may be null
     * @param length the length to pad to
     * @return the padded string, or null when s is null
     */
    public static String padString(String s, int length) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s);
        // A length at or below the string's length, including a negative one, leaves the string
        // unchanged. "ab" padded to 5 gives "ab   ".
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Parses a number from text, such as "5", "-2.5" or "1e3", ignoring surrounding white space.
     *
     * @param s the text
     * @return the number, or 0 when the text is null or not a number
     */
    public static double stringToDouble(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // Double.parseDouble also accepts "NaN", "Infinity", hex forms and a trailing d or f,
            // so those inputs do not give 0.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses an integer from text. Text holding a decimal number ("12.7") is truncated toward zero and
     * values outside the int range are clamped.
     *
     * @param s the text
     * @return the integer, or 0 when the text is null or not a number (e.g. "any")
     */
    public static int stringToInteger(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim();
        try {
            // Plain integers take this path, and a leading "+" as in "+7" is accepted.
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            // The cast from double truncates toward zero and clamps to the int range: "12.7" gives
            // 12, "-12.7" gives -12, "3e9" gives 2147483647 and "NaN" gives 0.
            return (int) stringToDouble(t);
        }
    }

    /**
     * Parses a date.
     *
     * @param date   the date text
     * @param format a SimpleDateFormat pattern such as "yyyy-MM-dd"
     * @return the date
     * @throws ParseException if the text does not match the pattern
     */
    public static Date stringToDate(String date, String format) throws ParseException {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. It parses
        // leniently, uses the default locale and time zone, and ignores any text after the matched
        // part.
        return new SimpleDateFormat(format).parse(date);
    }

    /* ------------------------------------------------------------------ */
    /* Encryption                                                           */
    /* ------------------------------------------------------------------ */

    /**
     * Encrypts text with AES (CBC, PKCS#5 padding). A key of 16, 24 or 32 bytes is used as it is and an
     * IV of 16 bytes is used as it is; any other length is first hashed with SHA-256 (the IV takes the
     * first 16 bytes of that hash). The result is Base64 without line breaks, so it travels as one line.
     *
     * @param key  the key bytes
     * @param iv   the initialisation vector bytes
     * @param text the text to encrypt
     * @return the Base64 cipher text
     * @throws GeneralSecurityException if the cipher fails
     */
    public static String encrypt(byte[] key, byte[] iv, String text) throws GeneralSecurityException {
        byte[] data = crypt(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decrypts text produced by encrypt with the same key and IV.
     *
     * @param key  the key bytes
     * @param iv   the initialisation vector bytes
     * @param text the Base64 cipher text
     * @return the plain text
     * @throws GeneralSecurityException if the key is wrong or the data is damaged
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static String decrypt(byte[] key, byte[] iv, String text) throws GeneralSecurityException {
        // The trim removes white space such as a trailing newline, which the basic Base64 decoder
        // would reject.
        byte[] data = crypt(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(text.trim()));
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Serialises an object and encrypts the bytes with AES, using the key as both key and IV (see
     * encrypt for key lengths).
     *
     * @param data a serialisable object (a byte array for file transfers)
     * @param key  the key bytes
     * @return the encrypted bytes
     * @throws IOException              if the object cannot be serialised
     * @throws GeneralSecurityException if the cipher fails
     */
    public static byte[] writeEncryptedObject(Object data, byte[] key) throws IOException, GeneralSecurityException {
        // The same bytes serve as key and IV, and crypt normalises each of them separately.
        return crypt(Cipher.ENCRYPT_MODE, key, key, toByteArray(data));
    }

    /**
     * Decrypts bytes made by writeEncryptedObject and reads the object back. Only JDK value types
     * (java.lang, java.util and arrays of them or of primitives) are accepted.
     *
     * @param data the encrypted bytes
     * @param key  the key bytes
     * @return the object
     * @throws IOException              if the bytes do not hold an accepted serialised object
     * @throws GeneralSecurityException if the key is wrong or the data is damaged
     * @throws ClassNotFoundException   if the object's class is unknown
     */
    public static Object readEncryptedObject(byte[] data, byte[] key)
            throws IOException, GeneralSecurityException, ClassNotFoundException {
        // Decryption comes first, so only the plain bytes reach ObjectInputStream.
        byte[] plain = crypt(Cipher.DECRYPT_MODE, key, key, data);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            // The filter must be set before readObject is called. java.lang.* and java.util.*
            // match only classes directly in those packages, not sub-packages such as
            // java.util.concurrent. !* rejects everything else, and object graphs deeper than 20
            // are refused.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=20;java.lang.*;java.util.*;!*"));
            return in.readObject();
        }
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] k = key;
        // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes. Any other length is
        // hashed to 32 bytes, so a 10-byte key ends up using AES-256.
        if (k.length != 16 && k.length != 24 && k.length != 32) {
            k = MessageDigest.getInstance("SHA-256").digest(key);
        }
        byte[] v = iv;
        if (v.length != 16) {
            // CBC needs an IV of exactly one 16-byte AES block, so any other length is hashed and
            // cut to 16 bytes.
            v = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(iv), 16);
        }
        // A new Cipher is created per call because Cipher instances keep state and are not
        // thread-safe.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
        return cipher.doFinal(data);
    }

    /* ------------------------------------------------------------------ */
    /* Network                                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Posts form arguments (application/x-www-form-urlencoded) to a URL.
     *
     * @param path      the URL
     * @param arguments the form fields
     * @return the response body, whatever the status code
     * @throws IOException          if the request fails
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public static String makePOSTRequest(String path, Map<String, String> arguments) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        if (arguments != null) {
            // Names and values are URL-encoded as UTF-8, and null values are sent as empty; {"q":
            // "a b"} becomes "q=a+b". Field order follows the map's iteration order.
            arguments.forEach((name, value) -> body.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)));
        }
        return post(path, body.toString(), Map.of("Content-Type", "application/x-www-form-urlencoded"),
                Duration.ofSeconds(60));
    }

    /**
     * Posts a body with the given headers to a URL.
     *
     * @param path    the URL
     * @param body    the request body (null for an empty body)
     * @param headers the request headers (may be null)
     * @return the response body, whatever the status code
     * @throws UncheckedIOException if the request fails or is interrupted
     */
    public static String makePOSTRequest(String path, String body, Map<String, String> headers) {
        try {
            return post(path, body == null ? "" : body, headers, Duration.ofSeconds(120));
        } catch (IOException e) {
            // Checked failures are wrapped so that callers need not declare them.
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new InterruptedIOException("POST request to " + path + " was interrupted"));
        }
    }

    /** Posts the body with the headers (may be null) and returns the response body, whatever the status. */
    private static String post(String path, String body, Map<String, String> headers, Duration timeout)
            throws IOException, InterruptedException {
        // URI.create throws IllegalArgumentException for a malformed URL. This timeout covers the
        // wait for the response; the connect timeout below is separate.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path))
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            headers.forEach(builder::header);
        }
        // A new client is built per call, so nothing is shared between requests. Redirect.NORMAL
        // follows redirects except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // The status code is not checked, so error pages come back as ordinary bodies. The body is
        // decoded with the charset from Content-Type, or UTF-8 when none is given.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Gets this machine's IP address on the local network: the first IPv4 address of an interface that
     * is up and not a loopback, preferring site-local (private) addresses.
     *
     * @return the address as text
     * @throws IOException if the interfaces cannot be read or none has such an address
     */
    public static String GetIP() throws IOException {
        String other = null;
        // Interfaces come in the platform's order, which decides which address wins when several
        // qualify.
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface ni : interfaces) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                // Skips IPv6 and link-local addresses such as 169.254.x.x.
                if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                    continue;
                }
                // A site-local address ends the search at once; the first other address is only
                // remembered as a fallback.
                if (a.isSiteLocalAddress()) {
                    return a.getHostAddress();
                }
                if (other == null) {
                    other = a.getHostAddress();
                }
            }
        }
        if (other == null) {
            throw new UnknownHostException("No network address was found for this machine");
        }
        return other;
    }

    /**
     * Opens a web page in the user's browser, through the desktop if it supports browsing and
     * otherwise through the platform's opener command.
     *
     * @param url the address
     * @throws URISyntaxException if the address is not a valid URI
     * @throws IOException        if no browser could be started
     */
    public static void openWebsite(String url) throws IOException, URISyntaxException {
        URI uri = new URI(url);
        // The headless check comes first because Desktop.getDesktop throws HeadlessException in a
        // headless environment.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        ProcessBuilder pb;
        if (isWindows()) {
            pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString());
        } else if (isMac()) {
            pb = new ProcessBuilder("open", uri.toString());
        } else {
            pb = new ProcessBuilder("xdg-open", uri.toString());
        }
        // start does not wait for the opener, and its exit status is not checked.
        pb.start();
    }

    /* ------------------------------------------------------------------ */
    /* Processes, timing and sound                                          */
    /* ------------------------------------------------------------------ */

    /**
     * Runs a command through the system shell (sh -c, or cmd /c on Windows) and waits for it.
     *
     * @param cmd the command line
     * @return everything the command wrote to its output and error streams
     * @throws IOException if the command cannot be started, or the wait is interrupted
     */
    public static String shellExec(String cmd) throws IOException {
        ProcessBuilder pb = isWindows() ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
        // Merging stderr into stdout leaves only one stream to drain.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Closing stdin makes a command that reads input see end of file instead of waiting.
        p.getOutputStream().close();
        // Output is read to its end before waitFor, so a child that fills the pipe buffer cannot
        // block while this thread waits. The exit code is not checked.
        String output = readText(p.getInputStream());
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The child is stopped so that it does not keep running after the caller gives up.
            p.destroy();
            throw new InterruptedIOException("Interrupted while waiting for: " + cmd);
        }
        return output;
    }

    /**
     * Makes the current thread sleep. An interrupt ends the sleep early and is kept on the thread.
     *
     * @param millis the number of milliseconds
     */
    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs a task on a new thread, so the caller carries on at once (e.g. a task that delays itself
     * and then acts, to emulate a scheduled event).
     *
     * @param r the task
     */
    public static void concurrentDelay(Runnable r) {
        // The thread is not a daemon, so it keeps the JVM running until the task ends.
        new Thread(r, "concurrent-delay").start();
    }

    /**
     * Plays a sine tone on the default audio output.
     *
     * @param frequency the frequency in hertz
     * @param millis    the length in milliseconds
     * @throws LineUnavailableException if no audio output is available
     */
    public static void systemBeep(double frequency, double millis) throws LineUnavailableException {
        float rate = 44100f;
        // At 44100 samples per second, 440 Hz for 500 ms gives 22050 samples. A zero or negative
        // length gives none.
        int samples = (int) Math.max(0, Math.round(rate * millis / 1000.0));
        byte[] buffer = new byte[samples];
        for (int i = 0; i < samples; i++) {
            // An amplitude of 100 stays inside the signed 8-bit range of -128 to 127, so samples
            // never clip.
            buffer[i] = (byte) Math.round(Math.sin(2 * Math.PI * frequency * i / rate) * 100);
        }
        // 8-bit signed mono PCM. Byte order does not matter with one byte per sample.
        AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(buffer, 0, buffer.length);
            // drain blocks until every queued sample has played, so stop and close do not cut the
            // tone off.
            line.drain();
            line.stop();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Platform                                                             */
    /* ------------------------------------------------------------------ */

    private static String osName() {
        // Locale.ROOT keeps lowercasing independent of the user's locale. A missing property gives
        // "", which makes every platform check false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    /**
     * @return true on macOS
     */
    public static boolean isMac() {
        return osName().contains("mac");
    }

    /**
     * @return true on a Unix-based system: Linux, AIX, the BSDs, Solaris and also macOS
     */
    public static boolean isUnix() {
        String os = osName();
        // Includes "mac", so this is also true on macOS.
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd")
                || os.contains("sunos") || os.contains("solaris") || os.contains("mac");
    }

    /**
     * @return true on Solaris (SunOS)
     */
    public static boolean isSolaris() {
        String os = osName();
        return os.contains("sunos") || os.contains("solaris");
    }

    /**
     * Tells whether the desktop uses a dark appearance. macOS: the global AppleInterfaceStyle is
     * "Dark"; Windows: AppsUseLightTheme is 0; other systems: GTK_THEME names a dark variant, or the
     * GNOME colour-scheme is 'prefer-dark'. Anything that cannot be read counts as not dark.
     *
     * @return true when dark mode is on
     */
    public static boolean isDarkMode() {
        try {
            if (isMac()) {
                // When the key cannot be read, query returns "", which counts as not dark.
                return query("defaults", "read", "-g", "AppleInterfaceStyle").trim().equalsIgnoreCase("dark");
            }
            if (isWindows()) {
                String out = query("reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme");
                // The reg output ends with the value, so a light theme shows 0x1 and a dark one
                // shows 0x0.
                return out.contains("AppsUseLightTheme") && out.trim().endsWith("0x0");
            }
            String gtkTheme = System.getenv("GTK_THEME");
            // GTK_THEME is checked first so that gsettings is not run when the environment already
            // says dark.
            if (gtkTheme != null && gtkTheme.toLowerCase(Locale.ROOT).contains("dark")) {
                return true;
            }
            return query("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("prefer-dark");
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs a short query command and returns its standard output ("" on failure or timeout). */
    private static String query(String... command) throws IOException {
        // Standard error is discarded so that it cannot fill a pipe nobody reads.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        try {
            // Output is read only after the command exits, so this suits commands whose output
            // fits in the pipe buffer; a larger output would stall the child until the timeout. A
            // command still running after SETTING_QUERY_SECONDS is killed.
            if (!p.waitFor(SETTING_QUERY_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            return "";
        }
        String output = readText(p.getInputStream());
        // A non-zero exit counts as failure.
        return p.exitValue() == 0 ? output : "";
    }

    /* ------------------------------------------------------------------ */
    /* Fonts                                                                */
    /* ------------------------------------------------------------------ */

    /**
     * @param size the point size
     * @return the font for display text such as titles and labels (the logical Dialog font)
     */
    public static Font getSystemDisplayFont(int size) {
        return new Font(Font.DIALOG, Font.PLAIN, size);
    }

    /**
     * @param size the point size
     * @return the font for body text (the logical SansSerif font)
     */
    public static Font getSystemUserFont(int size) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    /**
     * Picks the first installed family of a short preference list, or the matching logical font
     * (Monospaced or SansSerif) when none is installed.
     *
     * @param monospaced true for a fixed-width font
     * @return a font family name for {@code new Font(name, style, size)}
     */
    public static String getBestAvailableFont(boolean monospaced) {
        String[] wanted = monospaced ? MONOSPACED_FAMILIES : PROPORTIONAL_FAMILIES;
        try {
            List<String> installed = Arrays.asList(
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            for (String family : wanted) {
                // Family names are compared exactly, including case.
                if (installed.contains(family)) {
                    return family;
                }
            }
        } catch (RuntimeException | Error e) {
            // No font configuration on this system: the logical font below always exists.
        }
        return monospaced ? Font.MONOSPACED : Font.SANS_SERIF;
    }

    /* ------------------------------------------------------------------ */
    /* Output redirection                                                   */
    /* ------------------------------------------------------------------ */

    /**
     * Sends System.out and System.err to a text area: text is appended on the Swing event thread.
     *
     * @param area the text area
     */
    public static void redirectSystemOutput(JTextArea area) {
        redirectSystemOutput(new TextAreaOutputStream(area));
    }

    /**
     * Sends System.out and System.err to a stream.
     *
     * @param stream the stream to write to
     * @return the System.out in use before the call, so the caller can restore it
     */
    public static PrintStream redirectSystemOutput(OutputStream stream) {
        PrintStream previous = System.out;
        // Auto-flush is on, so each println reaches the stream at once.
        PrintStream ps = new PrintStream(stream, true, StandardCharsets.UTF_8);
        System.setOut(ps);
        // Both streams share one PrintStream. Only the previous System.out is returned, so a
        // caller that must restore System.err has to save it beforehand.
        System.setErr(ps);
        return previous;
    }

    /** Decodes UTF-8 bytes as they arrive (keeping split characters for the next write) into a text area. */
    private static class TextAreaOutputStream extends OutputStream {
        private final JTextArea area;
        private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private ByteBuffer pending = ByteBuffer.allocate(0);

        TextAreaOutputStream(JTextArea area) {
            this.area = area;
        }

        @Override
        public void write(int b) {
            // Goes through the array form so that single bytes share the pending-byte handling.
            write(new byte[]{(byte) b}, 0, 1);
        }

        /**
         * Synchronized because System.out and System.err write through this one stream and share
         * its decoder state.
         */
        @Override
        public synchronized void write(byte[] b, int off, int len) {
            // Bytes held back from the previous write are decoded first.
            ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
            in.put(pending).put(b, off, len).flip();
            // One char per input byte is enough. UTF-8 never yields more UTF-16 units than bytes,
            // and each malformed sequence becomes a single replacement character.
            CharBuffer out = CharBuffer.allocate(in.remaining());
            // With endOfInput false, an incomplete sequence at the end stays in the input instead
            // of being replaced.
            decoder.decode(in, out, false);
            // Keeps the unread tail for the next write. For example, if "é" arrives split, its
            // 0xC3 lead byte waits here until 0xA9 follows.
            pending = in.slice();
            out.flip();
            if (out.hasRemaining()) {
                String text = out.toString();
                // Swing components must be changed on the event thread. The text is fixed in a
                // String before it is posted.
                SwingUtilities.invokeLater(() -> area.append(text));
            }
        }
    }
}
