/*
 * Stand-in for the app's store server, for tests and local runs (the real server can't be had).
 * A small HTTP server on 127.0.0.1:80 that answers the app's requests from a catalog file of its
 * own (stubs/store/catalog.json, or the file named by -Dstore.catalog=...): it filters, sorts,
 * pages and searches the catalog, stores posted comments, feedback and search words, counts
 * downloads, compares versions, and generates the PNG images and APK bytes it serves.
 */
package store;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps the whole catalog as one mutable map of JDK types, built by start() from the JSON file and
 * shared by the request threads and the test hooks, which synchronize on it whenever they read or
 * change it. A request runs handle, then parse, then act, where the parameter a picks the action.
 * List answers go through filter for ordering, page for slicing, and item or detail for the fields
 * the app reads. Image answers are drawn from the path alone, while APK answers take only their
 * length from the catalog. Tests reach the running server through system properties rather than
 * static fields.
 */
public final class StoreServer {
	static final String BASE = "http://www.appstore.example/";
	// Robolectric may load this class in several class loaders of one JVM. The running server's
	// state (JDK types only) and its stop action are kept in the system properties, so every
	// copy of this class reaches the same server.
	static final String STATE = "store.server.state", STOP = "store.server.stop", DOWN = "store.server.down";

	// ---------------------------------------------------------------- test hooks

	/** Starts the server once per JVM; does nothing when 127.0.0.1:80 already answers. */
	public static void ensureStarted() {
		// Every class loader's copy locks the same object kept in the system properties, so two
		// copies cannot both start a server or overlap with stop().
		synchronized (lock()) {
			// A 503 placeholder left by stop() still holds the port and is shut down first;
			// otherwise answers() would see it and no real server would start.
			Runnable down = (Runnable) System.getProperties().remove(DOWN);
			if (down != null) down.run();
			// If the port answers but no server of this JVM published STATE, nothing starts here,
			// and state() and the read hooks throw.
			if (answers()) return;
			try {
				start();
			} catch (IOException e) {
				throw new IllegalStateException("store stand-in cannot listen on 127.0.0.1:80", e);
			}
		}
	}

	/**
	 * Stops the server started in this JVM (from any class loader), so loads fail: until
	 * ensureStarted() the port answers 503, as a refused loopback connection never reaches the
	 * app's Ion callbacks (AndroidAsync 1.2.4) and its loads would only end at their timeouts.
	 */
	public static void stop() {
		synchronized (lock()) {
			// Cleared before the check below, so the hooks fail even when this JVM had no server
			// running.
			System.getProperties().remove(STATE);
			Runnable r = (Runnable) System.getProperties().remove(STOP);
			// No server was started by this JVM, or it is already stopped, so no placeholder is
			// opened.
			if (r == null) return;
			// Frees the port by stopping the real server and its pool before the placeholder binds
			// it.
			r.run();
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server.createContext("/", x -> {
					// The body is drained, then an empty 503 is sent, since a length of -1 means
					// no body.
					x.getRequestBody().readAllBytes();
					x.sendResponseHeaders(503, -1);
					x.close();
				});
				server.start();
				// ensureStarted() takes this action out and runs it to free the port again.
				System.getProperties().put(DOWN, (Runnable) () -> server.stop(0));
			} catch (IOException e) {
				throw new IllegalStateException("store stand-in cannot listen on 127.0.0.1:80", e);
			}
		}
	}

	/**
	 * The live catalog and records of the server running in this JVM (keys as in catalog.json,
	 * plus "searchwords" and "feedback"); synchronize on it while changing it.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> state() {
		Object s = System.getProperties().get(STATE);
		if (s == null) throw new IllegalStateException("no store stand-in runs in this JVM");
		return (Map<String, Object>) s;
	}

	/** The app with this id in the live catalog (a live map), or null. */
	public static Map<String, Object> app(long id) {
		synchronized (state()) {
			return byId(state(), "apps", id);
		}
	}

	/** The download count shown by the store (catalog hotcount + counted downloads). */
	public static int hotcount(long id) {
		synchronized (state()) {
			// The downhits action adds each counted download into hotcount itself, so this value
			// already includes them.
			return (int) num(app(id).get("hotcount"));
		}
	}

	/** Search words recorded so far, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> searchWords() {
		synchronized (state()) {
			// A copy, so the caller can iterate while requests keep appending.
			return new ArrayList<>((List<String>) state().get("searchwords"));
		}
	}

	/** Feedback posted so far (maps with uri, title, content), oldest first. */
	public static List<Map<String, Object>> feedback() {
		synchronized (state()) {
			return new ArrayList<>(list(state(), "feedback"));
		}
	}

	/** The comments of an app, newest first (posted ones carry "title" and "url" too). */
	public static List<Map<String, Object>> comments(long appId) {
		synchronized (state()) {
			// Sorting by id, descending, gives posting order, because a posted comment's id is one
			// more than the largest before it.
			return filter(list(state(), "comments"), c -> num(c.get("app")) == appId, "id", true);
		}
	}

	/** Sets the versionname the update check ("version") answers. */
	@SuppressWarnings("unchecked")
	public static void setVersionName(String versionName) {
		// The catalog must hold a self map; the next version request reads the new name, as act
		// looks it up anew each time.
		synchronized (state()) {
			((Map<String, Object>) state().get("self")).put("versionname", versionName);
		}
	}

	public static void main(String[] args) {
		ensureStarted();
		// ensureStarted() returns quietly when the port already answered, so a missing STATE tells
		// the two cases apart.
		if (System.getProperties().get(STATE) == null) {
			System.out.println("store stand-in: 127.0.0.1:80 already answers, nothing started");
			return;
		}
		System.out.println("store stand-in listening on http://127.0.0.1:80/ (catalog " + catalogPath() + ")");
	}

	// ---------------------------------------------------------------- server

	static Object lock() {
		// The first caller's object is stored, and later callers from any class loader get that
		// same object back.
		return System.getProperties().computeIfAbsent("store.server.lock", k -> new Object());
	}

	static String catalogPath() {
		// The default is relative, so it resolves against the working directory.
		return System.getProperty("store.catalog", "stubs/store/catalog.json");
	}

	static boolean answers() {
		try (Socket s = new Socket()) {
			// Only a connection within 500 ms is tested; nothing is sent.
			s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	static void start() throws IOException {
		Map<String, Object> st;
		// A missing file or bad JSON fails here, before any port is bound.
		try (Reader r = Files.newBufferedReader(Paths.get(catalogPath()), StandardCharsets.UTF_8)) {
			st = (Map<String, Object>) java(JsonParser.parseReader(r));
		}
		// The records always start empty, while catalog comments are kept.
		st.put("searchwords", new ArrayList<String>());
		st.put("feedback", new ArrayList<Map<String, Object>>());
		st.putIfAbsent("comments", new ArrayList<>());
		long n = 0;
		// n grows for every comment, so one without an id gets its 1-based position; in a list of
		// three where only the first has an id, the others get 2 and 3.
		for (Map<String, Object> c : list(st, "comments")) c.putIfAbsent("id", ++n);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		// The cached pool gives each concurrent request its own thread, so a slowly paced APK
		// download does not hold up JSON answers.
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "store-stand-in");
			// Daemon threads let a test JVM end without calling stop().
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", x -> handle(st, x));
		server.start();
		// Published only after the map is complete and the server is listening.
		System.getProperties().put(STATE, st);
		System.getProperties().put(STOP, (Runnable) () -> {
			server.stop(0);
			pool.shutdownNow();
		});
	}

	/** Turns parsed JSON into JDK types: LinkedHashMap, ArrayList, String, Long, Double, Boolean. */
	static Object java(JsonElement e) {
		// Objects keep their key order through LinkedHashMap, so answers serialize fields in
		// catalog order.
		if (e.isJsonObject()) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) m.put(en.getKey(), java(en.getValue()));
			return m;
		}
		if (e.isJsonArray()) {
			List<Object> l = new ArrayList<>();
			for (JsonElement x : e.getAsJsonArray()) l.add(java(x));
			return l;
		}
		if (e.isJsonNull()) return null;
		com.google.gson.JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) return p.getAsBoolean();
		if (p.isString()) return p.getAsString();
		String s = p.getAsString();
		// Numbers without a fraction or exponent become Long, others Double: 12 gives 12L, 4.5
		// gives 4.5, 1e3 gives 1000.0.
		return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : (Object) Double.parseDouble(s);
	}

	static void handle(Map<String, Object> st, HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			// The body is read for every path, so a posted form is available to the actions below.
			byte[] body = x.getRequestBody().readAllBytes();
			if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(x, 200, "image/png", png(path));
			} else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
				// The name between the prefix and the suffix: /apk/7.apk gives 7.
				apk(st, x, path.substring(5, path.length() - 4));
			} else if (path.equals("/index.php") || path.equals("/shouji/index.php")) {
				Map<String, String> p = new HashMap<>();
				// Query pairs go in first, so a form field overrides a query field of the same
				// name.
				parse(x.getRequestURI().getRawQuery(), p);
				parse(new String(body, StandardCharsets.UTF_8), p); // the form, when posted
				Object answer;
				// Actions run one at a time under the catalog lock, the same lock the test hooks
				// take.
				synchronized (st) {
					answer = act(st, p.getOrDefault("a", ""), p);
				}
				// An unknown action, or an id that matches nothing in anwshow or topic, gives null
				// and so a 404.
				if (answer == null) send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(x, 200, "application/json; charset=utf-8",
						new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8));
			} else {
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away (a paused download, for example)
		} catch (RuntimeException e) {
			// Other failures, such as a catalog value of an unexpected type or a missing self map,
			// become a 500 carrying the exception text.
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Runs on every path, including the one where the client went away.
			x.close();
		}
	}

	/** Adds the pairs of a query or form; a name given twice keeps its last value. */
	static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		// Splits on & and then at the first =: a=anwshow&id=7&x gives a=anwshow, id=7 and x with
		// an empty value.
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			// Empty pairs from && or a trailing & are skipped.
			if (pair.isEmpty()) continue;
			p.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			// Also turns + into a space; a malformed escape keeps the raw text.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		// In the JDK server, 0 would mean a chunked body, so an empty body is announced as -1.
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) x.getResponseBody().write(b);
	}

	// ---------------------------------------------------------------- actions

	static Object act(Map<String, Object> st, String a, Map<String, String> p) {
		List<Map<String, Object>> apps = list(st, "apps");
		// An absent or non-numeric id becomes 0.
		long id = lng(p.get("id"));
		switch (a) {
		case "anwlists": {
			Map<String, Object> l = null;
			// A list must match both lbfl and serverid; when several match, the last one wins.
			for (Map<String, Object> m : list(st, "lists"))
				if (num(m.get("lbfl")) == lng(p.get("lbfl")) && num(m.get("serverid")) == lng(p.get("serverid"))) l = m;
			// The list's apps are paged in the list's own order; head items are added unpaged.
			Map<String, Object> r = page(st, l == null ? new ArrayList<>() : ids(st, "apps", (List<?>) l.get("apps")), p);
			List<Object> head = new ArrayList<>();
			if (l != null && l.get("head") != null) for (Object h : (List<?>) l.get("head")) {
				Map<?, ?> hm = (Map<?, ?>) h;
				// htype 0 names an app and any other value a topic; head ids found in neither are
				// dropped.
				long hid = num(hm.get("id")), type = num(hm.get("htype"));
				Map<String, Object> it;
				if (type == 0) {
					Map<String, Object> app = byId(st, "apps", hid);
					if (app == null) continue;
					it = item(st, app);
				} else {
					Map<String, Object> t = byId(st, "topics", hid);
					if (t == null) continue;
					it = new LinkedHashMap<>();
					it.put("id", hid);
					it.put("title", t.get("title"));
					it.put("thumb", BASE + "img/topic/" + hid + ".png");
					// Topic entries carry empty rate, size and package fields beside the title and
					// thumb.
					it.put("rate", 0);
					it.put("size", "");
					it.put("package", "");
				}
				it.put("htype", type);
				// With type 0 and id 3 this gives img/pic/app-3.png.
				it.put("pic", BASE + "img/pic/" + (type == 0 ? "app-" : "topic-") + hid + ".png");
				head.add(it);
			}
			r.put("head", head);
			return r;
		}
		case "anwday":
		case "anwtop": {
			long sid = lng(p.get("serverid")), lbfl = lng(p.get("lbfl"));
			// a category id names one class already, so it alone selects when given
			Predicate<Map<String, Object>> f = sid > 0 ? m -> num(m.get("serverid")) == sid
					: m -> lbfl <= 0 || num(cat(st, m).get("lbfl")) == lbfl;
			// anwday orders by date and anwtop by hotcount, both largest first; dates compare as
			// text, so a zero-padded year-month-day form sorts correctly. A missing serverid and
			// lbfl take every app.
			return page(st, a.equals("anwday") ? filter(apps, f, "date", true) : filter(apps, f, "hotcount", true), p);
		}
		case "anwtype": {
			// Categories of the requested fltype, in catalog order and unpaged.
			List<Object> data = new ArrayList<>();
			for (Map<String, Object> c : list(st, "categories"))
				if (num(c.get("fltype")) == lng(p.get("fltype"))) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("serverid", c.get("serverid"));
					m.put("title", c.get("title"));
					m.put("thumb", BASE + "img/type/" + c.get("serverid") + ".png");
					data.add(m);
				}
			return one("data", data);
		}
		case "anwsearch": {
			String w = p.getOrDefault("word", "").trim().toLowerCase(Locale.ROOT);
			// Case-insensitive substring match on the title; a blank word matches nothing and
			// gives empty data with pagecount 1.
			return page(st, filter(apps, m -> !w.isEmpty() && str(m.get("title")).toLowerCase(Locale.ROOT).contains(w), "hotcount", true), p);
		}
		case "anwshow": {
			Map<String, Object> app = byId(st, "apps", id);
			return app == null ? null : one("data", detail(st, app));
		}
		case "anwpost": {
			// Read from Serverid with a capital S; the list holds the other apps of that category,
			// without the one named by id.
			long sid = lng(p.get("Serverid"));
			return page(st, filter(apps, m -> num(m.get("serverid")) == sid && num(m.get("id")) != id, "hotcount", true), p);
		}
		case "guess": {
			// same category first, then the same class, then the rest; each by download count
			long sid = lng(p.get("severid")), lbfl = lng(p.get("lbfl"));
			// Sorted by hotcount first; List.sort is stable, so the rank sort next keeps that
			// order within each rank.
			List<Map<String, Object>> l = filter(apps, m -> true, "hotcount", true);
			// Same category adds -2 and same class adds -1: an app matching both ranks -3, one of
			// the same class only ranks -1, others 0. An absent lbfl is 0, which matches apps of
			// unknown category.
			l.sort(Comparator.comparingInt(m -> (num(m.get("serverid")) == sid ? -2 : 0) + (num(cat(st, m).get("lbfl")) == lbfl ? -1 : 0)));
			Map<String, String> q = new HashMap<>(p);
			q.putIfAbsent("pagesize", "12");
			// Always the first page, of 12 items unless pagesize is given.
			q.put("page", "1");
			return page(st, l, q);
		}
		case "commentlist": {
			// commentid is c plus the app id, so c7 selects app 7.
			Map<String, Object> app = byCommentId(st, p.get("commentid"));
			List<Map<String, Object>> l = app == null ? new ArrayList<>()
					: filter(list(st, "comments"), c -> num(c.get("app")) == num(app.get("id")), "id", true);
			List<Map<String, Object>> views = new ArrayList<>();
			for (Map<String, Object> c : l) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("id", str(c.get("id")));
				// Without a stored userimg, one of eight avatars is picked by the name's hash, so
				// the same name always gets the same image.
				m.put("userimg", c.containsKey("userimg") ? c.get("userimg") : BASE + "img/user/" + (Math.abs(str(c.get("username")).hashCode()) % 8) + ".png");
				// Missing fields become empty strings through str.
				for (String k : new String[] { "username", "content", "creat_at", "support", "adminreply" })
					m.put(k, str(c.get(k)));
				views.add(m);
			}
			// page leaves these views as they are, since they have no package key.
			return page(st, views, p);
		}
		case "comment": {
			Map<String, Object> app = byCommentId(st, p.get("commentid"));
			String msg = p.getOrDefault("msg", "").trim();
			// Here status 1 means rejected (unknown app or blank message) and 0 accepted, the
			// reverse of feedback and searchwords.
			if (app == null || msg.isEmpty()) return one("status", 1);
			Map<String, Object> c = new LinkedHashMap<>();
			long max = 0;
			// The new id is larger than every stored id, so it is unique and sorts newest first.
			for (Map<String, Object> o : list(st, "comments")) max = Math.max(max, num(o.get("id")));
			c.put("id", max + 1);
			c.put("app", app.get("id"));
			c.put("username", p.get("nick"));
			c.put("content", msg);
			// The time is formatted in the JVM's default zone.
			c.put("creat_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			c.put("support", "0");
			c.put("adminreply", "");
			c.put("title", p.get("title"));
			c.put("url", p.get("url"));
			list(st, "comments").add(c);
			return one("status", 0);
		}
		case "search_hot": {
			List<Object> data = new ArrayList<>();
			// Each keyword becomes a map with a title key; a catalog without keywords gives an
			// empty list.
			for (Object k : (List<?>) st.getOrDefault("keywords", List.of())) data.add(one("title", k));
			return one("data", data);
		}
		case "upgrade": {
			List<Map<String, Object>> l = new ArrayList<>();
			// upinfo holds package:version pairs joined by semicolons; an entry with no colon, or
			// one that starts with a colon, is skipped.
			for (String e : p.getOrDefault("upinfo", "").split(";")) {
				int i = e.indexOf(':');
				if (i <= 0) continue;
				for (Map<String, Object> m : apps)
					if (str(m.get("package")).equals(e.substring(0, i).trim()) && !l.contains(m)
							&& compareVersions(str(m.get("version")), e.substring(i + 1).trim()) > 0) l.add(m);
			}
			Map<String, String> q = new HashMap<>();
			// One page holds every result, so pagecount is always 1, and an empty result gives
			// pagesize 1.
			q.put("pagesize", String.valueOf(Math.max(1, l.size())));
			return page(st, l, q);
		}
		case "downhits":
		case "dwonhits": {
			Map<String, Object> app = byId(st, "apps", id);
			// Here 0 means an unknown app and 1 a counted download, sent with the new total.
			if (app == null) return one("status", 0);
			// From here on hotcount is stored as a Long, whatever type the catalog gave it.
			app.put("hotcount", num(app.get("hotcount")) + 1);
			Map<String, Object> r = one("status", 1);
			r.put("hotcount", app.get("hotcount"));
			return r;
		}
		case "topic": {
			Map<String, Object> t = byId(st, "topics", id);
			// The topic's apps come in the topic's order; an unknown topic gives null and so a
			// 404.
			return t == null ? null : page(st, ids(st, "apps", (List<?>) t.get("apps")), p);
		}
		case "version": {
			// The catalog must hold self; without it this action ends in a 500.
			Map<?, ?> self = (Map<?, ?>) st.get("self");
			Map<String, Object> r = one("versionname", self.get("versionname"));
			r.put("url", BASE + "apk/" + self.get("apk") + ".apk");
			return r;
		}
		case "feedback": {
			String content = p.getOrDefault("content", "").trim();
			// Blank content is rejected with status 0; uri and title may be absent and are stored
			// as null.
			if (content.isEmpty()) return one("status", 0);
			Map<String, Object> f = new LinkedHashMap<>();
			f.put("uri", p.get("uri"));
			f.put("title", p.get("title"));
			f.put("content", content);
			list(st, "feedback").add(f);
			return one("status", 1);
		}
		case "searchwords": {
			// The word arrives in the md parameter.
			String w = p.getOrDefault("md", "").trim();
			if (w.isEmpty()) return one("status", 0);
			@SuppressWarnings("unchecked")
			List<String> l = (List<String>) st.get("searchwords");
			l.add(w);
			return one("status", 1);
		}
		default:
			return null;
		}
	}

	/** {"data":[items of this page],"pagecount":N}; pagesize from the request, 20 by default. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> page(Map<String, Object> st, List<Map<String, Object>> all, Map<String, String> p) {
		// An absent or non-numeric pagesize or page becomes 0 and is then replaced by 20 or 1.
		int size = (int) lng(p.get("pagesize")), page = (int) lng(p.get("page"));
		if (size <= 0) size = 20;
		if (page <= 0) page = 1;
		List<Object> data = new ArrayList<>();
		// With 45 items and size 20, page 3 holds items 40 to 44 and pagecount is (45+19)/20 = 3;
		// a page past the end gives empty data.
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			Map<String, Object> m = all.get(i);
			// Apps, recognized by their package key, are cut down to list fields; other maps, such
			// as comment views, pass through as they are.
			data.add(m.containsKey("package") ? item(st, m) : m);
		}
		Map<String, Object> r = one("data", data);
		// An empty list still reports one page.
		r.put("pagecount", Math.max(1, (all.size() + size - 1) / size));
		return r;
	}

	/**
	 * Copied from the catalog into every list item; keys the app lacks are put as null.
	 */
	static final String[] LIST_KEYS = { "id", "title", "version", "package", "size", "rate", "hotcount", "serverid",
			"description", "official", "hot", "first" };

	/** An app as lists show it. */
	static Map<String, Object> item(Map<String, Object> st, Map<String, Object> app) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : LIST_KEYS) m.put(k, app.get(k));
		// These URLs are answered by png() and apk() from the app id.
		m.put("thumb", BASE + "img/thumb/" + app.get("id") + ".png");
		m.put("apk", BASE + "apk/" + app.get("id") + ".apk");
		// fltitle is null for an app of unknown category.
		m.put("fltitle", cat(st, app).get("title"));
		return m;
	}

	static Map<String, Object> detail(Map<String, Object> st, Map<String, Object> app) {
		Map<String, Object> m = item(st, app), c = cat(st, app);
		Map<?, ?> def = (Map<?, ?>) st.getOrDefault("defaults", new HashMap<>());
		List<String> shots = new ArrayList<>();
		// Screenshot count from the app, else from defaults: 3 gives ID-1.png to ID-3.png, and
		// neither gives none.
		long n = num(app.containsKey("shots") ? app.get("shots") : def.get("shots"));
		for (int i = 1; i <= n; i++) shots.add(BASE + "img/shot/" + app.get("id") + "-" + i + ".png");
		m.put("big_images", shots);
		// Without desc, the short description is wrapped in a paragraph tag.
		m.put("desc", app.containsKey("desc") ? app.get("desc") : "<p>" + str(app.get("description")) + "</p>");
		m.put("catid", app.get("serverid"));
		m.put("ftype", c.get("title"));
		m.put("lbfl", c.get("lbfl"));
		for (String k : new String[] { "hasviruses", "hasad", "hasuserdata", "authority" })
			m.put(k, str(app.containsKey(k) ? app.get(k) : def.get(k)));
		// Share text naming the app and its APK link.
		m.put("share", "推荐「" + app.get("title") + "」，下载地址：" + m.get("apk"));
		// c plus the app id, the form byCommentId accepts for comment and commentlist.
		m.put("commentid", "c" + app.get("id"));
		m.put("commenttitle", app.get("title"));
		m.put("commenturl", BASE + "index.php?m=catlist&c=port&a=anwshow&id=" + app.get("id"));
		return m;
	}

	/** Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing part is 0. */
	public static int compareVersions(String a, String b) {
		// Leading non-digits are dropped, then the text is split at runs of non-digits:
		// v1.10-beta2 gives 1, 10 and 2.
		String[] x = a.replaceFirst("^\\D+", "").split("\\D+"), y = b.replaceFirst("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Leading zeros are stripped, so 1.0 equals 1, and a missing part counts as 0.
			String s = i < x.length ? x[i].replaceFirst("^0+", "") : "", t = i < y.length ? y[i].replaceFirst("^0+", "") : "";
			// Longer digit strings are larger numbers and equal lengths compare as text, which
			// then matches numeric order: 10 against 9 gives a positive result. Only the sign
			// matters.
			int c = s.length() != t.length() ? s.length() - t.length() : s.compareTo(t);
			if (c != 0) return c;
		}
		return 0;
	}

	// ---------------------------------------------------------------- files

	/**
	 * Deterministic APK bytes of the catalog's length; honours Range: bytes=a-b. Sent
	 * at a phone network's pace (8 KB every 50 ms), so a download can be seen in progress.
	 */
	static void apk(Map<String, Object> st, HttpExchange x, String name) throws IOException {
		// The seed is the name's hash, so a name always yields the same bytes, and a resumed range
		// continues the earlier bytes.
		long len = -1, seed = name.hashCode();
		synchronized (st) {
			Map<?, ?> self = (Map<?, ?>) st.get("self");
			// The app's own APK is found through self's apk value; otherwise a numeric name is an
			// app id, so 7 takes app 7's len.
			if (self != null && name.equals(str(self.get("apk")))) len = num(self.get("len"));
			else if (name.matches("\\d{1,9}") && byId(st, "apps", Long.parseLong(name)) != null)
				len = num(byId(st, "apps", Long.parseLong(name)).get("len"));
		}
		// Unknown names, and names of more than nine digits, get a 404.
		if (len < 0) {
			send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long from = 0, to = len - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		// Only the bytes=a-b form counts; an open-ended range such as bytes=100- falls through to
		// a full 200 answer.
		java.util.regex.Matcher mt = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range.trim());
		x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (mt != null && mt.matches()) {
			from = Long.parseLong(mt.group(1));
			// The end is clamped to the last byte: with len 1000, bytes=900-5000 gives bytes 900
			// to 999, 100 bytes with status 206.
			to = Math.min(to, Long.parseLong(mt.group(2)));
			// A start past the end gives 416 with the total length.
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + len);
				x.sendResponseHeaders(416, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			x.sendResponseHeaders(206, to - from + 1);
		} else {
			x.sendResponseHeaders(200, len);
		}
		OutputStream out = x.getResponseBody();
		byte[] buf = new byte[8192];
		// At most 8 KB per step, each flushed and followed by 50 ms of sleep, so 1 MB takes 128
		// steps, about 6.4 s.
		for (long pos = from; pos <= to;) {
			int n = (int) Math.min(buf.length, to - pos + 1);
			for (int i = 0; i < n; i++, pos++) buf[i] = apkByte(seed, pos);
			out.write(buf, 0, n);
			out.flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// stop() interrupts through shutdownNow; the body ends early, and handle then
				// closes the exchange.
				return;
			}
		}
	}

	/** The byte at position pos of the APK named by seed. */
	public static byte apkByte(long seed, long pos) {
		// Depends only on the seed and the position, so any range can be produced without the
		// bytes before it.
		long v = (pos + 1) * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL;
		return (byte) (v ^ v >>> 29 ^ v >>> 47);
	}

	/** A small PNG (RGB, two-tone checks), its colours and size taken from the path. */
	static byte[] png(String path) throws IOException {
		// Screenshots are 120×200, pics 240×120, and everything else 48×48.
		int w = path.startsWith("/img/shot/") ? 120 : path.startsWith("/img/pic/") ? 240 : 48;
		int h = path.startsWith("/img/shot/") ? 200 : path.startsWith("/img/pic/") ? 120 : 48;
		// Each channel stays below 0x80, so adding 0x40 per channel for the lighter checks never
		// carries into the next channel.
		int rgb = path.hashCode() & 0x7f7f7f;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				// Each scanline starts with filter byte 0 (none), then three bytes per pixel;
				// write keeps only the low eight bits, giving R, G and B.
				z.write(0);
				for (int x = 0; x < w; x++) {
					// Checks of 8×8 pixels alternate by the parity of x/8 + y/8.
					int c = ((x / 8 + y / 8) & 1) == 0 ? rgb : rgb + 0x404040;
					z.write(c >> 16);
					z.write(c >> 8);
					z.write(c);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		// Bit depth 8, colour type 2 (RGB truecolour), then compression, filter and interlace all
		// 0.
		d.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		// DeflaterOutputStream writes the zlib-wrapped stream that IDAT holds.
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		// The length counts the data only, while the CRC covers type and data, as PNG lays a chunk
		// out.
		d.writeInt(data.length);
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(t);
		crc.update(data);
		d.write(t);
		d.write(data);
		// The cast keeps the 32 bits of the unsigned CRC.
		d.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- catalog helpers

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> st, String key) {
		Object l = st.get(key);
		// A missing key gives a new list that is not stored in the catalog; start() puts comments,
		// feedback and searchwords in, so additions to those persist.
		return l == null ? new ArrayList<>() : (List<Map<String, Object>>) l;
	}

	static Map<String, Object> byId(Map<String, Object> st, String key, long id) {
		// Linear scan, first match wins; ids go through num, so 7, 7.0 and the text 7 all match 7.
		for (Map<String, Object> m : list(st, key)) if (num(m.get("id")) == id) return m;
		return null;
	}

	static Map<String, Object> byCommentId(Map<String, Object> st, String commentId) {
		// Only c followed by one to nine digits: c12 gives app 12, while c or x12 gives null.
		return commentId != null && commentId.matches("c\\d{1,9}") ? byId(st, "apps", Long.parseLong(commentId.substring(1))) : null;
	}

	/** The entries of `key` with these ids, in the ids' order (unknown ids are skipped). */
	static List<Map<String, Object>> ids(Map<String, Object> st, String key, List<?> ids) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object i : ids) {
			Map<String, Object> m = byId(st, key, num(i));
			if (m != null) l.add(m);
		}
		return l;
	}

	/** The category of an app (an empty map when unknown). */
	static Map<String, Object> cat(Map<String, Object> st, Map<String, Object> app) {
		// Matched on serverid; an app of unknown category gets a new empty map, whose lookups give
		// null.
		for (Map<String, Object> c : list(st, "categories")) if (num(c.get("serverid")) == num(app.get("serverid"))) return c;
		return new HashMap<>();
	}

	/** Matching entries sorted by `key` (numbers or text), descending or ascending, then by id. */
	static List<Map<String, Object>> filter(List<Map<String, Object>> l, Predicate<Map<String, Object>> f, String key, boolean desc) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> m : l) if (f.test(m)) r.add(m);
		// The first entry's type decides: numbers compare as long with fractions truncated,
		// anything else as text. With desc the id tie-break is reversed too, so equal values list
		// the higher id first.
		Comparator<Map<String, Object>> c = (a, b) -> a.get(key) instanceof Number
				? Long.compare(num(a.get(key)), num(b.get(key))) : str(a.get(key)).compareTo(str(b.get(key)));
		c = c.thenComparing((a, b) -> Long.compare(num(a.get("id")), num(b.get("id"))));
		r.sort(desc ? c.reversed() : c);
		return r;
	}

	static Map<String, Object> one(String k, Object v) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(k, v);
		return m;
	}

	static long num(Object o) {
		// Numbers are truncated to long; other values are parsed as integer text, and null or
		// anything else gives 0.
		return o instanceof Number ? ((Number) o).longValue() : lng(o == null ? null : o.toString());
	}

	static long lng(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}
}
