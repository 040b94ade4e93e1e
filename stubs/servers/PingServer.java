// Stand-in for the beacon ping server SwirlPing calls (ping.beacon.example in the code).
// GET /beacon?app=&user=&label=&beacon=&timestamp=&rssi= answers 200 when app, user, beacon,
// timestamp and rssi are there, 400 otherwise; the requests are kept.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class PingServer extends StandInServer {
    public PingServer() throws IOException {
        super(0, "/beacon");
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
        boolean complete = query.keySet().containsAll(java.util.Arrays.asList("app", "user", "beacon", "timestamp", "rssi"));
        send(exchange, complete ? 200 : 400, null);
    }
}
