/*
 * Stand-in for the two feed servers the app reads, which can't be had here:
 * http://matome-server.example (/sogo, /ninki, /search) and http://feeds.example (/ranking, /link).
 * It is not those servers: it computes RSS 2.0 answers from a small data file of articles
 * (articles.txt beside this file) and also serves each article's page and a placeholder image.
 * The app keeps its URLs; point it here with http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 *
 * Run on its own: java stubs/feeds/FeedServer.java PORT [DATA]
 */
package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedServer {
	/** Items on one page of /sogo and /search. */
	public static final int PAGE_SIZE = 5;

	private final HttpServer server;
	private final Path data;
	private final List<String[]> articles = new ArrayList<String[]>(); // date, site, users, link, title
	private final List<String> keywords = new ArrayList<String>();

	private FeedServer(int port, Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Reads the data file again, so each answer follows its current content. */
	private synchronized void load() throws IOException {
		articles.clear();
		keywords.clear();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("article") && f.length == 6) {
				articles.add(new String[] { f[1], f[2], f[3], f[4], f[5] });
			} else if (f[0].equals("keyword") && f.length == 2) {
				keywords.add(f[1]);
			}
		}
		articles.sort(Comparator.comparing((String[] a) -> a[0]).reversed());
	}

	public static FeedServer start(int port, String data) throws IOException {
		return new FeedServer(port, Path.of(data));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		load();
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath();
		String query = uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), "UTF-8");
		String url = "http://" + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		if ("matome-server.example".equals(host) && path.equals("/sogo")) {
			rss(exchange, page(articles, query.startsWith("searchpage") ? number(query) : 0), false);
		} else if ("matome-server.example".equals(host) && path.equals("/ninki")) {
			List<String[]> ranked = new ArrayList<String[]>(articles);
			ranked.sort(Comparator.comparing((String[] a) -> Integer.parseInt(a[2])).reversed());
			rss(exchange, ranked, true);
		} else if ("matome-server.example".equals(host) && path.equals("/search")) {
			search(exchange, query);
		} else if ("feeds.example".equals(host) && path.equals("/ranking")) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (String keyword : keywords) {
				counts.put(keyword, (int) articles.stream().filter(a -> a[4].contains(keyword)).count());
			}
			List<String[]> rows = new ArrayList<String[]>();
			counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
					.forEach(e -> rows.add(new String[] { null, null, null, null, e.getKey() }));
			rss(exchange, rows, false);
		} else if ("feeds.example".equals(host) && path.equals("/link")) {
			Map<String, String> sites = new LinkedHashMap<String, String>();
			for (String[] a : articles) {
				URI link = URI.create(a[3]);
				sites.putIfAbsent(a[1], link.getScheme() + "://" + link.getHost() + "/");
			}
			List<String[]> rows = new ArrayList<String[]>();
			sites.forEach((site, top) -> rows.add(new String[] { null, null, null, top, site }));
			rss(exchange, rows, false);
		} else if (path.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif)")) {
			send(exchange, 200, "image/png", Files.readAllBytes(data.resolveSibling("image.png")));
		} else {
			for (String[] a : articles) {
				if (a[3].equals(url)) {
					String html = "<html><head><title>" + xml(a[4]) + "</title></head><body><h1>" + xml(a[4])
							+ "</h1><p>" + xml(a[1]) + "</p></body></html>";
					send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Every word must stand in the title; a word searchpageN picks page N instead. */
	private void search(HttpExchange exchange, String query) throws IOException {
		int page = 0;
		List<String> words = new ArrayList<String>();
		for (String word : query.trim().split("\\s+")) {
			if (word.startsWith("searchpage")) {
				page = number(word);
			} else if (!word.isEmpty()) {
				words.add(word.toLowerCase(Locale.ROOT));
			}
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] a : articles) {
			if (!words.isEmpty() && words.stream().allMatch(w -> a[4].toLowerCase(Locale.ROOT).contains(w))) {
				found.add(a);
			}
		}
		rss(exchange, page(found, page), false);
	}

	private static int number(String word) {
		try {
			return Integer.parseInt(word.substring("searchpage".length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static List<String[]> page(List<String[]> all, int page) {
		int from = Math.min(all.size(), page * PAGE_SIZE);
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/** Writes rows as RSS items; with users set, the user count is the description. */
	private static void rss(HttpExchange exchange, List<String[]> rows, boolean users) throws IOException {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
				+ "<title>feed</title><link>http://matome-server.example/</link>\n");
		for (String[] a : rows) {
			out.append("<item><title>").append(xml(a[4])).append("</title>");
			if (a[3] != null) {
				out.append("<link>").append(xml(a[3])).append("</link>");
			}
			if (a[0] != null) {
				out.append("<description>").append(users ? a[2] : "").append("</description>")
						.append("<dc:creator>").append(xml(a[1])).append("</dc:creator>")
						.append("<dc:date>").append(a[0]).append("</dc:date>");
			}
			out.append("</item>\n");
		}
		out.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		Path self = Path.of("stubs", "feeds", "articles.txt");
		FeedServer feeds = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : self.toString());
		System.out.println("feed stand-in on 127.0.0.1:" + feeds.port());
	}
}
