// Stands in for the app's server in tests: the tripsite REST API (protocol.md), its image, photo,
// avatar and map-tile hosts, the register/recover pages and the live "tube" channel, all on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
	public static final int TUBE_PORT = 8180;
	static final String CHANNEL_URL = "http://tubes.tripsite.example:" + TUBE_PORT + "/channel";
	static final String IMG = "http://img.tripsite.example";
	private static final String API_PATH = "/services/api/rest/json";
	private static final String[] SIZES = {"/t/", "/s/", "/m/", "/l/", "/hd/"};
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final ThreadFactory DAEMON = r -> {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		return t;
	};

	private static HttpServer http;
	private static ServerSocket front;
	private static Tubes tubes;
	private static ExecutorService httpPool, tubePool;
	private static ScheduledExecutorService heartbeat;
	private static Data data;
	private static final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private static final List<String> authFrames = new CopyOnWriteArrayList<>();
	private static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	private StubServer() {
	}

	/** Binds 127.0.0.1:80 (API, pages, images, tiles) and 127.0.0.1:8180 (tubes); no-op when running. */
	public static synchronized void start() {
		if (http != null) return;
		System.setProperty("java.awt.headless", "true");
		// TCP_NODELAY: else every answer on a kept-alive connection waits ~40 ms for a delayed ACK.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		try {
			try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
				data = new Data(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			authFrames.clear();
			httpPool = Executors.newFixedThreadPool(8, DAEMON);
			final ExecutorService tp = Executors.newCachedThreadPool(DAEMON);
			tubePool = tp;
			heartbeat = Executors.newSingleThreadScheduledExecutor(DAEMON);
			final Tubes ws = new Tubes();
			ws.setDaemon(true);
			ws.setReuseAddr(true);
			ws.start();
			tubes = ws;
			// Tubes binds port 0; waiting for onStart lets ws.getPort() below return the port
			// actually bound, which the front relays upgrades to.
			if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
			heartbeat.scheduleAtFixedRate(() -> {
				for (WebSocket c : ws.getConnections()) {
					try {
						if (c.isOpen()) c.send("h");
					} catch (RuntimeException ignored) {
					}
				}
			}, 2, 2, TimeUnit.SECONDS);
			final ServerSocket ss = new ServerSocket();
			front = ss;
			ss.setReuseAddress(true);
			bind(() -> {
				ss.bind(new InetSocketAddress(LOOPBACK, TUBE_PORT));
				return ss;
			});
			final int wsPort = ws.getPort();
			tp.execute(() -> {
				while (!ss.isClosed()) {
					Socket s = null;
					try {
						s = ss.accept();
						final Socket accepted = s;
						sockets.add(accepted);
						tp.execute(() -> tubeFront(accepted, wsPort, tp));
					} catch (IOException | RuntimeException e) {
						close(s);
						return;
					}
				}
			});
			http = bind(() -> HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 64));
			http.createContext("/", StubServer::handle);
			http.setExecutor(httpPool);
			http.start();
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("StubServer could not start: " + e, e);
		}
	}

	/** Stops everything and frees the ports; no-op when stopped. */
	public static synchronized void stop() {
		// Each part is null-checked, so stop() also cleans up a start that failed halfway; closing
		// front makes the blocked accept throw, which ends the accept loop.
		for (ExecutorService e : new ExecutorService[] {heartbeat, tubePool, httpPool}) {
			if (e != null) e.shutdownNow();
		}
		heartbeat = null;
		tubePool = httpPool = null;
		if (http != null) http.stop(0);
		http = null;
		close(front);
		front = null;
		for (Socket s : sockets) close(s);
		if (tubes != null) {
			try {
				tubes.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		tubes = null;
	}

	/** Retries a bind for a few seconds while the port is still held by a closing connection. */
	private static <T> T bind(Callable<T> bind) throws Exception {
		for (int i = 0;; i++) {
			try {
				return bind.call();
			} catch (BindException e) {
				// After 51 failed tries, about 5 s, the BindException reaches start(), which stops
				// everything it built and rethrows.
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** The first message of every tube connection since start, in arrival order. */
	public static List<String> authFrames() {
		return new ArrayList<>(authFrames);
	}

	/** Closes every open tube from the server side. */
	public static void closeTubes() {
		final Tubes ws = tubes;
		if (ws != null) {
			for (WebSocket c : ws.getConnections()) c.close(CloseFrame.GOING_AWAY, "server closed the tube");
		}
	}

	// ---- port 80 ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getRawPath();
			if (path.startsWith(API_PATH)) {
				reply(ex, 200, "application/json; charset=utf-8", api(ex).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/app/register") || path.endsWith("/app/recover-account")) {
				final String t = path.endsWith("register") ? "Create your account" : "Recover your password";
				reply(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + t + "</title></head><body><h1>" + t
						+ "</h1><form method=\"post\"><input name=\"email\" type=\"email\"><button>Send</button></form></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/up/")) {
				// An upload is looked up by its last path segment alone, so /up/m/3.jpg and
				// /up/l/3.jpg give the same bytes; a first byte of 0x89 marks PNG.
				final byte[] b = data.upload(path.substring(path.lastIndexOf('/') + 1));
				if (b == null) reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else reply(ex, 200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
			} else {
				// Any other path answers 200 with a 64 by 64 PNG made once per path and query and
				// kept in pngs, so every image or tile URL loads.
				final String q = ex.getRequestURI().getRawQuery();
				reply(ex, 200, "image/png", pngs.computeIfAbsent(q == null ? path : path + "?" + q, StubServer::png));
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static JSONObject api(HttpExchange ex) throws IOException, JSONException {
		final Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		final String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		// A two-letter host prefix picks the language ("fr.x" gives "fr"); any other host gives
		// "en". Any non-empty api_key is accepted.
		final String lang = host.matches("[a-z]{2}\\..*") ? host.substring(0, 2) : "en";
		// Errors still answer HTTP 200 with a non-zero status: ApiError keeps its own, and a JSON
		// or runtime failure gives 8.
		try {
			if (p.getOrDefault("api_key", "").isEmpty()) throw new ApiError(10, "Invalid API key");
			final JSONObject result = data.call(p.getOrDefault("method", ""), p, lang);
			return new JSONObject().put("status", 0).put("result", result);
		} catch (ApiError e) {
			return new JSONObject().put("status", e.status).put("message", e.getMessage());
		} catch (JSONException | RuntimeException e) {
			return new JSONObject().put("status", 8).put("message", "Wrong arguments: " + e.getMessage());
		}
	}

	static Map<String, String> params(String raw) {
		final Map<String, String> p = new HashMap<>();
		if (raw == null || raw.isEmpty()) return p;
		// Text that is all Latin-1 with some char above 0x7f is taken as raw UTF-8 and re-decoded,
		// so "Ã©" becomes "é".
		if (raw.chars().anyMatch(c -> c > 0x7f) && raw.chars().allMatch(c -> c <= 0xff)) {
			raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); // raw UTF-8 bytes
		}
		for (String kv : raw.split("&")) {
			final int i = kv.indexOf('=');
			// A pair without '=' maps to ""; a repeated key keeps its last value, and POST body
			// values overwrite query values.
			p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return p;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a raw value holding a lone '%'
		}
	}

	private static byte[] png(String key) {
		final int h = key.hashCode();
		final BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(new Color(h & 0xFFFFFF));
		g.fillRect(0, 0, 64, 64);
		g.setColor(new Color(~h & 0xFFFFFF));
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// ---- tubes: raw front on TUBE_PORT; /info answered here, upgrades piped to the websocket server ----

	private static void tubeFront(Socket s, int wsPort, ExecutorService pool) {
		Socket ws = null;
		try {
			final InputStream in = s.getInputStream();
			final ByteArrayOutputStream head = new ByteArrayOutputStream();
			int last4 = 0;
			// The head is read a byte at a time until the last four bytes are CRLF CRLF; end of
			// stream or more than 16384 bytes drops the socket.
			while (last4 != 0x0d0a0d0a) {
				final int c = in.read();
				if (c < 0 || head.size() > 16384) return;
				head.write(c);
				last4 = (last4 << 8) | c;
			}
			final String text = head.toString(StandardCharsets.ISO_8859_1);
			if (text.toLowerCase(Locale.ROOT).contains("\nupgrade: websocket")) {
				final Socket back = new Socket(LOOPBACK, wsPort);
				ws = back;
				sockets.add(back);
				back.getOutputStream().write(head.toByteArray());
				// The head already read is replayed to the websocket server, then bytes are piped
				// both ways until either side closes, which closes both.
				pool.execute(() -> pipe(back, s));
				pipe(s, back);
			} else {
				final String target = text.split(" ", 3)[1].split("\\?")[0];
				final boolean info = target.endsWith("/info");
				final byte[] body = (info ? "{\"websocket\":true,\"origins\":[\"*:*\"],\"cookie_needed\":false}" : "Not found")
						.getBytes(StandardCharsets.UTF_8);
				final OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 " + (info ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
						+ (info ? "application/json; charset=UTF-8" : "text/plain") + "\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			}
		} catch (IOException | RuntimeException ignored) {
		} finally {
			close(s);
			close(ws);
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
		sockets.remove(c);
	}

	private static final class Tubes extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Tubes() {
			super(new InetSocketAddress(LOOPBACK, 0));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			conn.send("o");
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			// A set attachment marks an authenticated tube: only its first message is recorded and
			// checked, later ones are ignored, and a failed check closes it.
			if (conn.getAttachment() != null) return;
			authFrames.add(message);
			final Data d = data;
			if (d != null && d.tubeAuth(conn.getResourceDescriptor(), message)) conn.setAttachment(Boolean.TRUE);
			else conn.close(CloseFrame.POLICY_VALIDATION, "Invalid auth");
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}
	}

	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	// ---- the data and the methods, one copy per start ----

	static final class Data {
		private final Map<Integer, JSONObject> users = new LinkedHashMap<>(), places = new LinkedHashMap<>(),
				trips = new LinkedHashMap<>();
		private final List<JSONObject> pubs = new ArrayList<>(), photos = new ArrayList<>();
		private final Map<String, Integer> tokens = new HashMap<>();
		private final Map<String, int[]> wsTokens = new HashMap<>(); // token -> {0 user / 1 trip, id}
		private final Map<String, byte[]> uploads = new HashMap<>();
		private int nextPub = 1;

		Data(JSONObject d) throws JSONException {
			index(d.getJSONArray("users"), users);
			index(d.getJSONArray("places"), places);
			index(d.getJSONArray("trips"), trips);
			for (JSONObject o : list(d.getJSONArray("publications"))) {
				pubs.add(o);
				nextPub = Math.max(nextPub, o.getInt("id") + 1);
			}
			photos.addAll(list(d.getJSONArray("photos")));
		}

		private static void index(JSONArray a, Map<Integer, JSONObject> into) throws JSONException {
			for (JSONObject o : list(a)) into.put(o.getInt("id"), o);
		}

		private static List<JSONObject> list(JSONArray a) throws JSONException {
			final List<JSONObject> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
			return l;
		}

		synchronized byte[] upload(String name) {
			return uploads.get(name);
		}

		synchronized JSONObject call(String method, Map<String, String> p, String lang) throws JSONException {
			final JSONObject r = new JSONObject().put("package_type", method);
			switch (method) {
				case "user.login": {
					final String email = need(p, "username"), password = need(p, "password");
					for (JSONObject u : users.values()) {
						// Matches the email ignoring case or the username exactly; each login adds
						// a fresh token, and tokens are never removed.
						if ((u.getString("email").equalsIgnoreCase(email) || u.getString("username").equals(email))
								&& u.getString("password").equals(password)) {
							final String token = token();
							tokens.put(token, u.getInt("id"));
							return r.put("token", token).put("user_id", u.getInt("id"));
						}
					}
					throw new ApiError(10, "Wrong email or password");
				}
				case "user.get.current": {
					final int uid = userOf(p);
					final JSONObject ts = new JSONObject();
					for (JSONObject t : trips.values()) {
						if (t.getInt("owner_user_id") == uid) ts.put(t.getString("id"), trip(t));
					}
					return r.put("user_id", uid).put("header", new JSONObject()
							.put("users", new JSONObject().put(String.valueOf(uid), user(uid, true))).put("trips", ts));
				}
				case "user.get": {
					final int uid = userOf(p), id = num(p, "id");
					if (!users.containsKey(id)) throw new ApiError(8, "Unknown user " + id);
					final JSONObject u = user(id, id == uid);
					for (Iterator<String> k = u.keys(); k.hasNext();) {
						final String key = k.next();
						r.put(key, u.get(key));
					}
					return r;
				}
				case "trip.search.template": {
					final String pattern = p.getOrDefault("search_pattern", "").trim().toLowerCase(Locale.ROOT);
					final int amount = p.containsKey("amount") ? num(p, "amount") : 0;
					final JSONArray list = new JSONArray();
					final JSONObject owners = new JSONObject();
					for (JSONObject t : trips.values()) {
						if (amount > 0 && list.length() >= amount) break;
						if (!t.getString("title").toLowerCase(Locale.ROOT).contains(pattern)) continue;
						list.put(summary(t));
						owners.put(t.getString("owner_user_id"), user(t.getInt("owner_user_id"), false));
					}
					return r.put("trip_list", list).put("header", new JSONObject().put("users", owners));
				}
				case "trip.get": {
					final JSONObject t = tripOf(p);
					final int owner = t.getInt("owner_user_id");
					final JSONObject dest = new JSONObject();
					for (int pid : tripPlaces(t)) dest.put(String.valueOf(pid), place(pid));
					return r.put("trip", t.getInt("id")).put("header", new JSONObject()
							.put("users", new JSONObject().put(String.valueOf(owner), user(owner, false)))
							.put("trips", new JSONObject().put(t.getString("id"), trip(t))).put("destinations", dest));
				}
				case "place.get.publications": {
					final int pid = placeOf(p, "place_id");
					return r.put("place_id", pid).put("header", comments(List.of(pid), new JSONObject()));
				}
				case "place.get.pictures": {
					final int pid = placeOf(p, p.containsKey("place_id") ? "place_id" : "id");
					final int amount = p.containsKey("amount") ? num(p, "amount") : 15;
					// pic_size words map to folders, so "thumb" gives "/t/"; a size not in SIZES
					// leaves the stored URLs as they are.
					final String size = "/" + p.getOrDefault("pic_size", "").toLowerCase(Locale.ROOT).replace("medium", "m")
							.replace("thumb", "t").replace("small", "s").replace("large", "l") + "/";
					final List<JSONObject> mine = new ArrayList<>();
					for (JSONObject ph : photos) {
						if (ph.getInt("place_id") == pid) mine.add(ph);
					}
					mine.sort(Comparator.comparing((JSONObject ph) -> ph.optString("date")).reversed());
					final JSONArray list = new JSONArray();
					for (JSONObject ph : mine.subList(0, Math.min(mine.size(), Math.max(amount, 0)))) {
						final JSONObject c = copy(ph);
						if (List.of(SIZES).contains(size)) c.put("url", resize(c.getString("url"), size));
						list.put(c);
					}
					return r.put("place_id", pid).put("list", list);
				}
				case "place.submit.publication": {
					final int uid = userOf(p), pid = placeOf(p, "place_id");
					final String title = blank(p.get("title")), text = blank(p.get("text")), link = blank(p.get("link"));
					if (title.isEmpty() && text.isEmpty()) throw new ApiError(8, "Empty publication");
					final JSONObject u = users.get(uid);
					final JSONObject pub = new JSONObject().put("id", nextPub++).put("format", 1).put("place_id", pid)
							.put("source", 0).put("author", u.getString("name")).put("author_user_id", uid)
							.put("language", lang).put("rating", 0)
							.put("text", (title.isEmpty() ? "" : "<b>" + html(title) + "</b><br/>") + "<p>" + html(text) + "</p>")
							.put("links", link.isEmpty() ? new JSONArray()
									: new JSONArray().put(new JSONObject().put("link", link).put("link_label", link)));
					pubs.add(0, pub);
					return r.put("publication_id", pub.getInt("id"));
				}
				case "place.submit.picture": {
					final String encoded = p.get("picture_string");
					if (encoded == null || encoded.isEmpty()) throw new ApiError(6, "No picture uploaded");
					final int uid = userOf(p), pid = placeOf(p, p.containsKey("place_id") ? "place_id" : "id");
					final byte[] b = Base64.getMimeDecoder().decode(encoded.contains("%") ? decode(encoded) : encoded);
					final boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
					if (!jpeg && !(b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')) {
						throw new ApiError(7, "The uploaded file is not an image");
					}
					final String name = (uploads.size() + 1) + (jpeg ? ".jpg" : ".png");
					uploads.put(name, b);
					final String url = IMG + "/up/m/" + name;
					photos.add(new JSONObject().put("place_id", pid).put("url", url).put("user_id", uid)
							.put("user_name", users.get(uid).getString("username"))
							.put("date", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
					return r.put("place_id", pid).put("url", url);
				}
				case "place.get": {
					final int pid = placeOf(p, "place_id");
					return r.put("place_id", pid).put("header", comments(List.of(pid), places(List.of(pid))));
				}
				case "place.get.nearby": {
					final double lat = dbl(p, "lat"), lon = dbl(p, "lon");
					final List<Integer> near = new ArrayList<>();
					for (JSONObject pl : places.values()) {
						// Keeps places within 5000 m by the haversine distance on a 6371000 m
						// sphere, then sorts them nearest first.
						if (metres(lat, lon, pl.getDouble("lat"), pl.getDouble("lng")) <= 5000) near.add(pl.getInt("id"));
					}
					near.sort(Comparator.comparingDouble(
							id -> metres(lat, lon, places.get(id).optDouble("lat"), places.get(id).optDouble("lng"))));
					return r.put("nearby", new JSONArray(near)).put("header", new JSONObject().put("destinations", places(near).get("destinations")));
				}
				case "place.get.recommendation": {
					final double la0 = dbl(p, "lat_min"), lo0 = dbl(p, "lon_min"), la1 = dbl(p, "lat_max"), lo1 = dbl(p, "lon_max");
					final Set<Integer> types = new HashSet<>();
					for (String s : need(p, "place_type").split(",")) {
						if (!s.isBlank()) types.add(Integer.parseInt(s.trim()));
					}
					final List<Integer> ids = new ArrayList<>();
					final JSONObject rec = new JSONObject();
					for (JSONObject pl : places.values()) {
						final double lat = pl.getDouble("lat"), lng = pl.getDouble("lng");
						if (lat < la0 || lat > la1 || lng < lo0 || lng > lo1 || !types.contains(pl.getInt("type"))) continue;
						final int pid = pl.getInt("id"), nPubs = placePubs(pid).size(), nPhotos = count(photos, pid);
						int nTrips = 0;
						for (JSONObject t : trips.values()) nTrips += tripPlaces(t).contains(pid) ? 1 : 0;
						ids.add(pid);
						// For example 2 trips, 1 publication and 4 photos give 10*2 + 3*1 + 4 =
						// 27.
						rec.put(String.valueOf(pid), new JSONObject().put("place_id", pid).put("weight", 10 * nTrips + 3 * nPubs + nPhotos)
								.put("rt_pop", String.valueOf(nTrips)).put("rt_col", String.valueOf(nPubs)).put("rt_cb", String.valueOf(nPhotos)));
					}
					return r.put("recommendation", rec).put("header", comments(ids, places(ids)));
				}
				case "user.get.websocket": {
					final String token = token();
					wsTokens.put(token, new int[] {0, userOf(p)});
					return r.put("token", token).put("channel_url", CHANNEL_URL);
				}
				case "trip.get.websocket": {
					final String token = token();
					wsTokens.put(token, new int[] {1, tripOf(p).getInt("id")});
					return r.put("token", token).put("channel_url", CHANNEL_URL);
				}
				default:
					throw new ApiError(-1, "Unknown method '" + method + "'");
			}
		}

		/** The first frame on a tube: ["{\"auth\":{\"key\":K,\"user\":U[,\"trip\":T]}}"] with a token from *.get.websocket. */
		synchronized boolean tubeAuth(String path, String frame) {
			try {
				final JSONObject auth = new JSONObject(new JSONArray(frame).getString(0)).getJSONObject("auth");
				final int[] t = wsTokens.get(auth.getString("key"));
				final int user = auth.getInt("user");
				if (t == null || path == null) return false;
				// A user tube needs /userws/, a user token for that same user and no trip; a trip
				// tube needs /trip/, that trip's token and any known user.
				if (path.contains("/userws/")) return t[0] == 0 && t[1] == user && !auth.has("trip");
				return path.contains("/trip/") && t[0] == 1 && t[1] == auth.getInt("trip") && users.containsKey(user);
			} catch (JSONException e) {
				return false;
			}
		}

		private static String need(Map<String, String> p, String key) {
			final String v = p.get(key);
			if (v == null || v.isEmpty()) throw new ApiError(8, "Missing argument '" + key + "'");
			return v;
		}

		private static int num(Map<String, String> p, String key) {
			try {
				return (int) Double.parseDouble(need(p, key).trim());
			} catch (NumberFormatException e) {
				throw new ApiError(8, "Wrong argument '" + key + "'");
			}
		}

		private static double dbl(Map<String, String> p, String key) {
			try {
				return Double.parseDouble(need(p, key).trim());
			} catch (NumberFormatException e) {
				throw new ApiError(8, "Wrong argument '" + key + "'");
			}
		}

		private static String blank(String v) {
			return v == null || v.equals("_") ? "" : v.trim();
		}

		private static String html(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		private static String token() {
			return UUID.randomUUID().toString().replace("-", "");
		}

		private static JSONObject copy(JSONObject o) throws JSONException {
			return new JSONObject(o.toString());
		}

		private static String resize(String url, String size) {
			for (String s : SIZES) url = url.replace(s, size);
			return url;
		}

		private static double metres(double lat0, double lon0, double lat1, double lon1) {
			final double dLat = Math.toRadians(lat1 - lat0), dLon = Math.toRadians(lon1 - lon0);
			final double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat1)) * Math.pow(Math.sin(dLon / 2), 2);
			return 2 * 6371000 * Math.asin(Math.sqrt(a));
		}

		private static int count(List<JSONObject> l, int pid) {
			int n = 0;
			for (JSONObject o : l) n += o.optInt("place_id") == pid ? 1 : 0;
			return n;
		}

		private int userOf(Map<String, String> p) {
			final Integer uid = tokens.get(p.getOrDefault("auth_token", ""));
			if (uid == null) throw new ApiError(10, "Invalid or expired session, please log in again");
			return uid;
		}

		private JSONObject tripOf(Map<String, String> p) {
			final JSONObject t = trips.get(num(p, "id"));
			if (t == null) throw new ApiError(9, "Trip not found");
			return t;
		}

		private int placeOf(Map<String, String> p, String key) {
			final int pid = num(p, key);
			if (!places.containsKey(pid)) throw new ApiError(8, "Unknown place " + pid);
			return pid;
		}

		/** format 3 with email for the user's own view, else the public format 0 entry. */
		private JSONObject user(int id, boolean own) throws JSONException {
			final JSONObject u = users.get(id);
			if (own) {
				final JSONObject c = copy(u);
				c.remove("password");
				return c;
			}
			return new JSONObject().put("id", id).put("format", 0).put("name", u.getString("name"))
					.put("username", u.getString("username")).put("icon_url", u.optString("icon_url"));
		}

		private List<Integer> tripPlaces(JSONObject t) throws JSONException {
			final List<Integer> ids = new ArrayList<>();
			final JSONArray els = t.getJSONArray("trip_elements");
			for (int i = 0; i < els.length(); i++) {
				final JSONObject e = els.getJSONObject(i);
				if ("place".equals(e.getString("type")) && !ids.contains(e.getInt("place_id"))) ids.add(e.getInt("place_id"));
			}
			return ids;
		}

		/** The stored trip plus its sector (its places with a margin) and context place. */
		private JSONObject trip(JSONObject t) throws JSONException {
			final JSONObject c = copy(t);
			// A trip with no places keeps these start values, so its box comes out inverted:
			// context_lat0 89.995, context_lat1 -89.995.
			double la0 = 90, lo0 = 180, la1 = -90, lo1 = -180;
			for (int pid : tripPlaces(t)) {
				final JSONObject pl = places.get(pid);
				la0 = Math.min(la0, pl.getDouble("lat"));
				la1 = Math.max(la1, pl.getDouble("lat"));
				lo0 = Math.min(lo0, pl.getDouble("lng"));
				lo1 = Math.max(lo1, pl.getDouble("lng"));
				if (!c.has("context_place_id")) c.put("context_place_id", pl.getInt("parent_place_id"));
			}
			return c.put("context_lat0", la0 - 0.005).put("context_lng0", lo0 - 0.005).put("context_lat1", la1 + 0.005)
					.put("context_lng1", lo1 + 0.005);
		}

		private JSONObject summary(JSONObject t) throws JSONException {
			final JSONObject full = trip(t);
			final List<Integer> ids = tripPlaces(t);
			final Set<Integer> cities = new HashSet<>();
			for (int pid : ids) cities.add(places.get(pid).getInt("parent_place_id"));
			return new JSONObject().put("trip_id", t.getInt("id")).put("trip_title", t.getString("title"))
					.put("trip_owner", t.getInt("owner_user_id"))
					.put("trip_duration", Math.round((t.getLong("end_date") - t.getLong("start_date")) / 86400.0))
					.put("trip_sample_image", t.optString("sample_image")).put("cities", cities.size()).put("locations", ids.size())
					.put("guide_lat", String.valueOf((full.getDouble("context_lat0") + full.getDouble("context_lat1")) / 2))
					.put("guide_lng", String.valueOf((full.getDouble("context_lng0") + full.getDouble("context_lng1")) / 2))
					.put("time_created", t.getInt("time_created")).put("time_updated", t.getInt("time_updated"));
		}

		private List<JSONObject> placePubs(int pid) throws JSONException {
			final List<JSONObject> l = new ArrayList<>();
			for (JSONObject pub : pubs) {
				if (pub.getInt("place_id") == pid) l.add(pub);
			}
			return l;
		}

		private JSONObject place(int pid) throws JSONException {
			final JSONObject c = copy(places.get(pid));
			final List<JSONObject> l = placePubs(pid);
			// Submissions go to the front of pubs, so the sample is the newest submitted
			// publication, else the first loaded one.
			return l.isEmpty() ? c : c.put("sample_comment_id", l.get(0).getInt("id"));
		}

		private JSONObject places(List<Integer> ids) throws JSONException {
			final JSONObject dest = new JSONObject();
			for (int pid : ids) dest.put(String.valueOf(pid), place(pid));
			return new JSONObject().put("destinations", dest);
		}

		/** Adds users (the authors) and comments (the places' publications) to a header. */
		private JSONObject comments(List<Integer> ids, JSONObject header) throws JSONException {
			final JSONObject us = new JSONObject(), cs = new JSONObject();
			for (int pid : ids) {
				for (JSONObject pub : placePubs(pid)) {
					final JSONObject c = copy(pub);
					final int uid = pub.optInt("author_user_id", -1);
					// Authors unknown to users, or with no author_user_id, keep no author fields
					// and add no user entry.
					if (users.containsKey(uid)) {
						final JSONObject u = user(uid, false);
						us.put(String.valueOf(uid), u);
						c.put("author_name", u.getString("name")).put("author_username", u.getString("username"))
								.put("author_icon_url", u.getString("icon_url"));
					}
					cs.put(c.getString("id"), c);
				}
			}
			return header.put("users", us).put("comments", cs);
		}
	}
}
