package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the app's own servers (content.app-host.example, banner.app-host.example,
 * viewer-host.example, viewer-help.example, api-host.example): update.json, the notice RSS, the
 * banner API by prefecture with its images, the push registration (it keeps what it receives) and
 * the pages the screens open. Answers come from stubs/server/data/top. Paths of the Twitter
 * stand-in on api-host.example go to TwitterServer.
 */
public class AppServer implements HttpHandler {

	/** Push registrations received, by device UUID: token and whether notices are wanted. */
	private static final Map<String, String[]> REGISTRATIONS = new LinkedHashMap<String, String[]>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/twitter/") || path.matches("/[^/]+/status/\\d+.*")) {
			new TwitterServer().handle(exchange);
		} else if (path.equals("/update.json")) {
			sendFile(exchange, StubServer.data("top/update.json"), "application/json");
		} else if (path.equals("/sp/news/rss.xml")) {
			sendFile(exchange, StubServer.data("top/news.xml"), "application/rss+xml; charset=UTF-8");
		} else if (path.equals("/pref_banner/api/get_banner_info.php")) {
			banners(exchange, host);
		} else if (path.startsWith("/pref_banner/images/")) {
			sendFile(exchange, StubServer.data("top/banner/" + new File(path).getName()), "image/png");
		} else if (path.equals("/push/api/regist_android.php")) {
			push(exchange);
		} else {
			sendFile(exchange, StubServer.data("top/site/" + host + path), "text/html; charset=UTF-8");
		}
	}

	/** {"duration":ms,"banner":[{"image":url,"url":url}]}: the banners of the prefecture ?pref=1..47. */
	private static void banners(HttpExchange exchange, String host) throws IOException {
		String pref = StubServer.fields(exchange.getRequestURI().getRawQuery()).get("pref");
		List<String> lines = Files.readAllLines(StubServer.data("top/banners.txt").toPath(), java.nio.charset.StandardCharsets.UTF_8);
		StringBuilder json = new StringBuilder();
		String duration = null;
		for (String line : lines) {
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			if (duration == null) {
				duration = line.trim();
				json.append("{\"duration\":").append(duration).append(",\"banner\":[");
				continue;
			}
			String[] cols = line.split("\t");
			boolean match = cols[0].equals("*");
			for (String p : cols[0].split(",")) {
				match |= p.equals(pref);
			}
			if (match) {
				if (json.charAt(json.length() - 1) != '[') {
					json.append(',');
				}
				json.append("{\"image\":\"http://").append(host).append("/pref_banner/images/").append(cols[1])
						.append("\",\"url\":\"").append(cols[2]).append("\"}");
			}
		}
		json.append("]}");
		StubServer.send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
	}

	/** POST token, uuid, enabled (0/1) registers a device; GET lists the registrations, one a line. */
	private static void push(HttpExchange exchange) throws IOException {
		StringBuilder answer = new StringBuilder();
		synchronized (REGISTRATIONS) {
			if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> form = StubServer.fields(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				String uuid = form.get("uuid");
				String token = form.get("token");
				String enabled = form.get("enabled");
				if (uuid == null || token == null || !("0".equals(enabled) || "1".equals(enabled))) {
					StubServer.send(exchange, 400, "application/json", "{\"result\":\"ng\"}".getBytes("UTF-8"));
					return;
				}
				REGISTRATIONS.put(uuid, new String[] { token, enabled });
				answer.append("{\"result\":\"ok\"}");
			} else {
				for (Map.Entry<String, String[]> entry : REGISTRATIONS.entrySet()) {
					answer.append(entry.getKey()).append(' ').append(entry.getValue()[0]).append(' ')
							.append(entry.getValue()[1]).append('\n');
				}
			}
		}
		StubServer.send(exchange, 200, "text/plain; charset=UTF-8", answer.toString().getBytes("UTF-8"));
	}

	static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (!file.isFile() || file.getPath().contains("..")) {
			StubServer.send(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
			return;
		}
		StubServer.send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
	}

}
