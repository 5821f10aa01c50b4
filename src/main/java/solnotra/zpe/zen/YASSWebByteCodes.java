/*
 * Supplies the tokeniser rules for YASS web pages: stringToByteCode maps the six tag tokens to the
 * codes 0 to 5, and the other methods give the delimiters, quote characters and whitespace
 * strings. There are no bound words or comment forms.
 */
package solnotra.zpe.zen;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

/**
 * Defines the byte codes used by a YASS Web page.
 */
class YASSWebByteCodes implements Tokeniser {

  public static final byte YASSOpen = 0, YASSClose = 1, YWP = 2, LESSTHAN = 3, GREATERTHAN = 4, QUESTION = 5;

  @Override
  public byte stringToByteCode(String w) {

    // Matches are exact and case-sensitive; any other word, such as "YWP" or "<?zpe", returns -1.
    if (w.equals("<?")) {
      return YASSOpen;
    }
    if (w.equals("?>")) {
      return YASSClose;
    }
    if (w.equals("ywp")) {
      return YWP;
    }
    if (w.equals("<")) {
      return LESSTHAN;
    }
    if (w.equals(">")) {
      return GREATERTHAN;
    }
    if (w.equals("?")) {
      return QUESTION;
    }
    return -1;
  }

  @Override
  public String symbolToString(int i) {
    // Ignores the codes above and only appends the number, so 3 gives "!!UNKNOWN!!3".
    return "!!UNKNOWN!!" + i;
  }

  @Override
  public String delimiterCharacters() {
    return "<?> ";
  }

  @Override
  public String[] listOfSubsequentCharacters() {
    String[] s = {"zpe"};
    return s;
  }

  @Override
  public String quoteTypes() {
    return "\"'";
  }

  @Override
  public String[] listOfWhitespaces() {
    String[] whitespaces = {" ", "\n", "\r", "\r\n", "\t", System.lineSeparator()};
    return whitespaces;
  }

  @Override
  public String[] listOfBoundWords() {
    return new String[0];
  }

  @Override
  public ArrayList<ZPEComment> listOfComments() {
    return new ArrayList<>();
  }
}
