/*
 * Answers the app's HTTP calls with data built here: JSON for the banner, offer, update, push and
 * config paths from its tables and public switches, PNGs drawn from each path's hash and cached,
 * and 48 KB bodies for known package names with Range support. It records every request URI, and
 * keeps the query of each activation call separately.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the ad SDK's server (HOST, the addresses of assets/url.properties) and for the
 * SDK's activation address (www.baidu.com/json/ad_activate.jsp). Paths:
 * /ads/banner.jsp (u1) and /ads/offers.jsp (u2): {"adVer":{"adVer","adVer2"},"adContent":[..]};
 * /ads/update.jsp (u3): {"versionCode","softVer","memo","softUrl"};
 * /ads/push.jsp (u4): {"pushAds":[PushAdInfo keys]}; /ads/config.jsp (u5): {"showAd","openType"};
 * /logo/NAME.png, /pic/NAME.png: PNGs drawn here; /apk/PKG.apk: small bodies, Range honoured.
 * Tests may change the public fields.
 */
public final class AdsStandIn implements HttpHandler {

	public static final String HOST = "ads.stand-in.example";
	static final String BASE = "http://" + HOST;
	static final String UPDATE_APK = "com.evroren.beautifulphotodesigner";
	static final int APK_SIZE = 48 * 1024;

	// {adId, package, title, caption/memo, points}
	static final String[][] BANNER = {
			{"101", "com.standin.weather", "天气助手", "每天准时播报天气", "5"},
			{"102", "com.standin.ledger", "随手记账", "记账从未如此简单", "5"},
			{"103", "com.standin.torch", "口袋手电", "一键点亮黑夜", "5"}};
	static final String[][] OFFERS = {
			{"201", "com.standin.words", "单词卡片", "每天背十个单词", "20"},
			{"202", "com.standin.chess", "象棋残局", "经典残局闯关", "15"},
			{"203", "com.standin.notes", "便签本", "随时记下灵感", "10"},
			{"204", "com.standin.alarm", "音乐闹钟", "听着音乐起床", "5"}};
	static final String[][] PUSH = {
			{"301", "com.standin.match", "开心消消乐", "轻松消除，快乐无限", "0"},
			{"302", "com.standin.gallery", "相册管家", "照片整理好帮手", "0"},
			{"303", "com.standin.wifi", "WiFi助手", "一键连上免费WiFi", "0"}};

	public volatile boolean showAd = true;
	public volatile int openType = 0;
	public volatile int updateVersionCode = 2;
	/** true: u1 and u2 answer an empty adContent. */
	public volatile boolean emptyAds = false;
	/** Every request URI, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** Query strings of the calls to the activation address (type=1&adId=.. / type=2&pushId=..). */
	public final List<String> activations = new CopyOnWriteArrayList<>();
	/** Set: an apk asked for from its start sends half its body, waits for the latch, then breaks off. */
	public volatile CountDownLatch apkCut;

	private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	public AdsStandIn() {
		System.setProperty("java.awt.headless", "true");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		requests.add(uri.toString());
		String json = null;
		switch (path) {
		case "/json/ad_activate.jsp":
			activations.add(uri.getRawQuery());
			StandInServer.send(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
			return;
		case "/ads/banner.jsp":
			json = ads(BANNER, 3, 0);
			break;
		case "/ads/offers.jsp":
			json = ads(OFFERS, 0, 5);
			break;
		case "/ads/update.jsp":
			json = String.format("{\"versionCode\":%d,\"softVer\":\"%d.0\",\"memo\":\"1.新增多款相框\\n2.修复已知问题\",\"softUrl\":\"%s/apk/%s.apk\"}",
					updateVersionCode, updateVersionCode, BASE, UPDATE_APK);
			break;
		case "/ads/push.jsp":
			json = push();
			break;
		case "/ads/config.jsp":
			json = "{\"showAd\":" + showAd + ",\"openType\":" + openType + "}";
			break;
		}
		if (json != null) {
			StandInServer.send(exchange, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
		} else if (path.matches("/(logo|pic)/[\\w.]+\\.png")) {
			StandInServer.send(exchange, 200, "image/png", pngs.computeIfAbsent(path, AdsStandIn::png));
		} else if (path.startsWith("/apk/") && path.endsWith(".apk") && known(path.substring(5, path.length() - 4))) {
			apk(exchange, apkBody(path.substring(5, path.length() - 4)));
		} else {
			StandInServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	private String ads(String[][] list, int adVer, int adVer2) {
		StringBuilder sb = new StringBuilder("{\"adVer\":{\"adVer\":" + adVer + ",\"adVer2\":" + adVer2 + "},\"adContent\":[");
		for (int i = 0; !emptyAds && i < list.length; i++) {
			String[] a = list[i];
			sb.append(i > 0 ? "," : "").append(String.format("{\"adId\":\"%s\",\"logo\":\"%s/logo/%s.png\",\"caption\":\"%s\",\"title\":\"%s\","
					+ "\"link\":\"%s/apk/%s.apk\",\"memo\":\"%s\",\"point\":%s,\"netType\":0,\"appPackage\":\"%s\",\"message\":\"安装%s，获得%s积分\"}",
					a[0], BASE, a[1], a[3], a[2], BASE, a[1], a[3], a[4], a[1], a[2], a[4]));
		}
		return sb.append("]}").toString();
	}

	private static String push() {
		StringBuilder sb = new StringBuilder("{\"pushAds\":[");
		for (int i = 0; i < PUSH.length; i++) {
			String[] a = PUSH[i];
			sb.append(i > 0 ? "," : "").append(String.format("{\"id\":%d,\"pushId\":%s,\"title\":\"%s\",\"countLink\":\"%s/apk/%s.apk\","
					+ "\"picture\":\"%s/logo/%s.png\",\"pushTime\":\"2024-01-0%d 08:00\",\"appPackage\":\"%s\",\"memo\":\"%s\","
					+ "\"voice\":false,\"openType\":0,\"appName\":\"%s\",\"appVer\":\"1.0\",\"size\":\"48KB\","
					+ "\"showDetail\":\"%s，免费下载。\",\"showPicture\":\"%s/pic/%s_1.png\",\"showPicture2\":\"%s/pic/%s_2.png\"}",
					i + 1, a[0], a[2], BASE, a[1], BASE, a[1], i + 1, a[1], a[3], a[2], a[3], BASE, a[1], BASE, a[1]));
		}
		return sb.append("]}").toString();
	}

	static boolean known(String pkg) {
		if (pkg.equals(UPDATE_APK)) {
			return true;
		}
		for (String[][] list : Arrays.asList(BANNER, OFFERS, PUSH)) {
			for (String[] a : list) {
				if (a[1].equals(pkg)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The same bytes for a package every time, so a resumed download joins up. */
	static byte[] apkBody(String pkg) {
		byte[] body = new byte[APK_SIZE];
		int seed = pkg.hashCode();
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31 + seed);
		}
		body[0] = 'P';
		body[1] = 'K';
		return body;
	}

	/** Whole body (200), or from N on (206) for "Range: bytes=N-". */
	private void apk(HttpExchange exchange, byte[] body) throws IOException {
		String type = "application/vnd.android.package-archive";
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		CountDownLatch cut = apkCut;
		if (cut != null && range == null) {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			try {
				cut.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			throw new IOException("cut off");
		}
		if (range == null || !range.matches("bytes=\\d+-")) {
			StandInServer.send(exchange, 200, type, body);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from >= body.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			StandInServer.send(exchange, 416, type, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		StandInServer.send(exchange, 206, type, Arrays.copyOfRange(body, from, body.length));
	}

	/** A logo (72x72) or a picture (240x160) in a colour taken from its name. */
	static byte[] png(String path) {
		boolean logo = path.startsWith("/logo/");
		int w = logo ? 72 : 240, h = logo ? 72 : 160;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() | 0xff000000, true));
		g.fillRoundRect(0, 0, w, h, 16, 16);
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		return StandInServer.png(image);
	}
}
