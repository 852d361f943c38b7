// Stand-in for the ad server and the tracking server of the ad-serving client (com.jirbo.adcolony),
// which can't be had here. A small HTTP server on a loopback port; start() points the JVM's
// http.proxyHost / http.proxyPort at it, so the client's fixed http URLs reach it unchanged.
// It answers from the request: the button resources, a zone posting for each zone in its
// catalogue (nothing for another zone; 403 for a zone request whose URL is not signed as the
// client signs it), media bytes made from the file name (with Last-Modified and 304 for
// If-Modified-Since), "Success" for tracking posts with a reward marker for an impression of a
// reward zone, and vc_success from its bank URL.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdServer
{
	static final String ADS = "http://www.adserver.example";
	static final String TRACKING = "http://www.tracking.example";
	static final String[] BUTTONS = { "info-icon-normal", "info-icon-pushed", "buy-icon-normal", "buy-icon-pushed",
			"replay-icon-normal", "replay-icon-pushed", "continue-icon-normal", "continue-icon-pushed" };
	/** The catalogue: each zone, and for a reward zone its daily play cap and reward. */
	static final String[][] ZONES = { { "zone-video" }, { "zone-reward", "2", "coins", "10" } };
	static final String[] ADS_IN_ZONE = { "adA", "adB" };
	/** The key the client signs its zone requests with. */
	static final String SIGNING_KEY = "SIGNING_KEY_PLACEHOLDER";

	/** Each request served, as "METHOD host/path?action". */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final long lastModified = System.currentTimeMillis() / 1000 * 1000 - 60000;

	private AdServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static AdServer start() throws IOException
	{
		AdServer adServer = new AdServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(adServer.server.getAddress().getPort()));
		return adServer;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The bytes served for a media file: made from its name. */
	public static byte[] media(String name)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 64; i++)
			text.append("media ").append(name).append('\n');
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		Map<String, String> query = query(uri.getRawQuery());
		String body = read(exchange.getRequestBody());
		served.add(exchange.getRequestMethod() + " " + host + path + (query.containsKey("action") ? "?" + query.get("action") : ""));
		try
		{
			if (path.endsWith("/resource_json_iphone.json"))
				send(exchange, 200, resources().toString().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/clients/index.php") && "adConfig".equals(query.get("action")) && !signed(uri.toString()))
				send(exchange, 403, new byte[0]);
			else if (path.equals("/clients/index.php") && "adConfig".equals(query.get("action")))
				send(exchange, 200, zone(query.get("zid")).toString().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/clients/index.php") && query.getOrDefault("section", "").startsWith("tracking"))
				send(exchange, 200, tracking(query.get("action"), body).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/clients/bank"))
				send(exchange, 200, ("vc_success " + query.get("zone")).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/media/"))
				media(exchange, path.substring("/media/".length()));
			else if (path.equals("/ext"))
				send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 404, new byte[0]);
		}
		catch (JSONException | GeneralSecurityException e)
		{
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** True when the URL ends in "&hash=" and the hex HMAC-SHA1 of all before it. */
	private static boolean signed(String url) throws GeneralSecurityException
	{
		int at = url.lastIndexOf("&hash=");
		if (at < 0)
			return false;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return url.substring(at + 6).equals(hex(mac.doFinal(url.substring(0, at).getBytes(StandardCharsets.UTF_8))));
	}

	private JSONObject resources() throws JSONException
	{
		JSONArray list = new JSONArray();
		for (String key : BUTTONS)
			list.put(new JSONObject().put("key", key).put("location", ADS + "/media/" + key + ".png"));
		return new JSONObject().put("resources", list);
	}

	private JSONArray zone(String zid) throws JSONException, NoSuchAlgorithmException
	{
		JSONArray postings = new JSONArray();
		for (String[] zone : ZONES)
		{
			if (!zone[0].equals(zid))
				continue;
			JSONObject posting = new JSONObject().put("zone", zid).put("type", "fullscreen-video").put("active", "YES");
			if (zone.length > 1)
				posting.put("uses_virtual_currency", "YES").put("vc_playcap", zone[1]).put("vc_reward_name", zone[2])
						.put("vc_reward_amount", zone[3]).put("vc_client_side", "NO");
			JSONObject queue = new JSONObject();
			JSONArray videos = new JSONArray();
			for (int i = 0; i < ADS_IN_ZONE.length; i++)
			{
				String ad = ADS_IN_ZONE[i];
				queue.put(ad, new JSONArray().put(i));
				String video = zid + "-" + ad + ".mp4";
				String image = zid + "-" + ad + ".jpg";
				JSONObject tracking = new JSONObject()
						.put("start", TRACKING + "/ext?event=start&ad=" + ad)
						.put("impression", TRACKING + "/ext?event=impression&ad=" + ad);
				videos.put(new JSONObject().put("url", ADS + "/media/" + video).put("image", ADS + "/media/" + image)
						.put("sponserpage", ADS + "/info/" + ad).put("appstorelink", ADS + "/store/" + ad)
						.put("ext_tracking_urls", tracking).put("adid", ad).put("videoid", ad + "X" + i)
						.put("vidhash", sha1(media(video))).put("imghash", sha1(media(image))));
			}
			posting.put("zone_play_queue", queue);
			posting.put("data", new JSONObject().put("frequency", "10").put("interval", "0").put("allow_rotation", "NO")
					.put("campaign", new JSONArray().put(new JSONArray().put(videos))));
			postings.put(posting);
		}
		return postings;
	}

	private String tracking(String action, String body) throws JSONException
	{
		if (!"acVidImpressionTrack".equals(action))
			return "Success";
		JSONObject zones = new JSONObject(body).getJSONObject("zone_data");
		for (Iterator<String> names = zones.keys(); names.hasNext(); )
		{
			String zone = names.next();
			if ("YES".equals(zones.getJSONObject(zone).optString("is_vc_zone")))
				return "Success{|V4VC|}" + ADS + "/clients/bank?zone=" + zone + "{|V4VC|}";
		}
		return "Success";
	}

	private void media(HttpExchange exchange, String name) throws IOException
	{
		DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
		exchange.getResponseHeaders().set("Last-Modified", http.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && ZonedDateTime.parse(since, http).toInstant().toEpochMilli() >= lastModified)
		{
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		send(exchange, 200, media(name));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		return map;
	}

	static String sha1(byte[] data) throws NoSuchAlgorithmException
	{
		return hex(MessageDigest.getInstance("SHA-1").digest(data));
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
