/*
 * Stand-in for the game's level server, which is not rebuilt here: it serves level files from a
 * folder on this machine over HTTP on the loopback address.
 *
 *   <root>/levels/<pack>.plist and <pack>.zip    the packs that "Download more levels" lists;
 *                                                GET /levels/list.plist lists their plists' dicts
 *   <root>/users/<id>/levels.plist, levels.zip   a player's own levels ("Create your own level")
 *
 * A missing file answers 404. Run alone: java -cp target/classes levelserver.LevelServer ROOT PORT
 */
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class LevelServer {
	private final File root;
	private final HttpServer server;

	/** A server for the folder root on 127.0.0.1 at port, or at a free port for 0. */
	public LevelServer(final File root, final int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/levels/list.plist")) {
			body = list().getBytes(StandardCharsets.UTF_8);
		} else if (!path.contains("..")) {
			final File file = new File(root, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		final boolean head = exchange.getRequestMethod().equals("HEAD");
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head) {
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		}
		exchange.close();
	}

	/** The dicts of every pack plist in levels/, in one plist array, in file name order. */
	private String list() throws IOException {
		final StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n");
		final File[] plists = new File(root, "levels").listFiles((dir, name) -> name.endsWith(".plist") && !name.equals("list.plist"));
		if (plists != null) {
			Arrays.sort(plists);
			for (final File plist : plists) {
				final String text = new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8);
				final int start = text.indexOf("<dict>");
				final int end = text.lastIndexOf("</dict>");
				if (start >= 0 && end > start) {
					list.append(text, start, end + "</dict>".length()).append('\n');
				}
			}
		}
		return list.append("</array>\n</plist>\n").toString();
	}

	public static void main(final String[] args) throws IOException {
		final LevelServer server = new LevelServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("Level server on http://127.0.0.1:" + server.getPort() + "/ serving " + args[0]);
	}
}
