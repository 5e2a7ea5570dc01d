// Part of the local platform server, the stand-in for the platform's web services and file server.
package platform;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the platform's web services and file server: the local server that the app's
 * config_xml_path points at. It listens on 127.0.0.1 at that URL's port and serves
 * <ul>
 * <li>GET of the config XML, whose endpoints all lead back here;</li>
 * <li>POST /ws: the web services (see {@link Platform}); POST /analytics: the events;</li>
 * <li>GET and HEAD of any file under the content folder (stubs/content): /files/... for the
 * documents, /site/... for the web pages, with byte ranges answered 206.</li>
 * </ul>
 * Paths are relative to the project folder, the working directory of Maven and its tests.
 */
public final class PlatformServer {

	private static final Path CONTENT = Paths.get("stubs/content");
	private static final Path STRINGS = Paths.get("src/main/res/values/strings.xml");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "jpg", "image/jpeg", "png", "image/png",
			"pdf", "application/pdf", "epub", "application/epub+zip", "mp4", "video/mp4", "zip", "application/zip", "xml", "text/xml; charset=utf-8");

	private static Platform platform;
	private static String baseUrl;

	private PlatformServer() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Platform server at " + start());
	}

	/** Starts the server, once per JVM; later calls find it running. Returns its base URL. */
	public static synchronized String start() throws Exception {
		if (platform != null)
			return baseUrl;
		Matcher config = Pattern.compile("name=\"config_xml_path\">([^<]*)<").matcher(Files.readString(STRINGS));
		config.find();
		URI configUri = URI.create(config.group(1).trim());
		baseUrl = "http://127.0.0.1:" + configUri.getPort();
		String configXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n"
				+ endpoint("fileserver", "/files") + endpoint("zoomifierws", "/ws") + endpoint("publishingws", "/ws")
				+ endpoint("searchws", "/ws") + endpoint("analyticsws", "/analytics")
				+ endpoint("privacypolicy", "/site/privacy.html") + endpoint("termsofservice", "/site/terms.html") + "</config>\n";
		Platform p = new Platform(new Catalogue(CONTENT), baseUrl);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", configUri.getPort()), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
				String method = exchange.getRequestMethod();
				if (method.equals("POST")) {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					if (path.equals("/ws"))
						send(exchange, p.handle(body));
					else if (path.equals("/analytics"))
						send(exchange, p.analytics(body));
					else
						exchange.sendResponseHeaders(404, -1);
				} else if (path.equals(configUri.getPath())) {
					send(exchange, configXml);
				} else {
					sendFile(exchange, CONTENT.resolve(path.substring(1)).normalize());
				}
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		http.start();
		platform = p;
		return baseUrl;
	}

	/** Forgets every reader, library, favourite, review, event and device token. */
	public static synchronized void reset() {
		platform.reset();
	}

	/** The running server's state. */
	public static synchronized Platform platform() {
		return platform;
	}

	private static String endpoint(String name, String path) {
		return "<" + name + " url=\"" + baseUrl + path + "\"/>\n";
	}

	private static void send(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A file, whole or the one byte range asked for; HEAD gives the length without the bytes. */
	private static void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (!file.startsWith(CONTENT) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long length = Files.size(file), start = 0, end = length - 1;
		int status = 200;
		String name = file.getFileName().toString();
		exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if (range.matches()) {
			start = Long.parseLong(range.group(1));
			if (!range.group(2).isEmpty())
				end = Math.min(end, Long.parseLong(range.group(2)));
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[16384];
			for (long left = end - start + 1; left > 0;) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}
}
