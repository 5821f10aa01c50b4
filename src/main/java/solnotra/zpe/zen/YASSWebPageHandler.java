package solnotra.zpe.zen;

import solnotra.velocity.VelocityHandlerData;
import solnotra.velocity.VelocityRequestHandler;
import solnotra.velocity.VelocityServerResponse;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves YASS web pages (.ywp): HTML with YASS blocks written as {@code <?zpe ... ?>} (or {@code <?ywp ... ?>}).
 * The text outside the blocks is kept as it is; each block is run in one runtime shared by the whole page, so
 * variables carry from block to block, and what the block prints takes its place. The headers and the status a
 * page sets through ResponseObject (the global $_RESPONSE_HEADERS, status under "http_status") are returned
 * with the page.
 */
public class YASSWebPageHandler implements VelocityRequestHandler {

    /**
     * The global map ResponseObject writes the headers to, and the key it stores the status under.
     */
    private static final String RESPONSE_HEADERS = "$_RESPONSE_HEADERS", HTTP_STATUS = "http_status";

    /**
     * System.out and System.err are redirected while a block runs, so blocks (of all pages) run one at a time.
     */
    private static final Object OUTPUT_LOCK = new Object();

    /**
     * The page's own tokens for the text outside the blocks, where quotes mean nothing (an apostrophe in the HTML
     * must not hide the next block). Inside a block the quotes count, so a "?>" in a YASS string does not end it.
     */
    private static final Tokeniser PAGE_TEXT = new YASSWebByteCodes() {
        @Override
        public String quoteTypes() {
            return "";
        }
    };

    /**
     * Runs the page given as data. The response supplies the headers and the status the server would send
     * otherwise; additional is not used by this handler.
     */
    @Override
    public VelocityHandlerData handle(VelocityServerResponse response, String data, Object additional) {
        // The response's headers are copied, so page headers are added without changing the
        // response object.
        Map<String, String> headers = new LinkedHashMap<>(response.getHeaders());
        int status = response.getStatus();
        StringBuilder page = new StringBuilder();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();

        try {
            String rest = data;
            boolean running = true;
            while (running) {
                String text = textTo(rest, PAGE_TEXT, YASSWebByteCodes.YASSOpen);
                if (text == null) {
                    page.append(rest);
                    break;
                }
                page.append(text);
                // textTo returns everything before the symbol, so its length is the index of "<?".
                // The block text then starts at "zpe".
                rest = rest.substring(text.length() + "<?".length());
                String block = textTo(rest, new YASSWebByteCodes(), YASSWebByteCodes.YASSClose);
                if (block == null) {
                    // This is caught below: the page so far is kept, the message is appended, and
                    // the status becomes 500.
                    throw new CompileException("A <?zpe block is not closed with ?>");
                }
                rest = rest.substring(block.length() + "?>".length());
                String code = blockCode(block);
                if (code == null) {
                    // Not a YASS block (for instance <?xml ... ?>): kept as text.
                    page.append("<?").append(block).append("?>");
                } else {
                    // After an exit, the loop ends and the rest of the page is not appended.
                    running = runBlock(runtime, code, page);
                }
            }
        } catch (CompileException | RuntimeException e) {
            page.append(escape(e.getMessage() == null ? e.toString() : e.getMessage()));
            status = 500;
        }

        // Headers are read even after an error, so headers set before a failing block are still
        // returned.
        ZPEFunction global = ZPEKit.getGlobalFunction(runtime);
        if (global.hasVariable(RESPONSE_HEADERS) && global.getVariable(RESPONSE_HEADERS) instanceof ZPEMap responseHeaders) {
            for (ZPEType key : responseHeaders.keySet()) {
                String value = responseHeaders.get(key).toString();
                // http_status is never sent as a header. A later key with the same text replaces
                // an earlier value.
                if (!key.toString().equals(HTTP_STATUS)) {
                    headers.put(key.toString(), value);
                } else if (value.trim().matches("[1-5][0-9][0-9]")) {
                    status = Integer.parseInt(value.trim());
                } else {
                    page.append(escape("Invalid HTTP status: " + value));
                    status = 500;
                }
            }
        }
        return new VelocityHandlerData(page.toString(), headers, status);
    }

    @Override
    public String getExtension() {
        return "ywp";
    }

    /**
     * The raw text up to the first symbol given, or null when the text has none.
     */
    private static String textTo(String text, Tokeniser tokens, byte symbol) {
        try {
            return new ZenithParsingEngine(text, false, tokens).parseTo(symbol);
        } catch (CompileException noSymbol) {
            return null;
        }
    }

    /**
     * The code of a block, without the "zpe" or "ywp" word that opens it; null when the block has neither.
     */
    private static String blockCode(String block) {
        for (String tag : new String[]{"zpe", "ywp"}) {
            // The tag must be followed by whitespace or end the block, so "<?zpex" is not a YASS
            // block. The match is case-sensitive.
            if (block.startsWith(tag) && (block.length() == tag.length() || Character.isWhitespace(block.charAt(tag.length())))) {
                // The code keeps its leading whitespace. For example, "zpe echo" gives " echo".
                return block.substring(tag.length());
            }
        }
        return null;
    }

    /**
     * Runs one block and appends what it printed (and any error text) to the page. Returns false when the block
     * ends the page (exit).
     */
    private static boolean runBlock(ZPERuntimeEnvironment runtime, String code, StringBuilder page) throws CompileException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        boolean carryOn = true;
        // The lock is held for the whole run, so a long block holds up every other page.
        synchronized (OUTPUT_LOCK) {
            PrintStream oldOut = System.out, oldErr = System.err;
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            try {
                ZPEKit.interpret(runtime, code, new ZPEType[0], false, Map.of(), false);
            } catch (ExitHalt | BreakPointHalt e) {
                // ExitHalt and BreakPointHalt both end the page. Other exceptions reach handle
                // after the output is restored.
                carryOn = false;
            } finally {
                // The streams are restored in finally, so a block that throws does not leave
                // System.out redirected.
                System.setOut(oldOut);
                System.setErr(oldErr);
                // Printed output is kept as markup, but error output is escaped. Both are kept
                // even when the block throws.
                page.append(out.toString(StandardCharsets.UTF_8)).append(escape(err.toString(StandardCharsets.UTF_8)));
            }
        }
        return carryOn;
    }

    /**
     * Error text is put into the page as text, not markup.
     */
    private static String escape(String text) {
        // "&" is replaced first, so the "&" of the entities added next is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
