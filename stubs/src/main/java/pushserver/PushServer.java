// Stand-in for the push server: answers the app's register/mapping queries on 127.0.0.1 and keeps what it was sent.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
	private static final Pattern UID = Pattern.compile("\"uid\"\\s*:\\s*\"([^\"]*)\"");
	private final HttpServer server;
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Set<String>> mappings = new HashMap<>();

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for TPNSManager.URL: the query follows it directly. */
	public String url() {
		return "http://127.0.0.1:" + getPort() + "/tpns?";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized boolean isRegistered(String udid) {
		return tokens.containsKey(udid);
	}

	public synchronized String tokenOf(String udid) {
		return tokens.get(udid);
	}

	public synchronized Set<String> mappedUids(String udid) {
		return new HashSet<>(mappings.getOrDefault(udid, new HashSet<>()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(pair.substring(0, i), pair.substring(i + 1));
			}
		byte[] body = (answer(q) ? "200 Success." : "400 Bad Request.").getBytes(StandardCharsets.UTF_8);
		// The app judges the answer by the body, so the body always reaches it with HTTP 200.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized boolean answer(Map<String, String> q) {
		String cmd = q.get("cmd"), udid = q.get("udid"), uid = q.get("uid");
		if (cmd == null || isEmpty(q.get("appid")) || isEmpty(udid)) return false;
		switch (cmd) {
		case "client":
			if (isEmpty(q.get("token"))) return false;
			tokens.put(udid, q.get("token"));
			return true;
		case "mapping":
			if (isEmpty(uid)) return false;
			mappings.computeIfAbsent(udid, k -> new HashSet<>()).add(uid);
			return true;
		case "rm_mapping":
			if (isEmpty(uid)) return false;
			mappings.computeIfAbsent(udid, k -> new HashSet<>()).remove(uid);
			return true;
		case "mapsync":
			String map;
			try {
				map = new String(Base64.getDecoder().decode(String.valueOf(q.get("map"))), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return false;
			}
			if (!map.trim().startsWith("[")) return false;
			Set<String> uids = new HashSet<>();
			for (Matcher m = UID.matcher(map); m.find(); ) uids.add(m.group(1));
			mappings.put(udid, uids);
			return true;
		default:
			return false;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
