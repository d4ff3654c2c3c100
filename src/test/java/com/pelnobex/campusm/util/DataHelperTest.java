/*
 * Feeds retrieveCalendar answers, written as XML strings and parsed by
 * ServiceConnect.parsedom4jXMLDoc, into CombiCalendarHelper.processXMLItems. It then reads the
 * stored items back through the app's DataHelper. The non-private static helpers calendar, item
 * and timestamp build those answers. One test covers filtering by calendar and range, ordering by
 * start time and replacement of a day's items. The other covers which timetable items count as
 * active right now and the location found for an item's locCode.
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.assertEquals;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calendar items as CombiCalendarHelper.processXMLItems stores a retrieveCalendar answer, read back
 * by the calendar and the attendance screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

	/**
	 * Both values are in milliseconds: MINUTE is 60,000 and DAY is 86,400,000.
	 */
	private static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;
	private final cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	/** The "calendar" element of a retrieveCalendar answer with these items, as ServiceConnect parses it. */
	static Object calendar(String... items) throws Exception {
		StringBuilder xml = new StringBuilder("<retrieveCalendarResponse><calendar>");
		for (String item : items) xml.append("<calitem>").append(item).append("</calitem>");
		xml.append("</calendar></retrieveCalendarResponse>");
		// The parser returns a map keyed by element name, so this code goes into
		// retrieveCalendarResponse and then calendar. The result is typed Object because its shape
		// is whatever the parser builds for the calendar element.
		return ((HashMap<?, ?>) ServiceConnect.parsedom4jXMLDoc(DocumentHelper.parseText(xml.toString())).get("retrieveCalendarResponse")).get("calendar");
	}

	/**
	 * start is used for both calDate and start. Every item has locCode LIB-101, which the second
	 * test looks up. The more argument is appended as raw XML, for example an attendanceExclude
	 * element.
	 */
	static String item(String eventRef, long start, long end, String more) {
		return "<calDate>" + timestamp(start) + "</calDate><start>" + timestamp(start) + "</start><end>" + timestamp(end)
				+ "</end><eventRef>" + eventRef + "</eventRef><desc1>" + eventRef + "</desc1><locCode>LIB-101</locCode>" + more;
	}

	/**
	 * The time is formatted in the default time zone by DateHelper.getTimeStamp, which is the
	 * format DateHelperTest checks, for example ...T09:00:00.000+0530.
	 */
	static String timestamp(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return DateHelper.getTimeStamp(calendar);
	}

	private static List<String> eventRefs(ArrayList<CalendarItem> items) {
		List<String> refs = new ArrayList<String>();
		for (CalendarItem item : items) refs.add(item.getEventRef());
		return refs;
	}

	@Test
	public void itemsStoredByProcessXMLItemsComeBackForTheSelectedCalendarsOnly() throws Exception {
		// Integer division rounds down to a multiple of DAY, which is midnight UTC and not local
		// midnight. Items at 540 to 720 minutes therefore fall between 09:00 and 12:00 UTC.
		long day = System.currentTimeMillis() / DAY * DAY;
		CombiCalendarHelper.processXMLItems(app, day, "TT", calendar(item("PHYS", day + 660 * MINUTE, day + 720 * MINUTE, ""),
				item("MATH", day + 540 * MINUTE, day + 600 * MINUTE, "")));
		CombiCalendarHelper.processXMLItems(app, day, "EXAM", calendar(item("EXAM", day + 570 * MINUTE, day + 690 * MINUTE, "")));
		CombiCalendarHelper.processXMLItems(app, day + DAY, "TT", calendar(item("HIST", day + DAY + 540 * MINUTE, day + DAY + 600 * MINUTE, "")));

		DataHelper dh = app.getDataHelper();
		// MATH, stored second at 540 minutes, comes before PHYS at 660, so the results are sorted
		// by start time and not by insertion order. The end day + DAY - 1 keeps next day's HIST
		// out.
		assertEquals(List.of("MATH", "PHYS"), eventRefs(dh.getCalendarItemsForDate(day, day + DAY - 1, new String[]{"TT"})));
		assertEquals(List.of("EXAM"), eventRefs(dh.getCalendarItemsForDate(day, day + DAY - 1, new String[]{"EXAM"})));
		// Items from both calendars are merged by start: MATH at 540, EXAM at 570, PHYS at 660,
		// then HIST at 540 on the next day.
		assertEquals(List.of("MATH", "EXAM", "PHYS", "HIST"), eventRefs(dh.getCalendarItemsForDate(day, day + 2 * DAY, new String[]{"TT", "EXAM"})));

		// a new answer for the same calendar and day replaces the stored items
		CombiCalendarHelper.processXMLItems(app, day, "TT", calendar(item("MATH", day + 540 * MINUTE, day + 600 * MINUTE, "")));
		// PHYS is missing from the new answer, so it no longer comes back.
		assertEquals(List.of("MATH"), eventRefs(dh.getCalendarItemsForDate(day, day + DAY - 1, new String[]{"TT"})));
	}

	@Test
	public void activeTimetableItemsAndTheLocationOfTheClassRunningNow() throws Exception {
		long now = System.currentTimeMillis();
		// paddings from defaults.properties: 15 minutes before the start, 10 minutes after the end
		CombiCalendarHelper.processXMLItems(app, now - now % DAY, "TT", calendar(
				item("RUNNING", now - 10 * MINUTE, now + 50 * MINUTE, ""),
				item("SOON", now + 14 * MINUTE, now + 74 * MINUTE, ""),
				item("LATER", now + 16 * MINUTE, now + 76 * MINUTE, ""),
				item("JUSTENDED", now - 60 * MINUTE, now - 9 * MINUTE, ""),
				item("ENDED", now - 60 * MINUTE, now - 11 * MINUTE, ""),
				item("EXCLUDED", now - 10 * MINUTE, now + 50 * MINUTE, "<attendanceExclude>true</attendanceExclude>")));

		// Working from the paddings: SOON, 14 minutes ahead, is inside the 15-minute lead, but
		// LATER at 16 is not. JUSTENDED ended 9 minutes ago, which is inside the 10-minute tail,
		// but ENDED at 11 is not. EXCLUDED is left out because of attendanceExclude.
		List<String> active = new ArrayList<String>();
		for (HashMap<String, String> row : app.dh.getActiveTimetableItems()) active.add(row.get("eventRef"));
		// The order follows the start times: JUSTENDED at -60, RUNNING at -10, SOON at +14.
		assertEquals(List.of("JUSTENDED", "RUNNING", "SOON"), active);

		// Index 1 is RUNNING in the order asserted above. This second call assumes no item crosses
		// a padding edge between the two calls.
		HashMap<String, String> running = app.dh.getActiveTimetableItems().get(1);
		// LIB-101 resolves to a description and a beacon id for the app's profile. An unknown
		// locCode gives an empty map, not null, as the last assertion shows.
		HashMap<String, Object> place = app.dh.getLocationFromLocRef(app.profileId, running.get("locCode"));
		assertEquals("Library 101", place.get("desc"));
		assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", place.get("beaconUdid"));
		assertEquals(Map.of(), app.dh.getLocationFromLocRef(app.profileId, "NOWHERE"));
	}
}
