package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location and beacon engine's backend (the code's <api_root>), a small HTTP
 * server on 127.0.0.1 that keeps its data in memory: devices register, then set and remove their
 * alias per application, report locations and action results; offers are fetched by id. A call
 * for a device that has not registered is answered 404.
 */
public class ElnotecBackend extends StandInServer {
    private static final Pattern DEVICE = Pattern.compile("/devices/([^/]+)/(register|alias/([^/]+)|location|actions/([^/]+)/result)");
    private static final Pattern OFFER = Pattern.compile("/offers/(\\d+)");

    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, List<JSONObject>> locations = new HashMap<>();
    private final List<JSONObject> results = new ArrayList<>();
    private final Map<Integer, JSONObject> offers = new HashMap<>();

    /** url() is the root to give the app as its api root. */
    public ElnotecBackend() throws IOException {
        super(0, "/");
    }

    /** Lets a call still being answered finish (a second at most). */
    @Override
    public void stop() {
        server.stop(1);
    }

    public synchronized JSONObject device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized String alias(String deviceId, String applicationId) {
        return aliases.get(deviceId + "/" + applicationId);
    }

    public synchronized List<JSONObject> locations(String deviceId) {
        return new ArrayList<>(locations.getOrDefault(deviceId, new ArrayList<JSONObject>()));
    }

    public synchronized List<JSONObject> results() {
        return new ArrayList<>(results);
    }

    public synchronized void putOffer(int id, JSONObject offer) {
        offers.put(id, offer);
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = readBody(exchange.getRequestBody());
            synchronized (this) {
                Matcher device = DEVICE.matcher(path);
                Matcher offer = OFFER.matcher(path);
                if (device.matches()) {
                    status = onDevice(method, device, body, reply);
                } else if (offer.matches() && method.equals("GET") && offers.containsKey(Integer.parseInt(offer.group(1)))) {
                    reply = offers.get(Integer.parseInt(offer.group(1)));
                    status = 200;
                } else {
                    status = 404;
                    reply.put("error", "no such resource");
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("error", "body is not JSON: " + e.getMessage());
            } catch (JSONException ignored) {
                // A string always goes in.
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, reply.toString());
    }

    private int onDevice(String method, Matcher match, JSONObject body, JSONObject reply) throws JSONException {
        String deviceId = match.group(1);
        String call = match.group(2);
        if (call.equals("register") && method.equals("POST")) {
            if (!deviceId.equals(body.optString("device_id")) || body.optString("application_id").isEmpty()) {
                reply.put("error", "device_id must match the path and application_id is required");
                return 400;
            }
            devices.put(deviceId, body);
            reply.put("device_id", deviceId);
            reply.put("alias", aliases.getOrDefault(deviceId + "/" + body.optString("application_id"), null));
            return 200;
        }
        if (!devices.containsKey(deviceId)) {
            reply.put("error", "unknown device");
            return 404;
        }
        reply.put("device_id", deviceId);
        if (match.group(3) != null) {
            String key = deviceId + "/" + match.group(3);
            if (method.equals("POST") && body.optString("alias").length() > 0) {
                aliases.put(key, body.optString("alias"));
                reply.put("alias", body.optString("alias"));
            } else if (method.equals("POST") || method.equals("DELETE")) {
                aliases.remove(key);
            } else {
                return 405;
            }
            return 200;
        }
        if (!method.equals("POST")) return 405;
        if (call.equals("location")) {
            locations.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(body);
        } else {
            results.add(body.put("action_id", match.group(4)));
        }
        return 200;
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = bytes.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
