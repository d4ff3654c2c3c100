/*
 * Checks the ATM2 config readers against the profile the app has loaded. Each value, whether read
 * from AttendanceV2DataHelper's stored config string or through GPSCheckinSettings, must equal the
 * matching field of app.profile's atm2Config. The second test replaces atm2Config with a sparse
 * one, reloads it with loadProfile, and checks the fallbacks: default timetable names and title,
 * null for missing geo messages and template lists, and false for absent flags.
 */
package com.pelnobex.campusm.attendanceV2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.notifications.NotificationDataModel;
import com.pelnobex.campusm.attendanceV2.notifications.NotificationJSONParser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPSCheckinSettings, NotificationJSONParser and TimetableDataJSONParser read the ATM2 config that
 * the app stored from its profile file.
 */
@RunWith(RobolectricTestRunner.class)
public class Atm2ConfigReadersTest {

	/**
	 * The Robolectric application for the test. Its profile is the source of every expected value.
	 */
	private final cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	/**
	 * Read again on every call, so each reader gets the config stored under the current profileId.
	 */
	private String storedConfig() {
		return new AttendanceV2DataHelper(app).getConfigDataForATM2(app.profileId);
	}

	@Test
	public void readersReturnTheValuesOfTheProfilesConfig() throws Exception {
		JSONObject config = app.profile.getJSONObject("atm2Config");
		JSONObject student = config.getJSONObject("studentCheckin");
		JSONObject geo = student.getJSONObject("text").getJSONObject("geolocationMessage");
		GPSCheckinSettings settings = new GPSCheckinSettings(app);
		assertEquals(student.getJSONObject("text").getString("checkinUploadingMessage"), settings.getGPSCheckinNotificationTitle());
		ContentValues geoMessages = settings.getGeoNotificationSettings();
		// The four geolocation messages are compared key by key, because the ContentValues uses
		// the JSON key names.
		for (String key : new String[]{"geoMessageTitle", "geoMessage", "geoMessageSettingsLabel", "geoMessageCancelLabel"}) {
			assertEquals(geo.getString(key), geoMessages.getAsString(key));
		}
		JSONObject geolocation = config.getJSONObject("checkinTypes").getJSONObject("geolocation");
		assertEquals(geolocation.getBoolean("capture"), settings.getGeolocationCapture());
		assertEquals(geolocation.getBoolean("validate"), settings.getGeolocationValidate());

		TimetableDataJSONParser timetables = new TimetableDataJSONParser();
		// Only the first entry of each timetableEndpoints array is compared with the name the
		// parser returns.
		assertEquals(config.getJSONObject("lecturerCheckin").getJSONArray("timetableEndpoints").getString(0), timetables.getStaffTimetableName(storedConfig()));
		assertEquals(student.getJSONArray("timetableEndpoints").getString(0), timetables.getStudentTimetableName(storedConfig()));

		NotificationJSONParser notifications = new NotificationJSONParser();
		assertEquals(student.getJSONObject("notificationSettings").getBoolean("canDisable"), notifications.getStudentDisableSettings(storedConfig()));
		Object[][] cases = {{"lecturerCheckin", notifications.extractNotificationSettingsForLecturer(storedConfig())},
				{"studentCheckin", notifications.extractNotificationSettingsForStudent(storedConfig())}};
		for (Object[] c : cases) {
			JSONArray templates = config.getJSONObject((String) c[0]).getJSONObject("notificationSettings").getJSONArray("notificationTemplates");
			// Templates must come back with the same count as the config and in its order, with
			// matching padding, title and message.
			ArrayList<NotificationDataModel> read = (ArrayList<NotificationDataModel>) c[1];
			assertEquals(templates.length(), read.size());
			for (int i = 0; i < read.size(); i++) {
				assertEquals(templates.getJSONObject(i).getInt("notificationPadding"), read.get(i).getNotificationPadding());
				assertEquals(templates.getJSONObject(i).getString("notificationTitle"), read.get(i).getNotificationTitle());
				assertEquals(templates.getJSONObject(i).getString("notificationMessage"), read.get(i).getNotificationMessage());
			}
		}
	}

	@Test
	public void readersFallBackForAConfigThatLacksTheirValues() throws Exception {
		// a blank staff endpoint, no student endpoint, templates without message or padding, no templates
		app.profile.put("atm2Config", new JSONObject("{\"lecturerCheckin\": {\"timetableEndpoints\": [\" \"], \"notificationSettings\": {\"notificationTemplates\": "
				+ "[{\"notificationPadding\": -5, \"notificationTitle\": \"Soon\", \"notificationMessage\": \"\"},"
				+ " {\"notificationTitle\": \"Soon\", \"notificationMessage\": \"Check in\"}]}},"
				+ " \"studentCheckin\": {\"timetableEndpoints\": [], \"notificationSettings\": {}}}"));
		// Reloading stores the replaced config, so readers built afterwards see the sparse values.
		app.dh.loadProfile(app.profile);
		GPSCheckinSettings settings = new GPSCheckinSettings(app);
		assertEquals(app.getString(R.string.default_gps_checkin_title), settings.getGPSCheckinNotificationTitle());
		assertNull(settings.getGeoNotificationSettings());
		assertFalse(settings.getGeolocationCapture());
		assertFalse(settings.getGeolocationValidate());

		TimetableDataJSONParser timetables = new TimetableDataJSONParser();
		// A blank staff endpoint falls back to staff_timetable, and an empty student array falls
		// back to course_timetable.
		assertEquals("staff_timetable", timetables.getStaffTimetableName(storedConfig()));
		assertEquals("course_timetable", timetables.getStudentTimetableName(storedConfig()));

		NotificationJSONParser notifications = new NotificationJSONParser();
		// A lecturer list with one template that has an empty message and another that lacks
		// padding yields null, not a partial list. A student block with no templates also yields
		// null.
		assertNull(notifications.extractNotificationSettingsForLecturer(storedConfig()));
		assertNull(notifications.extractNotificationSettingsForStudent(storedConfig()));
		// A canDisable missing from the student settings reads as false.
		assertFalse(notifications.getStudentDisableSettings(storedConfig()));
	}
}
