/*
 * Stand-in for the server the expansion file is downloaded from: a plain HTTP file server on this
 * machine (the JDK's HttpServer), serving the files it is given by name.
 */
package fr.ralvatec.host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

	/** @return A zip of the given entries, each stored uncompressed as expansion files hold media. */
	public static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(e.getValue());
			}
		}
		return bytes.toByteArray();
	}

	public void stop() {
		mServer.stop(0);
	}
}
