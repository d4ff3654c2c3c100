/*
 * Opens the calendar week screen (destination 2) through FragmentHolder for the TT calendar, after
 * answering the calendar password prompt. It then compares the listed rows with the stub's events,
 * which fall on consecutive days starting from this week's Monday. Each expected day is formatted
 * with the app's dateFormat property, so it matches the text the screen prints. Each shown row is
 * cut back to its title and that day text.
 */
package com.pelnobex.campusm.fragment;

import static com.pelnobex.campusm.UiDriver.await;
import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * One calendar's week (destination 2) on the stub server's TT calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDatesTest extends StubServerTest {


	@Test
	public void listsTheCalendarsEventsOfThisWeek() throws Exception {
		FragmentHolder holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		// The prompt is answered before navigating so that credentials are already stored when the
		// week screen loads.
		typeIntoPrompt(app.createPasswordPromptForCalendarView("CAL", holder), "s1001", "campus");
		Bundle args = new Bundle();
		// These are the same three strings CalendarSelectTest expects a tap on the first calendar
		// to pass under ROOTDATA_KEY: id, title and calendar type.
		args.putStringArray(CalendarSelect.ROOTDATA_KEY, new String[]{"1", "My timetable", "TT"});
		holder.navigate(2, args);
		// Running posted work commits the fragment transaction before the current fragment and its
		// view are read.
		ShadowLooper.idleMainLooper();

		View view = holder.getCurrentFragment().getView();
		// The load runs off the main thread, so await keeps idling the looper until the progress
		// bar is gone, which marks the end of loading.
		assertTrue(await(() -> view.findViewById(R.id.pbCalendarDates).getVisibility() == View.GONE));
		assertEquals("My timetable", holder.getSupportActionBar().getTitle());
		// The stub's TT events (stubs/campus-data.xml) from Monday to Thursday, each shown with its day.
		String[] events = {"Mathematics 101", "Physics 110", "History 120", "Mathematics 101"};
		// with(DayOfWeek.MONDAY) gives the Monday of the current ISO week, so on a Sunday it goes
		// six days back, not forward.
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		SimpleDateFormat dayFormat = new SimpleDateFormat(app.defaults.getProperty("dateFormat"), Locale.getDefault());
		List<String> expected = new ArrayList<>(), rows = new ArrayList<>();
		for (int i = 0; i < events.length; i++) {
			// Event i is expected i days after Monday. For example, the third event, History 120,
			// falls on Wednesday. Each date is taken at local midnight and formatted with the
			// app's own pattern.
			expected.add(events[i] + " on " + dayFormat.format(Date.from(monday.plusDays(i).atStartOfDay(ZoneId.systemDefault()).toInstant())));
		}
		ListView list = view.findViewById(R.id.lvCalendarDates);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// For a detail such as "<day> 09:00 - 10:00", indexOf(':') finds the colon inside the
			// start time. The last space before that colon ends the day text, so the substring
			// keeps just "<day>", even if the day format itself contains spaces.
			String detail = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
			// the detail reads "<day> <start> - <end>\n<location>"
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " on " + detail.substring(0, detail.lastIndexOf(' ', detail.indexOf(':'))));
		}
		assertEquals(expected, rows);
	}
}
