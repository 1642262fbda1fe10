package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the appcm ad server (ads.example: get.php, checklist.php, install.php, view.php;
 * downloads.example: webview.php and the ad files). The ads come from data/appcm/ads.txt: each
 * device (secret) is served the ads of a slot (type, timing) in turn. A movie ad plays
 * data/appcm/movie.mp4 and ends on data/appcm/endcard.png; a web ad shows webview.php. The
 * advertised apps of data/appcm/checklist.txt are listed until the device reports them installed.
 * Reports are kept and read back with GET /appcm/log.php?secret=...
 */
public class AdServer implements HttpHandler {

	private static final String FILES = "https://downloads.example/appcm/";

	/** secret/type/timing -> how many ads of that slot the device has been served. */
	private static final Map<String, Integer> served = new HashMap<String, Integer>();
	/** secret -> its reports, in order. */
	private static final Map<String, List<String>> reports = new HashMap<String, List<String>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = params(exchange);
		if (path.equals("/appcm/movie.mp4") || path.equals("/appcm/endcard.png")) {
			File file = StubServer.data(path.substring(1));
			StubServer.send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4",
					Files.readAllBytes(file.toPath()));
		} else if (path.equals("/appcm/webview.php")) {
			String ad = p.containsKey("ad_id") ? "広告 " + p.get("ad_id") : "appcm";
			send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
					+ "<title>" + ad + "</title></head><body style=\"margin:0;background:#fb8c00;color:#212121\">"
					+ "<h1 style=\"text-align:center\">" + ad + "</h1></body></html>");
		} else if (path.equals("/appcm/log.php")) {
			send(exchange, 200, "text/plain; charset=UTF-8", join(reportsOf(p.get("secret")), "\n"));
		} else if (!"POST".equals(exchange.getRequestMethod()) || isEmpty(p.get("app_secret")) || isEmpty(p.get("secret"))) {
			send(exchange, 400, "text/plain", "app_secret and secret are required");
		} else if (path.equals("/appcm/get.php")) {
			send(exchange, 200, "application/json", ad(p.get("secret"), p.get("type"), p.get("timing")));
		} else if (path.equals("/appcm/checklist.php")) {
			List<String> names = new ArrayList<String>();
			for (String name : lines("appcm/checklist.txt")) {
				if (!reportsOf(p.get("secret")).contains("install " + name)) {
					names.add("\"" + name + "\"");
				}
			}
			send(exchange, 200, "application/json", "[" + join(names, ",") + "]");
		} else if (path.equals("/appcm/install.php") && !isEmpty(p.get("scheme"))) {
			report(p.get("secret"), "install " + p.get("scheme"));
			send(exchange, 200, "text/plain", "OK");
		} else if (path.equals("/appcm/view.php") && p.get("ad_id") != null && p.get("duration") != null) {
			report(p.get("secret"), "view ad_id=" + p.get("ad_id") + " action=" + p.get("action") + " duration="
					+ p.get("duration") + " timing=" + p.get("timing") + " kind=" + p.get("kind"));
			send(exchange, 200, "text/plain", "OK");
		} else {
			send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	/** The next ad of the slot for this device, or {} when the slot has none. */
	private static String ad(String secret, String type, String timing) throws IOException {
		List<String[]> slot = new ArrayList<String[]>();
		for (String line : lines("appcm/ads.txt")) {
			String[] ad = line.split("\t");
			if (ad[0].equals(type) && (ad[1].equals("*") || ad[1].equals(timing))) {
				slot.add(ad);
			}
		}
		if (slot.isEmpty()) {
			return "{}";
		}
		String key = secret + "/" + type + "/" + timing;
		int n;
		synchronized (served) {
			n = served.containsKey(key) ? served.get(key) : 0;
			served.put(key, n + 1);
		}
		String[] ad = slot.get(n % slot.size());
		if (ad[3].equals("web")) {
			return "{\"webview\":{\"url\":\"" + FILES + "webview.php?ad_id=" + ad[2] + "\"}}";
		}
		String menu = ad[4].equals("menu") ? ",\"menu_ok\":\"" + ad[5] + "\",\"menu_cancel\":\"" + ad[6] + "\"" : "";
		return "{\"movie\":{\"ad_id\":" + ad[2] + ",\"url\":\"" + FILES + "webview.php?ad_id=" + ad[2]
				+ "\",\"path\":\"" + FILES + "movie.mp4\",\"image\":\"" + FILES + "endcard.png\",\"touch\":\""
				+ ad[4] + "\"" + menu + "}}";
	}

	private static void report(String secret, String line) {
		synchronized (reports) {
			if (!reports.containsKey(secret)) {
				reports.put(secret, new ArrayList<String>());
			}
			reports.get(secret).add(line);
		}
	}

	/** A copy of the device's reports. */
	private static List<String> reportsOf(String secret) {
		synchronized (reports) {
			List<String> list = reports.get(secret);
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}
	}

	/** The query and, for a form post, the body's fields. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = StubServer.fields(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			p.putAll(StubServer.fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		}
		return p;
	}

	/** The data file's lines, less blank lines and # comments. */
	private static List<String> lines(String name) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(StubServer.data(name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String join(List<String> parts, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(sb.length() > 0 ? sep : "").append(part);
		}
		return sb.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		StubServer.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}
}
