package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the theme download server, which can't be had here: an HTTP server on 127.0.0.1
 * that answers GET /THEME/FILE with that image of a theme from its folder
 * (stubs/servers/themes/THEME/FILE, plain placeholder images); anything else gets 404. The app's
 * "theme_server_url" setting takes its url().
 * Run alone: java servers.ThemeServer [port].
 */
public class ThemeServer extends StandInServer {
	private final Path folder;

	public ThemeServer(String folder, int port) throws IOException {
		super(port, "/");
		this.folder = Paths.get(folder).toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception {
		ThemeServer server = new ThemeServer("stubs/servers/themes", args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("theme server at " + server.url());
	}

	@Override
	protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		boolean found = file.startsWith(folder) && Files.isRegularFile(file);
		byte[] bytes = found ? Files.readAllBytes(file) : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
		sendBytes(exchange, found ? 200 : 404, bytes);
	}
}
