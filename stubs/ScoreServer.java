/*
 * Stand-in for the game's high-score server (ScoreSubmitter.SERVER_URL), which can't be had.
 * Run with the JDK alone: java stubs/ScoreServer.java [port]  (default 8089), and start the game
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port> so that its requests come here.
 *
 * The protocol, as ScoreSubmitter speaks it (GET, values URL-encoded):
 *   ?c=<gamecode>&g=<gamename>&x=<checksum of "gamecode=<gamecode>">  -> a new identifier
 *   ?c=<gamecode>&i=<identifier>&x=<checksum of "<name>=<value>">&<id>=<value>  -> OK
 * Anything wrong gets an empty body or ERROR. Each submission is kept and printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScoreServer {
	static final String[][] NAMES = {{"n", "nick"}, {"s", "score"}, {"l", "level"}, {"r", "registration"}, {"u", "descriptionuser"}, {"y", "descriptionsystem"}};
	static final Map<String, Map<String, String>> submissions = new HashMap<>();
	static int lastId = 0;

	/** From the last character to the first: running sum of the set bits of each low byte, its last digit appended. */
	static String checksum(String text) {
		StringBuilder digits = new StringBuilder();
		int sum = 0;
		for (int i = text.length() - 1; i >= 0; i--) {
			sum += Integer.bitCount(text.charAt(i) & 0xff);
			digits.append(sum % 10);
		}
		return digits.toString();
	}

	static synchronized String answer(Map<String, String> q) {
		String code = q.get("c"), id = q.get("i"), sum = q.get("x");
		if (code == null || sum == null) {
			return "";
		}
		if (id == null) {
			if (q.get("g") == null || !sum.equals(checksum("gamecode=" + code))) {
				return "";
			}
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("gamecode", code);
			entry.put("gamename", q.get("g"));
			id = "" + (++lastId);
			submissions.put(id, entry);
			System.out.println("submission " + id + ": " + entry);
			return id;
		}
		Map<String, String> entry = submissions.get(id);
		if (entry == null || !code.equals(entry.get("gamecode"))) {
			return "ERROR";
		}
		for (String[] name : NAMES) {
			String value = q.get(name[0]);
			if (value != null && sum.equals(checksum(name[1] + "=" + value))) {
				entry.put(name[1], value);
				System.out.println("submission " + id + ": " + entry);
				return "OK";
			}
		}
		return "ERROR";
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		byte[] body = answer(q).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score server on port " + port);
	}
}
