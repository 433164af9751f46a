/*
 * Stand-in for the app's weather server (yo.lib.model.server.YoServer): a small HTTP server on
 * 127.0.0.1 (port picked at start) that answers from its own data folder. It searches its city
 * list, gives location info by id, current weather and forecast, landscape files and a radar image.
 * A run or test starts it and points the app at it: YoServer.geti().setServerUrl(server.getUrl()).
 */
package yo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class StubServer {
	public static final File DEFAULT_DATA_DIR = new File("stubs/yo/stub/server/data");
	private static final long CURRENT_EXPIRE_AGE_SEC = 30 * 60;
	private static final long FORECAST_EXPIRE_AGE_SEC = 3 * 60 * 60;
	private static final int RADAR_SIZE = 128;

	private final File myDataDir;
	private File myLandscapeDir;
	private HttpServer myServer;
	private final List<String> myRequests = Collections.synchronizedList(new ArrayList<String>());

	public StubServer() {
		this(DEFAULT_DATA_DIR);
	}

	public StubServer(File dataDir) {
		myDataDir = dataDir;
		myLandscapeDir = new File(dataDir, "landscapes");
	}

	public void setLandscapeDir(File dir) {
		myLandscapeDir = dir;
	}

	public void start() throws IOException {
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		myServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		myServer.start();
	}

	public void stop() {
		if (myServer != null) myServer.stop(0);
		myServer = null;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	/**
	 * How many requests so far had a path and query starting with the prefix, e.g.
	 * "/server?request=current".
	 */
	public int countRequests(String prefix) {
		int n = 0;
		synchronized (myRequests) {
			for (String s : myRequests) if (s.startsWith(prefix)) n++;
		}
		return n;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		myRequests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = parseQuery(query);
		try {
			if (path.equals("/search")) {
				sendJson(exchange, 200, search(params.get("q")));
			}
			else if (path.equals("/server")) {
				serveScript(exchange, params);
			}
			else if (path.startsWith("/l/")) {
				serveLandscapeFile(exchange, path.substring(3));
			}
			else if (path.equals("/radar")) {
				serveRadar(exchange, params);
			}
			else {
				sendError(exchange, 404, "notFound", "No such path: " + path);
			}
		}
		catch (JSONException e) {
			sendError(exchange, 500, "serverError", e.getMessage());
		}
	}

	private void serveScript(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String request = params.get("request");
		String locationId = params.get("location");
		JSONObject city = locationId == null ? null : findCity(locationId);
		if (city == null) {
			sendError(exchange, 404, "locationNotFound", "Unknown location: " + locationId);
			return;
		}
		if ("location_info".equals(request)) {
			JSONObject result = new JSONObject();
			result.put("location", serverInfo(city));
			sendJson(exchange, 200, result);
			return;
		}
		if (!"current".equals(request) && !"forecast".equals(request)) {
			sendError(exchange, 400, "badRequest", "Unknown request: " + request);
			return;
		}
		File file = new File(myDataDir, "weather/" + locationId.replace(':', '_') + ".json");
		if (!file.exists()) {
			sendError(exchange, 404, "weatherNotFound", "No weather for location: " + locationId);
			return;
		}
		JSONObject data = new JSONObject(readText(file));
		JSONObject result = new JSONObject();
		JSONObject location = new JSONObject();
		location.put("id", city.getString("id"));
		JSONObject digest = new JSONObject();
		digest.put("value", digest(city));
		location.put("digest", digest);
		result.put("location", location);
		result.put("request", request);
		long now = System.currentTimeMillis();
		if ("current".equals(request)) {
			String providerId = param(params, "provider", city.optString("currentProviderId", data.getString("providerId")));
			result.put("providerId", providerId);
			String stationId = param(params, "station", city.optString("icao", null));
			if (stationId != null) result.put("stationId", stationId);
			result.put("expireAgeSec", CURRENT_EXPIRE_AGE_SEC);
			JSONObject current = data.getJSONObject("current");
			JSONObject weather = weather(current);
			weather.put("updateTime", formatGmt(now - current.optInt("observedMinutesAgo") * 60000L));
			result.put("weather", weather);
		}
		else {
			result.put("providerId", param(params, "provider", city.optString("forecastProviderId", data.getString("forecastProviderId"))));
			result.put("expireAgeSec", FORECAST_EXPIRE_AGE_SEC);
			long stepMs = data.getInt("forecastStepHours") * 3600000L;
			long start = now - now % 3600000L;
			JSONArray steps = data.getJSONArray("forecast");
			JSONArray intervals = new JSONArray();
			for (int i = 0; i < steps.length(); i++) {
				JSONObject interval = new JSONObject();
				interval.put("start", formatGmt(start + i * stepMs));
				interval.put("finish", formatGmt(start + (i + 1) * stepMs));
				interval.put("weather", weather(steps.getJSONObject(i)));
				intervals.put(interval);
			}
			result.put("intervals", intervals);
		}
		sendJson(exchange, 200, result);
	}

	private JSONObject search(String text) throws IOException, JSONException {
		JSONArray found = new JSONArray();
		String q = text == null ? "" : text.trim().toLowerCase(Locale.US);
		JSONArray cities = readCities();
		for (int i = 0; q.length() != 0 && i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			if (!city.getString("name").toLowerCase(Locale.US).startsWith(q)) continue;
			JSONObject item = new JSONObject();
			item.put("id", city.getString("id"));
			item.put("name", city.getString("name"));
			item.put("country", city.getString("country"));
			item.put("latitude", city.getDouble("latitude"));
			item.put("longitude", city.getDouble("longitude"));
			found.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("location", found);
		return result;
	}

	private void serveLandscapeFile(HttpExchange exchange, String rest) throws IOException {
		File file = new File(myLandscapeDir, rest);
		boolean inside = file.getCanonicalPath().startsWith(myLandscapeDir.getCanonicalPath() + File.separator);
		if (!inside || !file.isFile()) {
			sendError(exchange, 404, "notFound", "No landscape file: " + rest);
			return;
		}
		String type = rest.endsWith(".png") ? "image/png" : rest.endsWith(".jpg") ? "image/jpeg" : "application/json";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Cuts the square around the position out of the world radar picture (equirectangular, its
	 * width spans 360 degrees), wrapping across the date line.
	 */
	private void serveRadar(HttpExchange exchange, Map<String, String> params) throws IOException {
		double lat, lon;
		try {
			lat = Double.parseDouble(params.get("lat"));
			lon = Double.parseDouble(params.get("lon"));
		}
		catch (NullPointerException | NumberFormatException e) {
			sendError(exchange, 400, "badRequest", "lat and lon required");
			return;
		}
		BufferedImage world = ImageIO.read(new File(myDataDir, "radar/world.png"));
		double pxPerDeg = world.getWidth() / 360.0;
		int cx = (int) Math.round((lon + 180) * pxPerDeg);
		int cy = (int) Math.round((90 - lat) * pxPerDeg);
		BufferedImage out = new BufferedImage(RADAR_SIZE, RADAR_SIZE, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < RADAR_SIZE; y++) {
			int wy = cy - RADAR_SIZE / 2 + y;
			if (wy < 0 || wy >= world.getHeight()) continue;
			for (int x = 0; x < RADAR_SIZE; x++) {
				int wx = Math.floorMod(cx - RADAR_SIZE / 2 + x, world.getWidth());
				out.setRGB(x, y, world.getRGB(wx, wy));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		send(exchange, 200, "image/png", bytes.toByteArray());
	}

	private JSONObject serverInfo(JSONObject city) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("id", city.getString("id"));
		info.put("name", city.getString("name"));
		info.put("path", city.getString("path"));
		info.put("latitude", String.valueOf(city.getDouble("latitude")));
		info.put("longitude", String.valueOf(city.getDouble("longitude")));
		info.put("e_time_zone", city.getString("timeZone"));
		info.put("season_map", city.getString("seasonMap"));
		if (city.has("icao")) info.put("icao", city.getString("icao"));
		info.put("e_digest", digest(city));
		if (city.has("currentProviderId")) info.put("currentProviderId", city.getString("currentProviderId"));
		if (city.has("forecastProviderId")) info.put("forecastProviderId", city.getString("forecastProviderId"));
		if (city.has("landscapes")) info.put("landscapes", city.getJSONArray("landscapes"));
		return info;
	}

	private static JSONObject weather(JSONObject d) throws JSONException {
		JSONObject w = new JSONObject();
		w.put("temperature", value(d.getDouble("temperature")));
		JSONObject sky = new JSONObject();
		sky.put("description", value(d.getString("description")));
		sky.put("clouds", value(d.getString("clouds")));
		JSONObject precipitation = new JSONObject();
		precipitation.put("mode", d.getString("precipitation"));
		if (d.has("intensity")) precipitation.put("intensity", d.getString("intensity"));
		sky.put("precipitation", precipitation);
		w.put("sky", sky);
		JSONObject wind = new JSONObject();
		wind.put("speed", value(d.getDouble("windSpeed")));
		if (d.has("windGusts")) wind.put("gusts", value(d.getDouble("windGusts")));
		wind.put("direction", value(d.getDouble("windDirection")));
		w.put("wind", wind);
		w.put("pressure", value(d.getDouble("pressure")));
		w.put("humidity", value(d.getDouble("humidity")));
		return w;
	}

	private static JSONObject value(Object v) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("value", v);
		return o;
	}

	/**
	 * Changes whenever the city's record in the data folder changes.
	 */
	private static String digest(JSONObject city) throws JSONException {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(city.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte b : md5) s.append(String.format("%02x", b));
			return s + "_" + city.getString("timeZone");
		}
		catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject findCity(String id) throws IOException, JSONException {
		JSONArray cities = readCities();
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).getString("id").equals(id)) return cities.getJSONObject(i);
		}
		return null;
	}

	private JSONArray readCities() throws IOException, JSONException {
		return new JSONArray(readText(new File(myDataDir, "cities.json")));
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String param(Map<String, String> params, String name, String def) {
		String v = params.get(name);
		return v == null || v.length() == 0 ? def : v;
	}

	private static String formatGmt(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i <= 0) continue;
			params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return params;
	}

	private static void sendError(HttpExchange exchange, int code, String id, String message) throws IOException {
		try {
			JSONObject error = new JSONObject();
			error.put("id", id);
			error.put("message", message);
			JSONObject result = new JSONObject();
			result.put("error", error);
			sendJson(exchange, code, result);
		}
		catch (JSONException e) {
			send(exchange, 500, "text/plain", message.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
