/*
 * Stand-in for the SSL VPN gateway (the real one can't be had here): a small working HTTPS server
 * on 127.0.0.1 that answers every request the app sends, with real state (users, sessions,
 * bookmarks, last login, online time, traffic, notice, passwords) kept from the data files in
 * stubs/gateway. Start: java -cp target/classes stubs.GatewayStandIn [port]   (default 8443)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStandIn {
	static final Path DATA = Paths.get(System.getProperty("gateway.data", "stubs/gateway"));
	static final SecureRandom RANDOM = new SecureRandom();

	static class User {
		String lastIp = "", lastTime = "";
		final List<String[]> bookmarks = new ArrayList<String[]>(); // bid, name, url, des
		int nextBid = 1;
	}

	static class Session {
		final String id, user, lastIp, lastTime;
		final long start = System.currentTimeMillis();
		long lastActive = start;
		long in, out, tcpIn, tcpOut;
		String seenNotice;
		long seenResources;
		int logoutReason = 1; // 1: alive; else the requestTimeout reason (-5 logged in elsewhere)
		final Map<String, Integer> tsPolls = new HashMap<String, Integer>();

		Session(String id, String user, String lastIp, String lastTime) {
			this.id = id;
			this.user = user;
			this.lastIp = lastIp;
			this.lastTime = lastTime;
		}
	}

	static final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	static volatile long bookmarkChange = System.currentTimeMillis();
	static HttpsServer server;

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("gateway stand-in on https://127.0.0.1:" + port + "/ (data " + DATA.toAbsolutePath() + ")");
	}

	/** Starts the server (port 0: any free one) and returns its port. */
	public static synchronized int start(int port) throws Exception {
		if (server != null)
			return server.getAddress().getPort();
		for (String line : lines("bookmarks.txt")) {
			String[] f = line.split("\\|", -1);
			User u = user(f[0]);
			u.bookmarks.add(new String[] { "" + u.nextBid++, f[1], f[2], f[3] });
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DATA.resolve("gateway.p12").toFile())) {
			ks.load(in, "lanrira".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "lanrira".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, RANDOM);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GatewayStandIn::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gateway-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	static User user(String name) {
		return users.computeIfAbsent(name, k -> new User());
	}

	static List<String> lines(String file) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				out.add(line.trim());
		return out;
	}

	static Properties settings() throws IOException {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(DATA.resolve("gateway.properties").toFile()), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}

	/** The users file's line of a user: name, password, may change password; null if absent. */
	static String[] account(String name) throws IOException {
		for (String line : lines("users.txt")) {
			String[] f = line.split(":", -1);
			if (f[0].equals(name))
				return f;
		}
		return null;
	}

	static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null)
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
		}
		return map;
	}

	/** Reads %XX (UTF-8 bytes), %uXXXX and '+' as the app's three form encodings send them. */
	static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && s.charAt(i + 1) != 'u') {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			bytes.reset();
			if (c == '%') {
				out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else
				out.append(c == '+' ? ' ' : c);
		}
		return out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
	}

	static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header == null)
			return null;
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		}
		return null;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/tcpaccess/resource")) {
				controlChannel(ex);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> form = params(new String(body, StandardCharsets.ISO_8859_1));
			form.putAll(params(ex.getRequestURI().getRawQuery()));
			String action = path.substring(path.lastIndexOf('/') + 1);
			Properties set = settings();
			int flags = (set.getProperty("urlBarHidden", "0").equals("1") ? 1 : 0) | (set.getProperty("urlMask", "0").equals("1") ? 2 : 0);
			ex.getResponseHeaders().add("Set-Cookie", "rjsslvpnCF=" + flags + "; path=/");
			ex.getResponseHeaders().add("Set-Cookie", "rjsslvpnCR=" + set.getProperty("strategyRevision", "1") + "; path=/");
			String answer;
			if (action.equals("login")) {
				answer = login(ex, form.get("username"), form.get("password"));
			} else {
				Session s = sessions.get(String.valueOf(cookie(ex, "rjsslvpnSID")));
				// a session is only good for the user it was given to
				if (s != null && !s.user.equals(cookie(ex, "rjsslvpnWhoer")))
					s = null;
				if (s == null)
					answer = action.equals("requestTimeout") ? "0:0:-2" : "code=1";
				else {
					s.in += body.length;
					answer = action(action, s, form, set);
					s.out += answer.length();
				}
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// JSON names no charset (it is UTF-8); the plain answers do
			ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	static String login(HttpExchange ex, String name, String password) throws IOException {
		String[] account = name == null ? null : account(name);
		if (account == null || !account[1].equals(password))
			return "code=2";
		User u = user(name);
		for (Session old : sessions.values())
			if (old.user.equals(name))
				old.logoutReason = -5;
		Session s = new Session(Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()), name, u.lastIp, u.lastTime);
		sessions.put(s.id, s);
		u.lastIp = ex.getRemoteAddress().getAddress().getHostAddress();
		u.lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ex.getResponseHeaders().add("Set-Cookie", "rjsslvpnSID=" + s.id + "; path=/");
		return "code=0;pwd=" + ("1".equals(account[2]) ? 1 : 0);
	}

	static String action(String action, Session s, Map<String, String> form, Properties set) throws IOException {
		User u = user(s.user);
		if (!action.equals("requestTimeout"))
			s.lastActive = System.currentTimeMillis();
		switch (action) {
		case "logout":
			sessions.remove(s.id);
			return "code=0";
		case "keepalive":
			return "code=0";
		case "requestTimeout": {
			String notice = set.getProperty("notice", "");
			long resources = Math.max(Files.getLastModifiedTime(DATA.resolve("resources.json")).toMillis(), bookmarkChange);
			int res = s.seenResources != 0 && s.seenResources != resources ? 1 : 0;
			int noticeFlag = s.seenNotice != null && !s.seenNotice.equals(notice) ? 1 : 0;
			s.seenResources = resources;
			s.seenNotice = notice;
			long idle = (System.currentTimeMillis() - s.lastActive) / 1000;
			long remain = Long.parseLong(set.getProperty("idleTimeout", "600")) - idle;
			if (s.logoutReason != 1)
				remain = s.logoutReason;
			else if (account(s.user) == null)
				remain = -1;
			else if (remain <= 0)
				remain = -3;
			if (remain <= 0)
				sessions.remove(s.id);
			return res + ":" + noticeFlag + ":" + remain;
		}
		case "getNotice":
			return set.getProperty("notice", "");
		case "getLoginInfo":
			return "{\"root\":[{\"username\":\"" + json(s.user) + "\",\"lastLoginTime\":\"" + json(s.lastTime) + "\",\"lastLoginIP\":\"" + json(s.lastIp)
					+ "\",\"onlineSeconds\":" + (System.currentTimeMillis() - s.start) / 1000 + ",\"webIn\":" + s.in + ",\"webOut\":" + s.out
					+ ",\"tcpIn\":" + s.tcpIn + ",\"tcpOut\":" + s.tcpOut + ",\"notice\":\"" + json(set.getProperty("notice", "")) + "\"}]}";
		case "lastLoginIP":
			return s.lastIp;
		case "lastLoginTime":
			return s.lastTime;
		case "updatePWD":
			return updatePassword(s.user, form.get("oldPassword"), form.get("newPassword"));
		case "getResourceList":
			return resources(u);
		case "addBookMark":
			synchronized (u) {
				for (String[] b : u.bookmarks)
					if (b[1].equals(form.get("bookmarkName")))
						return "code=5";
				u.bookmarks.add(new String[] { "" + u.nextBid++, form.get("bookmarkName"), form.get("bookmarkURL"), form.get("bookmarkDes") });
			}
			bookmarkChange = System.currentTimeMillis();
			return "code=0";
		case "updateBookMark":
		case "deleteBookMark":
			synchronized (u) {
				for (int i = 0; i < u.bookmarks.size(); i++) {
					if (u.bookmarks.get(i)[0].equals(form.get("bookmarkID"))) {
						if (action.equals("deleteBookMark"))
							u.bookmarks.remove(i);
						else
							u.bookmarks.set(i, new String[] { form.get("bookmarkID"), form.get("bookmarkName"), form.get("bookmarkURL"), form.get("bookmarkDes") });
						bookmarkChange = System.currentTimeMillis();
						return "code=0";
					}
				}
			}
			return "code=6";
		case "getIPAccessParam": {
			byte[] seed = new byte[16];
			RANDOM.nextBytes(seed);
			ByteBuffer tlv = ByteBuffer.allocate(3 + 16).put((byte) 6).putShort((short) 16).put(seed);
			return Base64.getEncoder().encodeToString(tlv.array());
		}
		case "tsaccount_state": {
			// the remote app account comes up: sending (2), then active (4)
			int polls = s.tsPolls.merge(String.valueOf(form.get("ip")), 1, Integer::sum);
			return polls == 1 ? "2" : "4";
		}
		default:
			return "code=7";
		}
	}

	static synchronized String updatePassword(String name, String oldPassword, String newPassword) throws IOException {
		String[] account = account(name);
		if (account == null || !account[1].equals(oldPassword))
			return "code=4";
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(DATA.resolve("users.txt"), StandardCharsets.UTF_8))
			out.add(line.startsWith(name + ":") ? name + ":" + newPassword + ":" + account[2] : line);
		Files.write(DATA.resolve("users.txt"), out, StandardCharsets.UTF_8);
		return "code=0";
	}

	/** The resource file's groups, then the user's bookmarks as the group MyFavorites. */
	static String resources(User u) throws IOException {
		StringBuilder fav = new StringBuilder();
		synchronized (u) {
			for (String[] b : u.bookmarks) {
				fav.append(fav.length() == 0 ? "" : ",").append("{\"resName\":\"").append(json(b[1])).append("\",\"rid\":").append(3000 + Integer.parseInt(b[0]))
						.append(",\"url\":\"").append(json(b[2])).append("\",\"rewrite\":0,\"sso\":0,\"bid\":").append(b[0])
						.append(",\"resDes\":\"").append(json(b[3])).append("\"}");
			}
		}
		String text = new String(Files.readAllBytes(DATA.resolve("resources.json")), StandardCharsets.UTF_8).trim();
		text = text.substring(0, text.lastIndexOf(']'));
		return text + ",{\"groupName\":\"MyFavorites\",\"tunnelEnable\":\"0\",\"content\":[{\"http\":[" + fav + "]}]}]}";
	}

	static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The control channel: after the HTTP/1.0 header, an 8-byte message header (version, status,
	 * type, flags, count, length) with the resource id, then a ping every interval seconds carrying
	 * type, length, interval, threshold, idle timeout and connect timeout.
	 */
	static void controlChannel(HttpExchange ex) throws IOException {
		Session s = sessions.get(String.valueOf(cookie(ex, "rjsslvpnSID")));
		if (s == null) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		Properties set = settings();
		short interval = Short.parseShort(set.getProperty("pingInterval", "10"));
		short threshold = Short.parseShort(set.getProperty("pingThreshold", "3"));
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		// the rids of the secureApp resources in the data, one int each
		List<Integer> rids = new ArrayList<Integer>();
		Matcher apps = Pattern.compile("\"secureApp\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(new String(Files.readAllBytes(DATA.resolve("resources.json")), StandardCharsets.UTF_8));
		while (apps.find())
			for (Matcher rid = Pattern.compile("\"rid\"\\s*:\\s*\"?(\\d+)").matcher(apps.group(1)); rid.find();)
				rids.add(Integer.parseInt(rid.group(1)));
		ByteBuffer list = ByteBuffer.allocate(8 + 4 * rids.size()).put((byte) 1).put((byte) 0).putShort((short) 0x0100).put((byte) 0).put((byte) rids.size()).putShort((short) (4 * rids.size()));
		for (int rid : rids)
			list.putInt(rid);
		out.write(list.array());
		out.flush();
		try {
			while (sessions.containsKey(s.id)) {
				ByteBuffer ping = ByteBuffer.allocate(19).put((byte) 1).put((byte) 0).putShort((short) 0x0201).put((byte) 0).put((byte) 1).putShort((short) 11)
						.put((byte) 1).putShort((short) 10).putShort(interval).putShort(threshold)
						.putShort(Short.parseShort(set.getProperty("idleTimeout", "600"))).putShort((short) 30);
				out.write(ping.array());
				out.flush();
				s.tcpOut += 19;
				Thread.sleep(interval * 1000L);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
		ex.close();
	}
}
