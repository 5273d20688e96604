/*
 * Stands in for the app's REST server and its image hosts, which cannot be reached from tests.
 *
 * REST: POST /rest/<method>?key=<key> with a JSON object as body, as described in
 * shared/api-protocol.md. All answers are computed in memory from stubs/server/seed.json
 * (categories, locations, campaigns with their locations and stamp codes) plus the users, sessions
 * and cards created while the server runs. Faults come as {"faultcode", "faultstring"} with status 200.
 *
 * Images: runs set http.proxyHost/http.proxyPort to this server, so a GET for
 * http://static.<host>.example/img/... arrives here with an absolute request URI; any GET whose path
 * starts with /img/ is answered with a 16x16 solid-colour PNG whose colour comes from the path.
 */
package net.zalderen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import net.zalderen.util.Geo;
import net.zalderen.util.SyntaxChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer
{
	public static final String DEFAULT_API_KEY = "YOUR_API_KEY";
	public static final String SEED_FILE = "stubs/server/seed.json";

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] CAMPAIGN_FIELDS = {"qr", "caption", "action", "description", "costs", "value",
			"vendor", "operator", "stamps", "startdate", "enddate"};
	private static final String[] CARD_FIELDS = {"qr", "caption", "action", "description", "costs",
			"vendor", "operator", "stamps", "startdate", "enddate"};
	private static final String[] LOCATION_FIELDS = {"lid", "location", "latitude", "longitude", "street", "number",
			"zipcode", "city", "country", "phone", "description", "catid", "catids"};

	/** A fault answer: {"faultcode": code, "faultstring": text}. */
	private static class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;
		final String code;
		Fault(String code, String text) { super(text); this.code = code; }
	}

	private static class User
	{
		final String password;
		final List<JSONObject> cards = new ArrayList<>();   // oldest first
		User(String password) { this.password = password; }
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String apiKey;
	private final SecureRandom random = new SecureRandom();

	// seed
	private final JSONArray categories;
	private final Map<Integer, JSONObject> locations = new LinkedHashMap<>();   // by lid, seed order
	private final Map<String, JSONObject> campaigns = new LinkedHashMap<>();    // by master QR, seed order
	private final Map<String, String> codeCampaign = new HashMap<>();           // stamp code -> master QR

	// state
	private final Set<String> usedCodes = new HashSet<>();
	private final Map<String, User> users = new HashMap<>();        // by lower-case e-mail
	private final Map<String, User> sessions = new HashMap<>();

	private StubServer(int port, String apiKey) throws IOException
	{
		this.apiKey = apiKey;
		String seedText = Files.readString(Path.of(System.getProperty("user.dir"), SEED_FILE), StandardCharsets.UTF_8);
		try
		{
			JSONObject seed = new JSONObject(seedText);
			categories = seed.getJSONArray("categories");
			JSONArray locs = seed.getJSONArray("locations");
			for (int i = 0; i < locs.length(); i++)
				locations.put(locs.getJSONObject(i).getInt("lid"), locs.getJSONObject(i));
			JSONArray camps = seed.getJSONArray("campaigns");
			for (int i = 0; i < camps.length(); i++)
			{
				JSONObject c = camps.getJSONObject(i);
				campaigns.put(c.getString("qr"), c);
				JSONArray codes = c.getJSONArray("codes");
				for (int j = 0; j < codes.length(); j++)
					codeCampaign.put(codes.getString(j), c.getString("qr"));
			}
		}
		catch (JSONException e)
		{
			throw new IOException("Bad seed file " + SEED_FILE + ": " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	/** Starts on a free port of 127.0.0.1. */
	public static StubServer start(String apiKey) throws IOException
	{
		return start(0, apiKey);
	}

	/** Starts on the given port of 127.0.0.1 (0: a free one). */
	public static StubServer start(int port, String apiKey) throws IOException
	{
		StubServer server = new StubServer(port, apiKey);
		server.http.start();
		return server;
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
		executor.shutdownNow();
	}

	/** Arguments: [port (default 8080)] [api key (default YOUR_API_KEY)]. Runs until killed. */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String key = args.length > 1 ? args[1] : DEFAULT_API_KEY;
		StubServer server = start(port, key);
		System.out.println("Stub server listening on http://127.0.0.1:" + server.getPort());
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			// A proxied request has an absolute URI; getPath() gives its path either way.
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/rest/"))
			{
				String body = new String(ex.getRequestBody().readAllBytes(), requestCharset(ex));
				String key = queryParam(ex.getRequestURI().getRawQuery(), "key");
				send(ex, 200, "application/json; charset=UTF-8",
						answer(path.substring("/rest/".length()), key, body).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/img/") && ex.getRequestMethod().equals("GET"))
				send(ex, 200, "image/png", png(16, 16, colour(path)));
			else
				send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	private static Charset requestCharset(HttpExchange ex)
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
		try { return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8; }
		catch (IllegalArgumentException e) { return StandardCharsets.UTF_8; }
	}

	private static String queryParam(String rawQuery, String name)
	{
		if (rawQuery == null) return null;
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	// ---------------------------------------------------------------- REST

	/** Computes the JSON text answering one call. */
	private synchronized String answer(String method, String key, String body)
	{
		try
		{
			if (!apiKey.equals(key)) throw new Fault("APIKEY_INVALID", "The API key is missing or invalid.");
			JSONObject in;
			try { in = body.isBlank() ? new JSONObject() : new JSONObject(body); }
			catch (JSONException e) { throw new Fault("REQUEST_INVALID", "The body is not a JSON object."); }
			switch (method)
			{
				case "register":               return register(in).toString();
				case "login":                  return login(in).toString();
				case "getMyCards":             return getMyCards(in).toString();
				case "scan":                   return scan(in).toString();
				case "honor":                  return honor(in).toString();
				case "getCampaigns":           return getCampaigns(in).toString();
				case "getCategories":          return categories.toString();
				case "getLocations":           return getLocations(in).toString();
				case "getLocationsForCampaign": return getLocationsForCampaign(in).toString();
				case "getCampaignsInLocation": return getCampaignsInLocation(in).toString();
				default: throw new Fault("METHOD_UNKNOWN", "Unknown method: " + method);
			}
		}
		catch (Fault f)
		{
			return "{\"faultcode\":" + JSONObject.quote(f.code) + ",\"faultstring\":" + JSONObject.quote(f.getMessage()) + "}";
		}
		catch (JSONException e)
		{
			return "{\"faultcode\":\"SERVER_ERROR\",\"faultstring\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
	}

	private JSONObject register(JSONObject in) throws Fault
	{
		String email = in.optString("email", "").trim();
		String password = in.optString("password", "");
		if (email.isEmpty()) throw new Fault("EMAIL_EMPTY", "Please enter an e-mail address.");
		if (!SyntaxChecker.checkEmail(email)) throw new Fault("EMAIL_INVALID", "The e-mail address is invalid.");
		if (users.containsKey(email.toLowerCase(Locale.ROOT))) throw new Fault("EMAIL_IN_USE", "The e-mail address is already registered.");
		if (password.isEmpty()) throw new Fault("PASSWORD_EMPTY", "Please enter a password.");
		if (!SyntaxChecker.checkPasswordLength(password)) throw new Fault("PASSWORD_TOO_SHORT", "The password is too short.");
		users.put(email.toLowerCase(Locale.ROOT), new User(password));
		return new JSONObject();
	}

	private JSONObject login(JSONObject in) throws Fault, JSONException
	{
		String email = in.optString("email", "").trim();
		if (email.isEmpty()) throw new Fault("EMAIL_EMPTY", "Please enter an e-mail address.");
		User user = users.get(email.toLowerCase(Locale.ROOT));
		if (user == null) throw new Fault("EMAIL_UNKNOWN", "No account with this e-mail address.");
		if (!user.password.equals(in.optString("password", ""))) throw new Fault("PASSWORD_INCORRECT", "The password is incorrect.");
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder session = new StringBuilder();
		for (byte b : bytes) session.append(String.format("%02x", b));
		sessions.put(session.toString(), user);
		return new JSONObject().put("session", session.toString());
	}

	private User user(JSONObject in) throws Fault
	{
		User user = sessions.get(in.optString("session", ""));
		if (user == null) throw new Fault("NOT_LOGGED_IN", "Not logged in or session expired.");
		return user;
	}

	private JSONArray getMyCards(JSONObject in) throws Fault
	{
		return new JSONArray(user(in).cards);
	}

	private JSONObject scan(JSONObject in) throws Fault, JSONException
	{
		User user = user(in);
		String code = in.optString("code", "").trim();
		String master = codeCampaign.get(code);
		if (master == null) throw new Fault("CODE_INVALID", "The code is not valid.");
		if (usedCodes.contains(code)) throw new Fault("CODE_USED", "The code has already been used.");

		JSONObject card = null;
		int count = 0;
		for (JSONObject c : user.cards)
		{
			if (!masterOf(c).equals(master)) continue;
			count++;
			if (c.getInt("honored") == 0 && c.getInt("current") < c.getInt("stamps")) card = c;   // keeps the newest
		}
		if (card == null)
		{
			card = pick(campaigns.get(master), CARD_FIELDS).put("qr", master + "__" + (count + 1))
					.put("current", 0).put("honored", 0).put("honoredon", "");
			user.cards.add(card);
		}
		usedCodes.add(code);
		card.put("current", card.getInt("current") + 1);
		return new JSONObject().put("qr", master);
	}

	private JSONObject honor(JSONObject in) throws Fault, JSONException
	{
		User user = user(in);
		String qr = in.optString("qr", "").trim();
		for (JSONObject card : user.cards)
		{
			if (!card.getString("qr").equals(qr) || card.getInt("honored") != 0) continue;
			if (card.getInt("current") < card.getInt("stamps")) throw new Fault("NOT_ENOUGH_STAMPS", "The card is not full yet.");
			card.put("honored", 1).put("honoredon", LocalDateTime.now().format(DATE_FORMAT));
			return new JSONObject();
		}
		throw new Fault("CODE_INVALID", "No unhonored card with this code.");
	}

	private JSONArray getCampaigns(JSONObject in) throws Fault, JSONException
	{
		String city = in.optString("city", "").trim();
		double[] point = point(in);
		JSONArray out = new JSONArray();
		for (JSONObject c : campaigns.values())
		{
			if (!c.getString("city").equalsIgnoreCase(city)) continue;
			JSONObject campaign = pick(c, CAMPAIGN_FIELDS);
			LocalDateTime end = LocalDateTime.parse(c.getString("enddate"), DATE_FORMAT);
			campaign.put("timeleft", Duration.between(LocalDateTime.now().atZone(ZoneId.systemDefault()),
					end.atZone(ZoneId.systemDefault())).getSeconds());
			double nearest = Double.POSITIVE_INFINITY;
			JSONArray links = c.getJSONArray("locations");
			for (int i = 0; i < links.length(); i++)
				nearest = Math.min(nearest, distance(point, locations.get(links.getJSONObject(i).getInt("lid"))));
			if (nearest != Double.POSITIVE_INFINITY) campaign.put("distance", nearest);
			out.put(campaign);
		}
		return out;
	}

	private JSONArray getLocations(JSONObject in) throws Fault, JSONException
	{
		double[] point = point(in);
		JSONArray out = new JSONArray();
		for (JSONObject l : locations.values())
			out.put(pick(l, LOCATION_FIELDS).put("distance", distance(point, l)));
		return out;
	}

	private JSONArray getLocationsForCampaign(JSONObject in) throws Fault, JSONException
	{
		double[] point = point(in);
		JSONObject campaign = campaigns.get(in.optString("qr", "").trim().split("__")[0]);
		List<JSONObject> out = new ArrayList<>();
		if (campaign != null)
		{
			JSONArray links = campaign.getJSONArray("locations");
			for (int i = 0; i < links.length(); i++)
			{
				JSONObject link = links.getJSONObject(i), l = locations.get(link.getInt("lid"));
				out.add(pick(l, LOCATION_FIELDS).put("qr", campaign.getString("qr")).put("sort", link.getInt("sort"))
						.put("distance", distance(point, l)));
			}
			out.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		}
		return new JSONArray(out);
	}

	private JSONArray getCampaignsInLocation(JSONObject in) throws JSONException
	{
		int lid = in.optInt("lid", Integer.MIN_VALUE);
		JSONArray out = new JSONArray();
		for (JSONObject c : campaigns.values())
		{
			JSONArray links = c.getJSONArray("locations");
			for (int i = 0; i < links.length(); i++)
				if (links.getJSONObject(i).getInt("lid") == lid)
					out.put(new JSONObject().put("qr", c.getString("qr")).put("sort", links.getJSONObject(i).getInt("sort")));
		}
		return out;
	}

	// ---------------------------------------------------------------- helpers

	private static String masterOf(JSONObject card)
	{
		return card.optString("qr").split("__")[0];
	}

	private static JSONObject pick(JSONObject from, String[] fields) throws JSONException
	{
		JSONObject to = new JSONObject();
		for (String f : fields) to.put(f, from.opt(f));
		return to;
	}

	/** The request's latitude and longitude. */
	private static double[] point(JSONObject in) throws Fault
	{
		double lat = in.optDouble("latitude", Double.NaN), lon = in.optDouble("longitude", Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Fault("LOCATION_MISSING", "latitude and longitude are required.");
		return new double[] {lat, lon};
	}

	/** Great-circle km, rounded to metres; Geo.distance gives NaN for (nearly) identical points. */
	private static double distance(double[] point, JSONObject location) throws JSONException
	{
		double d = Geo.distance(point[0], point[1], location.getDouble("latitude"), location.getDouble("longitude"));
		return Double.isNaN(d) ? 0 : Math.round(d * 1000) / 1000.0;
	}

	/** A colour from the path's hash, its bits mixed so that similar paths get clearly different colours. */
	static int colour(String path)
	{
		int h = path.hashCode() * 0x9E3779B9;
		return h ^ (h >>> 15);
	}

	/** A width x height PNG filled with the colour rgb (0xRRGGBB, higher bits ignored). */
	static byte[] png(int width, int height, int rgb)
	{
		byte[] raw = new byte[height * (1 + 3 * width)];
		for (int y = 0, i = 0; y < height; y++)
		{
			raw[i++] = 0;   // filter: none
			for (int x = 0; x < width; x++)
			{
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};   // 8 bit RGB, no interlace
		putInt(ihdr, 0, width);
		putInt(ihdr, 4, height);
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
	{
		byte[] head = new byte[8];
		putInt(head, 0, data.length);
		System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
		CRC32 crc = new CRC32();
		crc.update(head, 4, 4);
		crc.update(data);
		byte[] tail = new byte[4];
		putInt(tail, 0, (int) crc.getValue());
		out.writeBytes(head);
		out.writeBytes(data);
		out.writeBytes(tail);
	}

	private static void putInt(byte[] b, int at, int v)
	{
		b[at] = (byte) (v >>> 24); b[at + 1] = (byte) (v >>> 16); b[at + 2] = (byte) (v >>> 8); b[at + 3] = (byte) v;
	}
}
