package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the frames server (client.frames.example): the paged frame list of frame_list.jsp
 * and the frame pictures and thumbnails it lists, drawn here as PNGs with a transparent window.
 * Catalogue: type 1 (hot) ids 1101..1120, most downloaded first; type 2 (new) ids 1201..1220,
 * newest first.
 */
public final class FramesStandIn implements HttpHandler {

	public static final String HOST = "client.frames.example";
	static final int PER_TYPE = 20;
	private static final String BASE = "http://" + HOST + "/upload/frame/";

	private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	/** When set, frame_list.jsp answers this body instead (a broken answer for a test). */
	public volatile String answer;
	/** When set, the thumbnails are not found. */
	public volatile boolean noThumbnails;

	public FramesStandIn() {
		System.setProperty("java.awt.headless", "true");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "image/png";
		byte[] body = null;
		if (path.equals("/json/frame/frame_list.jsp")) {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String json = answer != null ? answer : list(Integer.parseInt(q.get("type")), Integer.parseInt(q.get("p")),
					Integer.parseInt(q.get("size")));
			if (json != null) {
				type = "application/json; charset=UTF-8";
				body = json.getBytes("UTF-8");
			}
		} else if (path.startsWith("/upload/frame/") && path.endsWith(".png")) {
			String name = path.substring("/upload/frame/".length(), path.length() - 4);
			boolean small = name.endsWith("_s");
			String id = small ? name.substring(0, name.length() - 2) : name;
			if (id.matches("\\d{4}") && known(Integer.parseInt(id)) && !(small && noThumbnails)) {
				body = picture(Integer.parseInt(id), small);
			}
		}
		if (body == null) {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		} else {
			StandInServer.send(exchange, 200, type, body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return q;
	}

	/** Ids are 1000 + type * 100 + n, n from 1 to PER_TYPE. */
	static boolean known(int id) {
		int type = id / 100 - 10, n = id % 100;
		return (type == 1 || type == 2) && n >= 1 && n <= PER_TYPE;
	}

	/** Page p (from 1) of `size` frames of the type, or null for an unknown type. */
	String list(int type, int p, int size) {
		if (type != 1 && type != 2) {
			return null;
		}
		int first = 1000 + type * 100 + 1;
		StringBuilder sb = new StringBuilder("{\"thisId\":").append(first + PER_TYPE - 1)
				.append(",\"newsCount\":").append(PER_TYPE).append(",\"list\":[");
		int from = Math.max(0, (p - 1) * size);
		for (int i = from; p >= 1 && i < Math.min(PER_TYPE, from + size); i++) {
			int id = first + i;
			if (i > from) {
				sb.append(',');
			}
			// hot: download counts fall down the list; new: add dates fall down the list
			int down = type == 1 ? 980 - i * 37 : 60 - i * 2;
			String addTime = String.format("2012-%02d-%02d 10:%02d:00", type == 1 ? 3 : 6, 28 - i, i);
			sb.append("{\"id\":").append(id)
					.append(",\"name\":\"").append(type == 1 ? "hot" : "new").append(i + 1)
					.append("\",\"addTime\":\"").append(addTime)
					.append("\",\"size\":\"").append((picture(id, false).length + 1023) / 1024).append("KB")
					.append("\",\"down\":").append(down)
					.append(",\"smallPicture\":\"").append(BASE).append(id).append("_s.png")
					.append("\",\"picture\":\"").append(BASE).append(id).append(".png\"}");
		}
		return sb.append("]}").toString();
	}

	/** The frame picture (320x400) or its thumbnail (80x100), drawn once and kept. */
	byte[] picture(int id, boolean small) {
		return pictures.computeIfAbsent(id + (small ? "_s" : ""), k -> draw(id, small ? 4 : 1));
	}

	/**
	 * An opaque border in the frame's own colour with stripes, around a transparent window: an
	 * ellipse for even ids, a rectangle for odd ones.
	 */
	private static byte[] draw(int id, int shrink) {
		int w = 320 / shrink, h = 400 / shrink, border = 40 / shrink;
		float hue = (id % 100) * 0.13f + (id / 100 % 10) * 0.5f;
		int base = java.awt.Color.HSBtoRGB(hue, 0.6f, 0.85f) & 0xffffff;
		int dark = java.awt.Color.HSBtoRGB(hue, 0.8f, 0.5f) & 0xffffff;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		double cx = w / 2.0, cy = h / 2.0, rx = cx - border, ry = cy - border;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean window;
				if (id % 2 == 0) {
					double dx = (x + 0.5 - cx) / rx, dy = (y + 0.5 - cy) / ry;
					window = dx * dx + dy * dy < 1;
				} else {
					window = x >= border && x < w - border && y >= border && y < h - border;
				}
				if (!window) {
					int rgb = ((x + y) * shrink / 12) % 2 == 0 ? base : dark;
					img.setRGB(x, y, 0xff000000 | rgb);
				}
			}
		}
		return StandInServer.png(img);
	}
}
