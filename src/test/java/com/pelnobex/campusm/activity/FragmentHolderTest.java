/*
 * Drives FragmentHolder through Robolectric with no stub server running. Launched from the
 * package's launcher intent, it shows the home menu, and each menu entry or an EXTRA_DESTINATION
 * extra swaps in a fragment that getCurrentFragment reports. The menu test opens an entry, checks
 * the fragment type and the menu's visibility, then pops the back stack to return home before the
 * next entry. The calendar screen is checked only as far as its credentials prompt.
 */
package com.pelnobex.campusm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.UiDriver;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconWelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentHolderTest {

	/**
	 * setup() runs create, start and resume, so the activity returned by the controller is visible
	 * and already holds its fragment.
	 */
	private ActivityController<FragmentHolder> launch(Intent intent) {
		return Robolectric.buildActivity(FragmentHolder.class, intent).setup();
	}

	private Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * Clicks the adapter's own view for that row, with the position also passed as the row id. It
	 * then idles so the fragment transaction commits before the current fragment is read.
	 */
	private Fragment open(FragmentHolder holder, ListView menu, int position) {
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		ShadowLooper.idleMainLooper();
		return holder.getCurrentFragment();
	}

	@Test
	public void homeListsTheProfileMenuAndEachEntryOpensItsScreen() throws InterruptedException {
		FragmentHolder holder = launch(launcherIntent()).get();
		ListView menu = holder.findViewById(R.id.lvMenu);
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("Calendars", menu.getAdapter().getItem(0));
		assertEquals("Attendance", menu.getAdapter().getItem(1));
		assertEquals("Campus news", menu.getAdapter().getItem(2));

		// hasrun is a static field, so a value left by an earlier test in the same JVM would carry
		// over. It is cleared before this first opening.
		CalendarSelect.hasrun = false;
		assertTrue(open(holder, menu, 0) instanceof CalendarSelect);
		assertEquals(View.GONE, menu.getVisibility());
		// With no stored credentials the calendar list asks for them.
		assertTrue(UiDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		ShadowDialog.getLatestDialog().dismiss();
		// Popping the back stack returns to home, and the menu shows again.
		holder.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(View.VISIBLE, menu.getVisibility());

		// The attendance entry shows the welcome page until it has been shown.
		assertTrue(open(holder, menu, 1) instanceof BeaconWelcomeFragment);
		holder.getSupportFragmentManager().popBackStackImmediate();
		((cmApp) holder.getApplication()).hasShowAttendanceWelcomePage = true;
		assertTrue(open(holder, menu, 1) instanceof BeaconRegisterFragment);
		holder.getSupportFragmentManager().popBackStackImmediate();

		Fragment web = open(holder, menu, 2);
		assertTrue(web instanceof WebApp);
		assertEquals("WEB", web.getArguments().getString("code"));
	}

	@Test
	public void launchIntentOpensItsDestinationAndPauseMarksTheCalendarForRefresh() {
		Intent intent = launcherIntent().putExtra(FragmentHolder.EXTRA_DESTINATION, FragmentHolder.CALENDAR_SELECT);
		ActivityController<FragmentHolder> controller = launch(intent);
		assertTrue(controller.get().getCurrentFragment() instanceof CalendarSelect);

		// Pausing the activity writes the paused marker into the default shared preferences. Only
		// its presence is checked, not its value.
		controller.pause();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).contains(CombiCalendarHelper.PREF_COMBI_ACTIVITY_PAUSED));
	}
}
