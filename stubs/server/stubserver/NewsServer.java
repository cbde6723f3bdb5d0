// Stand-in for the newspaper's servers: a small HTTP server on port 80 of this machine that
// answers every request the app makes (config, pages, articles, galleries, search, weather,
// cinema programme, push registration, images) from the data file stubs/server/news.json.
// The app's host names reach it through the hosts file stubs/server/hosts (-Djdk.net.hosts.file).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServer {

	public static final String BASE = "/np-intern/newsapp/pnpobb/_android/";
	static final String HOST = "http://www.newsportal.example";
	static final String IMG = "http://www.oldnews.example/np-intern/evoImg/";
	static final String[][] WELT = { { "welt", "Deutschland & Welt" }, { "bay", "Bayern" }, { "pol", "Politik" },
			{ "sp", "Sport" }, { "wi", "Wirtschaft" }, { "feu", "Kultur & Panorama" }, { "comp", "Computer & Internet" },
			{ "wiss", "Wissenschaft" } };

	private static NewsServer running;

	private final HttpServer server;
	private final JSONObject data;
	/** push token -> regions, as registered */
	public final Map<String, String> pushRegistrations = new LinkedHashMap<String, String>();
	/** every request path with its query, in order */
	public final List<String> requests = new ArrayList<String>();

	private NewsServer(int port, String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on port 80 once; later calls return the running one. */
	public static synchronized NewsServer start() throws Exception {
		if (running == null) {
			running = new NewsServer(80, "stubs/server/news.json");
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		synchronized (requests) {
			requests.add(path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
		}
		try {
			if (path.contains("/evoImg/")) {
				String size = q.containsKey("s") ? q.get("s") : path.contains("450") ? "450x300" : "320x220";
				String[] wh = size.split("x");
				send(ex, "image/png", png(q.get("m"), Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
			} else if (path.contains("_weather/")) {
				send(ex, "image/png", png(path, 40, 40));
			} else if (!path.startsWith(BASE)) {
				send(ex, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				String name = path.substring(BASE.length());
				Object answer = answer(name, q);
				if (answer == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
				} else if (answer instanceof byte[]) {
					send(ex, name.endsWith(".xml") ? "text/xml" : "text/html; charset=ISO-8859-1", (byte[]) answer);
				} else {
					send(ex, "application/json", ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private Object answer(String name, Map<String, String> q) throws Exception {
		switch (name) {
		case "config.xml":
			return config().getBytes(StandardCharsets.UTF_8);
		case "startseite.php":
			return startPage();
		case "nachrichten.php":
			if (q.containsKey("res")) {
				return articles("res", q.get("res"));
			}
			JSONObject welt = new JSONObject();
			welt.put("Fotostrecken", galleries(null));
			for (String[] s : WELT) {
				JSONArray a = articles("res", s[0]);
				if (a.length() > 0) {
					welt.put(s[1], a);
				}
			}
			return welt;
		case "lkr.php":
			JSONObject district = district(q.get("lkr"));
			if (district == null) {
				return null;
			}
			JSONObject lkr = new JSONObject();
			lkr.put("Fotostrecken", nonEmpty(galleries(district)));
			for (JSONObject a : articleList()) {
				if (q.get("lkr").equals(districtOf(a.optString("ort"))) && a.has("section")) {
					String section = a.getString("section");
					if (!lkr.has(section)) {
						lkr.put(section, new JSONArray());
					}
					lkr.getJSONArray(section).put(articleInfo(a));
				}
			}
			return lkr;
		case "ort.php":
			JSONObject ort = new JSONObject();
			ort.put("Artikel", articles("ort", q.get("ort")));
			ort.put("Fotostrecken", nonEmpty(galleries(district(districtOf(q.get("ort"))))));
			return ort;
		case "artikel.php":
			String id = q.get("id");
			for (int i = 0; i < data.getJSONArray("galleries").length(); i++) {
				JSONObject g = data.getJSONArray("galleries").getJSONObject(i);
				if (g.getString("id").equals(id)) {
					JSONObject gallery = new JSONObject().put("title", g.getString("title")).put("text", g.getString("text"));
					JSONArray pictures = new JSONArray();
					for (int p = 0; p < g.getJSONArray("pictures").length(); p++) {
						pictures.put(new JSONObject().put("src", IMG + "imgFocus450.php?m=" + g.getJSONArray("pictures").getString(p)));
					}
					return gallery.put("picture", pictures);
				}
			}
			JSONObject a = article(id);
			return a == null ? null : html(a).getBytes(StandardCharsets.ISO_8859_1);
		case "getArticleInfo.php":
			JSONObject info = article(q.get("id"));
			return info == null ? null : articleInfo(info);
		case "suche.php":
			JSONArray hits = new JSONArray();
			String[] words = q.getOrDefault("s", "").toLowerCase(Locale.GERMAN).trim().split("\\s+");
			for (JSONObject art : articleList()) {
				String text = (art.getString("titel") + " " + art.getString("text")).toLowerCase(Locale.GERMAN);
				boolean all = words.length > 0 && words[0].length() > 0;
				for (String w : words) {
					all &= text.contains(w);
				}
				if (all) {
					hits.put(articleInfo(art));
				}
			}
			return hits;
		case "wetter.php":
			JSONArray week = data.getJSONObject("weather").optJSONArray(q.get("plz"));
			if (week == null) {
				return null;
			}
			JSONArray days = new JSONArray();
			String[] keys = { "wetter_morgen", "wetter_tag", "wetter_abend", "wetter_nachts", "tmin", "tmax", "niederschlag", "wind_kmh" };
			for (int d = 0; d < week.length(); d++) {
				JSONObject day = new JSONObject();
				for (int k = 0; k < keys.length; k++) {
					day.put(keys[k], week.getJSONArray(d).get(k).toString());
				}
				days.put(day);
			}
			return new JSONObject().put(q.get("plz"), days);
		case "kino.php":
			return kino(q);
		case "push.php":
			synchronized (pushRegistrations) {
				if ("register".equals(q.get("action")) && q.containsKey("token")) {
					pushRegistrations.put(q.get("token"), q.getOrDefault("regions", ""));
				} else if ("unregister".equals(q.get("action"))) {
					pushRegistrations.remove(q.get("token"));
				} else {
					return "status: error".getBytes(StandardCharsets.ISO_8859_1);
				}
			}
			return "status: ok".getBytes(StandardCharsets.ISO_8859_1);
		case "help.php":
		case "ivw.php":
			return ("<html><body><h1>" + name + "</h1><p>" + q + "</p></body></html>").getBytes(StandardCharsets.ISO_8859_1);
		default:
			return null;
		}
	}

	private String config() throws JSONException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
		sb.append("<Impressum>").append(HOST).append(BASE).append("help.php?p=impressum</Impressum>\n");
		sb.append("<Datenschutz>").append(HOST).append(BASE).append("help.php?p=datenschutz</Datenschutz>\n<Regionen>\n");
		JSONArray ds = data.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject d = ds.getJSONObject(i);
			sb.append("<Landkreis name=\"").append(d.getString("name")).append("\" code=\"").append(d.getString("code"))
					.append("\" shortName=\"").append(d.getString("shortName")).append("\">\n");
			JSONArray orte = d.getJSONArray("orte");
			for (int j = 0; j < orte.length(); j++) {
				JSONObject o = orte.getJSONObject(j);
				sb.append("<Ort id=\"").append(o.getString("id")).append("\" code=\"").append(o.getString("code"))
						.append("\" plz=\"").append(o.getString("plz")).append("\">").append(o.getString("name")).append("</Ort>\n");
			}
			sb.append("</Landkreis>\n");
		}
		return sb.append("</Regionen>\n</config>\n").toString();
	}

	private JSONArray startPage() throws JSONException {
		JSONArray page = new JSONArray();
		page.put(section("Top5Slider", "false", articles("slider", "true")));
		page.put(section("TopMeldungen", "false", articles("top", "true")));
		page.put(section("Fotostrecken", "false", galleries(null)));
		page.put(section("Blitzlicht", "false", articles("blitz", "true")));
		JSONArray ds = data.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject d = ds.getJSONObject(i);
			JSONArray news = new JSONArray();
			for (JSONObject a : articleList()) {
				if (d.getString("code").equals(districtOf(a.optString("ort")))) {
					news.put(articleInfo(a));
				}
			}
			page.put(section(d.getString("shortName"), "true", news));
		}
		return page;
	}

	private static JSONObject section(String title, String expandable, JSONArray content) throws JSONException {
		JSONObject props = new JSONObject().put("icon", "").put("title", title).put("bgcolor", "").put("expandable", expandable);
		return new JSONObject().put("properties", props).put("content", content);
	}

	private List<JSONObject> articleList() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("articles");
		for (int i = 0; i < all.length(); i++) {
			list.add(all.getJSONObject(i));
		}
		return list;
	}

	private JSONObject article(String id) throws JSONException {
		for (JSONObject a : articleList()) {
			if (a.getString("id").equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** The articles whose field key has the given value, as the app's article objects. */
	private JSONArray articles(String key, String value) throws JSONException {
		JSONArray r = new JSONArray();
		for (JSONObject a : articleList()) {
			if (a.has(key) && a.get(key).toString().equals(value)) {
				r.put(articleInfo(a));
			}
		}
		return r;
	}

	private JSONObject ortOf(String code) throws JSONException {
		JSONArray ds = data.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			JSONArray orte = ds.getJSONObject(i).getJSONArray("orte");
			for (int j = 0; j < orte.length(); j++) {
				if (orte.getJSONObject(j).getString("code").equals(code)) {
					return orte.getJSONObject(j).put("district", ds.getJSONObject(i).getString("code"));
				}
			}
		}
		return null;
	}

	private String districtOf(String ortCode) throws JSONException {
		JSONObject o = ortOf(ortCode);
		return o == null ? null : o.getString("district");
	}

	private JSONObject district(String code) throws JSONException {
		JSONArray ds = data.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			if (ds.getJSONObject(i).getString("code").equals(code)) {
				return ds.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject articleInfo(JSONObject a) throws JSONException {
		JSONObject ort = ortOf(a.optString("ort"));
		String ressort = a.has("res") ? welt(a.getString("res")) : a.getString("section");
		return new JSONObject().put("link", "http://pnp/" + a.getString("id")).put("titel", a.getString("titel"))
				.put("ressortName", ort == null ? ressort : ort.getString("ressort")).put("ressortBeschr", ort == null ? ressort : ort.getString("name"))
				.put("picture", IMG + "imgFocus.php?m=" + a.getString("id")).put("datum", a.getString("datum"));
	}

	private static String welt(String code) {
		for (String[] s : WELT) {
			if (s[0].equals(code)) {
				return s[1];
			}
		}
		return code;
	}

	/** The gallery strip entries, of one district or of all. */
	private JSONArray galleries(JSONObject district) throws JSONException {
		JSONArray r = new JSONArray();
		JSONArray gs = data.getJSONArray("galleries");
		for (int i = 0; i < gs.length(); i++) {
			JSONObject g = gs.getJSONObject(i);
			if (district == null || district.getString("code").equals(districtOf(g.getString("ort")))) {
				r.put(new JSONObject().put("titel", g.getString("title")).put("link", "http://pnp/" + g.getString("id"))
						.put("picture", IMG + "imgFocus450.php?m=" + g.getJSONArray("pictures").getString(0)));
			}
		}
		return r;
	}

	/** A place without galleries gets no Fotostrecken key (null drops the key). */
	private static JSONArray nonEmpty(JSONArray a) {
		return a.length() > 0 ? a : null;
	}

	private String html(JSONObject a) throws JSONException {
		return "<html><head><meta charset=\"ISO-8859-1\"></head><body><div class=\"title\">" + a.getString("titel")
				+ "</div><div class=\"perex\">" + a.getString("datum") + "</div><div class=\"image\"><img src=\"" + IMG
				+ "imgFocus450.php?m=" + a.getString("id") + "\"></div><div class=\"text\">" + a.getString("text") + "</div>"
				+ (a.has("gallery") ? "<gallery cmsid=\"" + a.getString("gallery") + "\"></gallery>" : "") + "</body></html>";
	}

	private Object kino(Map<String, String> q) throws JSONException {
		if (q.containsKey("f") && !q.containsKey("l")) {
			return find("filme", q.get("f"));
		}
		if ("kinos".equals(q.get("l"))) {
			return data.getJSONArray("kinos");
		}
		if ("filme".equals(q.get("l"))) {
			JSONArray r = new JSONArray();
			JSONArray fs = data.getJSONArray("filme");
			for (int i = 0; i < fs.length(); i++) {
				r.put(new JSONObject().put("ID", fs.getJSONObject(i).getString("ID")).put("Titel", fs.getJSONObject(i).getString("Titel")));
			}
			return r;
		}
		if (!"spielzeiten".equals(q.get("l"))) {
			return null;
		}
		int skip = Integer.parseInt(q.getOrDefault("skip", "0"));
		int count = Integer.parseInt(q.getOrDefault("count", "1000"));
		JSONArray r = new JSONArray();
		JSONArray s = data.getJSONArray("spielzeiten");
		int matched = 0;
		for (int i = 0; i < s.length() && r.length() < count; i++) {
			JSONArray show = s.getJSONArray(i);
			if ((q.containsKey("f") && !q.get("f").equals(show.getString(0))) || (q.containsKey("k") && !q.get("k").equals(show.getString(1)))) {
				continue;
			}
			if (matched++ < skip) {
				continue;
			}
			JSONObject film = find("filme", show.getString(0));
			JSONObject kino = find("kinos", show.getString(1));
			r.put(new JSONObject().put("FilmId", film.getString("ID")).put("FilmTitel", film.getString("Titel"))
					.put("KinoId", kino.getString("ID")).put("KinoOrt", kino.getString("Ort")).put("KinoName", kino.getString("Name"))
					.put("DateTime", show.getString(2)));
		}
		return r;
	}

	private JSONObject find(String list, String id) throws JSONException {
		JSONArray a = data.getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("ID").equals(id)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	/** A solid picture of the asked size, its colour taken from its name. */
	private static byte[] png(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(((String.valueOf(name).hashCode() * 97) & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** JSON text with every non-ASCII character escaped, so that it reads the same in any encoding. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray()) {
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) {
					q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
