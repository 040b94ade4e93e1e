/*
 * Serves weather JSON for the places in a data file: handle takes the query from the request path,
 * find matches it by zmw id, by city name or by the nearest coordinates, and answer builds every
 * section from that place's stored metric readings, adding the US-unit values.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the weather data provider (a Weather Underground style API), which can't be had
 * here: an HTTP server on 127.0.0.1 that answers GET .../q/QUERY.json for the places in its data
 * file (stubs/servers/weather_data.json, metric readings). The answer holds the current
 * conditions, an hourly and a 10-day forecast and the astronomy, in metric and US units, at the
 * place's own local time (night between sunset and sunrise). QUERY is "lat,lng" (the nearest
 * place within 100 km), "zmw:ID" or a city name; a place it does not know gets 404 and an error.
 * Run alone: java servers.WeatherServer [port].
 */
public class WeatherServer extends StandInServer {
	private final JSONArray places;

	public WeatherServer(String dataFile, int port) throws IOException, JSONException {
		this(new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)), port);
	}

	private WeatherServer(JSONArray places, int port) throws IOException {
		super(port, "/");
		this.places = places;
	}

	/** The base address the app's "weather_api_url" setting takes. */
	@Override
	public String url() {
		return super.url() + "/api/KEY";
	}

	public static void main(String[] args) throws Exception {
		WeatherServer server = new WeatherServer("stubs/servers/weather_data.json", args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("weather server at " + server.url());
	}

	@Override
	protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int q = path.indexOf("/q/");
		String body;
		int status = 200;
		try {
			// Only the text between "/q/" and ".json" is read, so the key and feature names
			// earlier in the path are ignored and any key works. The Weather Underground API
			// checks the key and returns only the features named in the path, while this answer
			// always holds all of them.
			JSONObject place = q >= 0 && path.endsWith(".json") ? find(path.substring(q + 3, path.length() - 5).replace('+', ' ')) : null;
			if (place == null) {
				status = 404;
				body = new JSONObject().put("response", new JSONObject().put("error", new JSONObject()
						.put("type", "querynotfound").put("description", "No cities match your search query"))).toString();
			} else {
				body = answer(place).toString();
			}
		} catch (JSONException e) {
			status = 500;
			body = "{}";
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, body);
	}

	/** The place a query names, or the nearest one within 100 km of "lat,lng", or null. */
	private JSONObject find(String query) throws JSONException {
		JSONObject best = null;
		double bestKm = 100;
		String[] latLng = query.split(",");
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			if (query.startsWith("zmw:") ? p.getString("zmw").equals(query.substring(4)) : p.getString("city").equalsIgnoreCase(query.trim())) {
				return p;
			}
			if (latLng.length == 2) {
				try {
					double km = distanceKm(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), p.getDouble("lat"), p.getDouble("lng"));
					if (km <= bestKm) {
						bestKm = km;
						best = p;
					}
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return best;
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private JSONObject answer(JSONObject p) throws JSONException {
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(p.getString("tz")));
		JSONArray sun = p.getJSONArray("sun");
		LocalTime sunrise = LocalTime.parse(sun.getString(0)), sunset = LocalTime.parse(sun.getString(1));
		JSONObject n = p.getJSONObject("now");
		JSONObject o = new JSONObject()
				.put("display_location", new JSONObject().put("city", p.getString("city")).put("state", p.getString("state"))
						.put("country", p.getString("country")).put("zmw", p.getString("zmw"))
						.put("latitude", String.valueOf(p.getDouble("lat"))).put("longitude", String.valueOf(p.getDouble("lng"))))
				.put("observation_location", new JSONObject().put("full", p.getString("city") + ", " + p.getString("country")))
				.put("observation_time", "Last Updated on " + now.format(DateTimeFormatter.ofPattern("MMMM d, h:mm a z", Locale.US)))
				.put("local_time_rfc822", now.format(DateTimeFormatter.RFC_1123_DATE_TIME))
				.put("local_tz_long", p.getString("tz"))
				.put("weather", n.getString("weather")).put("icon", n.getString("icon"))
				.put("icon_url", iconUrl(n.getString("icon"), night(now.toLocalTime(), sunrise, sunset)))
				.put("relative_humidity", n.getInt("humidity") + "%").put("wind_dir", n.getString("wind_dir"))
				.put("UV", String.valueOf(n.getInt("uv")));
		// Readings the place does not give (a heat index in the cold, say) are "NA".
		for (String key : new String[] {"temp", "feelslike", "heat_index", "windchill", "dewpoint"}) {
			o.put(key + "_c", n.has(key) ? String.valueOf(n.getInt(key)) : "NA");
			o.put(key + "_f", n.has(key) ? fahrenheit(n.getInt(key)) : "NA");
		}
		o.put("wind_kph", String.valueOf(n.getInt("wind"))).put("wind_mph", round(n.getInt("wind") * 0.621371, 0))
				.put("wind_gust_kph", String.valueOf(n.getInt("gust"))).put("wind_gust_mph", round(n.getInt("gust") * 0.621371, 0))
				.put("pressure_mb", String.valueOf(n.getInt("pressure"))).put("pressure_in", round(n.getInt("pressure") * 0.02953, 2))
				.put("visibility_km", String.valueOf(n.getInt("visibility"))).put("visibility_mi", round(n.getInt("visibility") * 0.621371, 1))
				.put("precip_1hr_metric", String.valueOf(n.getInt("precip_1hr"))).put("precip_1hr_in", round(n.getInt("precip_1hr") / 25.4, 2))
				.put("precip_today_metric", String.valueOf(n.getInt("precip_today"))).put("precip_today_in", round(n.getInt("precip_today") / 25.4, 2));

		// The next 24 hours and 10 days, going round the place's hours and days.
		JSONArray hourly = new JSONArray();
		JSONArray hours = p.getJSONArray("hours");
		for (int i = 0; i < 24; i++) {
			ZonedDateTime at = now.plusHours(i + 1);
			JSONArray h = hours.getJSONArray(i % hours.length());
			hourly.put(new JSONObject().put("FCTTIME", new JSONObject().put("hour", String.valueOf(at.getHour())))
					.put("temp", new JSONObject().put("metric", String.valueOf(h.getInt(2))).put("english", fahrenheit(h.getInt(2))))
					.put("condition", h.getString(1)).put("icon", h.getString(0)).put("pop", String.valueOf(h.getInt(3)))
					.put("icon_url", iconUrl(h.getString(0), night(at.toLocalTime(), sunrise, sunset))));
		}
		JSONArray daily = new JSONArray(), texts = new JSONArray();
		JSONArray days = p.getJSONArray("days");
		for (int i = 0; i < 10; i++) {
			JSONArray d = days.getJSONArray(i % days.length());
			String weekday = now.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
			daily.put(new JSONObject().put("date", new JSONObject().put("weekday", weekday))
					.put("icon", d.getString(0)).put("conditions", d.getString(1))
					.put("low", new JSONObject().put("celsius", String.valueOf(d.getInt(2))).put("fahrenheit", fahrenheit(d.getInt(2))))
					.put("high", new JSONObject().put("celsius", String.valueOf(d.getInt(3))).put("fahrenheit", fahrenheit(d.getInt(3))))
					.put("pop", d.getInt(4)).put("avehumidity", d.getInt(5))
					.put("avewind", new JSONObject().put("kph", d.getInt(6)).put("mph", round(d.getInt(6) * 0.621371, 0)))
					.put("snow_allday", new JSONObject().put("cm", d.getInt(7)).put("in", round(d.getInt(7) / 2.54, 1)))
					.put("qpf_allday", new JSONObject().put("mm", d.getInt(8)).put("in", round(d.getInt(8) / 25.4, 2))));
			texts.put(new JSONObject().put("title", weekday)
					.put("fcttext", d.getString(1) + ". High " + fahrenheit(d.getInt(3)) + "F.")
					.put("fcttext_metric", d.getString(1) + ". High " + d.getInt(3) + "C."));
			texts.put(new JSONObject().put("title", weekday + " Night")
					.put("fcttext", "Low " + fahrenheit(d.getInt(2)) + "F.")
					.put("fcttext_metric", "Low " + d.getInt(2) + "C."));
		}

		JSONArray moon = p.getJSONArray("moon");
		return new JSONObject().put("current_observation", o).put("hourly_forecast", hourly)
				.put("forecast", new JSONObject().put("simpleforecast", new JSONObject().put("forecastday", daily))
						.put("txt_forecast", new JSONObject().put("forecastday", texts)))
				.put("moon_phase", new JSONObject().put("phaseofMoon", moon.getString(0)).put("percentIlluminated", String.valueOf(moon.getInt(1)))
						.put("sunrise", new JSONObject().put("hour", String.valueOf(sunrise.getHour())).put("minute", String.format("%02d", sunrise.getMinute())))
						.put("sunset", new JSONObject().put("hour", String.valueOf(sunset.getHour())).put("minute", String.format("%02d", sunset.getMinute()))));
	}

	private static boolean night(LocalTime time, LocalTime sunrise, LocalTime sunset) {
		return time.isBefore(sunrise) || !time.isBefore(sunset);
	}

	private static String iconUrl(String icon, boolean night) {
		// The icon address is a relative path on this server, whereas the real API gives full
		// image URLs on its own icon host.
		return "/icons/" + (night ? "nt_" : "") + icon + ".gif";
	}

	private static String fahrenheit(int celsius) {
		return String.valueOf(Math.round(celsius * 9 / 5.0 + 32));
	}

	private static String round(double value, int decimals) {
		return decimals == 0 ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%." + decimals + "f", value);
	}
}
