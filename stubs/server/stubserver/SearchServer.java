package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the image search server (SIRE) and the viewer's content host. POST .../api/search
 * with a JPEG body: the image is compared with the images listed in data/viewer/search/targets.txt
 * and the closest one, when close enough, is answered with what is listed for it: a file beside
 * the images (a stored answer, sent as it is), or else a SearchResult XML whose web url is the page
 * listed; otherwise an empty SearchResult (not found). GET .../api/getCryptAccount
 * gives this server run's account id (a sign-in service: plain stand-in). Any other GET serves the
 * file of that path from data/viewer/ (content zips and pages).
 */
public class SearchServer implements HttpHandler {

	/** Side of the grey thumbnails that are compared. */
	private static final int SIDE = 16;

	/** Lowest score (0..100) that counts as a match. */
	private static final int THRESHOLD = 90;

	private static final String ACCOUNT_ID = UUID.randomUUID().toString();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/api/search") && "POST".equals(exchange.getRequestMethod())) {
			search(exchange);
		} else if (path.endsWith("/api/getCryptAccount")) {
			StubServer.send(exchange, 200, "text/plain", ACCOUNT_ID.getBytes("UTF-8"));
		} else {
			File file = StubServer.data("viewer" + path);
			if (path.contains("..") || !file.isFile()) {
				StubServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			} else {
				StubServer.send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
			}
		}
	}

	private void search(HttpExchange exchange) throws IOException {
		BufferedImage query = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
		if (query == null) {
			StubServer.send(exchange, 400, "text/plain", "no image".getBytes("UTF-8"));
			return;
		}
		int[] queryGrey = grey(query);
		int bestScore = -1;
		String bestAnswer = null;
		for (String line : Files.readAllLines(StubServer.data("viewer/search/targets.txt").toPath())) {
			String[] target = line.trim().split("\\s+");
			if (target.length < 2 || target[0].startsWith("#")) {
				continue;
			}
			BufferedImage image = ImageIO.read(StubServer.data("viewer/search/" + target[0]));
			int score = score(queryGrey, grey(image));
			if (score > bestScore) {
				bestScore = score;
				bestAnswer = target[1];
			}
		}
		if (bestScore >= THRESHOLD && !bestAnswer.contains("://")) {
			File stored = StubServer.data("viewer/search/" + bestAnswer);
			StubServer.send(exchange, 200, contentType(bestAnswer), Files.readAllBytes(stored.toPath()));
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SearchResult>");
		if (bestAnswer != null && bestScore >= THRESHOLD) {
			xml.append("<result><score>").append(bestScore).append("</score><arcontent>false</arcontent>")
					.append("<userdata><sire><web><url>").append(escape(bestAnswer))
					.append("</url></web></sire></userdata></result>");
		}
		xml.append("</SearchResult>\n");
		StubServer.send(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}

	/** The image scaled to SIDE x SIDE, as grey levels. */
	private static int[] grey(BufferedImage image) {
		BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, SIDE, SIDE, null);
		g.dispose();
		int[] grey = new int[SIDE * SIDE];
		for (int i = 0; i < grey.length; i++) {
			int rgb = small.getRGB(i % SIDE, i / SIDE);
			grey[i] = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
		}
		return grey;
	}

	/** 100 for the same grey levels, 0 for the largest possible mean difference. */
	private static int score(int[] a, int[] b) {
		long diff = 0;
		for (int i = 0; i < a.length; i++) {
			diff += Math.abs(a[i] - b[i]);
		}
		return (int) (100 - diff * 100 / (255L * a.length));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String contentType(String path) {
		if (path.endsWith(".zip")) {
			return "application/zip";
		} else if (path.endsWith(".html")) {
			return "text/html; charset=UTF-8";
		} else if (path.endsWith(".mp4")) {
			return "video/mp4";
		} else if (path.endsWith(".xml")) {
			return "text/xml; charset=UTF-8";
		} else if (path.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		}
		return "application/octet-stream";
	}
}
