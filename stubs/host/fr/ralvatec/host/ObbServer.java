/*
 * Stand-in for the server the expansion file is downloaded from: a plain HTTP file server on this
 * machine (the JDK's HttpServer), serving the files it is given by name.
 */
package fr.ralvatec.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObbServer {
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer mServer;

	public ObbServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}
}
