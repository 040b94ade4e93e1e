// Base of the stand-in HTTP servers: an HTTP server on 127.0.0.1 (at a free port, or the port given)
// that keeps the query of each request it was sent and hands the request to its subclass.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class StandInServer {
    protected final HttpServer server;
    /** The query parameters of each request, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    protected StandInServer(int port, String... paths) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : paths) server.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw != null ? raw.split("&") : new String[0]) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            requests.add(query);
            handle(exchange, query);
            exchange.close();
        });
        server.start();
    }

    protected abstract void handle(HttpExchange exchange, Map<String, String> query) throws IOException;

    protected static void send(HttpExchange exchange, int code, String body) throws IOException {
        sendBytes(exchange, code, body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    protected static void sendBytes(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
