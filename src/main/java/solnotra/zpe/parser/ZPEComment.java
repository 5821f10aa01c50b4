package solnotra.zpe.parser;

/**
 * One comment form of a language: the mark that opens a comment and the mark that closes it.
 * A line comment closes at the end of the line ("\n").
 */
public class ZPEComment {

    /**
     * Both marks are matched literally. A comment whose close mark never appears runs to the end
     * of the text when the engine skips it.
     */
    private final String open;
    private final String close;

    /**
     * @param open  the mark that starts the comment, e.g. "//"
     * @param close the mark that ends it, e.g. "\n" for a line comment
     */
    public ZPEComment(String open, String close) {
        this.open = open;
        this.close = close;
    }

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }
}
