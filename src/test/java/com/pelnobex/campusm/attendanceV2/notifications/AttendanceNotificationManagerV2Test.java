/*
 * Exercises AttendanceNotificationManagerV2 by loading a week of calendar items and reading back
 * what the shadow AlarmManager holds, with each alarm reduced to a comparable string by armed().
 * One test fetches TT and EXAM from the stub server and predicts each alarm from the templates'
 * padding. Another feeds items straight to CombiCalendarHelper.processXMLItems and fires the
 * alarms to inspect the notifications they post. The third checks which events get reminders and
 * that a refresh drops the reminders of removed events. Items are keyed by calendar type plus the
 * week's Monday converted to GMT.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.CalendarHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * ATM2 check-in reminders: alarms armed by a calendar refresh, cancelled by the clear, and the
 * notification posted when one fires. Alarms are told apart by request code: 500001 student,
 * 500002 staff, 500003 cmApp.updateCalCheckInReminder.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceNotificationManagerV2Test extends StubServerTest {

	private ShadowAlarmManager alarms;
	/**
	 * Start of the current week as the app computes it. Every test uses it as the week being
	 * loaded.
	 */
	private final Date monday = CalendarHelper.getStartMonday(new Date());

	@Before
	public void setUp() {
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The armed alarms as "requestCode eventID notificationType triggerTime". */
	private Set<String> armed() {
		// A sorted set makes the comparison independent of order and merges identical alarms into
		// one entry.
		Set<String> armed = new TreeSet<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The saved intent of the PendingIntent carries the event and the template index as
			// query parameters of its data URI.
			Uri data = shadowOf(alarm.operation).getSavedIntent().getData();
			armed.add(shadowOf(alarm.operation).getRequestCode() + " " + data.getQueryParameter("eventID") + " " + data.getQueryParameter("notificationType") + " " + alarm.getTriggerAtMs());
		}
		return armed;
	}

	@Test
	public void refreshOfThisWeekArmsOneAlarmPerTemplateForEachEventAheadAndClearingCancelsThem() throws Exception {
		// the staff timetable is the EXAM calendar, so both timetables have events in the stub
		app.profile.getJSONObject("atm2Config").getJSONObject("lecturerCheckin").put("timetableEndpoints", new JSONArray().put("EXAM"));
		// Reloaded so that the edited config takes effect before the calendars are fetched.
		app.dh.loadProfile(app.profile);
		for (String calType : new String[]{"TT", "EXAM"}) {
			// Stored credentials for both calendars, under the "_username:" and "_password:" keys,
			// let the calendar service calls sign in.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_username:" + calType, "s1001").putString("_password:" + calType, "campus").apply();
		}
		FragmentHolder holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		AttendanceNotificationManagerV2 manager = new AttendanceNotificationManagerV2(app);
		// Taken before the fetches. An alarm is expected when its time is at or after this
		// instant.
		long now = System.currentTimeMillis();
		Set<String> expected = new TreeSet<String>();
		Set<String> checkInReminders = new TreeSet<String>();
		for (String calType : new String[]{"TT", "EXAM"}) {
			CalendarHelper.callCalendarService(holder, calType, monday, CalendarHelper.getEndSunday(monday));
			ArrayList<CalendarItem> items = app.calendarItems.get(calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(monday.getTime()));
			assertFalse(calType, items.isEmpty());
			boolean staff = calType.equals("EXAM");
			List<NotificationDataModel> templates = staff ? manager.getNotificationSettingsForLecturer() : manager.getNotificationSettingsForStudent();
			for (CalendarItem item : items) {
				for (int i = 0; i < templates.size(); i++) {
					// The trigger time is the event start plus the template's padding in minutes.
					// For example, a padding of -10 on a 09:00 start gives 08:50.
					long at = item.getStart().getTime() + templates.get(i).getNotificationPadding() * 60000L;
					if (at >= now) {
						// The third field is the template's index in its list, which must match
						// the alarm's notificationType parameter.
						expected.add((staff ? 500002 : 500001) + " " + item.getEventRef() + " " + i + " " + at);
					}
				}
				// The check-in reminder is expected only for events that start strictly after now,
				// while template alarms also accept a time equal to now.
				if (item.getStart().getTime() > now) {
					checkInReminders.add("500003 " + item.getEventRef() + " 0 " + item.getStart().getTime());
				}
			}
		}
		expected.addAll(checkInReminders);
		assertEquals(expected, armed());

		for (String calType : new String[]{"TT", "EXAM"}) {
			// Clearing by the same week keys cancels the template alarms but leaves the check-in
			// reminders, which must then be all that remains.
			manager.clearATM2NotificationReminders(calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(monday.getTime()));
		}
		assertEquals(checkInReminders, armed());
	}

	/** Calendar items as the service gives them (eventRefs comma-separated), an hour long from start. */
	private ArrayList<HashMap<String, String>> items(String eventRefs, long start, String attendanceExclude) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (String ref : eventRefs.split(",")) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("calDate", DateHelper.getTimeStamp(cal));
			item.put("start", DateHelper.getTimeStamp(cal));
			cal.add(Calendar.HOUR, 1);
			item.put("end", DateHelper.getTimeStamp(cal));
			item.put("eventRef", ref);
			item.put("desc1", "Class " + ref);
			if (attendanceExclude != null) {
				item.put("attendanceExclude", attendanceExclude);
			}
			items.add(item);
		}
		return items;
	}

	@Test
	public void firedAlarmPostsTheTemplateTextsOnTheAtm2Channel() throws Exception {
		// an hour into this week's part still ahead, so both reminders fall inside the week
		long start = Math.max(System.currentTimeMillis(), monday.getTime()) + 3600000;
		// Loading items for the staff timetable and for TT arms their template alarms without any
		// server call.
		CombiCalendarHelper.processXMLItems(app, monday.getTime(), "staff_timetable", items("S1", start, null));
		CombiCalendarHelper.processXMLItems(app, monday.getTime(), "TT", items("T1", start, null));
		// Fires every template alarm but skips the 500003 check-in reminders, so the notifications
		// come from the ATM2 templates alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() != 500003) {
				alarms.fireAlarm(alarm);
			}
		}
		ShadowLooper.idleMainLooper();

		AttendanceNotificationManagerV2 manager = new AttendanceNotificationManagerV2(app);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		String channel = app.getString(R.string.atm2_notification_channel_id);
		assertNotNull(notifications.getNotificationChannel(channel));
		Object[][] cases = {{"S1", manager.getNotificationSettingsForLecturer().get(0)}, {"T1", manager.getNotificationSettingsForStudent().get(0)}};
		for (Object[] c : cases) {
			// Each notification is looked up by its event reference as tag, with id 0.
			Notification notification = shadowOf(notifications).getNotification((String) c[0], 0);
			NotificationDataModel template = (NotificationDataModel) c[1];
			assertEquals(channel, notification.getChannelId());
			assertEquals(template.getNotificationTitle(), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
			assertEquals(template.getNotificationMessage(), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
	}

	@Test
	public void onlyNotExcludedTimetableEventsAheadGetRemindersAndARefreshCancelsThoseOfDroppedEvents() {
		// One hour after whichever is later, now or Monday, so the events are in the future and
		// inside the loaded week.
		long ahead = Math.max(System.currentTimeMillis(), monday.getTime()) + 3600000;
		// The student template's alarm is expected ten minutes before the start. For example, a
		// 10:00 start gives 09:50.
		long student = ahead - 10 * 60000L;
		ArrayList<HashMap<String, String>> tt = items("A,B", ahead, null);
		// An attendanceExclude of "true" drops the event from reminders, while "false" keeps it
		// just like an item without the key.
		tt.addAll(items("OFF", ahead, "true"));
		tt.addAll(items("ON", ahead, "false"));
		// PAST started an hour ago, so it gets no alarm.
		tt.addAll(items("PAST", System.currentTimeMillis() - 3600000, null));
		CombiCalendarHelper.processXMLItems(app, monday.getTime(), "TT", tt);
		// EXAM is neither the staff nor the student timetable of the profile's config
		CombiCalendarHelper.processXMLItems(app, monday.getTime(), "EXAM", items("X", ahead, null));
		Set<String> atm2 = new TreeSet<String>();
		// Check-in reminders are filtered out, so only the 500001 and 500002 template alarms are
		// compared.
		for (String entry : armed()) {
			if (!entry.startsWith("500003")) {
				atm2.add(entry);
			}
		}
		// A, B and ON each get template 0. OFF, PAST and the EXAM item X get nothing.
		assertEquals(new TreeSet<String>(Arrays.asList("500001 A 0 " + student, "500001 B 0 " + student, "500001 ON 0 " + student)), atm2);

		// the next refresh of that week no longer has B
		tt.remove(1);
		// Reprocessing the same week without B removes B's alarm, while A keeps its own.
		CombiCalendarHelper.processXMLItems(app, monday.getTime(), "TT", tt);
		assertFalse(armed().contains("500001 B 0 " + student));
		assertTrue(armed().contains("500001 A 0 " + student));
	}
}
