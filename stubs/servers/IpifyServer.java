package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ipify address lookup (api.ipify.org), which can't be had here: an HTTP server
 * on 127.0.0.1 that answers GET / with the caller's IP address as plain text. The app's
 * "ip_lookup_url" setting points at it. Run alone: java servers.IpifyServer [port].
 */
public class IpifyServer {
	private final HttpServer server;

	public IpifyServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address the app's "ip_lookup_url" setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("ipify server at " + new IpifyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}
}
