package kioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.elvevio.android.kickitout.webservice.BaseCsvWebservice;
import de.elvevio.android.tools.RGB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the game's server, which is not part of this project. A small HTTP server on a
 * loopback port that answers the client's calls (POST f=&lt;call&gt; plus parameters at /kio/csv,
 * answer as lines in the format the webservice classes define) from a game state kept in memory
 * ({@link World}), and the image requests of ImageDownloader at /kio/img with a small solid PNG
 * in the colour the request names. Every answer carries the Timestamp header.
 * <p>
 * In-process: {@code KioServer.start(0)}; alone: {@code java -cp ... kioserver.KioServer [port]}.
 */
public class KioServer {
	static final char SEPARATOR = BaseCsvWebservice.SEPARATOR;

	private final HttpServer http;
	private final long seed;
	private World world;
	private final Map<String, Object> handlers = new LinkedHashMap<>();

	private KioServer(int port) throws IOException {
		seed = port;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/kio/csv", this::csv);
		http.createContext("/kio/img", this::img);
		http.start();
	}

	/** starts the server on that loopback port (0 = a free one) with a new world */
	public static KioServer start(int port) {
		try {
			return new KioServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the server stand-in on port " + port, e);
		}
	}

	/**
	 * For tests that share one JVM: the client keeps the first server URL it reads, so the
	 * stand-in is started on the port of kio.server.url when that is set, else on a free one,
	 * and kio.server.url then names it.
	 */
	public static KioServer startForTests() {
		String url = System.getProperty("kio.server.url");
		KioServer server = start(url == null ? 0 : URI.create(url).getPort());
		System.setProperty("kio.server.url", server.getBaseUrl());
		return server;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/kio/csv";
	}

	/**
	 * The game state, made at the first call: it reads the game's Settings, which fix the
	 * client's server URL when loaded, so that is left until the client is pointed here.
	 */
	public synchronized World getWorld() {
		if (world == null) {
			world = new World(seed);
			for (Object calls : new Object[] { new TeamCalls(world), new GameCalls(world), new MarketCalls(world) })
				for (Method m : calls.getClass().getDeclaredMethods())
					if (Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Req.class)
						handlers.put(m.getName(), calls);
		}
		return world;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		KioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("kio.server.url=" + server.getBaseUrl());
	}

	private void csv(HttpExchange ex) throws IOException {
		Req req = new Req(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String call = req.s("f");
		World world = getWorld();
		Object calls = handlers.get(call);
		int code = 200;
		StringBuilder body = new StringBuilder();
		if (calls == null) {
			code = 404;
		} else {
			try {
				Object answer;
				synchronized (world) {
					world.tick();
					answer = calls.getClass().getDeclaredMethod(call, Req.class).invoke(calls, req);
				}
				if (answer instanceof Collection)
					for (Object line : (Collection<?>) answer)
						body.append(line).append('\n');
				else if (answer != null)
					body.append(answer).append('\n');
			} catch (InvocationTargetException e) {
				code = e.getCause() instanceof Forbidden ? 403 : 500;
				if (code == 500)
					e.getCause().printStackTrace();
			} catch (ReflectiveOperationException e) {
				code = 500;
			}
		}
		send(ex, code, "text/plain; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Timestamp", Long.toString(getWorld().now()));
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** emblems in the team's first colour; other images in a colour derived from what they show */
	private void img(HttpExchange ex) throws IOException {
		Req req = new Req(ex.getRequestURI().getRawQuery());
		RGB rgb;
		String color = req.s("color1");
		if (color.isEmpty()) {
			int h = ex.getRequestURI().getRawQuery() == null ? 0 : ex.getRequestURI().getRawQuery().hashCode();
			rgb = new RGB(64 + (h & 0x7f), 64 + (h >> 8 & 0x7f), 64 + (h >> 16 & 0x7f));
		} else {
			try {
				rgb = new RGB(color);
			} catch (NumberFormatException e) {
				rgb = new RGB(null);
			}
		}
		int size = "medium".equals(req.s("size")) ? 64 : 32;
		send(ex, 200, "image/png", png(size, rgb));
	}

	/** a solid size x size RGB PNG */
	static byte[] png(int size, RGB c) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(c.red);
					z.write(c.green);
					z.write(c.blue);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
				.put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** an unknown login token */
	static class Forbidden extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** the parameters of a call */
	static class Req extends Row {
		private static final long serialVersionUID = 1L;

		Req(String form) {
			if (form == null)
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		String token() {
			return s(BaseCsvWebservice.TOKEN);
		}
	}
}
