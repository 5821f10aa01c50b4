/*
 * STAND-IN for the outside chat service (an OpenAI-compatible chat-completions endpoint) that
 * solnotra.zpe.core.ChatGPT talks to. The real service is not rebuilt: this is a plain local HTTP
 * server that answers the same request shape, so CHATGPT_URL can point at this machine.
 *
 * It accepts POST /v1/chat/completions with a JSON body {"model": ..., "messages": [{"role": "user",
 * "content": ...}, ...]} and an "Authorization: Bearer <key>" header, and answers in the
 * chat-completions shape {"choices": [{"message": {"role": "assistant", "content": ...}}]}. The
 * answer is a YASS function skeleton named after words of the task in the last user message. A
 * missing key gives 401, a bad body 400, in the service's {"error": {"message": ...}} shape.
 *
 * Run (single-file source launch, the ZPE jar on the class path for its JSON parser):
 *   java -cp target/zpe.jar stubs/ChatServiceStandIn.java [port]      (default port 8765)
 * then set CHATGPT_URL=http://localhost:<port>/v1/chat/completions and any non-empty CHATGPT_KEY.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatServiceStandIn {

    static final String PATH = "/v1/chat/completions";

    /** Words that say nothing about the task, left out of the function name. */
    private static final Set<String> FILLER = Set.of("a", "an", "the", "and", "or", "of", "to", "in", "on", "for", "with",
            "that", "this", "it", "is", "are", "be", "by", "as", "at", "from", "into", "then", "than", "write", "program",
            "function", "code", "which", "please", "some", "given", "using", "make", "create", "my", "me", "its");

    private static final AtomicInteger REPLIES = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("Chat service stand-in listening on http://localhost:" + server.getAddress().getPort() + PATH);
    }

    /**
     * Starts the server on localhost (port 0 picks a free port) and returns it; stop it with
     * server.stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, ChatServiceStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, error("Only POST is allowed."));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank key is accepted here. The real service answers 401 to a key it does
            // not know.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, error("You didn't provide an API key."));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            ZPEType decoded;
            try {
                decoded = new ZenithJSONParser().jsonDecode(body, false);
            } catch (Exception e) {
                send(exchange, 400, error("The body is not valid JSON: " + e.getMessage()));
                return;
            }
            if (!(decoded instanceof ZPEMap)) {
                send(exchange, 400, error("The body must be a JSON object."));
                return;
            }
            ZPEMap request = (ZPEMap) decoded;
            ZPEType model = request.get(new ZPEString("model"));
            ZPEType messages = request.get(new ZPEString("messages"));
            // Any non-blank model name is accepted. The real service refuses a model it does not
            // offer.
            if (!(model instanceof ZPEString) || model.toString().isBlank()) {
                send(exchange, 400, error("you must provide a model parameter"));
                return;
            }
            String prompt = lastUserMessage(messages);
            if (prompt == null) {
                send(exchange, 400, error("messages must hold at least one user message."));
                return;
            }

            // The content is a fixed function skeleton built from the task words, not generated
            // text as the real service returns.
            String code = skeletonFor(taskOf(prompt));
            String reply = "{\"id\":\"chatcmpl-standin-" + REPLIES.incrementAndGet() + "\",\"object\":\"chat.completion\","
                    + "\"created\":" + (System.currentTimeMillis() / 1000) + ",\"model\":" + quote(model.toString()) + ","
                    + "\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + quote(code) + "},"
                    + "\"finish_reason\":\"stop\"}]}";
            send(exchange, 200, reply);
        } finally {
            exchange.close();
        }
    }

    private static String lastUserMessage(ZPEType messages) {
        if (!(messages instanceof ZPEList)) {
            return null;
        }
        String last = null;
        for (ZPEType m : (ZPEList) messages) {
            if (m instanceof ZPEMap) {
                ZPEType role = ((ZPEMap) m).get(new ZPEString("role"));
                ZPEType content = ((ZPEMap) m).get(new ZPEString("content"));
                if (role != null && role.toString().equals("user") && content != null) {
                    last = content.toString();
                }
            }
        }
        return last;
    }

    /** The assistant's prompt wraps the task between "The task is: " and "For example:". */
    static String taskOf(String prompt) {
        String task = prompt;
        int start = task.indexOf("The task is:");
        if (start >= 0) {
            task = task.substring(start + "The task is:".length());
        }
        int end = task.indexOf("For example:");
        if (end >= 0) {
            task = task.substring(0, end);
        }
        return task.strip();
    }

    /** A function named after (up to) the first three meaningful words of the task. */
    static String skeletonFor(String task) {
        List<String> words = new ArrayList<>();
        for (String w : task.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (!w.isEmpty() && !FILLER.contains(w) && !Character.isDigit(w.charAt(0)) && words.size() < 3) {
                words.add(w);
            }
        }
        String name = words.isEmpty() ? "task" : String.join("_", words);
        return "function " + name + "($input)\n"
                + "  $result = $input\n"
                + "  return $result\n"
                + "end function";
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + quote(message) + ",\"type\":\"invalid_request_error\"}}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON string literal for s. */
    private static String quote(String s) {
        return new ZenithJSONParser().jsonEncode(s);
    }
}
