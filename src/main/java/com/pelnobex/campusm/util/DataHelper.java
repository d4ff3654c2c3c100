/*
 * Keeps the app's data in one SQLite file and answers the queries the rest of the app makes on it.
 * loadProfile refills the profile tables in one transaction, and saveCalItems and loadCalItems
 * keep the calendar items of each key. The timetable, location and beacon queries are built from
 * shared SQL pieces: EVENTS removes duplicate items, ACTIVE with activeArgs keeps items near now,
 * and BEACON matches a beacon. Every read goes through rows or items, which bind null arguments as
 * empty text. Attendance records are stored as Gson JSON beside the few columns their queries
 * filter on. Until a DataHelper is built, getDatabaseString returns its text unchanged.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.councilm.object.LocationBeacon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SQLite store: what loadProfile takes from the profile file (menu items, locations and
 * their beacons, module settings, ATM2 config, language pack), the calendar views and the
 * calendar items saved by cmApp.saveCalItemsState, the web cache and the attendance records.
 * Timetable rows are the calendar items as maps of id, desc1, start, end (epoch ms), locCode and
 * eventRef; an item not excluded from attendance is active from attendanceStartPadding seconds
 * before its start to attendanceEndPadding seconds after its end.
 */
public class DataHelper extends SQLiteOpenHelper {

	/**
	 * The helper getDatabaseString reads the language pack through.
	 */
	private static DataHelper current;

	/**
	 * Gives activeArgs the attendance paddings from its defaults.
	 */
	private cmApp app;

	/**
	 * A calendar item saved under several keys (overlapping fetches) is read once, as its latest row.
	 */
	private static final String EVENTS = "SELECT * FROM calendarItems WHERE id IN (SELECT MAX(id) FROM calendarItems GROUP BY calendarName, eventRef, start, end, desc1)";

	/**
	 * Keeps only the six timetable columns of the rows EVENTS keeps, so callers add " WHERE ...",
	 * while callers of EVENTS add " AND ..." because EVENTS already has a WHERE.
	 */
	private static final String TIMETABLE = "SELECT id, desc1, start, end, locCode, eventRef FROM (" + EVENTS + ")";

	/**
	 * Takes two arguments in the order activeArgs gives them. For example, with a start padding of
	 * 900 s and an end padding of 300 s at 10:00, an item from 10:10 to 11:00 matches (10:10 <=
	 * 10:15 and 11:00 >= 09:55), as does one that ended at 09:57; one that ended at 09:50 does
	 * not. An attendanceExclude of anything other than null or "false" in any case leaves the item
	 * out.
	 */
	private static final String ACTIVE = "start <= ? AND end >= ? AND (attendanceExclude IS NULL OR lower(attendanceExclude) = 'false')";

	/**
	 * Ends in "AND " so callers add their own condition after it, and its one placeholder, the
	 * profileId, comes first. The LEFT JOIN keeps locations that have no beacon, with null beacon
	 * columns. Callers group by locRef, so a location with several beacons gives one row, with the
	 * beacon columns taken from one of them.
	 */
	private static final String LOCATION = "SELECT l.locRef, l.posCode, l.description AS \"desc\", l.latitude, l.longitude, b.uuid AS beaconUdid, b.major AS beaconMajor, b.minor AS beaconMinor FROM locations l LEFT JOIN beacons b ON b.profileId = l.profileId AND b.locRef = l.locRef WHERE l.profileId = ? AND ";

	/**
	 * Its placeholders come in the order profileId, uuid, major, minor. Only the UUID ignores
	 * case; major and minor must match the stored text exactly, so "01" does not match "1".
	 */
	private static final String BEACON = "profileId = ? AND lower(uuid) = lower(?) AND major = ? AND minor = ?";

	public DataHelper(cmApp app) {
		// SQLiteOpenHelper runs onCreate only when the campusm.db file does not exist yet.
		super(app, "campusm.db", null, 1);
		this.app = app;
		// Whichever helper was built last serves getDatabaseString.
		current = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The (profileId, calType) key lets insertCalendarValue's INSERT OR REPLACE overwrite a
		// view instead of adding a second one.
		db.execSQL("CREATE TABLE calendarViews (profileId TEXT, calType TEXT, itemOrder TEXT, description TEXT, PRIMARY KEY (profileId, calType))");
		// AUTOINCREMENT ids only grow, so MAX(id) in EVENTS is the copy saved last and ORDER BY id
		// in loadCalItems gives save order.
		db.execSQL("CREATE TABLE calendarItems (id INTEGER PRIMARY KEY AUTOINCREMENT, itemKey TEXT, itemorder INTEGER, calendarName TEXT, calDate INTEGER, desc1 TEXT, desc2 TEXT, desc3 TEXT, duration TEXT, durationUnit TEXT, end INTEGER, legendCol TEXT, locAdd1 TEXT, locAdd2 TEXT, locAdd3 TEXT, locAdd4 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INTEGER, teacherName TEXT, teacherEmail TEXT, eventRef TEXT, refdate TEXT, attendanceExclude TEXT, startOffset INTEGER, locUrl TEXT, meeting TEXT, meetingURLDesc TEXT, meetingURL TEXT)");
		// Holds one row per key; loadCalItems loads only the items of keys that have a row here.
		db.execSQL("CREATE TABLE calendarLUD (itemKey TEXT PRIMARY KEY, lud INTEGER)");
		// These four tables have no key, so only the profile deletes in loadProfile keep them from
		// holding duplicates.
		db.execSQL("CREATE TABLE menuItems (profileId TEXT, code TEXT, description TEXT, itemOrder TEXT, url TEXT)");
		db.execSQL("CREATE TABLE locations (profileId TEXT, locRef TEXT, posCode TEXT, description TEXT, latitude TEXT, longitude TEXT)");
		db.execSQL("CREATE TABLE beacons (profileId TEXT, locRef TEXT, beaconId TEXT, uuid TEXT, major TEXT, minor TEXT)");
		db.execSQL("CREATE TABLE moduleSettings (profileId TEXT, module TEXT, settingKey TEXT, value TEXT)");
		db.execSQL("CREATE TABLE atm2Config (profileId TEXT PRIMARY KEY, config TEXT)");
		// Keyed by text alone and shared by all profiles, so loadProfile clears it completely.
		db.execSQL("CREATE TABLE languagePack (text TEXT PRIMARY KEY, replacement TEXT)");
		db.execSQL("CREATE TABLE webCache (url TEXT PRIMARY KEY, content TEXT, timestamp TEXT, viewId TEXT)");
		// profileId, eventId, checkedIn, uploaded and checkInExpiry are copied out of the item for
		// the WHERE clauses of attendanceQueueItem; data holds the whole item.
		db.execSQL("CREATE TABLE attendanceQueue (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT, eventId TEXT, checkedIn INTEGER, uploaded INTEGER, checkInExpiry INTEGER, data TEXT)");
		db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, refId INTEGER, time INTEGER)");
		db.execSQL("CREATE TABLE autoCheckInPreference (profileId TEXT PRIMARY KEY, preference INTEGER)");
		db.execSQL("CREATE TABLE attendanceRef (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT, lastUpdate INTEGER)");
		// refId is the id of the attendanceRef row the check-in belongs to.
		db.execSQL("CREATE TABLE attendanceCheckins (refId INTEGER, eventReference TEXT, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Replaces the profile's menu items, locations with their beacons, module settings and ATM2
	 * config, and the language pack, with those of the profile file; stores auto check-in
	 * preference 0 for the profile where none is stored yet.
	 */
	public void loadProfile(JSONObject profile) throws JSONException {
		// getString throws when profileId is missing, before anything has changed.
		String profileId = profile.getString("profileId");
		SQLiteDatabase db = getWritableDatabase();
		// Every getString, getJSONArray or getJSONObject below throws if its key is missing. The
		// throw skips setTransactionSuccessful, so endTransaction rolls everything back and the
		// previous profile data stays.
		db.beginTransaction();
		try {
			for (String table : new String[]{"menuItems", "locations", "beacons", "moduleSettings", "atm2Config"}) {
				db.delete(table, "profileId = ?", new String[]{profileId});
			}
			// The language pack is not kept per profile, so the whole table is cleared and then
			// refilled from this profile only.
			db.delete("languagePack", null, null);
			JSONArray menu = profile.getJSONArray("menu");
			for (int i = 0; i < menu.length(); i++) {
				JSONObject item = menu.getJSONObject(i);
				db.execSQL("INSERT INTO menuItems (profileId, code, description, itemOrder, url) VALUES (?, ?, ?, ?, ?)",
						new Object[]{profileId, item.getString("code"), item.optString("desc"), item.optString("order"), item.optString("url")});
			}
			JSONArray locations = profile.getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = locations.getJSONObject(i);
				db.execSQL("INSERT INTO locations (profileId, locRef, posCode, description, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?)",
						new Object[]{profileId, location.getString("locRef"), location.optString("posCode"), location.optString("desc"), location.optString("latitude"), location.optString("longitude")});
				// Each location must have a beacons array, even an empty one, or the whole load is
				// rolled back.
				JSONArray beacons = location.getJSONArray("beacons");
				for (int j = 0; j < beacons.length(); j++) {
					JSONObject beacon = beacons.getJSONObject(j);
					String uuid = beacon.getString("uuid"), major = beacon.getString("major"), minor = beacon.getString("minor");
					db.execSQL("INSERT INTO beacons (profileId, locRef, beaconId, uuid, major, minor) VALUES (?, ?, ?, ?, ?, ?)",
							new Object[]{profileId, location.getString("locRef"), beacon.optString("beaconId", uuid + ":" + major + ":" + minor), uuid, major, minor});
				}
			}
			JSONObject modules = profile.getJSONObject("moduleSettings");
			for (Iterator<String> moduleNames = modules.keys(); moduleNames.hasNext();) {
				String module = moduleNames.next();
				JSONObject settings = modules.getJSONObject(module);
				for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
					String key = keys.next();
					// getString turns number or boolean setting values into their text, so every
					// value is stored as text.
					db.execSQL("INSERT INTO moduleSettings (profileId, module, settingKey, value) VALUES (?, ?, ?, ?)", new Object[]{profileId, module, key, settings.getString(key)});
				}
			}
			// The config object is stored as its JSON text.
			db.execSQL("INSERT INTO atm2Config (profileId, config) VALUES (?, ?)", new Object[]{profileId, profile.getJSONObject("atm2Config").toString()});
			// profileId is the key, so INSERT OR IGNORE keeps a preference already stored by
			// setAutoCheckInPreference; only a profile's first load stores 0.
			db.execSQL("INSERT OR IGNORE INTO autoCheckInPreference (profileId, preference) VALUES (?, ?)", new Object[]{profileId, 0});
			JSONObject languagePack = profile.optJSONObject("languagePack");
			// The language pack is optional; without it the table stays empty and
			// getDatabaseString returns every text unchanged.
			if (languagePack != null) {
				for (Iterator<String> texts = languagePack.keys(); texts.hasNext();) {
					String text = texts.next();
					db.execSQL("INSERT INTO languagePack (text, replacement) VALUES (?, ?)", new Object[]{text, languagePack.getString(text)});
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The language pack's text for this text, else the text itself.
	 */
	public static String getDatabaseString(String text) {
		// Before a helper exists, or for a null text, the text comes back without any database
		// read.
		if (current == null || text == null) {
			return text;
		}
		ArrayList<HashMap<String, String>> rows = current.rows("SELECT replacement FROM languagePack WHERE text = ?", text);
		return rows.size() > 0 ? rows.get(0).get("replacement") : text;
	}

	/**
	 * The template in the language pack's words, with {startTime} and {endTime} (calendarTimeFormat)
	 * and {place} (the description of the item's location) filled in.
	 */
	public static String getATMString(String template, AttendanceQueueItem item, cmApp app) {
		// The time pattern comes from the calendarTimeFormat default and is applied in the
		// device's locale.
		SimpleDateFormat timeFormat = new SimpleDateFormat(app.defaults.getProperty("calendarTimeFormat"), Locale.getDefault());
		// getLocationFromLocRef gives an empty map for an unknown location, so place is then null
		// and {place} becomes "".
		Object place = app.dh.getLocationFromLocRef(item.getProfileId(), item.getLocationRef()).get("desc");
		// The template is translated first and the placeholders are filled afterwards, so a
		// translation must keep them; replace fills every occurrence of each one.
		return getDatabaseString(template).replace("{startTime}", timeFormat.format(new Date(item.getStartTime())))
				.replace("{endTime}", timeFormat.format(new Date(item.getEndTime()))).replace("{place}", place != null ? (String) place : "");
	}

	/**
	 * The map as JSON text, as the web cache keeps it.
	 */
	public static String stringFromHashMap(HashMap map) {
		return new Gson().toJson(map);
	}

	public void insertWebCache(String url, String content, String timestamp, String viewId) {
		// Keyed by url, so a page keeps only its latest content.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO webCache (url, content, timestamp, viewId) VALUES (?, ?, ?, ?)", new Object[]{url, content, timestamp, viewId});
	}

	/**
	 * The cached page as url, content, timestamp (seconds) and view_id, or null.
	 */
	public HashMap<String, String> getWebCache(String url) {
		// viewId comes back under the key view_id.
		ArrayList<HashMap<String, String>> rows = rows("SELECT url, content, timestamp, viewId AS view_id FROM webCache WHERE url = ?", url);
		return rows.size() > 0 ? rows.get(0) : null;
	}

	public void insertCalendarValue(String order, String desc, String calType, String profileId) {
		// The parameters come in a different order from the columns. An existing view with the
		// same profile and calType is replaced.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO calendarViews (profileId, calType, itemOrder, description) VALUES (?, ?, ?, ?)", new Object[]{profileId, calType, order, desc});
	}

	public ArrayList<CalendarRootPageData> getCalendarRootData(String profileId) {
		ArrayList<CalendarRootPageData> views = new ArrayList<CalendarRootPageData>();
		// Casting the order to a number puts "10" after "2"; text that is not a number casts to 0
		// and sorts first.
		for (HashMap<String, String> row : rows("SELECT itemOrder, description, calType FROM calendarViews WHERE profileId = ? ORDER BY CAST(itemOrder AS INTEGER)", profileId)) {
			CalendarRootPageData view = new CalendarRootPageData();
			view.setOrder(row.get("itemOrder"));
			view.setDesc(row.get("description"));
			view.setCalType(row.get("calType"));
			views.add(view);
		}
		return views;
	}

	public boolean haveMenuItemWithCode(String profileId, String code) {
		return rows("SELECT code FROM menuItems WHERE profileId = ? AND code = ?", profileId, code).size() > 0;
	}

	/**
	 * Replaces the calendar items saved under key, and its update time.
	 */
	public void saveCalItems(String key, ArrayList<CalendarItem> items, Long lud) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting the key's rows before inserting makes a repeated save replace them; the new
			// rows get new, higher ids.
			db.delete("calendarItems", "itemKey = ?", new String[]{key});
			for (CalendarItem item : items) {
				ContentValues values = item.toContentValues();
				values.put("itemKey", key);
				db.insert("calendarItems", null, values);
			}
			// Saved in the same transaction, so the items and their update time are stored
			// together.
			db.execSQL("INSERT OR REPLACE INTO calendarLUD (itemKey, lud) VALUES (?, ?)", new Object[]{key, lud});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Fills the maps with every saved key's calendar items and update time.
	 */
	public void loadCalItems(HashMap<String, ArrayList<CalendarItem>> items, HashMap<String, Long> luds) {
		// Each key gets its list before the items are read, so the lookup at 240 finds one for
		// every item the query returns.
		for (HashMap<String, String> row : rows("SELECT itemKey, lud FROM calendarLUD")) {
			items.put(row.get("itemKey"), new ArrayList<CalendarItem>());
			luds.put(row.get("itemKey"), Long.parseLong(row.get("lud")));
		}
		// Items whose key has no calendarLUD row are left out, and ORDER BY id keeps each key's
		// items in save order.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM calendarItems WHERE itemKey IN (SELECT itemKey FROM calendarLUD) ORDER BY id", null);
		while (c.moveToNext()) {
			items.get(c.getString(c.getColumnIndex("itemKey"))).add(new CalendarItem(c));
		}
		c.close();
	}

	/**
	 * The items of the given calendar types starting between start and end (ms), by start.
	 */
	public ArrayList<CalendarItem> getCalendarItemsForDate(long start, long end, String[] calTypes) {
		// The arguments follow the placeholders: start, end, then one per calendar type. For types
		// {"A", "B"} the list becomes "IN (?, ?)" with args {start, end, "A", "B"}. Both date
		// bounds are inclusive.
		String[] args = new String[calTypes.length + 2];
		args[0] = String.valueOf(start);
		args[1] = String.valueOf(end);
		System.arraycopy(calTypes, 0, args, 2, calTypes.length);
		return items(EVENTS + " AND start >= ? AND start <= ? AND calendarName IN (" + TextUtils.join(", ", Collections.nCopies(calTypes.length, "?")) + ") ORDER BY start", args);
	}

	public CalendarItem getCalendarItem(int id) {
		// Reads the table directly, so any saved copy can be fetched by its id, including one that
		// EVENTS would hide.
		return first(items("SELECT * FROM calendarItems WHERE id = ?", String.valueOf(id)));
	}

	public CalendarItem getCalendarItemFromEventRef(String eventRef) {
		// Several kept items can share an eventRef (for example with different starts); the one
		// saved last is returned.
		return first(items(EVENTS + " AND eventRef = ? ORDER BY id DESC", eventRef));
	}

	/**
	 * The first item starting at or after the timestamp (ms), or null.
	 */
	public CalendarItem getNextCalendarItem(long timestamp) {
		return first(items(EVENTS + " AND start >= ? ORDER BY start LIMIT 1", String.valueOf(timestamp)));
	}

	public ArrayList<HashMap<String, String>> getActiveTimetableItems() {
		// activeArgs fills ACTIVE's two placeholders, computed at the moment of the call.
		return rows(TIMETABLE + " WHERE " + ACTIVE + " ORDER BY start", activeArgs());
	}

	/**
	 * The timetable row of that id, or null.
	 */
	public HashMap<String, String> getTimetableItem(String id) {
		// Reads the table directly rather than through EVENTS, so it finds any saved copy by its
		// id.
		ArrayList<HashMap<String, String>> rows = rows("SELECT id, desc1, start, end, locCode, eventRef FROM calendarItems WHERE id = ?", id);
		return rows.size() > 0 ? rows.get(0) : null;
	}

	/**
	 * The timetable rows at the locations holding that beacon, only the active ones when
	 * activeOnly.
	 */
	public ArrayList<HashMap<String, String>> getTimetableDataForBeacon(String profileId, String uuid, String major, String minor, boolean activeOnly) {
		// An item's locCode is matched against the locRef of every location holding the beacon.
		String sql = TIMETABLE + " WHERE locCode IN (SELECT locRef FROM beacons WHERE " + BEACON + ")";
		if (!activeOnly) {
			return rows(sql + " ORDER BY start", profileId, uuid, major, minor);
		}
		String[] active = activeArgs();
		// The BEACON arguments come first and the two ACTIVE arguments after them, in the order
		// the placeholders appear.
		return rows(sql + " AND " + ACTIVE + " ORDER BY start", profileId, uuid, major, minor, active[0], active[1]);
	}

	/**
	 * The location as locRef, posCode, desc, latitude, longitude and its beacon's beaconUdid,
	 * beaconMajor and beaconMinor; an empty map when there is none.
	 */
	public HashMap<String, Object> getLocationFromLocRef(String profileId, String locRef) {
		// The profileId argument fills LOCATION's placeholder and locRef fills the one added here.
		ArrayList<HashMap<String, String>> rows = rows(LOCATION + "l.locRef = ? GROUP BY l.locRef", profileId, locRef);
		// The row is copied into an Object-valued map; a missing location gives an empty map,
		// never null.
		return new HashMap<String, Object>(rows.size() > 0 ? rows.get(0) : new HashMap<String, String>());
	}

	public HashMap<String, Object> getLocFromPosCode(String posCode, String profileId) {
		ArrayList<HashMap<String, String>> rows = rows(LOCATION + "l.posCode = ? GROUP BY l.locRef", profileId, posCode);
		// When several locations share a posCode, only the first row returned is used.
		return new HashMap<String, Object>(rows.size() > 0 ? rows.get(0) : new HashMap<String, String>());
	}

	/**
	 * The locations holding that beacon, as getLocationFromLocRef gives them.
	 */
	public ArrayList<HashMap<String, Object>> getLocationWithBeacon(String profileId, String uuid, String major, String minor) {
		ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
		// profileId is passed twice: once for LOCATION's placeholder and once for BEACON's.
		for (HashMap<String, String> row : rows(LOCATION + "l.locRef IN (SELECT locRef FROM beacons WHERE " + BEACON + ") GROUP BY l.locRef", profileId, profileId, uuid, major, minor)) {
			locations.add(new HashMap<String, Object>(row));
		}
		return locations;
	}

	/**
	 * The beacons with that UUID (any case), major and minor, one per location holding it.
	 */
	public ArrayList<LocationBeacon> getBeacons(String profileId, String uuid, String major, String minor) {
		ArrayList<LocationBeacon> beacons = new ArrayList<LocationBeacon>();
		// A beacon listed under several locations gives one entry per location.
		for (HashMap<String, String> row : rows("SELECT locRef, beaconId FROM beacons WHERE " + BEACON, profileId, uuid, major, minor)) {
			beacons.add(new LocationBeacon(row.get("locRef"), row.get("beaconId")));
		}
		return beacons;
	}

	public ArrayList<String> getBeaconID(String profileId, String uuid, String major, String minor) {
		ArrayList<String> ids = new ArrayList<String>();
		for (LocationBeacon beacon : getBeacons(profileId, uuid, major, minor)) {
			ids.add(beacon.getBeaconId());
		}
		return ids;
	}

	/**
	 * Updates the item's row when it has an id, else inserts it and gives it the new id. Returns
	 * the row id.
	 */
	public long insertAttendanceQueueItem(AttendanceQueueItem item) {
		ContentValues values = new ContentValues();
		values.put("profileId", item.getProfileId());
		values.put("eventId", item.getEventId());
		values.put("checkedIn", item.isCheckedIn() ? 1 : 0);
		values.put("uploaded", item.isUploaded() ? 1 : 0);
		values.put("checkInExpiry", item.getCheckInExpiry());
		// The stored JSON is written before an insert gives the item its id, so
		// attendanceQueueItem takes the id from the row's id column, not from this JSON.
		values.put("data", new Gson().toJson(item));
		// An id above 0 means the item already has a row.
		if (item.getId() > 0) {
			getWritableDatabase().update("attendanceQueue", values, "id = ?", new String[]{String.valueOf(item.getId())});
		} else {
			// insert gives -1 when it fails, so the item then still counts as unsaved at 352 and a
			// later call inserts it again.
			item.setId((int) getWritableDatabase().insert("attendanceQueue", null, values));
		}
		return item.getId();
	}

	/**
	 * The latest check-in of the profile that is still running (its class has not ended), or null.
	 */
	public AttendanceQueueItem getCurrentlyCheckedInQueueItem(String profileId) {
		// checkInExpiry is in epoch milliseconds and must be strictly later than now.
		return attendanceQueueItem("profileId = ? AND checkedIn = 1 AND checkInExpiry > ?", profileId, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * The latest record of that event not yet uploaded, or null.
	 */
	public AttendanceQueueItem getAttendanceQueueItem(String profileId, String eventRef) {
		return attendanceQueueItem("profileId = ? AND eventId = ? AND uploaded = 0", profileId, eventRef);
	}

	public AttendanceQueueItem getAttendanceQueueItem(int id) {
		return attendanceQueueItem("id = ?", String.valueOf(id));
	}

	public void insertQueueItem(QueueItem item) {
		getWritableDatabase().execSQL("INSERT INTO queue (type, refId, time) VALUES (?, ?, ?)", new Object[]{item.getType(), item.getRefId(), item.getTime()});
	}

	public ArrayList<QueueItem> getQueueItems() {
		ArrayList<QueueItem> items = new ArrayList<QueueItem>();
		// Ordered by id, so items come back in the order they were queued.
		for (HashMap<String, String> row : rows("SELECT id, type, refId, time FROM queue ORDER BY id")) {
			QueueItem item = new QueueItem(Integer.parseInt(row.get("type")), Integer.parseInt(row.get("refId")), Long.parseLong(row.get("time")));
			item.setId(Integer.parseInt(row.get("id")));
			items.add(item);
		}
		return items;
	}

	public void removeQueueItem(int id) {
		getWritableDatabase().delete("queue", "id = ?", new String[]{String.valueOf(id)});
	}

	public void setAutoCheckInPreference(AttendanceAutoCheckInPreference preference) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO autoCheckInPreference (profileId, preference) VALUES (?, ?)", new Object[]{preference.getProfileId(), preference.getPreference()});
	}

	/**
	 * The stored preference, or null when none was stored.
	 */
	public AttendanceAutoCheckInPreference getAttendanceAutoCheckInPreference(String profileId) {
		ArrayList<HashMap<String, String>> rows = rows("SELECT preference FROM autoCheckInPreference WHERE profileId = ?", profileId);
		// Gives null, not a default of 0, when the profile has no stored preference.
		return rows.size() > 0 ? new AttendanceAutoCheckInPreference(profileId, Integer.parseInt(rows.get(0).get("preference"))) : null;
	}

	/**
	 * Stores the reference with its check-ins and gives it its row id.
	 */
	public void insertAttendanceRef(AttendanceCheckinRef ref) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("profileId", ref.getProfileID());
			values.put("lastUpdate", ref.getLastUpdate());
			// The id is set before the loop so that each check-in row points at this reference.
			// Older references stay stored; getAttendanceRef reads the one with the highest id.
			ref.setId((int) db.insert("attendanceRef", null, values));
			for (AttendanceCheckin checkin : ref.getCheckins()) {
				db.execSQL("INSERT INTO attendanceCheckins (refId, eventReference, data) VALUES (?, ?, ?)", new Object[]{ref.getId(), checkin.getEventReference(), new Gson().toJson(checkin)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The profile's latest reference (id, profile and update time, without its check-ins), or null.
	 */
	public AttendanceCheckinRef getAttendanceRef(String profileId) {
		ArrayList<HashMap<String, String>> rows = rows("SELECT id, lastUpdate FROM attendanceRef WHERE profileId = ? ORDER BY id DESC LIMIT 1", profileId);
		if (rows.size() == 0) {
			return null;
		}
		AttendanceCheckinRef ref = new AttendanceCheckinRef();
		ref.setId(Integer.parseInt(rows.get(0).get("id")));
		ref.setProfileID(profileId);
		ref.setLastUpdate(Long.parseLong(rows.get(0).get("lastUpdate")));
		return ref;
	}

	public void removeAttendanceCheckInRef(String profileId) {
		SQLiteDatabase db = getWritableDatabase();
		// The check-ins are deleted first because their subquery needs the profile's reference
		// rows to still exist. The two deletes are not in one transaction.
		db.delete("attendanceCheckins", "refId IN (SELECT id FROM attendanceRef WHERE profileId = ?)", new String[]{profileId});
		db.delete("attendanceRef", "profileId = ?", new String[]{profileId});
	}

	/**
	 * The check-in of that reference for the event, or null.
	 */
	public AttendanceCheckin getAttendanceCheckinItems(int refId, String eventRef) {
		ArrayList<HashMap<String, String>> rows = rows("SELECT data FROM attendanceCheckins WHERE refId = ? AND eventReference = ?", String.valueOf(refId), eventRef);
		// When a reference holds several check-ins for the event, only the first row is used.
		return rows.size() > 0 ? new Gson().fromJson(rows.get(0).get("data"), AttendanceCheckin.class) : null;
	}

	/**
	 * The arguments of ACTIVE for now: start at most now plus the start padding, end at least now
	 * minus the end padding.
	 */
	private String[] activeArgs() {
		long now = System.currentTimeMillis();
		// The paddings are stored in seconds and turned into milliseconds; a missing property
		// makes parseLong throw.
		long startPadding = Long.parseLong(app.defaults.getProperty("attendanceStartPadding")) * 1000L;
		long endPadding = Long.parseLong(app.defaults.getProperty("attendanceEndPadding")) * 1000L;
		// The order matches ACTIVE's placeholders: the start bound first, the end bound second.
		return new String[]{String.valueOf(now + startPadding), String.valueOf(now - endPadding)};
	}

	private AttendanceQueueItem attendanceQueueItem(String where, String... args) {
		// The caller's WHERE placeholders are filled from args, and only the newest matching row
		// is read.
		ArrayList<HashMap<String, String>> rows = rows("SELECT id, data FROM attendanceQueue WHERE " + where + " ORDER BY id DESC LIMIT 1", args);
		if (rows.size() == 0) {
			return null;
		}
		AttendanceQueueItem item = new Gson().fromJson(rows.get(0).get("data"), AttendanceQueueItem.class);
		// The row id replaces whatever id the JSON holds, since the JSON may have been written
		// before the row had an id.
		item.setId(Integer.parseInt(rows.get(0).get("id")));
		return item;
	}

	/**
	 * The rows of the query as column name to text maps.
	 */
	private ArrayList<HashMap<String, String>> rows(String sql, String... args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor c = getReadableDatabase().rawQuery(sql, bind(args));
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// getString gives numeric columns as text, so callers parse them; a SQL NULL
				// becomes a null value.
				row.put(c.getColumnName(i), c.getString(i));
			}
			rows.add(row);
		}
		c.close();
		return rows;
	}

	private ArrayList<CalendarItem> items(String sql, String... args) {
		ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
		Cursor c = getReadableDatabase().rawQuery(sql, bind(args));
		while (c.moveToNext()) {
			// CalendarItem reads its fields from the cursor's current row.
			items.add(new CalendarItem(c));
		}
		c.close();
		return items;
	}

	private static CalendarItem first(ArrayList<CalendarItem> items) {
		return items.size() > 0 ? items.get(0) : null;
	}

	/**
	 * The arguments with null bound as "", as rawQuery takes no null argument.
	 */
	private static String[] bind(String[] args) {
		String[] bound = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// A null argument therefore matches only rows that store an empty string.
			bound[i] = args[i] != null ? args[i] : "";
		}
		return bound;
	}
}
