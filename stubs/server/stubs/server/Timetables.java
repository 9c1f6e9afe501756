/*
 * Part of the replacement for the app's server (for tests and the start): the timetable files it
 * serves. They are the engine stand-in's plain text files (first record "CG|1", a header
 * "TT|ident=..|name=..|version=YYYY-MM-DD HH:MM|...", records split on '|', last line
 * "CRC|xxxxxxxx" = CRC-32 of all bytes before that line, lower-case hex), read as the engine
 * stand-in (stubs/cg-transit) reads them: ident defaults to the file name without extension. Kept
 * per file: ident, name, version, the bytes served (a file without a CRC line is served with one
 * appended), and the lines, stops and trips that the delay answers are computed from.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class Timetables {

	/** The engine's day 0: dates are days since then, date-times date * 1440 + minute of day. */
	public static final LocalDate DAY_ZERO = LocalDate.of(2000, 1, 1);

	public static int cppDate(LocalDate date) {
		return (int)ChronoUnit.DAYS.between(DAY_ZERO, date);
	}

	public static int cppDateTime(LocalDateTime dateTime) {
		return cppDate(dateTime.toLocalDate()) * 1440 + dateTime.getHour() * 60 + dateTime.getMinute();
	}

	public static class Stop {
		/** The stop's id, and its alt id (its id unless the file gives one), as the app sends them. */
		public final long id, altId;
		public final String name;
		/** Minutes after the service day's midnight, may be 1440 or more. */
		public final int arr, dep;

		Stop(long id, long altId, String name, int arr, int dep) {
			this.id = id;
			this.altId = altId;
			this.name = name;
			this.arr = arr;
			this.dep = dep;
		}
	}

	public static class Trip {
		public final String id, lineShortName, number, calId;
		/** The file marks the trip as having online delay, and real-time, information. */
		public final boolean hasDelayInfo, hasRtInfo;
		public final List<Stop> stops = new ArrayList<>();

		Trip(String id, String lineShortName, String number, String calId, boolean hasDelayInfo, boolean hasRtInfo) {
			this.id = id;
			this.lineShortName = lineShortName;
			this.number = number;
			this.calId = calId;
			this.hasDelayInfo = hasDelayInfo;
			this.hasRtInfo = hasRtInfo;
		}
	}

	private static class Cal {
		final String mask;
		final LocalDate from, to;
		final Set<LocalDate> added = new HashSet<>(), removed = new HashSet<>();

		Cal(String mask, LocalDate from, LocalDate to) {
			this.mask = mask;
			this.from = from;
			this.to = to;
		}

		boolean runsOn(LocalDate d) {
			if (added.contains(d)) return true;
			if (removed.contains(d) || d.isBefore(from) || d.isAfter(to)) return false;
			int wd = d.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue();
			return wd < mask.length() && mask.charAt(wd) == '1';
		}
	}

	public static class Tt {
		public final String ident, name, fileName;
		/** Engine date-time int of the header's version (else of the file's time, UTC). */
		public final int version;
		public final byte[] bytes;
		public final List<Trip> trips = new ArrayList<>();
		private final Map<String, Cal> cals = new HashMap<>();

		Tt(String ident, String name, String fileName, int version, byte[] bytes) {
			this.ident = ident;
			this.name = name;
			this.fileName = fileName;
			this.version = version;
			this.bytes = bytes;
		}

		public boolean runsOn(Trip trip, LocalDate day) {
			Cal cal = cals.get(trip.calId);
			return cal != null && cal.runsOn(day);
		}
	}

	/**
	 * Reads every timetable file ("CG|1" first record) in dir, keyed by ident in file-name order;
	 * a file that does not parse is left out.
	 */
	public static Map<String, Tt> load(File dir) throws IOException {
		Map<String, Tt> r = new LinkedHashMap<>();
		File[] files = dir.listFiles();
		if (files == null) return r;
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile()) continue;
			try {
				Tt tt = read(f);
				if (tt != null) r.put(tt.ident, tt);
			} catch (RuntimeException e) {
				System.err.println("AppServer: skipped timetable file " + f + ": " + e);
			}
		}
		return r;
	}

	/** A timetable file, or null if f is not one. */
	public static Tt read(File f) throws IOException {
		byte[] raw = Files.readAllBytes(f.toPath());
		String text = new String(raw, StandardCharsets.UTF_8);
		List<String[]> recs = new ArrayList<>();
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			recs.add(line.split("\\|", -1));
		}
		if (recs.isEmpty() || !recs.get(0)[0].equals("CG") || recs.get(0).length < 2 || !recs.get(0)[1].equals("1")) return null;

		Map<String, String> head = new HashMap<>();
		Map<String, String> poiNames = new HashMap<>(), stopPois = new HashMap<>(), stopAltIds = new HashMap<>(), lineNames = new HashMap<>();
		boolean hasCrc = false;
		for (String[] rec : recs) {
			switch (rec[0]) {
			case "TT":
				for (int i = 1; i < rec.length; i++) {
					int eq = rec[i].indexOf('=');
					if (eq > 0) head.put(rec[i].substring(0, eq).trim(), rec[i].substring(eq + 1).trim());
				}
				break;
			case "POI": poiNames.put(rec[1], rec[2].split("~")[0]); break;
			case "STOP":
				stopPois.put(rec[1], rec[2]);
				stopAltIds.put(rec[1], rec.length > 6 && !rec[6].isEmpty() ? rec[6] : rec[1]);
				break;
			case "LINE": lineNames.put(rec[1], rec[3].split("~")[0]); break;
			case "CRC": hasCrc = true; break;
			}
		}
		String ident = head.getOrDefault("ident", f.getName().replaceFirst("\\.[^.]*$", ""));
		String v = head.get("version");
		int version = v == null ? (int)(f.lastModified() / 60000 + cppDate(LocalDate.of(1970, 1, 1)) * 1440L)
				: v.contains(" ") ? cppDateTime(LocalDateTime.parse(v.replace(' ', 'T'))) : cppDate(LocalDate.parse(v)) * 1440;
		byte[] bytes = raw;
		if (!hasCrc) {
			String prefix = text.endsWith("\n") ? text : text + "\n";
			byte[] body = prefix.getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(body);
			bytes = (prefix + String.format("CRC|%08x\n", crc.getValue())).getBytes(StandardCharsets.UTF_8);
		}
		Tt tt = new Tt(ident, head.getOrDefault("name", ident).split("~")[0], f.getName(), version, bytes);

		for (String[] rec : recs) {
			if (rec[0].equals("CAL")) {
				Cal cal = new Cal(rec[2], LocalDate.parse(rec[3]), LocalDate.parse(rec[4]));
				for (int i = 5; i < rec.length; i++) {
					String e = rec[i].trim();
					if (e.startsWith("+")) cal.added.add(LocalDate.parse(e.substring(1)));
					else if (e.startsWith("-")) cal.removed.add(LocalDate.parse(e.substring(1)));
				}
				tt.cals.put(rec[1], cal);
			} else if (rec[0].equals("TRIP")) {
				int flags = rec.length > 7 && !rec[7].isEmpty() ? Integer.decode(rec[7].trim()) : 0;
				Trip trip = new Trip(rec[1], lineNames.getOrDefault(rec[2], ""), rec[5], rec[4], (flags & 1) != 0, (flags & 2) != 0);
				for (String st : rec[6].split(";")) {
					String[] idTimes = st.trim().split("@");
					String[] times = idTimes[1].split(">");
					String poiName = poiNames.getOrDefault(stopPois.get(idTimes[0]), idTimes[0]);
					trip.stops.add(new Stop(Long.parseLong(idTimes[0]), Long.parseLong(stopAltIds.getOrDefault(idTimes[0], idTimes[0])), poiName,
							minutes(times[0]), minutes(times[times.length - 1])));
				}
				tt.trips.add(trip);
			}
		}
		return tt;
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}
}
