package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPERecord;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.variables.ZPEBooleanVariable;
import solnotra.zpe.variables.ZPEFunctionVariable;
import solnotra.zpe.variables.ZPEListVariable;
import solnotra.zpe.variables.ZPEMapVariable;
import solnotra.zpe.variables.ZPENumberVariable;
import solnotra.zpe.variables.ZPEObjectVariable;
import solnotra.zpe.variables.ZPEStringVariable;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.sound.sampled.Clip;
import javax.swing.ImageIcon;
import javax.swing.JTextArea;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.Ansi.Color;
import org.jline.reader.LineReader;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Various helper functions for ZPE.
 */
public class ZPEHelperFunctions {

  /**
   * Epoch milliseconds of the last feedback attempt, where -1 means none yet. The value is static,
   * so the limit lasts only for this process.
   */
  static long lastemailsend = -1;

  /**
   * This clears the screen.
   */
  public static void clearScreen() {

    if (HelperFunctions.isMac() || isUnix()) {
      // ESC[H moves the cursor home and ESC[2J clears the display. On other platforms nothing is
      // printed.
      System.out.print("\033[H\033[2J");
      System.out.flush();
    }
  }

  /**
   * This returns information about various variables present on the callstack. When ZPE invokes this method, it lists all available variables to the called method.
   *
   * @param rt the current runtime
   * @return a map of variable information objects such that the key is the name of the variable and the value is the class
   */
  public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment rt) {
    int i = rt.callStack.get().size() - 1;
    Map<String, VariableInformation> output = new HashMap<>();
    // Frames are visited from the highest index down to 0, and put replaces on a duplicate name.
    // So for a name declared in several frames, the entry from the lowest-index frame is the one
    // returned.
    for (; i >= 0; i--) {
      for (String v : rt.callStack.get().get(i).variableMap.keySet()) {
        VariableInformation info = new VariableInformation();
        info.name = v;
        info.value = rt.callStack.get().get(i).variableMap.get(v);
        info.func = rt.callStack.get().get(i);
        output.put(v, info);
      }
    }
    return output;
  }

  /**
   * This casts a given variable in memory to one of a set list of data types.
   *
   * @param value the value to cast to a new data type
   * @param type  the data type
   * @return the instance of the new data type, cast to that type (must be cast)
   */
  public static ZPEType typeCast(Object value, byte type) {
    // Only these three convert, and a null value throws NullPointerException in each of them.
    switch (type) {
      case STRING -> {
        return new ZPEString(value.toString());
      }
      case NUMBER -> {
        return new ZPENumber(HelperFunctions.stringToDouble(value.toString()));
      }
      case BOOLEAN -> {
        return new ZPEBoolean(ToBoolean(value));
      }
      default -> {
        // Other codes return the value as it is, which throws ClassCastException when it is not
        // already a ZPEType.
        return (ZPEType) (value);
      }
    }
  }

  /**
   * This actually checks that the value provided is of the specified type.
   *
   * @param value the value to check is of the type
   * @param type  a byte matching the ZPE_ static variable
   * @return true if it is of the provided type, else false
   */
  public static boolean checkType(Object value, byte type) {
    // 118 ("mixed") accepts any value, even null. An unrecognised code accepts nothing.
    if (type == MIXED) {
      return true;
    } else if (type == STRING) {
      return value instanceof ZPEString;
    } else if (type == NUMBER) {
      return value instanceof ZPENumber;
    } else if (type == BOOLEAN) {
      return value instanceof ZPEBoolean;
    } else if (type == LIST) {
      return value instanceof ZPEList;
    } else if (type == MAP) {
      return value instanceof ZPEMap;
    } else if (type == OBJECT) {
      return value instanceof ZPEObject;
    } else if (type == FUNCTION_TYPE) {
      return isFunction(value);
    }
    return false;
  }

  /**
   * Parses a MAC address written as hex digits with any separators. For example,
   * "01:23:45:67:89:ab" becomes the bytes 0x01 0x23 0x45 0x67 0x89 0xAB. The text is upper-cased
   * first so lower-case digits are found in HEX.
   */
  public static void wol(String MAC) throws IOException, IllegalArgumentException {
    String HEX = "0123456789ABCDEF";
    byte[] bMAC = new byte[6];
    int m = 0, i = 0, h = 0;
    MAC = MAC.toUpperCase();
    // Characters that are not hex digits are skipped, so ':', '-' and '.' separators all work.
    // Parsing stops after the twelfth digit.
    while (m < MAC.length() && i < 12) {
      int n = HEX.indexOf(MAC.charAt(m));
      if (n >= 0) {
        // An even-numbered digit is the high nibble and is held until its partner arrives. For
        // example, "AB" gives 10 * 16 + 11 = 171.
        if (i % 2 == 0) {
          h = n;
        } else {
          bMAC[i / 2] = (byte) ((h * 16) + n);
        }
        ++i;
      }
      ++m;
    }
    // Fewer than twelve digits, or any character left after the twelfth digit (even a trailing
    // separator), is rejected.
    if (i < 12 || m < MAC.length()) {
      throw new IllegalArgumentException("MAC Address must be 12 Hex digits exactly");
    }

    wol(bMAC);

  }

  /**
   * Sends a Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated 16 times.
   */
  public static void wol(byte[] MAC) throws IOException {
    if (MAC == null || MAC.length != 6) {
      throw new IllegalArgumentException("MAC array must be present and 6 bytes long");
    }
    int packetLength = 102; // 6 + 24 * 4
    byte[] packetData = new byte[packetLength];
    int m = 0;
    packetData[m++] = (byte) 255;
    packetData[m++] = (byte) 255;
    packetData[m++] = (byte) 255;
    packetData[m++] = (byte) 255;
    packetData[m++] = (byte) 255;
    packetData[m++] = (byte) 255;
    for (int i = 0; i < 96; i++) {
      // m starts at 6, so m % 6 begins at 0 and each 6-byte block is one full copy of the MAC.
      packetData[m] = MAC[m % 6];
      m++;
    }
    try (DatagramSocket socket = new DatagramSocket()) {
      InetSocketAddress address = new InetSocketAddress("255.255.255.255", 2304);
      DatagramPacket datagram = new DatagramPacket(packetData, packetLength, address);
      socket.setBroadcast(true);
      socket.send(datagram);
    }
  }

  /**
   * Builds the variable subclass matching the type code. The value is cast to that subclass's
   * value type, so a mismatched value throws ClassCastException. An unrecognised code returns
   * null.
   */
  public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper container, byte type) throws ZPERuntimeException {
    if (type == MIXED) {
      return new ZPEVariable(id, value, scope, container, type);
    } else if (type == STRING) {
      return new ZPEStringVariable(id, (ZPEString) value, scope, container, type);
    } else if (type == NUMBER) {
      return new ZPENumberVariable(id, (ZPENumber) value, scope, container, type);
    } else if (type == BOOLEAN) {
      return new ZPEBooleanVariable(id, (ZPEBoolean) value, scope, container, type);
    } else if (type == LIST) {
      return new ZPEListVariable(id, (ZPEList) value, scope, container, type);
    } else if (type == MAP) {
      return new ZPEMapVariable(id, (ZPEMap) value, scope, container, type);
    } else if (type == OBJECT) {
      return new ZPEObjectVariable(id, (ZPEObject) value, scope, container, type);
    } else if (type == FUNCTION_TYPE) {
      return new ZPEFunctionVariable(id, (ZPEFunction) toFunction(value), scope, container, type);
    }
    return null;
  }

  /**
   * Checks whether or not a variable in the ZPE language has an undefined value. ZPE does not have a null value. Rather, it has a synonymous value which takes the form of "undefined".
   *
   * @param out the value being checked
   * @return true if it is undefined
   */
  public static boolean isUndefined(Object out) {
    return out instanceof Undefined;
  }

  /**
   * Reads a String from a URL.
   *
   * @param url the URL to attempt to read
   * @return the String from the server
   * @throws IOException if the internet connection fails
   */
  public static String readStringFromURL(String url) throws IOException {
    URL website = new URL(url);
    URLConnection connection = website.openConnection();
    StringBuilder content = new StringBuilder();
    String inputLine;

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
      while ((inputLine = reader.readLine()) != null) {
        // Every line, including the last, is followed by the platform line separator.
        content.append(inputLine).append(System.lineSeparator());
      }
    }

    return content.toString();
  }

  /**
   * This reads JSON from a URL and decodes it into a ZPE value.
   *
   * @param url the url to read data from
   * @return the decoded ZPE value
   * @throws IOException               if there was an internet problem
   * @throws ZPERuntimeException       if there was a problem with the ZPE language
   * @throws MalformedJSONException    if the data from the source is malformed JSON
   */
  public static ZPEType urlToJson(String url)
      throws IOException, ZPERuntimeException, MalformedJSONException {
    URL website = new URL(url);
    URLConnection connection = website.openConnection();
    StringBuilder content = new StringBuilder();
    String inputLine;

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
      while ((inputLine = reader.readLine()) != null) {
        // Lines are joined with nothing between them, unlike readStringFromURL.
        content.append(inputLine);
      }
    }
    String json = content.toString();

    ZenithJSONParser parser = new ZenithJSONParser();
    return parser.jsonDecode(json, false);

  }

  /**
   * This simply checks to see whether the current environment supports AWT. AWT is not supported on certain environments, such as Android, and is not included in Headless environments (JVMs lacking a screen).
   *
   * @return true if it can be used, else false
   */
  public static boolean awtExists() {
    try {
      // Only checks that the class can be loaded. A JVM with AWT but no display still returns
      // true, which isHeadless handles.
      Class.forName("java.awt.Toolkit");
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * This attempts to get the binary ZPE path.
   *
   * @return the file path if successful
   */
  public static String getBinaryPath() {
    if (HelperFunctions.isMac()) {
      return ZPEInstance.getInstallPath() + "zpe-aarch64";
    } else if (HelperFunctions.isWindows()) {
      return ZPEInstance.getInstallPath() + "zpe.exe";
    }
    // Platforms other than macOS and Windows get an empty string rather than null.
    return "";
  }

  /**
   * This simply checks to see whether the environment is a proper command line.
   *
   * @return true if it is a proper command line environment, else false
   */
  public static boolean isTrulyCommandLine() {
    String term = System.getenv("TERM");
    // An unset TERM and the value "dumb" both count as not a proper command line.
    return term != null && !term.equals("dumb");
  }

  /**
   * Checks to see whether or not this is a JVM that doesn't have an attached screen.
   *
   * @return true if it is headless, else false
   */
  public static boolean isHeadless() {
    // Without AWT classes GraphicsEnvironment cannot be queried, so their absence alone counts as
    // headless.
    if (!awtExists()) {
      return true;
    }

    try {
      String headlessProp = System.getProperty("java.awt.headless");
      // An explicit java.awt.headless=true, in any case, counts as headless without querying AWT.
      if ("true".equalsIgnoreCase(headlessProp)) {
        return true; // No display available
      }
      return GraphicsEnvironment.isHeadless();
    } catch (Exception e) {
      // If the AWT check fails, the environment is treated as having a screen
      return false;
    }
  }

  /**
   * This generates a random word (no spaces) of a specified length.
   *
   * @param len the length of the word required
   * @return the random word of the specified length
   */
  public static String generateRandomWord(int len) {
    // len 0 gives an empty string, and a negative len throws NegativeArraySizeException.
    char[] word = new char[len];
    for (int j = 0; j < word.length; j++) {
      // Each character is 'a' offset by the generated value, e.g. 0 gives 'a' and 2 gives 'c'.
      word[j] = (char) ('a' + ZPERandomizer.generate(0, 26));
    }
    return new String(word);
  }

  /**
   * This gets the data type of a ZPEType object.
   *
   * @param v the value to get the data type of.
   * @return the data type in a byte form
   */
  public static byte getDataType(ZPEType v) {
    // -4 for a Java null and -3 for undefined lie outside the 118–125 codes that typeByteToString
    // names.
    if (v == null) {
      return NULL;
    } else if (v instanceof ZPEList) {
      return LIST;
    } else if (isFunction(v)) {
      return FUNCTION_TYPE;
    } else if (v instanceof ZPEMap) {
      return MAP;
    } else if (v.toString().equals("true") || v.toString().equals("false")) {
      return BOOLEAN;
    } else if (v instanceof ZPEObject) {
      return OBJECT;
    } else if (v instanceof Undefined) {
      return UNDEFINED;
    } else if (v instanceof ZPENumber) {
      return NUMBER;
    }

    // Anything not matched above reports STRING.
    return STRING;
  }

  /**
   * Makes the provided input string into a kind of rainbow look. Automatically adapts colour support based on the settings applied.
   *
   * @param str the input string
   * @param shuffle whether or not to shuffle the rainbow colours
   * @return the newly generated string with the ANSI code applied, or just the input string if colour or rainbow are not in use
   */
  public static String createRainbow(String str, boolean shuffle) {
    // Colour is applied only when USE_COLOR is on and FORCE_DISABLE_COLOUR is off. The same test
    // guards each setConsoleEffect method.
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }

    ArrayList<Color> colours = new ArrayList<Ansi.Color>();
    colours.add(Color.RED);
    colours.add(Color.YELLOW);
    colours.add(Color.GREEN);
    colours.add(Color.BLUE);
    colours.add(Color.CYAN);
    colours.add(Color.MAGENTA);

    if (shuffle) {
      // The order is shuffled once per call, so one string keeps a single order throughout.
      Collections.shuffle(colours);
    }

    StringBuilder out = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      // Colours cycle by character index, so with six colours the seventh character takes the
      // first colour again. Each character carries its own colour and reset codes.
      out.append(Ansi.ansi().fg(colours.get(i % colours.size()))).append(str.charAt(i)).append(Ansi.ansi().reset());
    }
    return out.toString();
  }

  /**
   * This sets the effect of the console to green.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToGreen(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.GREEN) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to blue.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToBlue(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.BLUE) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to red.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToRed(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.RED) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to cyan.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToCyan(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.CYAN) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to magenta.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToMagenta(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.MAGENTA) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to yellow.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToYellow(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().fg(Color.YELLOW) + str + Ansi.ansi().reset();
  }

  /**
   * This sets the effect of the console to italic.
   *
   * @param str the input string
   * @return the newly generated string with the ANSI code applied, or just the input string the ANSI codes are not supported
   */
  public static String setConsoleEffectToItalic(String str) {
    if (!ZPEInstance.USE_COLOR || ZPEInstance.FORCE_DISABLE_COLOUR) {
      return str;
    }
    return Ansi.ansi().a(Ansi.Attribute.ITALIC) + str + Ansi.ansi().reset();
  }

  /**
   * This method beautifies a ZPEType object by applying a format using spaces.
   *
   * @param o the input ZPEType object
   * @param indent the number of spaces to indent by
   * @return the string representation after formatting
   */
  public static String beautify(ZPEType o, int indent) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    StringBuilder s = new StringBuilder();

    StringBuilder spaces = new StringBuilder();
    for (int i = 0; i < indent; i++) {
      spaces.append(" ");
    }

    // Maps and lists are laid out one entry per line. For a map holding "a" => 1 at indent 0, the
    // result is a line break, "[", then '  "a" => 1', then "]", each on its own line.
    if (o instanceof ZPEMap) {

      ZPEMap arr = (ZPEMap) o;
      // The output starts with a line break, so a nested map or list opens on the line after its
      // key.
      s.append(spaces).append(System.lineSeparator()).append(spaces).append("[");
      int keyCount = arr.size();
      int i = 0;

      for (ZPEType k : arr.keySet()) {

        s.append(System.lineSeparator()).append(spaces).append("  ").append(beautify(k, indent + 1)).append(" => ").append(beautify(arr.get(k), indent + 1));

        // A comma follows every entry but the last, so no trailing comma appears. An empty
        // collection gives just the brackets.
        if (i < keyCount - 1) {
          s.append(",");
        }
        i++;
      }

      s.append(System.lineSeparator()).append(spaces).append("]");

      return s.toString();
    } else if (o instanceof ZPEList) {
      ZPEList arr = (ZPEList) o;
      int keyCount = arr.size();
      int i = 0;

      s.append(spaces).append(System.lineSeparator()).append(spaces).append("[");

      for (ZPEType k : arr) {

        s.append(System.lineSeparator()).append(spaces).append("  ").append(beautify(k, indent + 1));

        if (i < keyCount - 1) {
          s.append(",");
        }
        i++;
      }

      s.append(System.lineSeparator()).append(spaces).append("]");

      return s.toString();
    } else if (o instanceof ZPEObject) {

      ZPEObject obj = (ZPEObject) o;
      // An object defining _beautify supplies its own text in place of the property listing.
      if (!obj.hasVariable("_beautify")) {

        s.append(spaces).append(obj.getDefinition()).append(System.lineSeparator()).append(spaces).append("{");
        int keyCount = 0;
        int i = 0;

        for (ZPEVariable k : obj.properties.values()) {
          // Private properties are left out. They are counted first so the comma rule below
          // can tell which printed property is last.
          if (k.scope != PRIVATE) {
            keyCount += 1;
          }
        }

        for (ZPEVariable k : obj.properties.values()) {

          if (k.scope != PRIVATE) {
            // Property names and values nest two levels deeper, where map and list entries nest
            // one.
            s.append(System.lineSeparator()).append(spaces).append("  ").append(beautify(new ZPEString(k.id), indent + 2)).append(" : ").append(beautify(k.value, indent + 2));

            if (i < keyCount - 1) {
              s.append(",");
            }
            i++;
          }
        }

        s.append(System.lineSeparator()).append(spaces).append("}");

        return s.toString();
      } else {
        Object beautifyMethod = obj.getVariable("_beautify");

        if (beautifyMethod instanceof ZPEFunction) {
          ZPEFunction m = ((ZPEFunction) beautifyMethod);

          // The function runs with no arguments, and its result's text is returned without
          // indentation.
          return m.run().toString();
        } else if (beautifyMethod instanceof ZPEObjectNativeMethod) {
          ZPEObjectNativeMethod m = ((ZPEObjectNativeMethod) beautifyMethod);
          // The native method receives an empty argument tree and the object itself.
          return m.MainMethod(new BinarySearchTree<>(), obj).toString();
        }
      }
    } else if (o instanceof ZPEString) {
      // Strings are wrapped in double quotes without escaping quotes inside them.
      return "\"" + o + "\"";
    }
    // Other values fall through to toString, as does an object whose _beautify is neither kind of
    // method. A null o throws NullPointerException here.
    return o.toString();
  }

  /**
   * This checks to see if a value is a function instance.
   *
   * @param v the value to check
   * @return true if it is an instance of a function
   */
  public static boolean isFunction(Object v) {
    return v instanceof ZPEFunction || v instanceof FunctionReference;
  }

  /**
   * A named function used as a value is a FunctionReference: this gives the user function it
   * names, and any other value as it is.
   *
   * @param v the value
   * @return the function the value stands for
   */
  public static ZPEType toFunction(ZPEType v) {
    return v instanceof FunctionReference r && r.fun != null ? r.fun : v;
  }

  /**
   * This checks to see if a value is a object instance.
   *
   * @param v the value to check
   * @return true if it is an instance of a object
   */
  public static boolean isObject(Object v) {
    return v instanceof ZPEObject;
  }

  /**
   * This checks to see if a value is a map instance.
   *
   * @param s the value to check
   * @return true if it is an instance of a map
   */
  public static boolean isMap(Object s) {
    return s instanceof ZPEMap;
  }

  /**
   * This checks to see if a value is a list instance.
   *
   * @param s the value to check
   * @return true if it is an instance of a list
   */
  public static boolean isList(Object s) {
    return s instanceof ZPEList;
  }

  /**
   * This converts a value to a boolean.
   *
   * @param value value to convert
   * @return false if the value is null, undefined, "false" or "0", else true
   */
  public static boolean ToBoolean(Object value) {
    // The comparison is on exact text, so "0.0" and "FALSE" count as true.
    return (value != null && !(value instanceof Undefined) && !value.toString().equals("false") && !value.toString().equals("0"));
  }

  /**
   * This gets the type of an object as a String.
   *
   * @param v the value to get the type of
   * @return the type as a string
   */
  public static String getTypeString(Object v) {
    // A Java null reports "null", distinct from the "undefined" of an Undefined value.
    if (v == null) {
      return "null";
    }

    if (v instanceof ZPEList) {
      return "list";
    }

    if (isFunction(v)) {
      return "function";
    }

    if (v instanceof ZPEMap) {
      return "map";
    }

    if (v instanceof ZPEBoolean) {
      return "boolean";
    }

    if (v instanceof ZPEObject) {
      return "object";
    }

    if (v instanceof ZPERecord) {
      return "record";
    }

    if (v instanceof ZPEString) {
      return "string";
    }

    if (v instanceof Undefined) {
      return "undefined";
    }

    if (v instanceof ZPENumber) {
      return "number";
    }

    return "unknown";

  }

  /**
   * This gets the data type of a byte type specifier as a string.
   *
   * @param type the byte type specifier
   * @return String name of the data type
   */
  public static String typeByteToString(byte type) {
    if (type == STRING) {
      return "string";
    }
    if (type == NUMBER) {
      return "number";
    }

    if (type == BOOLEAN) {
      return "boolean";
    }

    if (type == OBJECT) {
      return "object";
    }

    if (type == LIST) {
      return "list";
    }

    if (type == MAP) {
      return "map";
    }

    if (type == FUNCTION_TYPE) {
      return "function";
    }

    if (type == MIXED) {
      return "mixed";
    }

    return "unknown";
  }

  /**
   * This causes the system to make a beep noise at a specified frequency for a specified length of time.
   *
   * @param freq       the frequency to make the beep sound at
   * @param millis the length of time to beep in milliseconds
   * @throws Exception if the audio systems on the operating system prohibit a beep
   */
  public static void SystemBeep(double freq, double millis)
      throws Exception {
    HelperFunctions.systemBeep(freq, millis);
  }

  /**
   * This opens an audio clip from the file path provided and returns it.
   *
   * @param url the URL/file path to read from
   * @return the Java based clip which can be played on demand.
   * @throws Exception if an audio error occurred
   */
  public static Clip OpenAudioClip(String url)
      throws Exception {
    return FileHelperFunctions.openAudioClip(url);
  }

  /**
   * This executes a shell command and returns the output as a string (beware of threading issues)
   *
   * @param cmd the command to execute
   * @return return output
   */
  public static String ShellExec(String cmd) {
    try {
      return HelperFunctions.shellExec(cmd);
    } catch (Exception e) {
      // On failure the exception message is returned in place of output, so callers cannot tell
      // the two apart. getMessage may be null.
      return e.getMessage();
    }
  }

  /**
   * Reads properties from a file.
   *
   * @param filename the path to the file
   * @return the properties from the file as a Properties object
   */
  public static Properties ReadProperties(String filename) {
    try {
      return HelperFunctions.readProperties(filename);
    } catch (Exception e) {
      // Any read failure yields an empty Properties rather than an exception.
      return new Properties();
    }
  }

  /**
   * This throws a breakpoint exception for dealing with in debugging.
   *
   * @param e the current runtime at the point it was thrown
   */
  public static void throwBreakPointException(ZPERuntimeEnvironment e) {
    ZPE.ThrowBreakPointException(e);
  }

  /**
   * This saves a properties file to a file path, putting your comment as the header comment (case-sensitive)
   *
   * @param p       the properties to save
   * @param path    the path to where it needs to be saved
   * @param comment the comment required
   */
  public static void saveProperties(Properties p, String path, String comment) {
    try {
      HelperFunctions.saveProperties(p, path, comment);
    } catch (Exception e) {
      // A write failure is rethrown unchecked, so the caller knows the file was not written.
      throw new RuntimeException(e);
    }
  }

  /**
   * This redirects the output of system to a JTextArea.
   *
   * @param j the JTextArea to redirect system Output to
   */
  public static void RedirectSystemOutput(JTextArea j) {
    HelperFunctions.redirectSystemOutput(j);
  }

  /**
   * This limits an integer to be within a given range.
   *
   * @param i   the initial value to be limited
   * @param min the min value
   * @param max the max value
   * @return the limited value (if greater than max, max is set, if less than min, min is set)
   */
  public static double limitInteger(double i, int min, int max) {
    double out = i;
    // max is applied before min, so when min > max the result is min. For example, i = 4, min = 5,
    // max = 3 gives 5, while i = 15, min = 0, max = 10 gives 10. NaN fails both tests and is
    // returned unchanged.
    if (i > max) {
      out = max;
    }
    if (i < min) {
      out = min;
    }
    return out;
  }

  /**
   * This redirects the output of system to a OutputStream.
   *
   * @param outputstream the OutputStream to redirect system Output to
   */
  public static PrintStream RedirectSystemOutput(OutputStream outputstream) {
    return HelperFunctions.redirectSystemOutput(outputstream);
  }

  /**
   * Converts a String to a Long.
   *
   * @param s the String to convert
   * @return a Long that represents the String
   */
  public static long StringToLong(String s) {
    // Rounds toward negative infinity, so a parsed -2.5 gives -3 and 2.9 gives 2. Values beyond
    // the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE, and NaN becomes 0.
    return (long) Math.floor(HelperFunctions.stringToDouble(s));
  }

  /**
   * This answers the question as to whether a mixed input data is a valid number or not.
   *
   * @param s the input data
   * @return true if it is numeric else false
   */
  public static boolean IsNumeric(Object s) {
    if (s == null) {
      return false;
    }
    // The whole text must match. "+5", ".5", "1e10" and "-3.2E-4" pass; "5.", "1,000" and " 5" do
    // not.
    return s.toString().matches("([+-]?\\d+)|([+-]?\\d*\\.?\\d+([eE][+-]?\\d+)?)");
  }

  /**
   * This simply checks to see whether the current environment is Unix-based. Mac OS is also Unix based so would satisfy all the example classes here.
   *
   * @return true if it is Unix based, else false
   */
  public static boolean isUnix() {
    return HelperFunctions.isUnix();
  }

  /**
   * This simply checks to see whether the current environment is Solaris-based.
   *
   * @return true if it is Solaris based, else false
   */
  public static boolean isSolaris() {
    return HelperFunctions.isSolaris();
  }

  /**
   * This provides an efficient delay using multiple threads and launching them. This can be used to emulate scheduled events.
   *
   * @param r the runnable to run in quantum
   */
  public static void ConcurrentDelay(Runnable r) {
    HelperFunctions.concurrentDelay(r);
  }

  /**
   * This makes a POST request to a server using the path and arguments specified.
   *
   * @param path      the path to use for the request
   * @param arguments the arguments to apply to the request
   * @return the return value of the request
   * @throws Exception if an internet error happens
   */
  public static String makePOSTRequest(String path, Map<String, String> arguments)
      throws Exception {
    return HelperFunctions.makePOSTRequest(path, arguments);
  }

  /**
   * This makes a POST request to a server using the path and arguments specified.
   *
   * @param path        the path to use for the request
   * @param body        the body to post to the request
   * @param headers the headers to use for the request
   * @return the return value of the request
   */
  public static String makePOSTRequest(String path, String body, Map<String, String> headers) {
    return HelperFunctions.makePOSTRequest(path, body, headers);
  }

  /**
   * Converts String to a date.
   *
   * @param str        the date to convert
   * @param str_format the format of the date (matches that of Java format)
   * @return a Java Date object from the String
   * @throws Exception forward exception
   */
  public static Date StringToDate(String str, String str_format) throws Exception {
    return HelperFunctions.stringToDate(str, str_format);
  }

  /**
   * Gets the IP address of a forewarding IP device for the network interface(s) on this machine.
   *
   * @return the IP address as a String
   * @throws Exception if the IP can't be read, or is not found
   */
  public static String GetIP() throws Exception {
    return HelperFunctions.GetIP();
  }

  /**
   * This gets a resource from a JAR or in the classpath somewhere.
   *
   * @param r the resource to find and load as a string
   * @return the string for that resource
   * @throws IOException if an Input/Output occurs
   */
  public static String GetResource(String r)
      throws IOException {
    return HelperFunctions.getResource(r);
  }

  /**
   * This simply checks to see whether the user is using dark mode
   *
   * @return true if they are using dark mode (or any other kind of mode), else false
   */
  public static boolean IsDarkMode() {
    return HelperFunctions.isDarkMode();
  }

  /**
   * Delaybthe current thread sleeps for a number of milliseconds.
   *
   * @param t the number of milliseconds to sleep for
   */
  public static void Delay(long t) {
    HelperFunctions.delay(t);
  }

  /**
   * This converts an object to a byte array.
   *
   * @param obj the object to turn to a byte array
   * @return the byte array that represents that object
   * @throws IOException if reading and writing IO does not work
   */
  public static byte[] toByteArray(Object obj)
      throws IOException {
    return HelperFunctions.toByteArray(obj);
  }

  /**
   * This checks to see if the character is a mathematical operator.
   *
   * @param symbol The symbol to check
   * @return true if it is a mathematical operator, otherwise false
   */
  public static boolean isMathsOperatorByte(int symbol) {
    return symbol == PLUS || symbol == MINUS || symbol == MULTIPLY || symbol == DIVIDE || symbol == MODULO || symbol == POWER;
  }

  /**
   * This checks to see if the symbol is a comparator.
   *
   * @param s the value to check
   * @return true if it is a valid comparator token, else false
   */
  public static boolean isComparatorSymbolByte(int s) {
    return s == EQUAL || s == STRICT_EQUAL || s == NOT_EQUAL || s == LESS || s == GREATER || s == LESS_EQUAL || s == GREATER_EQUAL;
  }

  /**
   * This checks to see if the specified symbol is a logical operator.
   *
   * @param s the symbol to parse
   * @return true if it is a logical operator, else false
   */
  public static boolean isLogicalOperatorByte(int s) {
    return s == AND || s == OR;
  }

  /**
   * This checks to see whether a token is a type declarative keyword.
   *
   * @param sy the token to check
   * @return true if it is a type keyword recognised by ZPELns.
   */
  public static boolean isTypeByte(byte sy) {
    return sy == STRING || sy == NUMBER || sy == BOOLEAN || sy == LIST || sy == MAP || sy == FUNCTION || sy == OBJECT || sy == MIXED;
  }

  /**
   * This checks to see whether a token is a value based token.
   *
   * @param sy the token to check
   * @return true if it is a value
   */
  public static boolean isValueByte(byte sy) {
    return sy == INTEGER || sy == REAL || sy == STRING_LITERAL || sy == BOOLEAN_LITERAL;
  }

  /**
   * This checks to see if a token is a scope based token.
   *
   * @param sy the token to check
   * @return true if it is scope based
   */
  public static boolean isScopeByte(byte sy, boolean acceptsGlobal) {
    // GLOBAL is accepted only when acceptsGlobal is true.
    return sy == PUBLIC || sy == PRIVATE || (acceptsGlobal && sy == GLOBAL);
  }

  /**
   * This method saves the console commands stored in the runtime reader to the .zpe folder.
   *
   * @param reader the LineReader applied at runtime
   * @param hFile the name of the file to store in the .zpe folder
   * @throws IOException if the write to the filesystem fails
   */
  public static void saveHistory(LineReader reader, String hFile) throws IOException {
    if (reader == null) {
      return;
    }

    // FileWriter without append replaces any existing history file.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(ZPEInstance.INSTALL_PATH + "/" + hFile))) {
      // Every entry, the newest included, is written. Blank entries are skipped.
      for (int i = 0; i < reader.getHistory().size(); i++) {
        if (!reader.getHistory().get(i).isEmpty()) {
          writer.write(reader.getHistory().get(i));
          if ((i) < (reader.getHistory().size() - 1)) {
            writer.write("\n");
          }
        }
      }
    }
  }

  /**
   * This function allows the user to send their feedback to the ZPE team automatically. Users can only send feedback once every hour, and are advised to keep their feedback to about 50 - 100 words maximum.
   *
   * @param message the message to send to the ZPE team
   * @param returnEmail the email to allow staff to send correspondence back to the user
   * @return true if the feedback got to the servers correctly
   */
  public static boolean sendFeedback(String message, String returnEmail) throws ZPERuntimeException {

    // The timestamp is recorded before the check, so a refused attempt also restarts the one-hour
    // window. With the initial value of -1, the first call in a process always passes.
    long timesince = System.currentTimeMillis() - ZPEHelperFunctions.lastemailsend;
    ZPEHelperFunctions.lastemailsend = System.currentTimeMillis();
    // 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
    if (timesince < 60 * 60 * 1000) {
      ZPECore.printError("You can only send feedback once every hour.");
      return false;
    }

    String addon = "&email=feedback@mail.example";
    String path = "https://www.zpe-site.example/assets/actions/send_email.php/?sending_by_get=true";
    try {
      if (returnEmail != null) {
        // The return address is URL-encoded because it goes into the query string. When it is
        // null, the default address set above is kept.
        addon = "&email=" + URLEncoder.encode(returnEmail, "UTF-8");
      }
      path += ("&subject=ZPE%20feedback&name=ZPE%20Feedback%20Agent" + addon);
    } catch (Exception e) {
      ZPECore.print("Your feedback could not be sent at this time.");
      return false;
    }
    Map<String, String> args = new HashMap<>();
    args.put("message", message);
    String returnvalue = "";
    try {
      returnvalue = HelperFunctions.makePOSTRequest(path, args);
    } catch (Exception e) {
      ZPECore.print("Your feedback could not be sent at this time.");
      return false;
    }
    // Only a response body beginning with "1" counts as success. Any other reply returns false.
    return returnvalue.startsWith("1");
  }

  /**
   * This method reads the console history from the Zenith Programming Environment folder and populates the reader in a first in, first out manner.
   *
   * @param reader the LineReader applied at runtime
   * @param hFile the name of the file to store in the .zpe folder
   */
  public static void readHistory(LineReader reader, String hFile) {
    if (reader == null) {
      return;
    }
    Stack<String> data = new Stack<>();
    String line;
    if ((new File(ZPEInstance.INSTALL_PATH + "/" + hFile).exists())) {
      try (BufferedReader freader = new BufferedReader(new FileReader(ZPEInstance.INSTALL_PATH + "/" + hFile))) {
        line = freader.readLine();
        while ((line) != null) {

          data.add(line);
          line = freader.readLine();
        }
      } catch (IOException e) {
        // A read failure is rethrown unchecked. A missing file leaves the history unchanged.
        throw new RuntimeException(e);
      }
    }
    // Only the last 50 lines of the file are kept, so a longer file loses its earliest commands.
    while (data.size() > 50) {
      data.remove(0);
    }
    // Lines are taken from index 0, so they enter the reader in file order, oldest first.
    while (data.size() > 0) {
      reader.getHistory().add(data.get(0));
      data.remove(0);
    }

  }

  /**
   * This method automatically installs ZPE.
   *
   * @throws IOException if a write failure occurs
   */
  static void installZPE() throws IOException {
    String out = HelperFunctions.getResource("/files/zpe_script.txt");
    String filename;
    String path = new File(ZPEInstance.INSTALL_PATH + "/zpe.jar").getAbsolutePath();
    if (HelperFunctions.isWindows()) {
      // {PATH} in the bundled script is replaced with the jar path. On Windows, "%*" passes all
      // command-line arguments through to the jar.
      out = out.replace("{PATH}", path + " %*");
      filename = new File(ZPEInstance.INSTALL_PATH + "zpe.bat").getAbsolutePath();
      FileHelperFunctions.writeFile(filename, out, false);
    } else {
      ZPECore.print(setConsoleEffectToRed("Make sure you are running this command as the root user or using sudo."));
      out = out.replace("{PATH}", path);
      filename = new File(ZPEInstance.INSTALL_PATH + "zpe").getAbsolutePath();
      FileHelperFunctions.writeFile(filename, out, false);

      String cmd;
      // The launcher is made executable before being moved to /usr/bin, which needs root, hence
      // the warning above.
      cmd = "chmod +x " + ZPEInstance.INSTALL_PATH + "zpe";
      System.out.println(HelperFunctions.shellExec(cmd));

      cmd = "mv " + ZPEInstance.INSTALL_PATH + "zpe /usr/bin/";
      System.out.println(HelperFunctions.shellExec(cmd));
    }

    // EXECUTABLE_PATH is the running jar (or classes folder) itself; zpe.jar is looked for beside it.
    File app = new File(new File(ZPEInstance.EXECUTABLE_PATH).getParentFile(), "zpe.jar");

    try {
      // The jar is copied after the launcher is written. A failed copy is only reported, so the
      // launcher can point at a missing jar.
      FileHelperFunctions.copyFileUsingStream(app, new File(path));
    } catch (Exception e) {
      System.err.println("Failed to move " + app.getAbsolutePath() + " to " + path);
    }

    String script;
    String manual;
    String installer_path;

    if (HelperFunctions.isMac() || HelperFunctions.isUnix()) {
      ZPECore.print("Running install scripts...");
      script = HelperFunctions.getResource("/files/install.txt");
      manual = HelperFunctions.getResource("/files/zpe_manual.txt");

      String profiles = "";
      String home = System.getProperty("user.home");
      // A profile snippet is appended only for shell start-up files that already exist in the home
      // directory.
      if (new File(home + "/.profile").exists()) {
        profiles += HelperFunctions.getResource("/files/profiles/profile") + "\r\n";
      }
      if (new File(home + "/.bash_profile").exists()) {
        profiles += HelperFunctions.getResource("/files/profiles/bash_profile") + "\r\n";
      }
      if (new File(home + "/.bash_rc").exists()) {
        profiles += HelperFunctions.getResource("/files/profiles/bash_rc") + "\r\n";
      }
      if (new File(home + "/.zprofile").exists()) {
        profiles += HelperFunctions.getResource("/files/profiles/zprofile") + "\r\n";
      }
      if (new File(home + "/.zshrc").exists()) {
        profiles += HelperFunctions.getResource("/files/profiles/zshrc") + "\r\n";
      }

      script = script + System.lineSeparator() + profiles;

      File installer = new File(new File(ZPEInstance.INSTALL_PATH).getAbsolutePath() + "/install.sh");
      installer_path = installer.getAbsolutePath();
      FileHelperFunctions.writeFile(installer_path, script, false);

      FileHelperFunctions.writeFile(new File(ZPEInstance.INSTALL_PATH).getAbsolutePath() + "/manual.txt", manual, false);

      System.out.println(new File(ZPEInstance.INSTALL_PATH).getAbsolutePath());
      String cmd = "sh " + new File(ZPEInstance.INSTALL_PATH).getAbsolutePath() + "/install.sh";
      System.out.println(cmd);
      System.out.println("Welcome to the installer");
      HelperFunctions.shellExec(cmd);
      System.out.println("Done. Now run source on your Bash, ZSH, or Bash RC profile");
      // The installer script is deleted once run, while manual.txt is kept.
      if (installer.delete()) {
        System.out.println("Successfully deleted the installer");
      } else {
        System.out.println("Failed to delete the installer");
      }
    }

    System.out.println("Startup file successfully created at " + filename);

  }

  /**
   * Converts description markup to HTML. "**" toggles code, "__" toggles emphasis, "~~" toggles a
   * function span, and double-quoted text becomes a string span. For example, "**x**" gives
   * "<code>x</code>".
   */
  static String processDescriptionToHtml(String description) {
    StringBuilder output = new StringBuilder();
    boolean inCode = false;
    boolean inItalic = false;
    for (int pos = 0; pos < description.length(); pos++) {
      if (description.charAt(pos) == '*' && pos + 1 < description.length() && description.charAt(pos + 1) == '*') {
        if (inCode) {
          output.append("</code>");
        } else {
          output.append("<code>");
        }
        inCode = !inCode;
        pos++;
      } else if (description.charAt(pos) == '_' && pos + 1 < description.length() && description.charAt(pos + 1) == '_') {
        if (inItalic) {
          output.append("</em>");
        } else {
          output.append("<em>");
        }
        inItalic = !inItalic;
        pos++;
      } else if (description.charAt(pos) == '~' && pos + 1 < description.length() && description.charAt(pos + 1) == '~') {
        if (inItalic) {
          output.append("</span>");
        } else {
          output.append("<span class='function'>");
        }
        inItalic = !inItalic;
        pos++;
      } else if (description.charAt(pos) == '"') {
        output.append("<span class='string'>\"");
        pos++;
        // The closing quote is consumed by the for loop's increment. An unclosed quote runs to the
        // end of the text and is still closed in the output.
        while (pos < description.length() && description.charAt(pos) != '"') {
          output.append(description.charAt(pos));
          pos++;
        }
        output.append("\"</span>");
      } else {
        output.append(description.charAt(pos));
      }
    }
    String outStr = output.toString();
    // & is escaped before the entity substitutions below. Otherwise the ampersands in &cap;,
    // &rarr; and the rest would be escaped too.
    outStr = outStr.replace("&", "&amp;");
    // Replacements match anywhere in the text, including inside longer words. AND and OR are
    // replaced only when surrounded by spaces.
    outStr = outStr.replace("INTERSECTS", "&cap;");
    outStr = outStr.replace("UNION", "&cup;");
    outStr = outStr.replace("DIFFERENCE", "\\");
    outStr = outStr.replace("->", "&rarr;");
    outStr = outStr.replace(" AND ", " &and; ");
    outStr = outStr.replace(" OR ", " &or; ");
    outStr = outStr.replace("\u2265", "&ge;");
    outStr = outStr.replace("\u2264", "&le;");
    // Only the platform line separator becomes <br>.
    outStr = outStr.replace(System.lineSeparator(), "<br>");
    return outStr;
  }

  /**
   * This provides the ZPE logo.
   *
   * @return the ZPE logo.
   */
  public static ImageIcon getLogo() {

    URL imagePath;

    if (HelperFunctions.isMac()) {
      imagePath = ZPEHelperFunctions.class.getResource("/files/ZPELogomacOS.png");
    } else {
      imagePath = ZPEHelperFunctions.class.getResource("/files/ZPELogoLighter.png");
    }

    // The assertion is checked only when assertions are enabled. Otherwise a missing resource
    // reaches the ImageIcon constructor.
    assert imagePath != null;
    return new ImageIcon(imagePath);
  }

  /**
   * Returns the default platform specific lockdown configuration.
   *
   * @return the lockdown configuration file for the specific platform
   */
  public static File getPlatformSpecificLockdownFile() {
    if (HelperFunctions.isMac()) {
      return new File("/Library/Application Support/ZPE/lockdown.config");
    }
    if (HelperFunctions.isWindows()) {
      return new File("C:\\ProgramData\\ZPE\\lockdown.config");
    }
    // Every platform other than macOS and Windows uses the /etc path.
    return new File("/etc/zpe/lockdown.config");
  }

  /**
   * One entry of listAllVariables: the variable's name, its variable object, and the call-stack
   * frame it was found in.
   */
  public static class VariableInformation {

    /**
     * This is the name of the variable.
     */
    public String name = "";

    /**
     * This is the value of the variable.
     */
    public ZPEVariable value = null;

    /**
     * This is the function.
     */
    public ZPEFunction func = null;
  }

}
