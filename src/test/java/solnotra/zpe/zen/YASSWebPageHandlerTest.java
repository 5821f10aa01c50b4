/*
 * Feeds pages that mix markup with <?zpe ?> and <?ywp ?> code blocks to YASSWebPageHandler, then
 * checks the body, status and headers it returns. Each page starts from a fresh 200 response that
 * already carries Content-Type, so a test can see existing headers kept alongside script-set ones.
 * The cases cover in-place output with a variable shared between blocks, a status set from script,
 * a syntax error that ends the page with 500, and an unclosed block.
 */
package solnotra.zpe.zen;

import org.junit.jupiter.api.Test;
import solnotra.velocity.VelocityHandlerData;
import solnotra.velocity.VelocityServerResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YASSWebPageHandlerTest {

    private static VelocityHandlerData run(String page) {
        VelocityServerResponse response = new VelocityServerResponse(200);
        response.getHeaders().put("Content-Type", "text/html");
        return new YASSWebPageHandler().handle(response, page, null);
    }

    @Test
    void runsTheBlocksInPlaceInOneRuntimeAndReturnsTheHeaders() {
        VelocityHandlerData data = run("<?xml version=\"1.0\"?>\n<html><p>Don't</p><?zpe $name = \"world\" ?>"
                + "<p>Hello <?zpe std_out($name) ?>!</p>"
                + "<?ywp $r = ResponseObject()\n$r->set_header(\"X-Greeting\", \"hi\") ?></html>");

        String body = data.getBody();
        assertTrue(body.startsWith("<?xml version=\"1.0\"?>\n<html><p>Don't</p>"), body);
        assertTrue(body.contains("<p>Hello "), body);
        // std_out ends its output with the platform line separator, which lands just before the
        // markup that follows the block.
        assertTrue(body.contains("world" + System.lineSeparator() + "!</p>"), body);
        assertTrue(body.endsWith("</html>"), body);
        assertEquals(200, data.getStatus());
        assertEquals("hi", data.getHeaders().get("X-Greeting"));
        assertEquals("text/html", data.getHeaders().get("Content-Type"));
    }

    @Test
    void theStatusSetThroughResponseObjectIsReturned() {
        VelocityHandlerData data = run("<?zpe $r = ResponseObject()\n$r->set_http_response(\"404\") ?>gone");

        assertEquals(404, data.getStatus());
        // The script's status becomes the response status itself and is not also left behind as an
        // http_status header.
        assertFalse(data.getHeaders().containsKey("http_status"));
        assertTrue(data.getBody().endsWith("gone"), data.getBody());
    }

    @Test
    void aYassErrorEndsThePageWithTheError() {
        VelocityHandlerData data = run("<p>a</p><?zpe $x = = 3 ?><p>b</p>");

        assertEquals(500, data.getStatus());
        assertTrue(data.getBody().startsWith("<p>a</p>"), data.getBody());
        assertTrue(data.getBody().contains("Line 1"), data.getBody());
        // Nothing after the failing block is emitted, though the markup before it is kept.
        assertFalse(data.getBody().contains("<p>b</p>"), data.getBody());
    }

    @Test
    void anUnclosedBlockIsAnError() {
        VelocityHandlerData data = run("<p>a</p><?zpe std_out(1)");

        assertEquals(500, data.getStatus());
        // The text before the block is kept, and the angle brackets in the message are
        // HTML-escaped.
        assertEquals("<p>a</p>A &lt;?zpe block is not closed with ?&gt;", data.getBody());
    }
}
