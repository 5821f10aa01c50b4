/*
 * Stand-in for the Velocity web server, the outside server that ZPE's VelocityRequestHandler classes plug into.
 * It is a small HTTP server on localhost (com.sun.net.httpserver) that serves the files under the document root,
 * hands every file whose extension a handler claims (.ywp: solnotra.zpe.zen.YASSWebPageHandler) to that handler,
 * and writes the handler's headers, status and body back. It is for trying YASS web pages, not for production.
 *
 * Run:  java -cp target/zpe.jar stubs/VelocityServerStandIn.java [port] [document-root]
 * The port defaults to 8080; the document root to ZPE's DOCUMENT_ROOT setting (zpe.properties; ~/public_html/).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import solnotra.velocity.VelocityHandlerData;
import solnotra.velocity.VelocityRequestHandler;
import solnotra.velocity.VelocityServerResponse;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEPluginManager;
import solnotra.zpe.zen.YASSWebPageHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class VelocityServerStandIn {

    static final Map<String, VelocityRequestHandler> HANDLERS = Map.of("ywp", new YASSWebPageHandler());

    public static void main(String[] args) throws Exception {
        // The real server runs inside a configured ZPE: the settings (DOCUMENT_ROOT, aliases, disabled functions,
        // error level...) load on ZPE's first use, and the plug-ins are loaded as ZPE's own start-up does.
        ZPEPluginManager.loadPlugins();
        Field documentRoot = ZPEInstance.class.getDeclaredField("DOCUMENT_ROOT");
        documentRoot.setAccessible(true);

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path root = Path.of(args.length > 1 ? args[1] : (String) documentRoot.get(null)).toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root);
            } catch (Throwable e) {
                send(exchange, 500, Map.of("Content-Type", "text/plain; charset=utf-8"), String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + root + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
        if (Files.isDirectory(file)) {
            file = Files.exists(file.resolve("index.ywp")) ? file.resolve("index.ywp") : file.resolve("index.html");
        }
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, Map.of("Content-Type", "text/plain; charset=utf-8"), "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }

        String name = file.getFileName().toString();
        VelocityRequestHandler handler = HANDLERS.get(name.substring(name.lastIndexOf('.') + 1));
        if (handler == null) {
            String type = URLConnection.guessContentTypeFromName(name);
            send(exchange, 200, Map.of("Content-Type", type == null ? "application/octet-stream" : type), Files.readAllBytes(file));
            return;
        }

        VelocityServerResponse response = new VelocityServerResponse(200);
        response.getHeaders().put("Content-Type", "text/html; charset=utf-8");
        VelocityHandlerData result = handler.handle(response, Files.readString(file), null);
        send(exchange, result.getStatus(), result.getHeaders(), result.getBody().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, Map<String, String> headers, byte[] body) throws IOException {
        headers.forEach((key, value) -> exchange.getResponseHeaders().set(key, value));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
