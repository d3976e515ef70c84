/*
 * Stand-in for the vendor's update server (www.vendor.example, www.wristband-vendor.example),
 * which can't be reached here. It serves a folder of files named
 *   app_<appId>_<version>.<ext>         an app package, e.g. app_1_2.apk
 *   firmware_<deviceId>_<version>.<ext> a wristband firmware, e.g. firmware_7_3.hex
 * GET /api/apps/version?app_id=N and /api/firmwares/version?device_id=N answer
 * {"success":1,"data":{"version":V,"url":U}} for the highest version held for that id
 * ({"success":0} when none), U being https://<Host>/files/<name>, where the file is served
 * with its length. A POST is answered with its own body.
 * It speaks HTTPS with the JVM's default key (-Djavax.net.ssl.keyStore: the build makes
 * target/update-server.p12, for the hosts, which surefire's argLine also gives as the trust store).
 * The hosts reach it through a hosts file given to the JVM (-Djdk.net.hosts.file=stubs/hosts).
 * By hand: java UpdateServer <folder> [port]
 */
package com.ks.pl_wristband.stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class UpdateServer {
	private static final Pattern FILE_NAME = Pattern.compile("(app|firmware)_(\\d+)_(\\d+)\\.\\w+");

	private final int port;
	private File folder;
	private HttpsServer server;

	public UpdateServer() {
		this(443);
	}

	public UpdateServer(int port) {
		this.port = port;
	}

	public void start(File folder) throws IOException {
		this.folder = folder;
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server.createContext("/api/apps/version", ex -> version(ex, "app", "app_id"));
		server.createContext("/api/firmwares/version", ex -> version(ex, "firmware", "device_id"));
		server.createContext("/files/", this::file);
		server.createContext("/", this::other);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void version(HttpExchange ex, String kind, String idName) throws IOException {
		String id = null;
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(idName + "="))
				id = pair.substring(idName.length() + 1);
		}
		String best = null;
		int bestVersion = -1;
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			Matcher m = FILE_NAME.matcher(f.getName());
			if (f.isFile() && m.matches() && m.group(1).equals(kind) && m.group(2).equals(id)
					&& Integer.parseInt(m.group(3)) > bestVersion) {
				bestVersion = Integer.parseInt(m.group(3));
				best = f.getName();
			}
		}
		String answer = "{\"success\":0}";
		if (best != null) {
			String host = ex.getRequestHeaders().getFirst("Host");
			answer = "{\"success\":1,\"data\":{\"version\":" + bestVersion + ",\"url\":\"https://" + host
					+ "/files/" + best + "\"}}";
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File f = new File(folder, name);
		if (!FILE_NAME.matcher(name).matches() || !f.isFile()) {
			send(ex, 404, new byte[0]);
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	private void other(HttpExchange ex) throws IOException {
		if ("POST".equals(ex.getRequestMethod())) {
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			ex.getResponseHeaders().set("Content-Type", "application/json");
			send(ex, 200, body);
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(args.length > 1 ? Integer.parseInt(args[1]) : 443);
		server.start(new File(args[0]));
		System.out.println("update server on port " + server.port + ", serving " + args[0]);
	}
}
