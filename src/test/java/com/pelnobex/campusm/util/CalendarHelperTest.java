/*
 * Signs into the TT service and checks which events CalendarHelper.callCalendarService stores for
 * a Tuesday-to-Friday range. It extends StubServerTest and uses that class's app field. A second
 * test checks the week bounds that getStartMonday and getEndSunday give under a US default locale
 * and under a UK one.
 */
package com.pelnobex.campusm.util;

import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertEquals;

import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarHelperTest extends StubServerTest {


	@Test
	public void retrieveCalendarGivesOnlyTheCalendarsEventsInsideTheRange() throws Exception {
		FragmentHolder activity = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		app.createPasswordPromptForService("TT", activity);
		// typeIntoPrompt fills in the newest alert dialog, so it has to run right after
		// createPasswordPromptForService opens the prompt and before any other dialog appears.
		typeIntoPrompt(ShadowAlertDialog.getLatestAlertDialog(), "s1001", "campus");

		// Tuesday to Friday of this week: Monday's class is outside, Friday's exam is in the EXAM calendar
		LocalDate tuesday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.TUESDAY));
		Date start = Date.from(tuesday.atStartOfDay(ZoneId.systemDefault()).toInstant());
		// The end is the last millisecond before the Saturday after tuesday, because tuesday plus
		// 4 days is Saturday. Subtracting 1 ms gives Friday 23:59:59.999, so all of Friday is in
		// the range.
		Date end = Date.from(tuesday.plusDays(4).atStartOfDay(ZoneId.systemDefault()).toInstant().minusMillis(1));
		CalendarHelper.callCalendarService(activity, "TT", start, end);

		List<String> eventRefs = new ArrayList<String>();
		// The cache key has to be built exactly as it was stored, as "TT:" plus the GMT-converted
		// start. If the key differs, get returns null and the for-each loop throws
		// NullPointerException.
		for (CalendarItem item : app.calendarItems.get("TT:" + CombiCalendarHelper.convertLocalTimestampToGMT(start.getTime()))) {
			eventRefs.add(item.getEventRef());
		}
		// List equality checks order as well as content, so the refs must come back Tuesday,
		// Wednesday, Thursday.
		assertEquals(List.of("PHYS110-" + day(tuesday), "HIST120-" + day(tuesday.plusDays(1)), "MATH101T-" + day(tuesday.plusDays(2))), eventRefs);
	}

	/** The week of a calendar (destination 2) runs Monday to Sunday, whatever day a locale starts its week on. */
	@Test
	public void theWeekOfAnyDayRunsFromItsMondayToItsSunday() {
		// The default locale is saved so that the finally block can restore it. Otherwise tests
		// that run later would inherit the UK locale set inside the loop.
		Locale locale = Locale.getDefault();
		try {
			for (Locale weekStartsSundayOrMonday : new Locale[]{Locale.US, Locale.UK}) {
				Locale.setDefault(weekStartsSundayOrMonday);
				// Each day from the 14th to the 20th, taken at 10:30, must map to midnight on the
				// 14th, which is a Monday.
				for (int day = 14; day <= 20; day++) {
					assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime(), CalendarHelper.getStartMonday(new GregorianCalendar(2026, Calendar.DECEMBER, day, 10, 30).getTime()));
				}
				// The GregorianCalendar constructor sets the milliseconds to 0, so getEndSunday
				// must return Sunday 23:59:59.000 exactly, not .999.
				assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 20, 23, 59, 59).getTime(), CalendarHelper.getEndSunday(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime()));
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * LocalDate.toString gives yyyy-MM-dd, and removing the dashes gives the eight-digit suffix
	 * that follows the dash in an eventRef.
	 */
	private static String day(LocalDate date) {
		return date.toString().replace("-", "");
	}
}
