package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the theme download server, which can't be had here: an HTTP server on 127.0.0.1
 * that answers GET /THEME/FILE with that image of a theme from its folder
 * (stubs/servers/themes/THEME/FILE, plain placeholder images); anything else gets 404.
 * Run alone: java servers.ThemeServer [port].
 */
public class ThemeServer implements HttpHandler {
	private final HttpServer server;
	private final Path folder;

	public ThemeServer(String folder, int port) throws IOException {
		this.folder = Paths.get(folder).toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The address the app's "theme_server_url" setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ThemeServer server = new ThemeServer("stubs/servers/themes", args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("theme server at " + server.url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		boolean found = file.startsWith(folder) && Files.isRegularFile(file);
		byte[] bytes = found ? Files.readAllBytes(file) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
		exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
