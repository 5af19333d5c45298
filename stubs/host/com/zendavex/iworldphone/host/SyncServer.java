// Stands in for the app's sync server (sync.example, fitness-sync.example) and for Google's map web
// services (maps.googleapis.com): one small HTTP server on 127.0.0.1:80 with an in-memory store. The
// sync calls, which carry credentials, are answered only over HTTPS on 127.0.0.1:443, with the key in
// stubs/sync.p12 (password changeit), which the test JVM also takes as its trust store.
package com.zendavex.iworldphone.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServer implements HttpHandler {
	public static final String PHOTO_URL = "http://fitness-sync.example/photo/";
	// A copy of this class loaded by another Robolectric sandbox leaves a Runnable here that frees
	// the port.
	private static final String STOP_KEY = "com.zendavex.iworldphone.host.SyncServer.stop";
	private static SyncServer sInstance = null;

	/** One account. The profile holds the fields user/select answers with. */
	public static class User {
		public final String id;
		public final String email;
		public String password;		// null for Facebook and Google accounts
		public final JSONObject profile = new JSONObject();
		public byte[] photo = null;
		/** Workouts as the app sent them, each with "createTime" (local yyyy-MM-dd HH:mm:ss) added. */
		public final List<JSONObject> workouts = new ArrayList<JSONObject>();

		User(String id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
		}
	}

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();	// by e-mail
	private final Map<String, User> mLoginKeys = new HashMap<String, User>();
	private int mNextId = 1;
	private HttpServer mServer;
	private HttpsServer mSecureServer;

	/** Starts the server once; later calls return the same instance. */
	public static synchronized SyncServer start() throws IOException {
		if (sInstance != null) {
			return sInstance;
		}
		Object other = System.getProperties().get(STOP_KEY);
		if (other instanceof Runnable) {
			((Runnable) other).run();
		}
		final SyncServer server = new SyncServer();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.mSecureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.mSecureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] { server.mServer, server.mSecureServer }) {
			s.createContext("/", server);
			s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "SyncServer");
					t.setDaemon(true);
					return t;
				}
			}));
		}
		// The dispatcher thread takes its daemon flag from the thread that starts the server.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				server.mServer.start();
				server.mSecureServer.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.getProperties().put(STOP_KEY, new Runnable() {
			public void run() {
				server.mServer.stop(0);
				server.mSecureServer.stop(0);
				sInstance = null;
			}
		});
		sInstance = server;
		return server;
	}

	private static SSLContext sslContext() throws IOException {
		try {
			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/sync.p12"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Forgets every user, login key, profile, photo and workout. */
	public synchronized SyncServer reset() {
		mUsers.clear();
		mLoginKeys.clear();
		mNextId = 1;
		return this;
	}

	/** Creates an e-mail account directly, as login/singup would. Null if the e-mail is taken. */
	public synchronized User addUser(String email, String password) {
		if (mUsers.containsKey(email)) {
			return null;
		}
		User user = new User(String.valueOf(mNextId++), email, password);
		try {
			user.profile.put("email", email);
			user.profile.put("lastUpdateTime", gmtFormat().format(new Date()));
		} catch (JSONException e) {
		}
		mUsers.put(email, user);
		return user;
	}

	public synchronized User user(String email) {
		return mUsers.get(email);
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(mUsers.values());
	}

	/** Login keys currently valid for that user. */
	public synchronized List<String> loginKeys(User user) {
		List<String> keys = new ArrayList<String>();
		for (Map.Entry<String, User> e : mLoginKeys.entrySet()) {
			if (e.getValue() == user) {
				keys.add(e.getKey());
			}
		}
		return keys;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/maps/api/directions")) {
				send(ex, 200, "application/json", directions(query).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/maps/api/elevation")) {
				send(ex, 200, "application/json", elevation(query).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/maps/api/streetview")) {
				send(ex, 200, "image/jpeg", streetView(query.get("size")));
			} else if (path.startsWith("/photo/")) {
				byte[] photo = null;
				synchronized (this) {
					for (User u : mUsers.values()) {
						if (u.id.equals(path.substring(7))) {
							photo = u.photo;
						}
					}
				}
				if (photo == null) {
					send(ex, 404, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "text/plain", photo);
				}
			} else if (!(ex instanceof HttpsExchange) && (path.endsWith("/svs") || path.endsWith("/fblogin") || path.endsWith("/gologin"))) {
				send(ex, 403, "text/plain", "HTTPS required".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/svs") || path.endsWith("/fblogin") || path.endsWith("/gologin")) {
				Map<String, String> fields = new HashMap<String, String>(query);
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data")) {
					parseMultipart(body, type, fields, files);
				} else {
					fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
				}
				JSONObject answer;
				synchronized (this) {
					if (path.endsWith("/fblogin")) {
						answer = socialLogin(fields.get("token"), "facebook:", fields.get("uid"));
					} else if (path.endsWith("/gologin")) {
						answer = socialLogin(fields.get("token"), "google:", null);
					} else {
						answer = svs(fields, files);
					}
				}
				send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- sync server

	private JSONObject svs(Map<String, String> f, Map<String, byte[]> files) throws JSONException {
		String call = f.get("action") + "/" + f.get("method");
		String params = f.get("params");
		if (call.equals("login/singup")) {
			JSONObject p = new JSONObject(params == null ? "{}" : params);
			String email = p.optString("email", "");
			String pswd = p.optString("pswd", "");
			if (email.length() == 0 || pswd.length() == 0) {
				return answer(false, "E-mail and password are required.", null);
			}
			User user = addUser(email, pswd);
			if (user == null) {
				return answer(false, "This e-mail is already used.", null);
			}
			setPhoto(user, files.get("photo"));
			return answer(true, "Sign up success.", null);
		}
		if (call.equals("login/login")) {
			User user = mUsers.get(f.get("email"));
			if (user == null || user.password == null || !user.password.equals(f.get("pswd"))) {
				return answer(false, "Wrong e-mail or password.", null);
			}
			return login(user);
		}
		if (call.equals("login/reSetPassword")) {
			if (mUsers.containsKey(f.get("email"))) {
				return answer(true, "A new password has been sent to your e-mail.", null);
			}
			return answer(false, "This e-mail is not registered.", null);
		}
		if (!call.startsWith("user/") && !call.startsWith("rundata/")) {
			return answer(false, "unknown method " + call, null);
		}
		User user = mLoginKeys.get(f.get("loginKey"));
		if (user == null || !user.id.equals(f.get("id"))) {
			return answer(false, "loginkey expired", null);
		}
		if (call.equals("user/select")) {
			JSONObject result = new JSONObject();
			result.put("elements", new JSONArray().put(new JSONObject(user.profile.toString())));
			return answer(true, "select success", result);
		}
		if (call.equals("user/update")) {
			JSONObject p = new JSONObject(params == null ? "{}" : params);
			Iterator<String> keys = p.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equals("email") && !key.equals("photo")) {
					user.profile.put(key, p.get(key));
				}
			}
			if (!p.has("lastUpdateTime")) {
				user.profile.put("lastUpdateTime", gmtFormat().format(new Date()));
			}
			setPhoto(user, files.get("photo"));
			return answer(true, "update success", null);
		}
		if (call.equals("user/logout")) {
			mLoginKeys.remove(f.get("loginKey"));
			return answer(true, "logout success", null);
		}
		if (call.equals("rundata/insert")) {
			JSONArray list = new JSONArray(params == null ? "[]" : params);
			String now = localFormat().format(new Date());
			for (int i = 0; i < list.length(); i++) {
				JSONObject w = new JSONObject(list.getJSONObject(i).toString());
				removeWorkout(user, w.optString("app", null), w.optString("startTime"));
				w.put("createTime", now);
				user.workouts.add(w);
			}
			return answer(true, "insert success", null);
		}
		if (call.equals("rundata/select")) {
			JSONObject p = new JSONObject(params == null ? "{}" : params);
			Date since = parseLocal(p.optString("createTime_s", ""));
			String app = p.optString("app", null);
			int skip = p.optInt("nowPage", 0) * p.optInt("pageSize", 200);
			int size = p.optInt("pageSize", 200);
			JSONArray elements = new JSONArray();
			for (JSONObject w : user.workouts) {
				Date created = parseLocal(w.optString("createTime"));
				if ((app != null && !app.equals(w.optString("app", app)))
						|| (since != null && created != null && created.before(since))) {
					continue;
				}
				if (skip > 0) {
					skip--;
				} else if (elements.length() < size) {
					elements.put(new JSONObject(w.toString()));
				}
			}
			if (elements.length() == 0) {
				return answer(false, "db no data", new JSONObject().put("elements", elements));
			}
			return answer(true, "select success", new JSONObject().put("elements", elements));
		}
		if (call.equals("rundata/delete")) {
			JSONArray list = new JSONArray(params == null ? "[]" : params);
			for (int i = 0; i < list.length(); i++) {
				JSONObject d = list.getJSONObject(i);
				removeWorkout(user, d.optString("app", null), d.optString("startTime"));
			}
			return answer(true, "delete success", null);
		}
		return answer(false, "unknown method " + call, null);
	}

	private static void removeWorkout(User user, String app, String startTime) {
		Iterator<JSONObject> it = user.workouts.iterator();
		while (it.hasNext()) {
			JSONObject w = it.next();
			if (startTime.equals(w.optString("startTime")) && (app == null || app.equals(w.optString("app", app)))) {
				it.remove();
			}
		}
	}

	private void setPhoto(User user, byte[] photo) throws JSONException {
		if (photo != null && photo.length > 0) {
			user.photo = photo;
			user.profile.put("photo", PHOTO_URL + user.id);
		}
	}

	/** Token "facebook:<account name>" (uid = that name) or "google:<e-mail>". */
	private JSONObject socialLogin(String token, String prefix, String uid) throws JSONException {
		if (token == null || !token.startsWith(prefix) || token.length() == prefix.length()) {
			return answer(false, "Invalid token.", null);
		}
		String name = token.substring(prefix.length());
		if (uid != null && !uid.equals(name)) {
			return answer(false, "Invalid token.", null);
		}
		String email = name.contains("@") ? name : name + "@facebook.example";
		User user = mUsers.get(email);
		if (user == null) {
			user = addUser(email, null);
		}
		return login(user);
	}

	private JSONObject login(User user) throws JSONException {
		String key = UUID.randomUUID().toString().replace("-", "");
		mLoginKeys.put(key, user);
		JSONObject result = new JSONObject();
		result.put("id", user.id);
		result.put("loginKey", key);
		result.put("email", user.email);
		return answer(true, "Login success.", result);
	}

	private static JSONObject answer(boolean success, String message, JSONObject result) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("success", success);
		o.put("message", message);
		o.put("result", result == null ? new JSONObject() : result);
		return o;
	}

	private static SimpleDateFormat gmtFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private static SimpleDateFormat localFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static Date parseLocal(String s) {
		try {
			return localFormat().parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	// ---- form bodies

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.length() == 0) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		// ISO-8859-1 maps each byte to one char, so file bytes survive the split.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher m = namePattern.matcher(headers);
			if (!m.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(m.group(1), bytes);
			} else {
				fields.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- map web services

	private static double[] latLng(String s) {
		String[] p = s.trim().split(",");
		return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
	}

	/**
	 * Each leg here is one straight step whose polyline holds only its two ends, with a distance
	 * but no duration, and there is no overview_polyline. The real Directions API follows roads
	 * over many steps and gives both. Any coordinates get OK, and the API key is never checked.
	 */
	private static JSONObject directions(Map<String, String> q) throws JSONException {
		JSONObject o = new JSONObject();
		if (q.get("origin") == null || q.get("destination") == null) {
			return o.put("status", "INVALID_REQUEST").put("routes", new JSONArray());
		}
		List<double[]> stops = new ArrayList<double[]>();
		stops.add(latLng(q.get("origin")));
		if (q.get("waypoints") != null) {
			for (String w : q.get("waypoints").split("\\|")) {
				// The real API reorders the waypoints for optimize:true. This stub drops that
				// token and keeps the given order.
				if (w.length() > 0 && !w.startsWith("optimize:")) {
					stops.add(latLng(w));
				}
			}
		}
		stops.add(latLng(q.get("destination")));
		JSONArray legs = new JSONArray();
		for (int i = 0; i + 1 < stops.size(); i++) {
			double[] a = stops.get(i);
			double[] b = stops.get(i + 1);
			JSONObject step = new JSONObject();
			step.put("polyline", new JSONObject().put("points", encode(a, b)));
			step.put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]));
			step.put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1]));
			JSONObject leg = new JSONObject();
			leg.put("distance", new JSONObject().put("value", Math.round(meters(a, b))));
			leg.put("steps", new JSONArray().put(step));
			legs.put(leg);
		}
		o.put("status", "OK");
		o.put("routes", new JSONArray().put(new JSONObject().put("legs", legs)));
		return o;
	}

	/** Google's encoded-polyline format, starting from absolute values. */
	private static String encode(double[] a, double[] b) {
		StringBuilder sb = new StringBuilder();
		long lat = Math.round(a[0] * 1e5);
		long lng = Math.round(a[1] * 1e5);
		encodeValue(lat, sb);
		encodeValue(lng, sb);
		encodeValue(Math.round(b[0] * 1e5) - lat, sb);
		encodeValue(Math.round(b[1] * 1e5) - lng, sb);
		return sb.toString();
	}

	private static void encodeValue(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : (v << 1);
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	private static double meters(double[] a, double[] b) {
		double r = 6371008.8;
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** N samples evenly along the path; elevation climbs 5 m per 100 m northward. */
	private static JSONObject elevation(Map<String, String> q) throws JSONException {
		JSONObject o = new JSONObject();
		int samples = 0;
		try {
			samples = Integer.parseInt(q.get("samples"));
		} catch (NumberFormatException e) {
		}
		String path = q.get("path");
		// Only the path form is served. A request with only locations, which the real Elevation
		// API answers, gets INVALID_REQUEST here.
		if (samples < 2 || path == null || path.length() == 0) {
			return o.put("status", "INVALID_REQUEST").put("results", new JSONArray());
		}
		List<double[]> pts = new ArrayList<double[]>();
		// An encoded path (enc:…), which the real API accepts, fails to parse here, and the
		// handler answers 500.
		for (String p : path.split("\\|")) {
			pts.add(latLng(p));
		}
		double[] cum = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			cum[i] = cum[i - 1] + meters(pts.get(i - 1), pts.get(i));
		}
		double total = cum[pts.size() - 1];
		double firstLat = pts.get(0)[0];
		JSONArray results = new JSONArray();
		int seg = 0;
		for (int s = 0; s < samples; s++) {
			double d = total * s / (samples - 1);
			while (seg < pts.size() - 2 && cum[seg + 1] < d) {
				seg++;
			}
			double[] a = pts.get(seg);
			double[] b = pts.get(Math.min(seg + 1, pts.size() - 1));
			double len = pts.size() > 1 ? cum[Math.min(seg + 1, pts.size() - 1)] - cum[seg] : 0;
			double t = len > 0 ? Math.min(1, (d - cum[seg]) / len) : 0;
			double lat = a[0] + (b[0] - a[0]) * t;
			double lng = a[1] + (b[1] - a[1]) * t;
			JSONObject r = new JSONObject();
			r.put("location", new JSONObject().put("lat", lat).put("lng", lng));
			r.put("elevation", 100 + 5 * (lat - firstLat) * 111195 / 100);
			// A fixed 10 here. The real service reports the spacing of the data it interpolated
			// from.
			r.put("resolution", 10.0);
			results.put(r);
		}
		return o.put("status", "OK").put("results", results);
	}

	/** A plain sky-blue JPEG of the asked size (default 640x640). */
	private static byte[] streetView(String size) throws IOException {
		int w = 640;
		int h = 640;
		// Location, heading and every other parameter are ignored, so each request gets the same
		// picture at the asked size.
		if (size != null && size.contains("x")) {
			try {
				w = Math.max(1, Math.min(2048, Integer.parseInt(size.substring(0, size.indexOf('x')))));
				h = Math.max(1, Math.min(2048, Integer.parseInt(size.substring(size.indexOf('x') + 1))));
			} catch (NumberFormatException e) {
			}
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, 0x87CEEB);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
