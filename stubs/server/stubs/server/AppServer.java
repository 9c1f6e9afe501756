/*
 * Replacement for the app's server (the real one can't be had), for tests and the start. One HTTP
 * server on 127.0.0.1 at a free port; each host the app names is a path prefix of it:
 *   https://<host>/<path>  is served at  getBaseUrl() + "/" + <host> + "/" + <path>
 * What it keeps:
 *   wsandroid.example/ServiceContractV7.svc/{eztiinfo,ezcheckversions,download,delay,uploadsupportrequestdata}/
 *       timetable catalogue, versions, download links, trip delays, problem reports (POST {"param":{..}});
 *   api.timetable-service.example/ServiceContract.svc/getdelayandplatform/   delays of the trips of
 *       timetables not of the train type;
 *   rt-service.example/RtService.svc/GetTripsRtInfo   predicted departures of trips with real-time
 *       information (their timetable times and delays) at the server's time (setClock);
 *   maps.googleapis.com/maps/api/...   Google's web APIs (GoogleApis);
 *   files/<file name>   the timetable files (the download links); pages/<name>   files of data/pages.
 * It is the licence server too and grants nothing: every LicenseTo it sends lies before today,
 * whatever the request holds (purchases, promo codes). Answers come from dataDir: server.json
 * (key, texts, products, notifications, timetable folder, trip delays), places.json (GoogleApis)
 * and the timetable files (Timetables). Uploaded reports are kept in getReports() and as zip files in
 * getReportDir().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {

	public static final String HOST_CGWS = "wsandroid.example";
	public static final String HOST_CRWS = "api.timetable-service.example";
	public static final String HOST_RT = "rt-service.example";
	public static final String HOST_GOOGLE = "maps.googleapis.com";

	private static final String CGWS_PREFIX = "/" + HOST_CGWS + "/ServiceContractV7.svc/";
	private static final String CRWS_PREFIX = "/" + HOST_CRWS + "/ServiceContract.svc/";
	private static final String RT_PREFIX = "/" + HOST_RT + "/RtService.svc/";
	private static final String GOOGLE_PREFIX = "/" + HOST_GOOGLE;

	/** A problem report as uploaded: RefId, the zip (decoded Data) and where it was written. */
	public static class Report {
		public final String refId;
		public final byte[] zip;
		public final File file;

		Report(String refId, byte[] zip, File file) {
			this.refId = refId;
			this.zip = zip;
			this.file = file;
		}
	}

	private final File dataDir;
	private final JSONObject config;
	private final File ttDir;
	private final File reportDir;
	private final GoogleApis googleApis;
	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile Clock clock = Clock.systemDefaultZone();

	private AppServer(File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		this.config = new JSONObject(read(new File(dataDir, "server.json")));
		File tts = new File(config.getString("TimetableDir"));
		this.ttDir = tts.isAbsolute() ? tts : new File(dataDir, tts.getPath());
		this.reportDir = Files.createTempDirectory("appserver-reports").toFile();
		this.googleApis = new GoogleApis(new JSONObject(read(new File(dataDir, "places.json"))).getJSONArray("places"),
				config.getString("GoogleAPIKey"), config.getDouble("WalkingSpeed"));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AppServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts the server on 127.0.0.1 at a free port, answering from dataDir (see the top). */
	public static AppServer start(File dataDir) throws IOException {
		try {
			AppServer r = new AppServer(dataDir);
			r.server.start();
			return r;
		} catch (JSONException e) {
			throw new IOException("bad data in " + dataDir, e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:port" */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The base URL that stands for https://host (host as the app names it). */
	public String getBaseUrl(String host) {
		return getBaseUrl() + "/" + host;
	}

	public String getGoogleApiKey() {
		return googleApis.getKey();
	}

	/** Reports uploaded so far, oldest first. */
	public List<Report> getReports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	public File getReportDir() {
		return reportDir;
	}

	/** Every request received so far, oldest first, as "METHOD path[?query] body". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The server's time for the real-time service; a test's own call may set it. */
	public void setClock(Clock clock) {
		this.clock = clock;
	}

	/** The licence date sent for every timetable: the configured one, but never today or later. */
	public int getLicenseTo() throws JSONException {
		return Math.min(Timetables.cppDate(LocalDate.parse(config.getString("LicenseTo"))),
				Timetables.cppDate(LocalDate.now()) - 1);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = read(ex);
			requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " " + body);

			if (path.startsWith(GOOGLE_PREFIX + "/")) {
				String res = googleApis.answer(path.substring(GOOGLE_PREFIX.length()), query);
				if (res == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "application/json; charset=UTF-8", res);
			} else if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
				Timetables.Tt tt = findTtByFileName(path.substring("/files/".length()));
				if (tt == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "application/octet-stream", tt.bytes);
			} else if (path.startsWith("/pages/") && ex.getRequestMethod().equals("GET")) {
				File f = new File(new File(dataDir, "pages"), new File(path.substring("/pages/".length())).getName());
				if (!f.isFile()) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(f.toPath()));
			} else if (path.startsWith(CGWS_PREFIX) || path.startsWith(CRWS_PREFIX) || path.startsWith(RT_PREFIX)) {
				if (!ex.getRequestMethod().equals("POST")) {
					send(ex, 405, "text/plain", "POST only");
					return;
				}
				JSONObject param = new JSONObject(body).optJSONObject("param");
				JSONObject res;
				if (param == null) res = error("The request holds no param.");
				else if (path.startsWith(CGWS_PREFIX)) res = answerCgws(subPath(path, CGWS_PREFIX), param);
				else if (path.startsWith(CRWS_PREFIX)) res = answerCrws(subPath(path, CRWS_PREFIX), param);
				else res = answerRt(subPath(path, RT_PREFIX), param);
				if (res == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "application/json; charset=UTF-8", res.toString());
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (JSONException e) {
			send(ex, 400, "text/plain", "bad request: " + e.getMessage());
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private static String subPath(String path, String prefix) {
		String r = path.substring(prefix.length());
		return r.endsWith("/") ? r.substring(0, r.length() - 1) : r;
	}

	/** The answer of a catalogue service method, null for an unknown one. */
	private JSONObject answerCgws(String method, JSONObject p) throws JSONException, IOException {
		switch (method) {
		case "eztiinfo": {
			JSONArray tts = new JSONArray();
			for (Timetables.Tt tt : Timetables.load(ttDir).values()) {
				tts.put(new JSONObject().put("Ident", tt.ident).put("Name", tt.name)
						.put("FileSize", tt.bytes.length).put("Version", tt.version));
			}
			JSONObject r = ok().put("Tts", tts).put("LicenseTo", getLicenseTo())
					.put("WelcomeInfo", config.getJSONObject("WelcomeInfo"))
					.put("ProductsInfo", config.getJSONObject("ProductsInfo"))
					.put("GoogleAPIKey", googleApis.getKey());
			if (config.has("OnlineInfoTitle")) r.put("OnlineInfoTitle", config.getString("OnlineInfoTitle"));
			if (config.has("OnlineInfoLink")) r.put("OnlineInfoLink", config.getString("OnlineInfoLink").replace("{base}", getBaseUrl()));
			return r;
		}
		case "ezcheckversions": {
			Map<String, Timetables.Tt> tts = Timetables.load(ttDir);
			JSONArray idents = p.optJSONArray("TtIdents");
			JSONArray infos = new JSONArray();
			for (int i = 0; idents != null && i < idents.length(); i++) {
				Timetables.Tt tt = tts.get(idents.getString(i));
				infos.put(new JSONObject().put("LicenseTo", getLicenseTo())
						.put("Version", tt != null ? tt.version : 0).put("FileSize", tt != null ? tt.bytes.length : 0)
						.put("DwnIfOlderThan", tt != null ? tt.version : 0));
			}
			// Notifications after the one the client saw last (all of them if it saw none of them).
			JSONArray all = config.getJSONArray("Notifications");
			JSONArray notifications = new JSONArray();
			String last = p.optString("LastNotificationId");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("Id").equals(last)) notifications = new JSONArray();
				else notifications.put(all.getJSONObject(i));
			}
			return ok().put("TvInfos", infos).put("GoogleAPIKey", googleApis.getKey())
					.put("ProductsInfo", config.getJSONObject("ProductsInfo")).put("Notifications", notifications);
		}
		case "download": {
			Timetables.Tt tt = Timetables.load(ttDir).get(p.optString("Ident"));
			if (tt == null) return error("Unknown timetable: " + p.optString("Ident"));
			return ok().put("DownloadLinks", new JSONArray().put(getBaseUrl() + "/files/" + tt.fileName)).put("Flags", 0);
		}
		case "delay": {
			Map<String, Timetables.Tt> tts = Timetables.load(ttDir);
			JSONArray idents = p.getJSONArray("TtIdents");
			JSONArray connNames = p.getJSONArray("ConnNames");
			JSONArray infos = new JSONArray();
			for (int i = 0; i < idents.length(); i++) {
				infos.put(delayInfo(tts.get(idents.getString(i)), connNames.getString(i), LocalDateTime.now()));
			}
			return ok().put("DlInfos", infos);
		}
		case "uploadsupportrequestdata": {
			byte[] zip;
			try {
				zip = Base64.getMimeDecoder().decode(p.getString("Data"));
			} catch (IllegalArgumentException e) {
				return error("Data is not Base64.");
			}
			File f;
			synchronized (reports) {
				f = new File(reportDir, "report-" + (reports.size() + 1) + ".zip");
				Files.write(f.toPath(), zip);
				reports.add(new Report(p.optString("RefId"), zip, f));
			}
			return ok();
		}
		default:
			return null;
		}
	}

	/**
	 * The delay in minutes server.json's Delays give the trip (Timetable ident, TRIP id) when the
	 * timetable marks it as having delay information, else null.
	 */
	private Integer delayOf(Timetables.Tt tt, Timetables.Trip trip) throws JSONException {
		JSONArray delays = config.optJSONArray("Delays");
		for (int i = 0; delays != null && trip.hasDelayInfo && i < delays.length(); i++) {
			JSONObject d = delays.getJSONObject(i);
			if (d.getString("Timetable").equals(tt.ident) && d.getString("Trip").equals(trip.id)) return d.getInt("Delay");
		}
		return null;
	}

	/**
	 * Delay of a trip named connName (a line's short name, or a trip number) in tt that runs at now
	 * (from 5 min before its first departure to 1 h after its last arrival) and has a delay in the
	 * data, given at the last stop it has left. Not found otherwise.
	 */
	private JSONObject delayInfo(Timetables.Tt tt, String connName, LocalDateTime now) throws JSONException {
		JSONObject r = new JSONObject().put("Age", 30).put("MaxAge", config.getInt("DelayMaxAge"));
		for (int back = 0; tt != null && back <= 1; back++) {
			LocalDate day = now.toLocalDate().minusDays(back);
			int nowMin = (int)java.time.Duration.between(day.atStartOfDay(), now).toMinutes();
			for (Timetables.Trip trip : tt.trips) {
				if (!(connName.equalsIgnoreCase(trip.lineShortName) || connName.equals(trip.number)) || !tt.runsOn(trip, day))
					continue;
				List<Timetables.Stop> stops = trip.stops;
				Integer delay = delayOf(tt, trip);
				if (delay == null || nowMin < stops.get(0).dep - 5 || nowMin > stops.get(stops.size() - 1).arr + 60)
					continue;
				int k = 0;
				while (k + 1 < stops.size() && stops.get(k + 1).dep <= nowMin) k++;
				int dayTime = Timetables.cppDate(day) * 1440;
				Timetables.Stop s = stops.get(k);
				int arr = k > 0 ? dayTime + s.arr : -1;
				int dep = k < stops.size() - 1 ? dayTime + s.dep : -1;
				return r.put("Delay", delay).put("Station", s.name)
						.put("RegularArr", arr).put("RegularDep", dep)
						.put("RealArr", arr < 0 ? -1 : arr + delay).put("RealDep", dep < 0 ? -1 : dep + delay);
			}
		}
		return r.put("Delay", Integer.MIN_VALUE);
	}

	/**
	 * The delay service for trips of timetables not of the train type: for each trip, the trip of
	 * its timetable and route that leaves its FirstStop (alt id) at its time, and the delay the
	 * data give that trip, at its InStop (Desc sent back as received). Trips without a delay are
	 * left out (not found).
	 */
	private JSONObject answerCrws(String method, JSONObject p) throws JSONException, IOException {
		if (!method.equals("getdelayandplatform")) return null;
		Map<String, Timetables.Tt> tts = Timetables.load(ttDir);
		JSONArray trips = p.getJSONArray("Trips");
		JSONArray tripStops = new JSONArray();
		for (int i = 0; i < trips.length(); i++) {
			JSONObject trip = trips.getJSONObject(i);
			JSONObject first = trip.getJSONObject("FirstStop");
			Timetables.Tt tt = tts.get(trip.optString("Ident"));
			Integer delay = null;
			for (int k = 0; tt != null && delay == null && k < tt.trips.size(); k++) {
				Timetables.Trip t = tt.trips.get(k);
				int dep = first.optInt("OutDateTime") - t.stops.get(0).dep;
				if (t.lineShortName.equals(trip.optString("RouteShortName")) && t.stops.get(0).altId == first.optLong("StopId")
						&& Math.floorMod(dep, 1440) == 0 && tt.runsOn(t, Timetables.DAY_ZERO.plusDays(Math.floorDiv(dep, 1440))))
					delay = delayOf(tt, t);
			}
			if (delay == null) continue;
			tripStops.put(new JSONObject().put("Desc", trip.getJSONObject("InStop")).put("Age", 30).put("MaxAge", config.getInt("DelayMaxAge"))
					.put("Delay", new JSONObject().put("Delay", delay).put("DelayMsg", "").put("FromTable", false)));
		}
		return ok().put("TripStops", tripStops);
	}

	/**
	 * The real-time service: GetTripsRtInfo gives each trip section (timetable, departure and arrival
	 * stop ids, bounds in minutes from now) the predicted departures from its departure stop of the
	 * trips with real-time information that go on to its arrival stop and leave within the bounds:
	 * their timetable time plus the delay the data give them.
	 */
	private JSONObject answerRt(String method, JSONObject p) throws JSONException, IOException {
		JSONObject res = ok().put("ServerTimeUtc", System.currentTimeMillis());
		if (!method.equals("GetTripsRtInfo")) return res;
		Map<String, Timetables.Tt> tts = Timetables.load(ttDir);
		LocalDateTime now = LocalDateTime.now(clock);
		JSONArray sections = p.getJSONArray("TripSections"), infos = new JSONArray();
		for (int i = 0; i < sections.length(); i++) {
			JSONObject s = sections.getJSONObject(i);
			Timetables.Tt tt = tts.get(s.optString("TtIdent"));
			LocalDateTime from = now.plusMinutes(s.optInt("DepTimeLowerBoundMinutes")), to = now.plusMinutes(s.optInt("DepTimeUpperBoundMinutes"));
			List<Long> deps = new ArrayList<>();
			for (int back = 0; tt != null && back <= 1; back++) {
				LocalDate day = now.toLocalDate().minusDays(back);
				for (Timetables.Trip trip : tt.trips) {
					for (int a = 0; trip.hasRtInfo && tt.runsOn(trip, day) && a < trip.stops.size(); a++) {
						LocalDateTime dep = day.atStartOfDay().plusMinutes(trip.stops.get(a).dep);
						if (trip.stops.get(a).id != s.optLong("StopIdDep") || dep.isBefore(from) || dep.isAfter(to)) continue;
						for (Timetables.Stop next : trip.stops.subList(a + 1, trip.stops.size())) {
							if (next.id != s.optLong("StopIdArr")) continue;
							Integer delay = delayOf(tt, trip);
							deps.add(dep.plusMinutes(delay == null ? 0 : delay).atZone(clock.getZone()).toInstant().toEpochMilli());
							break;
						}
					}
				}
			}
			Collections.sort(deps);
			infos.put(new JSONObject().put("Age", 0).put("MaxAge", config.getInt("DelayMaxAge")).put("DepTimesUtc", new JSONArray(deps)));
		}
		return res.put("TripSections", infos);
	}

	private Timetables.Tt findTtByFileName(String fileName) throws IOException {
		for (Timetables.Tt tt : Timetables.load(ttDir).values()) {
			if (tt.fileName.equals(fileName)) return tt;
		}
		return null;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("ErrorCode", 0).put("ErrorMsg", "");
	}

	private static JSONObject error(String msg) throws JSONException {
		return new JSONObject().put("ErrorCode", 1).put("ErrorMsg", msg);
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String read(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
