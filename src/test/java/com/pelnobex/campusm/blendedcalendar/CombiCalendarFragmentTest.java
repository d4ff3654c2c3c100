/*
 * Opens the blended agenda inside FragmentHolder after signing in through cmApp's prompts, then
 * compares what it shows with the week the stub serves. Every check polls: awaitWeek waits for the
 * header's date range and for a pager page's rows, which are built by binding each adapter row by
 * hand because nothing is drawn. tap clicks a control and steps the pager's scroll frame by frame,
 * so paging and the options menu settle before the next check.
 */
package com.pelnobex.campusm.blendedcalendar;

import static com.pelnobex.campusm.UiDriver.await;
import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.StubServer;
import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The blended agenda (destination 47) on the stub server's calendars TT and EXAM, signed in through
 * the app's password prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class CombiCalendarFragmentTest extends StubServerTest {

	/** The stub's weekly events (stubs/campus-data.xml) by weekday, Monday first; the EXAM one is on Friday. */
	private static final String[] EVENTS = {"Mathematics 101", "Physics 110", "History 120", "Mathematics 101", "Mathematics 101 exam", null, null};

	private FragmentHolder holder;
	private CombiCalendarFragment agenda;
	/**
	 * Monday of the current week in the system zone. Every expected date is an offset from it.
	 */
	private final LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);

	/**
	 * Signs in to the calendar list through the app's password prompt, and to EXAM with a password of
	 * its own where one is given, then opens the agenda.
	 */
	private void openAgenda(String examPassword) {
		holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		// The CAL prompt is filled in before navigating, so the agenda's fetches start with stored
		// credentials.
		typeIntoPrompt(app.createPasswordPromptForCalendarView("CAL", holder), "s1001", "campus");
		if (examPassword != null) typeIntoPrompt(app.createPasswordPromptForCalendarView("EXAM", holder), "s1001", examPassword);
		Bundle args = new Bundle();
		args.putString("desc", "Blended view");
		holder.navigate(47, args);
		// Idling commits the navigation, so the current fragment is the agenda.
		ShadowLooper.idleMainLooper();
		agenda = (CombiCalendarFragment) holder.getCurrentFragment();
	}

	/** Waits until the value is the expected one; fails showing both if it does not come. */
	private static <T> void awaitEquals(T expected, Supplier<T> actual) throws InterruptedException {
		// The result of await is ignored. The assertion that follows turns a timeout into a
		// failure that shows both the expected and actual values.
		await(() -> expected.equals(actual.get()));
		assertEquals(expected, actual.get());
	}

	private String day(LocalDate date) {
		// Formats with the app's configured dateFormat and the default locale, the same text the
		// agenda is expected to show.
		return new SimpleDateFormat(app.defaults.getProperty("dateFormat"), Locale.getDefault()).format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	/** Each day's header followed by the titles of its events, as the stub serves them. */
	private List<String> week(LocalDate start, boolean exams) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			rows.add(day(start.plusDays(i)));
			// Index 4 is Friday's exam, which is left out when exams are hidden. Weekend days keep
			// only their header.
			if (EVENTS[i] != null && (exams || i != 4)) rows.add(EVENTS[i]);
		}
		return rows;
	}

	/** The page of the pager at that offset from the one on screen. */
	private CombiCalendarListFragment page(int offset) {
		ViewPager pager = agenda.getView().findViewById(R.id.vpPager);
		// Asks the adapter for the item at the current position plus offset, so -1 and 1 give the
		// previous and next weeks.
		return (CombiCalendarListFragment) ((FragmentAltPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem() + offset);
	}

	/** The title of each row of the page, bound as its list binds them. */
	private static List<String> rows(CombiCalendarListFragment page) {
		List<String> rows = new ArrayList<>();
		// A page whose view is not created yet gives an empty list, which keeps awaitEquals
		// polling.
		RecyclerView list = page.getView() == null ? null : page.getView().findViewById(R.id.rvItems);
		for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
			// Each row gets a fresh holder bound at its position, so the titles do not depend on
			// which rows the RecyclerView has laid out.
			RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
			list.getAdapter().bindViewHolder(row, i);
			rows.add(((TextView) row.itemView.findViewById(R.id.tvTitle)).getText().toString());
		}
		return rows;
	}

	private void awaitWeek(int offset, LocalDate start, boolean exams) throws InterruptedException {
		// The header shows the given start and the day six days later, joined by a newline. The
		// page's rows use start shifted by offset weeks.
		awaitEquals(day(start) + "\n" + day(start.plusDays(6)), () -> ((TextView) agenda.getView().findViewById(R.id.tvDateTitle)).getText().toString());
		awaitEquals(week(start.plusWeeks(offset), exams), () -> rows(page(offset)));
	}

	/** Taps the view, then runs the frames of the pager's scroll (Robolectric does not draw). */
	private void tap(int id) {
		agenda.getView().findViewById(id).performClick();
		ViewPager pager = agenda.getView().findViewById(R.id.vpPager);
		// 100 frames of 16 ms advance the clock by 1.6 seconds, and each is followed by
		// computeScroll to move the pager as a drawn frame would.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	@Test
	public void showsEachDayAndTheWeeksEventsAndMovesByWeek() throws Exception {
		openAgenda(null);
		awaitWeek(0, monday, true);
		tap(R.id.ibNext);
		awaitWeek(0, monday.plusWeeks(1), true);
		tap(R.id.ibPrevious);
		awaitWeek(0, monday, true);
		tap(R.id.ibPrevious);
		awaitWeek(0, monday.minusWeeks(1), true);
		tap(R.id.fabMore);
		// fabMore opens the options that hold llGotoToday, which returns from the previous week to
		// this one.
		tap(R.id.llGotoToday);
		awaitWeek(0, monday, true);
	}

	@Test
	public void untickingACalendarHidesItsEventsOnAllThreePages() throws Exception {
		openAgenda(null);
		// All three pages must hold their week before the untick, so the later check sees each of
		// them reload.
		for (int offset = -1; offset <= 1; offset++) {
			awaitWeek(offset, monday, true);
		}
		tap(R.id.fabMore);
		tap(R.id.llCalendarSelect);
		Dialog sheet = ShadowDialog.getLatestDialog();
		RecyclerView calendars = sheet.findViewById(R.id.rvItems);
		// Scrolled into view so that findViewHolderForAdapterPosition returns a holder for the
		// second calendar row.
		calendars.scrollToPosition(1);
		ShadowLooper.idleMainLooper();
		RecyclerView.ViewHolder exams = calendars.findViewHolderForAdapterPosition(1);
		assertEquals("Exams", ((TextView) exams.itemView.findViewById(R.id.tvTitle)).getText().toString());
		// Tapping the row unticks Exams, and Done applies the choice.
		exams.itemView.performClick();
		sheet.findViewById(R.id.btnDone).performClick();
		// scrolling while the pages reload binds none of the rows they had
		((RecyclerView) page(0).getView().findViewById(R.id.rvItems)).scrollBy(0, 2000);
		for (int offset = -1; offset <= 1; offset++) {
			awaitWeek(offset, monday, false);
		}
	}

	@Test
	public void tappingAnEventShowsItsDetails() throws Exception {
		openAgenda(null);
		awaitWeek(0, monday, true);
		RecyclerView list = page(0).getView().findViewById(R.id.rvItems);
		// Found by title, so the position does not depend on how many header rows come before it.
		int position = rows(page(0)).indexOf("Physics 110");
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		ShadowLooper.idleMainLooper();
		View details = ((CombiCalendarDetailsFragment) holder.getCurrentFragment()).getView();
		assertEquals("Physics 110", ((TextView) details.findViewById(R.id.tvDetailsTitle)).getText().toString());
		// The calendar name, location, teacher and description come from the stub's data for that
		// event.
		assertEquals("My timetable", ((TextView) details.findViewById(R.id.tvDetailsCalendar)).getText().toString());
		assertEquals("Science building", ((TextView) details.findViewById(R.id.tvDetailsLocation)).getText().toString());
		assertEquals("Dr Marie Curie", ((TextView) details.findViewById(R.id.tvDetailsTeacher)).getText().toString());
		assertEquals("Lab", ((TextView) details.findViewById(R.id.tvDetailsDescription)).getText().toString());
	}

	@Test
	public void aRejectedPasswordIsAskedForAgainWhileTheOtherCalendarsShow() throws Exception {
		openAgenda("wrong");
		// Captured after both prompts, so that a later dialog can be recognised as a new one.
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		awaitWeek(0, monday, false);
		// The rejected EXAM password brings up a fresh prompt, while the week shows without the
		// Friday exam.
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != signIn && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}

	@Test
	public void aFailedCalendarFetchStillShowsTheWeekAndItsOptions() throws Exception {
		// The CAL service URL points at a closed port, so every fetch fails to connect.
		app.profile.getJSONObject("services").getJSONObject("CAL").put("serviceURL", "http://127.0.0.1:" + StubServer.closedPort() + "/campus/calendarViews");
		// A token for the CMAUTH pass, whose payload names the user s1001.
		app.setCMAUTHToken("cal-s1001", "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"username\":\"s1001\"}".getBytes()) + ".");
		// the password profile, then CMAUTH, then SSO, which the ssoHost key selects before any other
		for (String[] profile : new String[][] {{"accessType", ""}, {"accessType", "CMAUTH"}, {"ssoHost", "sso.campus"}}) {
			app.profile.getJSONObject("services").getJSONObject("CAL").put(profile[0], profile[1]);
			openAgenda(null);
			// The message names the access type if the options button never becomes visible, and
			// the spinner must be gone once it is.
			assertTrue(profile[1], await(() -> agenda.getView().findViewById(R.id.fabMore).getVisibility() == View.VISIBLE));
			assertEquals(View.GONE, agenda.getView().findViewById(R.id.pbProgress).getVisibility());
			awaitEquals(day(monday) + "\n" + day(monday.plusDays(6)), () -> ((TextView) agenda.getView().findViewById(R.id.tvDateTitle)).getText().toString());
		}
	}
}
