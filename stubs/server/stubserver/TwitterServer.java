package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for Twitter as twitter4j 4.0.6 calls it (src/test/resources/twitter4j.properties points
 * twitter4j at http://api-host.example/twitter/): OAuth 1 request token, sign-in page that signs
 * one stand-in user in at once, access token, verify_credentials, update_with_media, and the short
 * link of a posted tweet that leads to its page. Signatures are not checked.
 */
public class TwitterServer implements HttpHandler {

	private static final String SCREEN_NAME = "satch_user";
	private static final String USER_ID = "1001";

	private static int sCount;
	/** request token -> callback, then verifier once signed in */
	private static final Map<String, String> CALLBACKS = new HashMap<String, String>();
	private static final Map<String, String> VERIFIERS = new HashMap<String, String>();
	private static final List<String> ACCESS_TOKENS = new ArrayList<String>();
	/** tweet texts; the index + 1 is the tweet id */
	private static final List<String> TWEETS = new ArrayList<String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		synchronized (TwitterServer.class) {
			handleLocked(exchange);
		}
	}

	private void handleLocked(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Matcher status = Pattern.compile("/([^/]+)/status/(\\d+).*").matcher(path);
		if (path.equals("/twitter/oauth/request_token")) {
			String token = "rt" + (++sCount);
			CALLBACKS.put(token, oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob");
			text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=rs" + sCount + "&oauth_callback_confirmed=true");
		} else if (path.equals("/twitter/oauth/authorize")) {
			String token = StubServer.fields(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			if (!CALLBACKS.containsKey(token)) {
				text(exchange, 401, "unknown request token");
				return;
			}
			String verifier = "v" + (++sCount);
			VERIFIERS.put(token, verifier);
			exchange.getResponseHeaders().set("Location", CALLBACKS.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			StubServer.send(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("/twitter/oauth/access_token")) {
			oauth.putAll(StubServer.fields(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
			String token = oauth.get("oauth_token");
			String verifier = VERIFIERS.remove(token);
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				text(exchange, 401, "bad verifier");
				return;
			}
			CALLBACKS.remove(token);
			String access = USER_ID + "-at" + (++sCount);
			ACCESS_TOKENS.add(access);
			text(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=as" + sCount + "&user_id=" + USER_ID
					+ "&screen_name=" + SCREEN_NAME);
		} else if (!path.startsWith("/twitter/1.1/") && !path.startsWith("/twitter/t/") && !status.matches()) {
			text(exchange, 404, "no such page");
		} else if (path.startsWith("/twitter/1.1/") && !ACCESS_TOKENS.contains(oauth.get("oauth_token"))) {
			json(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/twitter/1.1/account/verify_credentials.json")) {
			json(exchange, 200, user());
		} else if (path.equals("/twitter/1.1/statuses/update_with_media.json")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			Matcher text = Pattern.compile("name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
			if (!text.find() || !body.contains("name=\"media[]\"")) {
				json(exchange, 400, "{\"errors\":[{\"code\":44,\"message\":\"status and media[] required\"}]}");
				return;
			}
			TWEETS.add(text.group(1));
			int id = TWEETS.size();
			String link = host + "/twitter/t/" + id;
			json(exchange, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":\"Fri Mar 04 10:00:00 +0000 2016\","
					+ "\"text\":\"" + escape(text.group(1)) + " " + link + "\",\"user\":" + user() + "}");
		} else if (path.startsWith("/twitter/t/")) {
			exchange.getResponseHeaders().set("Location", host + "/" + SCREEN_NAME + "/status/" + path.substring(11) + "/photo/1");
			StubServer.send(exchange, 302, "text/plain", new byte[0]);
		} else if (status.matches() && Integer.parseInt(status.group(2)) <= TWEETS.size()) {
			String tweet = TWEETS.get(Integer.parseInt(status.group(2)) - 1);
			StubServer.send(exchange, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body><p>@" + status.group(1)
					+ "</p><p>" + tweet.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>").getBytes("UTF-8"));
		} else {
			text(exchange, 404, "no such tweet");
		}
	}

	private static String user() {
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"SATCH\",\"screen_name\":\"" + SCREEN_NAME
				+ "\",\"created_at\":\"Fri Mar 04 10:00:00 +0000 2016\"}";
	}

	private static Map<String, String> oauthHeader(String header) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				map.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return map;
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static void text(HttpExchange exchange, int status, String body) throws IOException {
		StubServer.send(exchange, status, "text/plain; charset=UTF-8", body.getBytes("UTF-8"));
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		StubServer.send(exchange, status, "application/json; charset=UTF-8", body.getBytes("UTF-8"));
	}
}
