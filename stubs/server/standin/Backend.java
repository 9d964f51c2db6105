/* Stand-in for the app's backend servers (GUIDE.md "Backend stand-in"): one local HTTP proxy that answers every
 * host the app names (geoview API, CAS, usercenter, WMS, area search, bounds CDN, map service) from in-memory state.
 * Plain requests come in absolute form; https comes through CONNECT and TLS with the key store in target/. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Backend {

	public static final String PHONE = "13800000000", EMAIL = "demo@example.com", PASSWORD = "123456";
	static final long DAY = 86400000L;
	static final String API = "http://api.geoview.example/", CAS = "https://sso.casportal.example/cas/v1/tickets";

	/** When true, connections are closed without an answer: the app sees no connection. */
	public volatile boolean offline;
	/** When set, every AQI answer inside China gives this value (GRAY_INDEX = value / 500). */
	public volatile Double aqiOverride;
	/** When set, that host answers every request with an HTML page (as a portal or maintenance page would). */
	public volatile String pageFor;

	private final ServerSocket server;
	private final SSLContext tls;

	// ---- state (guarded by this)
	static class User { String id, phone, email, password, nickname, picurl; int sex; }
	static class Topic { String id, title, intro, icon; long time; Set<String> likes = new HashSet<>(); }
	static class Comment { String id, topicId, userId, content; long time; }
	static class Update { String id; long time; boolean read; }
	static class Sub { String id, userId, name, coorString, res; double x, y; int type, zoom; long createTime; List<Update> updates = new ArrayList<>(); }
	static class Area { String name, ancestor, adminId; double x, y; int imgDays; }
	static class Session { String target, code; boolean phone, verified; }

	private final List<User> users = new ArrayList<>();
	private final List<Topic> topics = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Sub> subs = new ArrayList<>();
	private final List<Area> areas = new ArrayList<>();
	private final List<double[]> bounds = new ArrayList<>();
	private final Map<String, String> tgts = new HashMap<>();          // TGT -> user id
	private final Map<String, String[]> tickets = new HashMap<>();     // ST -> {TGT, service}
	private final Map<String, Session> sessions = new HashMap<>();     // JSESSIONID -> session
	private final Map<String, String> lastCodes = new HashMap<>();     // phone or e-mail -> last code sent
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();           // scheme://host/path?query of each request
	private final long[] aqiTimes = new long[5];
	private final long today, start = System.currentTimeMillis();
	private final Random random = new Random(20150601);
	private int counter = 100;
	private long lastTime;
	private int versionCode = 2;
	private String versionName = "1.1", versionLog = "1. 新增空气质量五日对比\n2. 修复订阅列表刷新问题";

	// ---- start, stop, accessors

	/** Starts on a free port of 127.0.0.1 and points the JVM's proxy and trust store at it. */
	public static Backend start() throws Exception {
		File dir = new File("target").getAbsoluteFile();
		Backend b = new Backend(new File(dir, "standin-key.p12"));
		String port = String.valueOf(b.server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "standin-trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		Thread t = new Thread(b::acceptLoop, "standin-accept");
		t.setDaemon(true);
		t.start();
		return b;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The URLs asked for so far, with their query (not their body). */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Ends every login on the CAS, as its session timeout does: the app's TGT is then refused. */
	public synchronized void expireLogins() {
		tgts.clear();
		tickets.clear();
	}

	public synchronized List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The last verification code sent to that phone or e-mail, or null. */
	public synchronized String lastCode(String target) {
		return lastCodes.get(target);
	}

	public synchronized String nickname(String login) {
		User u = findUser(login);
		return u == null ? null : u.nickname;
	}

	public synchronized int sex(String login) {
		User u = findUser(login);
		return u == null ? -1 : u.sex;
	}

	/** The user's picture URL (an uploaded one is served by this server). */
	public synchronized String avatar(String login) {
		User u = findUser(login);
		return u == null ? null : u.picurl;
	}

	public synchronized boolean loggedIn(String login) {
		User u = findUser(login);
		return u != null && tgts.containsValue(u.id);
	}

	public synchronized List<String> subscriptions(String login) {
		User u = findUser(login);
		List<String> names = new ArrayList<>();
		for (Sub s : subs) if (u != null && s.userId.equals(u.id)) names.add(s.name);
		return names;
	}

	/** The time of AQI day slot 1-5 that getFiveWeatherTime answers. */
	public synchronized long aqiTime(int slot) {
		return aqiTimes[slot - 1];
	}

	/** The seeded AQI of day slot 1-5 at a point (the WMS answers it divided by 500). */
	public synchronized double aqiAt(double lon, double lat, int slot) {
		return aqi((int) Math.floor(lon), (int) Math.floor(lat), aqiTimes[slot - 1]);
	}

	/** Gives the user's subscriptions of that name a new unread update at that time. */
	public synchronized void addUpdate(String login, String name, long time) {
		User u = findUser(login);
		for (Sub s : subs) {
			if (u != null && s.userId.equals(u.id) && s.name.equals(name)) {
				Update up = new Update();
				up.id = String.valueOf(++counter);
				up.time = time;
				s.updates.add(up);
			}
		}
	}

	/** Removes the user's subscriptions of that name. */
	public synchronized void removeSubscription(String login, String name) {
		User u = findUser(login);
		subs.removeIf(s -> u != null && s.userId.equals(u.id) && s.name.equals(name));
	}

	/** The version checkVersion offers (seeded: 2, "1.1"). */
	public synchronized void setVersion(int code, String name, String log) {
		versionCode = code;
		versionName = name;
		versionLog = log;
	}

	// ---- seed

	private Backend(File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, "changeit".toCharArray());
		tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		today = start - Math.floorMod(start + TimeZone.getTimeZone("Asia/Shanghai").getOffset(start), DAY);
		for (int i = 0; i < 5; i++) aqiTimes[i] = today - i * DAY;

		User demo = user("8a6c1f2e-0001", PHONE, EMAIL, PASSWORD, "卫星迷", 0);
		User li = user("8a6c1f2e-0002", "13900000000", "lilei@example.com", "654321", "李雷", 1);
		String[][] t = {
			{"卫星看北京：城市副中心一年变化", "通州城市副中心的建设进度，从太空一览无余。"},
			{"三峡大坝的汛期", "汛期泄洪时的三峡大坝，水色清晰可见。"},
			{"青藏高原的冰川在退缩吗", "对比五年的影像，看冰川末端的位置变化。"},
			{"雄安新区从无到有", "一片农田如何变成一座新城。"},
			{"长江口的泥沙", "长江带来的泥沙在东海画出一条黄线。"},
			{"港珠澳大桥全线贯通", "从空中俯瞰跨海大桥与人工岛。"},
			{"鄱阳湖枯水期", "枯水期的鄱阳湖露出大片草洲。"},
			{"上海浦东新区的天际线", "陆家嘴的高楼在影像上投下长长的影子。"},
			{"塔克拉玛干沙漠公路", "穿越沙漠的公路两侧是一条绿色长廊。"},
			{"黄河入海口湿地", "黄河三角洲每年向大海延伸。"},
			{"成都天府新区", "天府新区的路网逐渐成形。"},
			{"西湖四季", "同一片湖，四个季节的颜色。"}};
		for (int i = 0; i < t.length; i++) {
			Topic p = new Topic();
			p.id = String.valueOf(i + 1);
			p.title = t[i][0];
			p.intro = t[i][1];
			p.time = start - 3600000L * (2 + 7 * i);
			p.icon = i == 4 ? null : API + "img/topic-" + p.id + ".png";
			for (int k = 0; k < (i * 5) % 13; k++) p.likes.add("reader-" + k);
			topics.add(p);
		}
		topics.get(0).likes.add(demo.id);
		topics.get(1).likes.add(li.id);
		String[] said = {"拍得真清楚", "这是哪一天的影像？", "能看到我家楼了", "变化太大了", "期待更新", "分辨率很高"};
		for (int i = 0; i < 12; i++) comment(topics.get(0), i % 2 == 0 ? li : demo, said[i % said.length] + " #" + (i + 1), topics.get(0).time + 600000L * (i + 1));
		comment(topics.get(1), demo, "壮观", topics.get(1).time + 900000L);
		comment(topics.get(1), li, "今年水位很高", topics.get(1).time + 1800000L);

		sub(demo, "北京奥林匹克公园", 116.391, 40.0, 15, "400", 30, new int[]{20, 9, 2}, new boolean[]{true, false, false});
		sub(demo, "上海陆家嘴", 121.5, 31.24, 15, "200", 12, new int[]{6}, new boolean[]{true});

		area("北京市", "", "110000", 116.405285, 39.904989, 1);
		area("海淀区", "北京市,", "110108", 116.298056, 39.959912, 3);
		area("朝阳区", "北京市,", "110105", 116.443108, 39.92147, 2);
		area("上海市", "", "310000", 121.472644, 31.231706, 2);
		area("浦东新区", "上海市,", "310115", 121.567706, 31.245944, 5);
		area("广东省", "", "440000", 113.280637, 23.125178, 4);
		area("广州市", "广东省,", "440100", 113.280637, 23.125178, 4);
		area("深圳市", "广东省,", "440300", 114.085947, 22.547, 6);
		area("浙江省", "", "330000", 120.153576, 30.287459, 7);
		area("杭州市", "浙江省,", "330100", 120.153576, 30.287459, 7);
		area("西湖区", "浙江省,杭州市,", "330106", 120.147376, 30.272934, 9);
		area("四川省", "", "510000", 104.065735, 30.659462, 10);
		area("成都市", "四川省,", "510100", 104.065735, 30.659462, 10);
		area("西藏自治区", "", "540000", 91.132212, 29.660361, -1);

		double[][] b = {{115.42, 39.44, 117.51, 41.06}, {120.85, 30.68, 122.12, 31.87}, {112.95, 22.45, 114.62, 23.93},
			{119.7, 29.9, 120.7, 30.6}, {103.6, 30.3, 104.5, 31.0}, {113.9, 30.3, 114.7, 30.9}};
		bounds.addAll(Arrays.asList(b));
	}

	private User user(String id, String phone, String email, String password, String nickname, int sex) {
		User u = new User();
		u.id = id;
		u.phone = phone;
		u.email = email;
		u.password = password;
		u.nickname = nickname;
		u.sex = sex;
		u.picurl = phone == null && email == null ? null : API + "img/avatar-" + id + ".png";
		users.add(u);
		return u;
	}

	private void comment(Topic t, User u, String content, long time) {
		Comment c = new Comment();
		c.id = String.valueOf(++counter);
		c.topicId = t.id;
		c.userId = u.id;
		c.content = content;
		c.time = time;
		comments.add(c);
	}

	private void sub(User u, String name, double x, double y, int zoom, String res, int createdDaysAgo, int[] updateDaysAgo, boolean[] read) {
		Sub s = newSub(u, name, x, y, zoom, res, 0.04, 0.024);
		s.createTime = today - createdDaysAgo * DAY + 36000000L;
		for (int i = 0; i < updateDaysAgo.length; i++) {
			Update up = new Update();
			up.id = String.valueOf(++counter);
			up.time = today - updateDaysAgo[i] * DAY + 39600000L;
			up.read = read[i];
			s.updates.add(up);
		}
	}

	private Sub newSub(User u, String name, double x, double y, int zoom, String res, double spanX, double spanY) {
		Sub s = new Sub();
		s.id = String.valueOf(++counter);
		s.userId = u.id;
		s.name = name;
		s.x = x;
		s.y = y;
		s.zoom = zoom;
		s.res = res;
		s.type = 3;
		s.coorString = round(x - spanX / 2) + " " + round(y + spanY / 2) + "," + round(x + spanX / 2) + " " + round(y - spanY / 2);
		s.createTime = now();
		subs.add(s);
		return s;
	}

	private void area(String name, String ancestor, String adminId, double x, double y, int imgDays) {
		Area a = new Area();
		a.name = name;
		a.ancestor = ancestor;
		a.adminId = adminId;
		a.x = x;
		a.y = y;
		a.imgDays = imgDays;
		areas.add(a);
	}

	// ---- connections

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket sock) {
		try (Socket s = sock) {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			List<String> head = readHead(in);
			if (head == null || offline) return;
			if (head.get(0).startsWith("CONNECT ")) {
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), false)) {
					ssl.setUseClientMode(false);
					ssl.startHandshake();
					InputStream sin = ssl.getInputStream();
					List<String> inner = readHead(sin);
					if (inner == null || offline) return;
					exchange(inner, sin, ssl.getOutputStream(), "https");
				}
			} else {
				exchange(head, in, s.getOutputStream(), "http");
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static class Req {
		String method, scheme, host, path, cookie, fileName, fileType;
		Map<String, String> params = new LinkedHashMap<>();
		byte[] file;
	}

	static class Res {
		int status;
		String type;
		byte[] body;
		List<String> headers = new ArrayList<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private void exchange(List<String> head, InputStream in, OutputStream out, String scheme) throws IOException {
		String line = head.get(0);
		int a = line.indexOf(' '), z = line.lastIndexOf(' ');
		Req r = new Req();
		r.method = line.substring(0, a);
		String target = z > a ? line.substring(a + 1, z) : line.substring(a + 1);
		Map<String, String> h = new HashMap<>();
		for (int i = 1; i < head.size(); i++) {
			int c = head.get(i).indexOf(':');
			if (c > 0) h.put(head.get(i).substring(0, c).trim().toLowerCase(), head.get(i).substring(c + 1).trim());
		}
		r.scheme = scheme;
		r.host = h.get("host");
		Matcher m = Pattern.compile("^(https?)://([^/?]*)(.*)$").matcher(target);
		if (m.matches()) {
			r.scheme = m.group(1);
			r.host = m.group(2);
			target = m.group(3);
		}
		if (r.host != null && r.host.indexOf(':') > 0) r.host = r.host.substring(0, r.host.indexOf(':'));
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (r.path.isEmpty()) r.path = "/";
		if (q >= 0) parseForm(target.substring(q + 1), r.params);
		String cookie = h.get("cookie");
		if (cookie != null) {
			Matcher cm = Pattern.compile("JSESSIONID=([^;\\s]*)").matcher(cookie);
			if (cm.find()) r.cookie = cm.group(1);
		}
		if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		byte[] body = readBody(in, h);
		String type = h.getOrDefault("content-type", "");
		if (type.startsWith("multipart/form-data")) parseMultipart(body, type, r);
		else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.params);

		Res res;
		synchronized (this) {
			requests.add(r.scheme + "://" + r.host + target);
			res = r.host != null && r.host.equals(pageFor) ? new Res(200, "text/html", "<html><body>维护中</body></html>".getBytes(StandardCharsets.UTF_8)) : route(r);
		}
		if (offline) return;
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
		sb.append("Content-Type: ").append(res.type).append("\r\n");
		sb.append("Content-Length: ").append(res.body.length).append("\r\n");
		for (String extra : res.headers) sb.append(extra).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(r.method)) out.write(res.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 404: return "Not Found";
		default: return "Error";
		}
	}

	/** Reads the request line and headers (byte by byte, so nothing after them is consumed); null at end of stream. */
	private static List<String> readHead(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c, last = 0;
		while ((c = in.read()) >= 0) {
			buf.write(c);
			last = last << 8 | c;
			if ((last & 0xffff) == 0x0a0a || last == 0x0d0a0d0a) break;
		}
		if (c < 0) return null;
		List<String> lines = new ArrayList<>();
		for (String l : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) if (!l.isEmpty()) lines.add(l);
		return lines.isEmpty() ? null : lines;
	}

	private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in).trim();
				int semi = size.indexOf(';');
				int len = Integer.parseInt(semi < 0 ? size : size.substring(0, semi), 16);
				if (len == 0) {
					while (!readLine(in).isEmpty()) ;
					return out.toByteArray();
				}
				out.write(in.readNBytes(len));
				readLine(in);
			}
		}
		String len = h.get("content-length");
		return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') sb.append((char) c);
		if (c < 0 && sb.length() == 0) throw new IOException("end of stream");
		return sb.toString();
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			while (pair.startsWith("?")) pair = pair.substring(1);
			if (pair.isEmpty()) continue;
			int e = pair.indexOf('=');
			into.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String type, Req r) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int from = pos + delim.length;
			if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') return;
			from += 2;
			int next = indexOf(body, delim, from);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (next < 0 || headEnd < 0 || headEnd > next) return;
			String headers = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
			if (file.find()) {
				r.file = data;
				r.fileName = file.group(1);
				r.fileType = ct.find() ? ct.group(1) : "application/octet-stream";
			} else if (name.find()) {
				r.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- routing

	private Res route(Req r) {
		String host = r.host == null ? "" : r.host, p = r.path;
		switch (host) {
		case "sso.casportal.example":
			return p.startsWith("/cas/v1/tickets") ? cas(r, p.substring("/cas/v1/tickets".length())) : notFound();
		case "www.shop-service.example":
		case "www.portal.example":
			return p.startsWith("/usercenter/") ? usercenter(r, p.substring("/usercenter/".length()).replaceAll("\\.htm$", "")) : notFound();
		case "api.geoview.example":
			if (p.startsWith("/v1/")) return api(r, p.substring(4));
			if (p.startsWith("/img/") && p.endsWith(".png")) return new Res(200, "image/png", png(p));
			if (p.startsWith("/upload/") && uploads.containsKey(p)) {
				byte[] b = uploads.get(p);
				return new Res(200, p.endsWith(".png") ? "image/png" : "image/jpeg", b);
			}
			if (p.startsWith("/article/")) return article(p.replaceAll("\\D", ""));
			return notFound();
		case "map.geoview.example":
			return p.equals("/geo-monitor/realearth/wms") ? wms(r) : notFound();
		case "cdn.satmap.example":
			if (!p.equals("/bounds.txt")) return notFound();
			StringBuilder sb = new StringBuilder();
			for (double[] b : bounds) sb.append(b[0]).append(' ').append(b[1]).append(' ').append(b[2]).append(' ').append(b[3]).append('\n');
			return text(200, sb.toString());
		case "203.0.113.10":
			return p.equals("/mapsrv/services/rest/geoService/searchAreaList") ? searchArea(r.params.get("name")) : notFound();
		case "api.imagery.example":
			if (p.equals("/v1/search_area_byadminid")) return areaCentre(area(r.params.get("adminid")));
			if (p.equals("/v1/getImgNewestTimeByCode")) return areaTime(area(r.params.get("code")));
			return notFound();
		case "api.mapservice.example":
			return favorites(r);
		case "www.mapsite.example":
			if (!p.equals("/gomap")) return notFound();
			return new Res(200, "text/html; charset=utf-8", ("<html><body><p>" + esc(r.params.toString()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		default:
			return notFound();
		}
	}

	private Res notFound() {
		return text(404, "Not Found");
	}

	// ---- CAS: TGT, service tickets, logout

	private Res cas(Req r, String rest) {
		if (rest.isEmpty() || rest.equals("/")) {
			if (!"POST".equals(r.method)) return text(400, "POST username and password");
			User u = findUser(r.params.get("username"));
			if (u == null || !u.password.equals(r.params.get("password"))) return text(401, "用户名或密码错误");
			String tgt = "TGT-" + (++counter) + "-" + hex(24);
			tgts.put(tgt, u.id);
			Res res = new Res(201, "application/json; charset=utf-8", json(userJson(u)).getBytes(StandardCharsets.UTF_8));
			res.headers.add("Location: " + CAS + "/" + tgt);
			return res;
		}
		String tgt = rest.substring(1);
		if ("DELETE".equals(r.method)) {
			tgts.remove(tgt);
			tickets.values().removeIf(v -> v[0].equals(tgt));
			return text(200, tgt);
		}
		if (!"POST".equals(r.method)) return text(400, "POST service");
		if (!tgts.containsKey(tgt)) return text(404, "TicketGrantingTicket could not be found");
		String service = r.params.get("service");
		if (service == null || service.isEmpty()) return text(400, "service is required");
		String st = "ST-" + (++counter) + "-" + hex(20);
		tickets.put(st, new String[]{tgt, service});
		return text(200, st);
	}

	/** The user of a service ticket issued by the CAS for a live TGT and for this URL, else null. */
	private User ticketUser(Req r) {
		String[] t = tickets.get(r.params.get("ticket"));
		if (t == null || !tgts.containsKey(t[0])) return null;
		String service = t[1].replaceAll("[?#].*$", "").replaceFirst("^(https?://[^/:]*):(80|443)/", "$1/");
		if (!service.equals(r.scheme + "://" + r.host + r.path)) return null;
		return userById(tgts.get(t[0]));
	}

	// ---- usercenter: verification codes, password reset, registration

	private Res usercenter(Req r, String name) {
		Session s = r.cookie == null ? null : sessions.get(r.cookie);
		// s.phone == name.endsWith("_email") below: the code was sent for the other kind of account
		switch (name) {
		case "forgetLoginPassword_sendCode":
		case "forgetLoginPassword_sendCode_email": {
			boolean phone = !name.endsWith("_email");
			String target = r.params.get(phone ? "phone" : "email");
			User u = findUser(target);
			if (u == null || !target.equalsIgnoreCase(phone ? u.phone : u.email))
				return msg(0, phone ? "该手机号尚未注册" : "该邮箱尚未注册");
			String id = r.cookie;
			if (s == null) {
				s = new Session();
				id = hex(32).toUpperCase();
				sessions.put(id, s);
			}
			s.target = target;
			s.phone = phone;
			s.verified = false;
			s.code = String.format("%06d", random.nextInt(1000000));
			lastCodes.put(target, s.code);
			Res res = msg(1, phone ? "验证码已发送" : "验证码已发送,");
			res.headers.add("Set-Cookie: JSESSIONID=" + id + "; Path=/; HttpOnly");
			return res;
		}
		case "forgetLoginPassword_checkCode":
		case "forgetLoginPassword_checkCode_email":
			if (s == null || s.code == null || s.phone == name.endsWith("_email")) return msg(0, "请先获取验证码");
			if (!s.code.equals(r.params.get("scode"))) return msg(0, "验证码错误");
			s.verified = true;
			return msg(1, "验证成功");
		case "forgetLoginPassword_resetPassword":
		case "forgetLoginPassword_resetPassword_email": {
			if (s == null || !s.verified || s.phone == name.endsWith("_email")) return msg(0, "请先完成验证");
			String pwd = r.params.get("newPassword");
			if (pwd == null || pwd.length() < 6 || pwd.length() > 18) return msg(0, "请输入6-18位密码");
			findUser(s.target).password = pwd;
			s.verified = false;
			s.code = null;
			return msg(1, "密码重置成功");
		}
		case "register": {
			String phone = r.params.get("userphone"), email = r.params.get("useremail"), pwd = r.params.get("password");
			boolean byPhone = phone != null && !phone.isEmpty();
			String login = byPhone ? phone : email;
			if (login == null || login.isEmpty()) return msg(0, "请输入手机号或邮箱");
			if (pwd == null || pwd.length() < 6 || pwd.length() > 18) return msg(0, "请输入6-18位密码");
			if (findUser(login) != null) return msg(0, byPhone ? "该手机号已注册" : "该邮箱已注册");
			String nick = byPhone ? "用户" + phone.substring(Math.max(0, phone.length() - 4)) : email.replaceAll("@.*", "");
			user(String.format("8a6c1f2e-%04d", users.size() + 1), byPhone ? phone : null, byPhone ? null : email, pwd, nick, 0);
			return msg(1, "注册成功");
		}
		default:
			return notFound();
		}
	}

	// ---- geoview API

	private Res api(Req r, String name) {
		Map<String, String> p = r.params;
		User u = ticketUser(r);
		switch (name) {
		case "discovery/listDiscovery": {
			long before = num(p.get("time"), now() + 1000);
			List<Object> list = new ArrayList<>();
			for (Topic t : sortedTopics()) if (t.time < before && list.size() < num(p.get("limit"), 10)) list.add(topicJson(t, u));
			return ok(obj("code", 1001, "total", topics.size(), "list", list));
		}
		case "discovery/listComment": {
			Topic t = topic(p.get("relativeId"));
			if (t == null) return ok(obj("code", 1002, "message", "话题不存在"));
			long before = num(p.get("time"), now() + 1000);
			List<Comment> of = new ArrayList<>();
			for (Comment c : comments) if (c.topicId.equals(t.id)) of.add(c);
			of.sort((x, y) -> Long.compare(y.time, x.time));
			List<Object> list = new ArrayList<>();
			for (Comment c : of) if (c.time < before && list.size() < num(p.get("limit"), 10)) list.add(commentJson(c));
			return ok(obj("code", 1001, "total", of.size(), "list", list));
		}
		case "discovery/addComment": {
			if (u == null) return ok(obj("code", 1002, "message", "请先登录"));
			Topic t = topic(p.get("relativeId"));
			String content = p.get("comment");
			if (t == null || content == null || content.trim().isEmpty()) return ok(obj("code", 1002, "message", "评论失败"));
			comment(t, u, content.trim(), now());
			return ok(obj("code", 1001, "message", "评论成功"));
		}
		case "discovery/addLike":
		case "discovery/deleteLike": {
			if (u == null) return ok(obj("code", 1002, "message", "请先登录"));
			Topic t = topic(p.get("relativeId"));
			if (t == null) return ok(obj("code", 1002, "message", "话题不存在"));
			boolean changed = name.endsWith("addLike") ? t.likes.add(u.id) : t.likes.remove(u.id);
			return ok(changed ? obj("code", 1001, "message", "操作成功", "like_amount", t.likes.size()) : obj("code", 1002, "message", name.endsWith("addLike") ? "已经赞过" : "尚未点赞"));
		}
		case "user/editNickname": {
			String nick = p.get("nickname");
			if (u == null || nick == null || nick.trim().isEmpty() || nick.length() > 16) return ok(obj("code", 1002, "message", u == null ? "请先登录" : "昵称不合法"));
			u.nickname = nick.trim();
			return ok(obj("code", 1001, "message", "修改成功"));
		}
		case "user/editSex": {
			int sex = (int) num(p.get("sex"), -1);
			if (u == null || sex < 0 || sex > 1) return ok(obj("code", 1002, "message", u == null ? "请先登录" : "性别不合法"));
			u.sex = sex;
			return ok(obj("code", 1001, "message", "修改成功"));
		}
		case "user/editPic": {
			if (u == null || r.file == null || r.file.length == 0) return ok(obj("code", 1002, "message", u == null ? "请先登录" : "没有图片"));
			String ext = (r.fileType != null && r.fileType.contains("png")) || (r.fileName != null && r.fileName.endsWith(".png")) ? ".png" : ".jpg";
			String path = "/upload/" + u.id + "-" + (++counter) + ext;
			uploads.put(path, r.file);
			u.picurl = "http://api.geoview.example" + path;
			return ok(obj("code", 1001, "message", "修改成功", "picurl", u.picurl));
		}
		case "user/feedback": {
			String content = p.get("content");
			if (content == null || content.trim().isEmpty()) return ok(obj("code", 1002, "message", "反馈内容不能为空"));
			feedback.add(content);
			return ok(obj("code", 1001, "message", "反馈成功"));
		}
		case "checkVersion":
			if (num(p.get("versionCode"), 0) >= versionCode) return ok(obj("code", 0, "message", "已是最新版本"));
			return ok(obj("code", 1, "version", versionName, "download_url", API + "download/todaychina-" + versionName + ".apk", "update_log", versionLog));
		case "saveSubscription": {
			if (u == null) return ok(obj("code", "02", "message", "请先登录"));
			String subName = p.get("name");
			if (subName == null || subName.trim().isEmpty()) return ok(obj("code", "01", "message", "订阅名称不能为空"));
			if (userSubs(u).size() >= 5) return ok(obj("code", "03", "message", "用户可订阅上限为5条"));
			Sub s = newSub(u, subName.trim(), dbl(p.get("x")), dbl(p.get("y")), (int) num(p.get("zoom"), 12), p.getOrDefault("res", "400"), 0, 0);
			if (p.get("coorString") != null) s.coorString = p.get("coorString");
			s.type = (int) num(p.get("type"), 3);
			return ok(obj("code", "1", "message", "订阅成功", "collectionDto", subJson(s)));
		}
		case "unSubscription": {
			Sub s = u == null ? null : ownSub(u, p.get("id"));
			if (s == null) return ok(obj("code", "0", "message", u == null ? "请先登录" : "订阅不存在"));
			subs.remove(s);
			return ok(obj("code", "1", "message", "取消订阅成功"));
		}
		case "getSubscriptionInfosByUser": {
			if (u == null) return ok(obj("code", 0, "message", "请先登录", "total", 0, "favorites", new ArrayList<>()));
			List<Object> list = new ArrayList<>();
			List<Sub> own = new ArrayList<>(userSubs(u));
			// newest first by the later of creation and newest update, the order the feed merges in
			own.sort((x, y) -> Long.compare(latest(y), latest(x)));
			for (Sub s : own) list.add(subJson(s));
			return ok(obj("code", 1, "total", list.size(), "favorites", list));
		}
		case "getSubscriptionUpdateInfo": {
			Sub s = u == null ? null : ownSub(u, p.get("subscriptionId"));
			if (s == null) return ok(obj("code", 0, "message", u == null ? "请先登录" : "订阅不存在"));
			List<Object> list = new ArrayList<>();
			List<Update> ups = new ArrayList<>(s.updates);
			ups.sort((x, y) -> Long.compare(y.time, x.time));
			for (Update up : ups) list.add(obj("id", up.id, "subscriptionid", s.id, "status", up.read ? 0 : 1, "updatetime", up.time));
			return ok(obj("code", 1, "total", list.size(), "list", list));
		}
		case "markSubscriptionUpdate":
			if (u != null) for (Sub s : userSubs(u)) for (Update up : s.updates) {
				if (up.id.equals(p.get("id"))) {
					up.read = true;
					return ok(obj("code", 1, "message", "已读"));
				}
			}
			return ok(obj("code", 0, "message", u == null ? "请先登录" : "更新不存在"));
		case "getImgTimeAndRes": {
			int zoom = (int) num(p.get("zoom"), 10);
			List<Object> list = new ArrayList<>();
			int r0 = (int) num(p.get("minrow"), 0), c0 = (int) num(p.get("mincol"), 0);
			int r1 = Math.min((int) num(p.get("maxrow"), r0), r0 + 3), c1 = Math.min((int) num(p.get("maxcol"), c0), c0 + 3);
			for (int row = r0; row <= r1; row++) for (int col = c0; col <= c1; col++) list.addAll(tileImagery(zoom, row, col));
			return ok(obj("code", 1, "list", list));
		}
		case "getFiveWeatherTime":
			if (!"air".equals(p.get("type"))) return ok(obj("code", 0, "message", "不支持的类型"));
			return ok(obj("code", 1, "one", aqiTimes[0], "two", aqiTimes[1], "three", aqiTimes[2], "four", aqiTimes[3], "five", aqiTimes[4]));
		default:
			return ok(obj("code", 404, "message", "接口不存在"));
		}
	}

	/** Imagery of one tile: 16m everywhere in China, 4m on most tiles, 2m inside the bounds lines. */
	private List<Object> tileImagery(int zoom, int row, int col) {
		double size = 2 * 20037508.342787 / Math.pow(2, zoom);
		double mx = -20037508.342787 + (col + 0.5) * size, my = 20037508.342787 - (row + 0.5) * size;
		double lon = mx / 20037508.342787 * 180, lat = Math.toDegrees(2 * Math.atan(Math.exp(my / 20037508.342787 * Math.PI)) - Math.PI / 2);
		List<Object> list = new ArrayList<>();
		if (lon < 73 || lon > 136 || lat < 18 || lat > 54) return list;
		int h = Math.abs((zoom * 31 + row) * 131 + col);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		list.add(obj("res", "16.00m", "time", f.format(new Date(today - (h % 5 + 1) * DAY))));
		if (h % 3 != 0) list.add(obj("res", "4.00m", "time", f.format(new Date(today - (h % 9 + 2) * DAY))));
		for (double[] b : bounds) {
			if (lon >= b[0] && lon <= b[2] && lat >= b[1] && lat <= b[3]) {
				list.add(obj("res", "2.00m", "time", f.format(new Date(today - (h % 12 + 3) * DAY))));
				break;
			}
		}
		return list;
	}

	// ---- AQI (WMS GetFeatureInfo)

	private Res wms(Req r) {
		Map<String, String> p = new HashMap<>();
		for (Map.Entry<String, String> e : r.params.entrySet()) p.put(e.getKey().toUpperCase(), e.getValue());
		// Errors come back as JSON with status 200, whatever EXCEPTIONS asks for; a WMS server by
		// default reports them as an XML service exception.
		if (!"GetFeatureInfo".equalsIgnoreCase(p.get("REQUEST"))) return ok(obj("exceptions", list(obj("code", "OperationNotSupported", "text", "only GetFeatureInfo"))));
		String layer = p.getOrDefault("QUERY_LAYERS", p.getOrDefault("LAYERS", ""));
		Matcher m = Pattern.compile("^realearth:air_aqi_china_([1-5])$").matcher(layer);
		String[] bbox = p.getOrDefault("BBOX", "").split(",");
		if (!m.matches() || bbox.length != 4) return ok(obj("exceptions", list(obj("code", "LayerNotDefined", "text", "Could not find layer " + layer))));
		double left = dbl(bbox[0]), bottom = dbl(bbox[1]), right = dbl(bbox[2]), top = dbl(bbox[3]);
		double w = num(p.get("WIDTH"), 256), hgt = num(p.get("HEIGHT"), 256);
		// BBOX is always read as Web Mercator metres, whatever SRS or CRS the request names; a WMS
		// server reads it in the reference system the request names.
		double mx = left + (num(p.getOrDefault("X", p.get("I")), 0) + 0.5) * (right - left) / w;
		double my = top - (num(p.getOrDefault("Y", p.get("J")), 0) + 0.5) * (top - bottom) / hgt;
		double lon = mx / 20037508.342787 * 180, lat = Math.toDegrees(2 * Math.atan(Math.exp(my / 20037508.342787 * Math.PI)) - Math.PI / 2);
		List<Object> features = new ArrayList<>();
		if (lon >= 73 && lon < 136 && lat >= 18 && lat < 54) {
			Double set = aqiOverride;
			double aqi = set != null ? set : aqi((int) Math.floor(lon), (int) Math.floor(lat), aqiTimes[Integer.parseInt(m.group(1)) - 1]);
			features.add(obj("type", "Feature", "id", "", "geometry", null, "properties", obj("GRAY_INDEX", aqi / 500)));
		}
		// The answer is always this JSON feature collection, whatever INFO_FORMAT asks for; a WMS
		// server answers GetFeatureInfo in the format that INFO_FORMAT names.
		return ok(obj("type", "FeatureCollection", "features", features));
	}

	/** AQI of a 1-degree cell on a day: a haze centred on the North China Plain plus a per-cell, per-day swing. */
	static double aqi(int lonCell, int latCell, long day) {
		double d2 = Math.pow(lonCell + 0.5 - 116, 2) + Math.pow(latCell + 0.5 - 37, 2);
		int swing = (int) Math.floorMod(lonCell * 7919L + latCell * 104729L + (day / DAY) * 31L, 41L);
		return Math.round(25 + 200 * Math.exp(-d2 / 60) + swing);
	}

	// ---- areas

	private Res searchArea(String name) {
		List<Object> list = new ArrayList<>();
		if (name != null && !name.trim().isEmpty()) for (Area a : areas) {
			if ((a.ancestor.replace(",", "") + a.name).contains(name.trim())) list.add(obj("name", a.name, "nameAncestor", a.ancestor, "adminId", a.adminId));
		}
		if (list.isEmpty()) return ok(obj("code", "0", "message", "未找到相关地区"));
		return ok(obj("code", "1", "list", json(list)));
	}

	private Res areaCentre(Area a) {
		if (a == null) return ok(obj("success", false, "msg", "未找到该地区"));
		return ok(obj("success", true, "obj", json(obj("adminId", a.adminId, "name", a.name, "centerXY", a.x + " " + a.y))));
	}

	private Res areaTime(Area a) {
		if (a == null || a.imgDays < 0) return ok(obj("message", "暂无影像"));
		return ok(obj("time", today - a.imgDays * DAY + 37800000L));
	}

	private Area area(String adminId) {
		for (Area a : areas) if (a.adminId.equals(adminId)) return a;
		return null;
	}

	// ---- favourites on the map service (the same saved areas as the subscriptions)

	private Res favorites(Req r) {
		User u = ticketUser(r);
		if (u == null) return new Res(401, "application/json; charset=utf-8", json(obj("code", 401, "message", "未登录")).getBytes(StandardCharsets.UTF_8));
		if (r.path.equals("/v1/favorite-by-user") && "GET".equals(r.method)) {
			List<Object> list = new ArrayList<>();
			for (Sub s : userSubs(u)) list.add(subJson(s));
			return ok(obj("total", list.size(), "favorites", list));
		}
		if (r.path.startsWith("/v1/favorite/") && "DELETE".equals(r.method)) {
			Sub s = ownSub(u, r.path.substring("/v1/favorite/".length()));
			if (s == null) return new Res(404, "application/json; charset=utf-8", json(obj("code", 0, "message", "收藏不存在")).getBytes(StandardCharsets.UTF_8));
			subs.remove(s);
			return ok(obj("code", 1, "message", "删除成功"));
		}
		return notFound();
	}

	// ---- records as JSON

	private Map<String, Object> topicJson(Topic t, User u) {
		int n = 0;
		for (Comment c : comments) if (c.topicId.equals(t.id)) n++;
		return obj("id", t.id, "title", t.title, "introduction", t.intro, "shared_link", API + "article/" + t.id + ".html",
			"author_nickname", "今日中国", "author_picurl", API + "img/avatar-editor.png", "release_time", t.time,
			"like_amount", t.likes.size(), "comment_amount", n, "haslike", u != null && t.likes.contains(u.id), "icon_url", t.icon);
	}

	private Map<String, Object> commentJson(Comment c) {
		User a = userById(c.userId);
		return obj("id", c.id, "relativeId", c.topicId, "comment", c.content, "comment_time", c.time,
			"author_id", c.userId, "author_nickname", a == null ? "" : a.nickname, "author_picurl", a == null ? null : a.picurl);
	}

	private static long latest(Sub s) {
		long t = s.createTime;
		for (Update up : s.updates) t = Math.max(t, up.time);
		return t;
	}

	private Map<String, Object> subJson(Sub s) {
		long newest = 0, oldest = 0;
		int unread = 0;
		for (Update up : s.updates) {
			newest = Math.max(newest, up.time);
			oldest = oldest == 0 ? up.time : Math.min(oldest, up.time);
			if (!up.read) unread++;
		}
		return obj("id", s.id, "name", s.name, "remark", "", "rowCol", "", "coorString", s.coorString, "x", s.x, "y", s.y,
			"res", s.res, "newestDate", newest == 0 ? null : newest, "oldestDate", oldest == 0 ? null : oldest,
			"createTime", s.createTime, "type", s.type, "zoom", s.zoom, "status", 1, "newsNumber", unread);
	}

	private static Map<String, Object> userJson(User u) {
		return obj("id", u.id, "phone", u.phone, "email", u.email, "nickname", u.nickname, "picurl", u.picurl, "sex", u.sex);
	}

	private Res article(String id) {
		Topic t = topic(id);
		if (t == null) return notFound();
		String html = "<html><head><meta charset=\"utf-8\"><title>" + esc(t.title) + "</title></head><body><h1>" + esc(t.title)
			+ "</h1><p>" + esc(t.intro) + "</p>" + (t.icon == null ? "" : "<img src=\"" + t.icon + "\"/>") + "</body></html>";
		return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- lookups

	private User findUser(String login) {
		if (login != null) for (User u : users) if (login.equals(u.phone) || login.equalsIgnoreCase(u.email)) return u;
		return null;
	}

	private User userById(String id) {
		for (User u : users) if (u.id.equals(id)) return u;
		return null;
	}

	private Topic topic(String id) {
		for (Topic t : topics) if (t.id.equals(id)) return t;
		return null;
	}

	private List<Topic> sortedTopics() {
		List<Topic> l = new ArrayList<>(topics);
		l.sort((x, y) -> Long.compare(y.time, x.time));
		return l;
	}

	private List<Sub> userSubs(User u) {
		List<Sub> l = new ArrayList<>();
		for (Sub s : subs) if (s.userId.equals(u.id)) l.add(s);
		return l;
	}

	private Sub ownSub(User u, String id) {
		for (Sub s : userSubs(u)) if (s.id.equals(id)) return s;
		return null;
	}

	/** Now, never twice the same, so new records order strictly. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private String hex(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
		return sb.toString();
	}

	private static long num(String s, long dflt) {
		try {
			return s == null ? dflt : (long) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static double dbl(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double round(double v) {
		return Math.round(v * 1e6) / 1e6;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- answers

	private static Res text(int status, String s) {
		return new Res(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Res ok(Map<String, Object> o) {
		return new Res(200, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Res msg(int code, String message) {
		return ok(obj("code", code, "message", message));
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> list(Object... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/** JSON text of maps, lists, strings, numbers, booleans and null; non-ASCII as \\u escapes. */
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<?, ?> e = it.next();
				sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			sb.append('[');
			for (Iterator<?> it = ((List<?>) o).iterator(); it.hasNext(); ) sb.append(json(it.next())).append(it.hasNext() ? "," : "");
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** A small PNG (48x48), its colours taken from the path, so each image link shows its own picture. */
	static byte[] png(String path) {
		int w = 48, h = 48, seed = path.hashCode();
		int r0 = 60 + Math.floorMod(seed, 150), g0 = 60 + Math.floorMod(seed >> 8, 150), b0 = 60 + Math.floorMod(seed >> 16, 150);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write((r0 + x * 2) & 0xff);
				raw.write((g0 + y * 2) & 0xff);
				raw.write((b0 + (x + y)) & 0xff);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
