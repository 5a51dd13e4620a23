/*
 * Stand-in for the update server (http://update-server.example/vpn/...), which can't be had here:
 * a small HTTP server on 127.0.0.1 that serves the version file of stubs/update (its {port} filled
 * in) and the package it names, an unsigned archive. The app keeps its fixed address; a run points
 * it here with the JVM's proxy settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * Start: java -cp target/classes stubs.UpdateServerStandIn [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServerStandIn {
	static HttpServer server;

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("update server stand-in on http://127.0.0.1:" + port + "/ (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}

	/** Starts the server (port 0: any free one) and returns its port. */
	public static synchronized int start(int port) throws IOException {
		if (server != null)
			return server.getAddress().getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/vpn/", UpdateServerStandIn::handle);
		server.start();
		return server.getAddress().getPort();
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith("/aVPNConnectVersion.txt")) {
			String text = new String(Files.readAllBytes(Paths.get(System.getProperty("update.data", "stubs/update"), "aVPNConnectVersion.txt")), StandardCharsets.UTF_8);
			body = text.replace("{port}", "" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		} else if (path.endsWith(".apk")) {
			ByteArrayOutputStream apk = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(apk)) {
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write("an unsigned package of the update server stand-in".getBytes(StandardCharsets.UTF_8));
			}
			body = apk.toByteArray();
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
