package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the palm-AR market's servers.
 * - login.php: a sign-in service, here a plain stand-in that grants a session to any uid that
 *   deciphers to an account (the app enciphers it: AES-128/CBC, Base64 of IV and cipher text).
 * - market_info.php, dl_info.php, dl_complete.php, billingsend.php and the content images: the
 *   catalogue server, answering from data/tenorin/catalogue.xml and the downloads reported by each
 *   account; an unknown session answers errcode 7 (expired).
 * - billing.php: the billing server, which answers unpaid (errcode 5).
 * - rorequest.php: the licence server, which always refuses (errcode 5).
 * Replies are XML read by tag name; errcode 0 ok, 2 maintenance, 5 payment error, 7 session expired.
 */
public class ShopServer implements HttpHandler {

	/** Set by tests: every call but the images answers errcode 2 (maintenance). */
	public static volatile boolean maintenance;

	private static final int OK = 0;
	private static final int CERTIFICATION_ERROR = 1;
	private static final int MAINTENANCE = 2;
	private static final int SYSTEM_ERROR = 4;
	private static final int PAYMENT_ERROR = 5;
	private static final int SESSION_EXPIRED = 7;

	/** session id -> account (the deciphered uid) */
	private static final Map<String, String> sSessions = new HashMap<String, String>();

	/** account -> (content id -> download date) */
	private static final Map<String, Map<String, String>> sDownloads = new HashMap<String, Map<String, String>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange);
		if (path.contains("/contents/")) {
			image(exchange, path.substring(path.indexOf("/contents/") + "/contents/".length()));
		} else if (maintenance) {
			reply(exchange, MAINTENANCE, "");
		} else if (path.endsWith("/login.php")) {
			login(exchange, form);
		} else if (path.endsWith("/rorequest.php")) {
			reply(exchange, PAYMENT_ERROR, "");
		} else {
			String account;
			synchronized (sSessions) {
				account = sSessions.get(form.get("sid"));
			}
			if (account == null) {
				reply(exchange, SESSION_EXPIRED, "");
			} else if (path.endsWith("/market_info.php")) {
				reply(exchange, OK, catalogue(account, form.get("cid"), false));
			} else if (path.endsWith("/dl_info.php")) {
				reply(exchange, OK, catalogue(account, "all", true));
			} else if (path.endsWith("/dl_complete.php")) {
				downloadComplete(exchange, account, form.get("cid"));
			} else if (path.endsWith("/billing.php")) {
				reply(exchange, PAYMENT_ERROR, "");
			} else if (path.endsWith("/billingsend.php")) {
				reply(exchange, OK, "");
			} else {
				StubServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			}
		}
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		String account = account(form.get("uid"));
		if (account == null || account.length() == 0) {
			reply(exchange, CERTIFICATION_ERROR, "");
			return;
		}
		String sid = UUID.randomUUID().toString();
		synchronized (sSessions) {
			sSessions.put(sid, account);
		}
		reply(exchange, OK, "<sid>" + sid + "</sid>");
	}

	/** The account that a uid enciphers, with the app's key (its seed's SHA-256, first 16 bytes); null if none. */
	private static String account(String uid) {
		try {
			byte[] in = Base64.getDecoder().decode(uid);
			byte[] key = MessageDigest.getInstance("SHA-256").digest("com.lanretix.ar.tenorin.account".getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private void downloadComplete(HttpExchange exchange, String account, String cid) throws IOException {
		if (cid == null || catalogue(account, cid, false).length() == 0) {
			reply(exchange, SYSTEM_ERROR, "");
			return;
		}
		String date = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		synchronized (sDownloads) {
			Map<String, String> downloads = sDownloads.get(account);
			if (downloads == null) {
				downloads = new LinkedHashMap<String, String>();
				sDownloads.put(account, downloads);
			}
			downloads.put(cid, date);
		}
		reply(exchange, OK, "");
	}

	/**
	 * The catalogue's cinfo blocks for cid ("all" or one id), each with the account's download date
	 * when it downloaded that item; onlyDownloaded keeps the downloaded ones alone.
	 */
	private String catalogue(String account, String cid, boolean onlyDownloaded) throws IOException {
		String data = new String(Files.readAllBytes(StubServer.data("tenorin/catalogue.xml").toPath()), "UTF-8");
		Map<String, String> downloads;
		synchronized (sDownloads) {
			downloads = sDownloads.containsKey(account)
					? new HashMap<String, String>(sDownloads.get(account)) : new HashMap<String, String>();
		}
		StringBuilder out = new StringBuilder();
		Matcher block = Pattern.compile("<cinfo>(.*?)</cinfo>", Pattern.DOTALL).matcher(data);
		while (block.find()) {
			Matcher id = Pattern.compile("<cid>(.*?)</cid>").matcher(block.group(1));
			String itemId = id.find() ? id.group(1) : "";
			String date = downloads.get(itemId);
			if ((cid == null || "all".equals(cid) || cid.equals(itemId)) && (!onlyDownloaded || date != null)) {
				out.append("<cinfo>").append(block.group(1));
				if (date != null) {
					out.append("<dldate>").append(date).append("</dldate>");
				}
				out.append("</cinfo>\n");
			}
		}
		return out.toString();
	}

	private void image(HttpExchange exchange, String relativePath) throws IOException {
		File file = StubServer.data("tenorin/contents/" + relativePath);
		if (relativePath.contains("..") || !file.isFile() || !relativePath.endsWith(".png")) {
			StubServer.send(exchange, 404, "text/plain", ("not found: " + relativePath).getBytes("UTF-8"));
		} else {
			StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		}
	}

	private static void reply(HttpExchange exchange, int errcode, String body) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><errcode>" + errcode
				+ "</errcode>\n" + body + "</response>\n";
		StubServer.send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes("UTF-8"));
	}

	/** The form fields of a POST body (or of the query). */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		return StubServer.fields(body.length > 0 ? new String(body, "UTF-8") : exchange.getRequestURI().getRawQuery());
	}
}
