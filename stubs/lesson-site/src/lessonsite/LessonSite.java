/*
 * Stand-in for the two servers the app talks to and that can't be had here: the lesson site that
 * announces the newest version, and the audio server that lessons are downloaded and streamed from.
 * A small HTTP file server on the JDK's com.sun.net.httpserver: a GET gets the file under the root
 * folder at the request's path (the query is ignored), 404 when there is none, and one
 * "Range: bytes=a-b" request gets 206 with exactly those bytes, unless ranges is off, as on a server
 * that ignores Range and always sends the whole file with 200. Bodies go out 4 KB each 50 ms, as
 * over a phone's network, so that a download's progress can be seen. The app reaches it through
 * the JVM's http.proxyHost and http.proxyPort, which point at this server.
 */
package lessonsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LessonSite {
	/**
	 * Only one range, "first-last" or "first-", matches. A suffix range ("bytes=-n"), which HTTP
	 * servers that follow the standard honour, or a list of ranges gets the whole file with 200.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final int CHUNK = 4096;
	private static final long CHUNK_DELAY_MS = 50;

	private final File root;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** Whether a Range request gets only its bytes. */
	public volatile boolean ranges = true;

	/** Serves the files under root on 127.0.0.1 at the given port until stop(). */
	public LessonSite(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
					|| !file.getPath().startsWith(root.getPath() + File.separator)) {
				byte[] body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(404, body.length);
				exchange.getResponseBody().write(body);
				return;
			}
			long length = file.length();
			long first = 0;
			long last = length - 1;
			String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches()) {
				first = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					last = Math.min(Long.parseLong(m.group(2)), length - 1);
				if (first > last) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + first + "-" + last + "/" + length);
				exchange.sendResponseHeaders(206, last - first + 1);
			} else {
				exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
			}
			send(file, first, last, exchange.getResponseBody());
		} finally {
			exchange.close();
		}
	}

	private static void send(File file, long first, long last, OutputStream out) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(first);
			byte[] buffer = new byte[CHUNK];
			long left = last - first + 1;
			while (left > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0)
					break;
				out.write(buffer, 0, n);
				out.flush();
				left -= n;
				if (left > 0)
					Thread.sleep(CHUNK_DELAY_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
