package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the ipify address lookup (api.ipify.org), which can't be had here: an HTTP server
 * on 127.0.0.1 that answers GET / with the caller's IP address as plain text. The app's
 * "ip_lookup_url" setting points at it. Run alone: java servers.IpifyServer [port].
 */
public class IpifyServer extends StandInServer {
	public IpifyServer(int port) throws IOException {
		super(port, "/");
	}

	/** The address the app's "ip_lookup_url" setting takes. */
	@Override
	public String url() {
		return super.url() + "/";
	}

	public static void main(String[] args) throws Exception {
		System.out.println("ipify server at " + new IpifyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	@Override
	protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
	}
}
