/*
 * Builds the process-wide state once in onCreate: properties from assets, the profile JSON and its
 * required keys, the DataHelper database, the saved calendar maps and stored flags. Other code
 * reads and writes the public fields directly, and the calendar maps stay in memory until
 * saveCalItemsState writes one key back. Credentials and tokens live in the default
 * SharedPreferences under prefixed keys, and the password prompts write them there.
 * checkBluetoothStatus sets up beacon ranging once, after which each batch goes to every
 * registered listener. Check-in reminders are AlarmManager broadcasts, replaced one calendar key
 * at a time.
 */
package com.pelnobex.campusm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.attendanceV2.notifications.AttendanceCheckinReminderReceiverV2;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * The application: at start it loads assets/defaults.properties into defaults and
 * assets/profile.json into profile, opens the DataHelper with the profile's data and restores the
 * saved calendar state. It keeps the app state, the service details and stored credentials and
 * tokens, and ranges beacons for the OnBeaconInRangeListeners (it is their RangeNotifier).
 */
public class cmApp extends Application implements RangeNotifier {

	/**
	 * The only hit-type constant here; addHitToInsight just writes the type and name to the debug
	 * log.
	 */
	public static final int INSIGHT_HIT_PAGE = 1;

	/**
	 * Set from the start-up setting ContentDescriptionHelper.ANDROID_ACCESSIBILITY_SUPPORT_ENABLED ("Y").
	 */
	public static boolean accessiblityEnabled = false;

	/**
	 * The last location fix.
	 */
	public static Location currentLocation;

	/**
	 * Filled from assets/defaults.properties in onCreate; webHost, dateFormat and
	 * calendarTimeFormat are read from it.
	 */
	public Properties defaults = new Properties();
	public JSONObject profile;
	public DataHelper dh;
	public String profileId;
	public String personId;
	/**
	 * The password last typed into a password prompt (at start, the one stored for CAL).
	 */
	public String password = "";
	public String deviceToken;
	public String webHost;
	/**
	 * A copy of the profile's startupData object, with every value held as a string.
	 */
	public HashMap<String, String> startupData = new HashMap<String, String>();
	/**
	 * Start time in seconds.
	 */
	public int startupTime;
	/**
	 * When the calendar views were last fetched (ms).
	 */
	public long calendarLUD = 0;
	/**
	 * Calendar items and their update times (ms), keyed calType + ":" + GMT week start; kept by
	 * saveCalItemsState.
	 */
	public HashMap<String, ArrayList<CalendarItem>> calendarItems = new HashMap<String, ArrayList<CalendarItem>>();
	public HashMap<String, Long> calendarItemsLUD = new HashMap<String, Long>();
	/**
	 * Comes from the profile's required "ATM2" boolean; when it is true, onCreate creates the ATM2
	 * notification channel.
	 */
	public boolean ATM2_ENABLED = false;
	public int currentBgRetryTimeLength = 1;
	/**
	 * Loaded from and saved under the _hasShowAttendanceWelcomePage preference; FragmentHolder
	 * reads it to choose between the welcome and register screens.
	 */
	public boolean hasShowAttendanceWelcomePage = false;

	/**
	 * Created on the first getUploadQueueService call and reused after that.
	 */
	private UploadQueueService uploadQueueService;
	private ArrayList<OnBeaconInRangeListener> beaconListeners = new ArrayList<OnBeaconInRangeListener>();
	/**
	 * Guards the one-time beacon setup in checkBluetoothStatus.
	 */
	private boolean ranging = false;
	/**
	 * 0 not checked yet, 1 scanning, 2 configuration problem (Bluetooth off, scanning failed), 3 no
	 * Bluetooth LE.
	 */
	private int beaconAccessState = 0;

	/**
	 * Called when a password prompt is completed with OK.
	 */
	public abstract static class OnAlertDialogCompleteListener {
		public abstract void onComplete();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every step here is required: a missing asset, malformed JSON or a missing profile key
		// throws, and the RuntimeException stops the app at start.
		try {
			defaults.load(getAssets().open("defaults.properties"));
			// The \A delimiter makes next() return the whole stream as one token; an empty file
			// throws NoSuchElementException.
			profile = new JSONObject(new Scanner(getAssets().open("profile.json"), "UTF-8").useDelimiter("\\A").next());
			profileId = profile.getString("profileId");
			personId = profile.getString("personId");
			deviceToken = profile.getString("deviceToken");
			ATM2_ENABLED = profile.getBoolean("ATM2");
			JSONObject startup = profile.getJSONObject("startupData");
			for (Iterator<String> keys = startup.keys(); keys.hasNext();) {
				String key = keys.next();
				startupData.put(key, startup.getString(key));
			}
			dh = new DataHelper(this);
			// dh must exist with the profile loaded before loadCalItems below reads the saved
			// calendar items.
			dh.loadProfile(profile);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Null when defaults.properties has no webHost.
		webHost = defaults.getProperty("webHost");
		accessiblityEnabled = "Y".equals(startupData.get(ContentDescriptionHelper.ANDROID_ACCESSIBILITY_SUPPORT_ENABLED));
		// The current time in milliseconds, divided by 1000 and truncated to whole seconds.
		startupTime = (int) (System.currentTimeMillis() / 1000);
		// Refills both calendar maps with the entries that saveCalItemsState stored in earlier
		// runs.
		dh.loadCalItems(calendarItems, calendarItemsLUD);
		hasShowAttendanceWelcomePage = preferences().getBoolean("_hasShowAttendanceWelcomePage", false);
		// The password is taken from stored CAL credentials only when they exist; otherwise it
		// stays "".
		if (getCredentialsForService("CAL", null) != null) {
			password = getCredentialsForService("CAL", null).get("password");
		}
		if (ATM2_ENABLED) {
			new AttendanceNotificationManagerV2(this).createATM2NotificationChannel();
		}
	}

	public DataHelper getDataHelper() {
		return dh;
	}

	/**
	 * Only logs at debug level with the tag INSIGHT, as "type: name".
	 */
	public void addHitToInsight(int type, String name) {
		Dbg.d("INSIGHT", type + ": " + name);
	}

	/**
	 * Keeps the state that outlives a start (the welcome page having been shown).
	 */
	public void saveState() {
		// Only this flag is written; the other fields are rebuilt from assets and storage at every
		// start.
		preferences().edit().putBoolean("_hasShowAttendanceWelcomePage", hasShowAttendanceWelcomePage).apply();
	}

	/**
	 * Stores calendarItems and calendarItemsLUD of that key; they come back at the next start.
	 */
	public void saveCalItemsState(String key) {
		// Writes only that one key's items and update time, not the whole map.
		dh.saveCalItems(key, calendarItems.get(key), calendarItemsLUD.get(key));
	}

	/**
	 * The profile's settings for that service code (the CAL service or a calendar type); an empty
	 * map when it has none.
	 */
	public HashMap<String, String> getDetailsForService(String code) {
		HashMap<String, String> details = new HashMap<String, String>();
		// Expects the profile to hold a "services" object; values are copied with optString, so
		// numbers and booleans come back as their text.
		JSONObject service = profile.optJSONObject("services").optJSONObject(code);
		if (service != null) {
			for (Iterator<String> keys = service.keys(); keys.hasNext();) {
				String key = keys.next();
				details.put(key, service.optString(key));
			}
		}
		return details;
	}

	/**
	 * The settings of the service with that userid; an empty map when there is none.
	 */
	public HashMap<String, String> getDetailsForServiceId(String userid) {
		// Codes are searched in the JSON object's key order and the first service whose userid
		// matches wins; a null userid never matches.
		for (Iterator<String> codes = profile.optJSONObject("services").keys(); codes.hasNext();) {
			HashMap<String, String> details = getDetailsForService(codes.next());
			if (userid != null && userid.equals(details.get("userid"))) {
				return details;
			}
		}
		return new HashMap<String, String>();
	}

	public String getCMAUTHProfileGroupFromServiceAccessId(String userid) {
		return getDetailsForServiceId(userid).get("profileGroup");
	}

	/**
	 * The username and password stored for that service code by a password prompt, else those of
	 * the calendar list's sign-in ("CAL"), or null.
	 */
	public HashMap<String, String> getCredentialsForService(String code, Activity activity) {
		// Presence is decided by the username key alone. Example: nothing stored for "TT" but a
		// pair stored for "CAL" returns the CAL pair, and with neither stored the result is null;
		// CAL itself never recurses, so the fallback is at most one step.
		SharedPreferences preferences = preferences();
		if (!preferences.contains("_username:" + code)) {
			return code.equals("CAL") ? null : getCredentialsForService("CAL", activity);
		}
		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("username", preferences.getString("_username:" + code, ""));
		// A stored username without a stored password gives an empty password.
		credentials.put("password", preferences.getString("_password:" + code, ""));
		return credentials;
	}

	public AlertDialog createPasswordPromptForCalendarView(String code, Activity activity) {
		return createPasswordPromptForCalendarView(code, activity, null);
	}

	public AlertDialog createPasswordPromptForCalendarView(String code, Activity activity, OnAlertDialogCompleteListener listener) {
		return passwordPrompt(code, activity, listener);
	}

	public AlertDialog createPasswordPromptForService(String code, Activity activity) {
		return passwordPrompt(code, activity, null);
	}

	/**
	 * The prompt for the service with that userid.
	 */
	public AlertDialog createPasswordPromptForServiceWithUserId(String userid, Fragment fragment, OnAlertDialogCompleteListener listener) {
		// The same lookup as getDetailsForServiceId, but it keeps the code so the credentials are
		// stored under it; when no service matches, it returns null and shows nothing.
		for (Iterator<String> codes = profile.optJSONObject("services").keys(); codes.hasNext();) {
			String code = codes.next();
			if (userid != null && userid.equals(getDetailsForService(code).get("userid"))) {
				return passwordPrompt(code, fragment.getActivity(), listener);
			}
		}
		return null;
	}

	/**
	 * A dialog with username and password fields: OK stores them for the service code, keeps the
	 * password in password and calls the listener's onComplete.
	 */
	private AlertDialog passwordPrompt(final String code, Activity activity, final OnAlertDialogCompleteListener listener) {
		final View view = activity.getLayoutInflater().inflate(R.layout.cm_app_password_prompt, null);
		// show() is called here, so the returned dialog is already on screen.
		return new AlertDialog.Builder(activity)
				.setTitle(DataHelper.getDatabaseString(getString(R.string.password_prompt_title)))
				.setView(view)
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On OK both fields are stored under this code's keys, even when empty;
						// Cancel stores nothing and calls no listener.
						password = ((EditText) view.findViewById(R.id.etPassword)).getText().toString();
						preferences().edit().putString("_username:" + code, ((EditText) view.findViewById(R.id.etUsername)).getText().toString())
								.putString("_password:" + code, password).apply();
						if (listener != null) {
							listener.onComplete();
						}
					}
				})
				.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), null)
				.show();
	}

	/**
	 * The token of that type and scope stored for the service userid, as a map with "token", or null.
	 */
	public HashMap<String, Object> getToken(String userId, String type, String scope) {
		// Example: userId "u1", type "access" and scope "read" read the key
		// "_token:u1:access:read"; setToken writes the same key, so both calls need identical
		// parts.
		return token("_token:" + userId + ":" + type + ":" + scope);
	}

	public void setToken(String userId, String type, String scope, String token) {
		preferences().edit().putString("_token:" + userId + ":" + type + ":" + scope, token).apply();
	}

	/**
	 * The CMAUTH token (a JWT) stored for the service userid, as a map with "token", or null.
	 */
	public HashMap<String, Object> getCMAUTHToken(String userid) {
		return token("_cmauthToken:" + userid);
	}

	/**
	 * Overwrites any earlier token for this userid; getCMAUTHToken reads the same key.
	 */
	public void setCMAUTHToken(String userid, String token) {
		preferences().edit().putString("_cmauthToken:" + userid, token).apply();
	}

	/**
	 * Wraps a stored string in a one-entry map; a key that was never set gives null, not an empty
	 * map.
	 */
	private HashMap<String, Object> token(String key) {
		String token = preferences().getString(key, null);
		if (token == null) {
			return null;
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("token", token);
		return data;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Replaces the check-in reminder alarms of the key's stored items with one at the start of each
	 * of these items that is still ahead, has an eventRef and is not excluded from attendance.
	 */
	public void updateCalCheckInReminder(String key, String serviceId, ArrayList<CalendarItem> items) {
		// Must run while calendarItems still holds the old list for key. The alarms of those items
		// are cancelled first, so if the new list is stored before this call, the old items'
		// alarms stay set.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (calendarItems.get(key) != null) {
			for (CalendarItem item : calendarItems.get(key)) {
				alarmManager.cancel(checkInReminder(serviceId, item));
			}
		}
		for (CalendarItem item : items) {
			// An item needs an eventRef, a start later than now, and an attendanceExclude that is
			// null or "false" in any letter case; "true" or a past start sets no alarm.
			if (item.getEventRef() != null && item.getStart() != null && item.getStart().getTime() > System.currentTimeMillis()
					&& (item.getAttendanceExclude() == null || item.getAttendanceExclude().equalsIgnoreCase("false"))) {
				// Fires at the event start with RTC_WAKEUP, which wakes the device; serviceId goes
				// into the URI's calType, which the receiver compares with the staff timetable
				// name.
				alarmManager.set(AlarmManager.RTC_WAKEUP, item.getStart().getTime(), checkInReminder(serviceId, item));
			}
		}
	}

	/**
	 * The reminder broadcast for the item, in the form AttendanceNotificationManagerV2 uses (first
	 * template), with request code 500003.
	 */
	private PendingIntent checkInReminder(String calType, CalendarItem item) {
		Intent intent = new Intent(this, AttendanceCheckinReminderReceiverV2.class);
		// Example: eventRef "E1" gives data carrying eventID=E1 and notificationType=0, so the
		// receiver shows the first template of its list.
		intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + item.getEventRef() + "&notificationType=0&eventDesc1=" + item.getDesc1()));
		intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");
		// PendingIntents are matched by action, data and component as well as request code, so
		// each eventID gets its own alarm under the shared code. Rebuilding the same URI lets
		// cancel find it, and FLAG_UPDATE_CURRENT reuses a matching one.
		return PendingIntent.getBroadcast(this, 500003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public UploadQueueService getUploadQueueService() {
		if (uploadQueueService == null) {
			uploadQueueService = new UploadQueueService(this);
		}
		return uploadQueueService;
	}

	/**
	 * True when the app may use location in the background.
	 */
	public static boolean useBackgroundLocation(Context context) {
		// From Android 10 (Q), background use needs ACCESS_BACKGROUND_LOCATION; before that the
		// fine location permission covers it.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void addOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
		// Duplicates are kept: adding one listener twice gives it two calls per batch, and each
		// remove takes out one occurrence.
		beaconListeners.add(listener);
	}

	public void removeOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
		beaconListeners.remove(listener);
	}

	/**
	 * Sets the beacon access state from the device's Bluetooth, and starts ranging iBeacons in
	 * every region once Bluetooth is on.
	 */
	public void checkBluetoothStatus() {
		try {
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
			// checkAvailability is false while Bluetooth is off, which gives state 2 without
			// touching the ranging setup.
			if (!beaconManager.checkAvailability()) {
				beaconAccessState = 2;
				return;
			}
			// The flag makes the parser, notifier and region set up only once, however often this
			// is called; later calls only refresh the state.
			if (!ranging) {
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
				beaconManager.addRangeNotifier(this);
				// A region with all identifiers null matches every beacon that the registered
				// parser recognises.
				beaconManager.startRangingBeacons(new Region("campus", null, null, null));
				ranging = true;
			}
			beaconAccessState = 1;
		} catch (BleNotAvailableException e) {
			beaconAccessState = 3;
		} catch (Exception e) {
			beaconAccessState = 2;
		}
	}

	public int getBeaconAccessState() {
		return beaconAccessState;
	}

	/**
	 * Hands every ranged batch to each OnBeaconInRangeListener.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		// Iterates over a copy, so a listener may add or remove listeners during its callback
		// without a ConcurrentModificationException.
		for (OnBeaconInRangeListener listener : new ArrayList<OnBeaconInRangeListener>(beaconListeners)) {
			listener.onBeaconInRange(beacons, region);
		}
	}
}
