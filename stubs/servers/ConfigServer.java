// Stand-in for the bundled ad SDK's configuration server (an ad service that can't be had here).
// GET /config?keyword=K answers the configuration set for K (200, with an ETag; 304 when the
// request's If-None-Match is that ETag), 404 for a keyword it has none for. POST /events?keyword=K
// keeps the JSON array of events sent and answers 200.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer extends StandInServer {
    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    /** The bodies of the event deliveries, in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public ConfigServer() throws IOException {
        super(0, "/config", "/events");
    }

    public void setConfiguration(String keyword, String json) {
        configurations.put(keyword, json);
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/events")) {
            events.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            send(exchange, 200, null);
            return;
        }
        String json = configurations.get(String.valueOf(query.get("keyword")));
        if (json == null) {
            send(exchange, 404, "no configuration");
            return;
        }
        String etag = Integer.toHexString(json.hashCode());
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
        } else {
            exchange.getResponseHeaders().set("ETag", etag);
            send(exchange, 200, json);
        }
    }
}
