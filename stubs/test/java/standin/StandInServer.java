package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's servers: the frames server (client.frames.example) and the ad server.
 * One in-process HTTP server on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort send every
 * request of the app to it, and it answers by the host of the absolute request URI.
 */
public final class StandInServer {

	private final HttpServer server;
	public final FramesStandIn frames = new FramesStandIn();
	public final AdsStandIn ads = new AdsStandIn();

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				URI uri = exchange.getRequestURI();
				String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
				if (host != null && host.startsWith(FramesStandIn.HOST)) {
					frames.handle(exchange);
				} else {
					ads.handle(exchange);
				}
			} catch (RuntimeException | Error e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** Starts the server and points the JVM's HTTP proxy setting at it. */
	public static StandInServer start() throws IOException {
		StandInServer standIn = new StandInServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		return standIn;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static byte[] png(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
