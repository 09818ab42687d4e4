package com.dravarel.SimpleRssDownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** Serves feeds and enclosures on 127.0.0.1; a path with or without a trailing slash is the same. */
class FeedServer {
	final HttpServer server;
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Paths whose body stops after its first kilobyte until this latch opens. */
	final Map<String, CountDownLatch> stalled = new ConcurrentHashMap<>();

	FeedServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().replaceAll("/$", "");
			byte[] body = files.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				CountDownLatch latch = stalled.get(path);
				int head = latch == null ? 0 : 1024;
				out.write(body, 0, head);
				out.flush();
				if (latch != null) latch.await();
				out.write(body, head, body.length - head);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String put(String path, String text) {
		files.put(path, text.getBytes(StandardCharsets.UTF_8));
		return url(path);
	}

	/** An enclosure of the given size whose bytes depend on its path. */
	byte[] putBytes(String path, int size) {
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++) body[i] = (byte) (i * 31 + path.length());
		files.put(path, body);
		return body;
	}

	/** An RSS feed; each item is {title or null, pubDate or null, enclosure path or null, link or null}. */
	String putFeed(String path, String title, String[]... items) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n<title>")
				.append(title).append("</title>\n<link>http://feeds.example/</link>\n<description>About &lt;b&gt;")
				.append(title).append("&lt;/b&gt;</description>\n<pubDate>Mon, 01 Dec 2025 08:00:00 GMT</pubDate>\n");
		for (String[] item : items) {
			sb.append("<item>\n");
			if (item[0] != null) sb.append("<title>").append(item[0]).append("</title>\n");
			if (item[1] != null) sb.append("<pubDate>").append(item[1]).append("</pubDate>\n");
			if (item[3] != null) sb.append("<link>").append(item[3]).append("</link>\n");
			if (item[2] != null) {
				int length = files.containsKey(item[2]) ? files.get(item[2]).length : 0;
				sb.append("<enclosure url=\"").append(url(item[2])).append("\" length=\"").append(length)
						.append("\" type=\"audio/mpeg\"/>\n<itunes:duration>754</itunes:duration>\n");
			}
			sb.append("<description>Text of ").append(item[0]).append("</description>\n</item>\n");
		}
		return put(path, sb.append("</channel></rss>\n").toString());
	}

	void stop() {
		stalled.values().forEach(CountDownLatch::countDown);
		server.stop(0);
	}
}
