/*
 * Opens the calendar list (destination 1) through FragmentHolder under each CAL access setting:
 * password prompt, single sign-on page, CMAUTH, and OAUTH in a dialog. Each test waits for the
 * same three entries to load from the StubServer. Sign-in pages are driven by posting their form
 * straight to the server with HttpURLConnection, then handing the redirect's URL back to the
 * WebView's client as a browser would. Further cases cover opening entries from the list, leaving
 * it while a request is still in flight, and a server that cannot be reached.
 */
package com.pelnobex.campusm.fragment;

import static com.pelnobex.campusm.UiDriver.await;
import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnobex.campusm.StubServer;
import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.calendar.CalendarRootPageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The calendar list (destination 1) loads from the stub server for each profile type of the CAL service.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSelectTest extends StubServerTest {

	private FragmentHolder holder;

	@Before
	public void allowThePrompt() {
		// CalendarSelect.hasrun is static and so outlives a single test; it is reset before each
		// one so that no test starts with state a previous test left behind.
		CalendarSelect.hasrun = false;
	}

	private void openCalendars(String accessKey, String value) throws Exception {
		// The profile's CAL service gets its access key before the activity is built, so the list
		// sees that setting on its very first load.
		app.profile.getJSONObject("services").getJSONObject("CAL").put(accessKey, value);
		Intent intent = new Intent(app, FragmentHolder.class).putExtra(FragmentHolder.EXTRA_DESTINATION, FragmentHolder.CALENDAR_SELECT);
		holder = Robolectric.buildActivity(FragmentHolder.class, intent).setup().get();
	}

	private List<String> listed() {
		List<String> names = new ArrayList<String>();
		// Returns an empty list while another fragment, such as a sign-in page, is current, or
		// before the list's view exists, so it can be polled safely from await.
		if (holder.getCurrentFragment() instanceof CalendarSelect && holder.getCurrentFragment().getView() != null) {
			ListAdapter adapter = ((ListView) holder.getCurrentFragment().getView().findViewById(R.id.listView)).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) names.add(((CalendarRootPageData) adapter.getItem(i)).getDesc());
		}
		return names;
	}

	private void assertListLoads() throws Exception {
		// The result of await is not checked here; on a timeout, the assertEquals below fails and
		// shows whichever rows did load.
		await(() -> listed().size() == 3);
		assertEquals(List.of("My timetable", "Exams", app.getString(R.string.lp_blendedView)), listed());
	}

	/** Posts the sign-in page's form as the page would, without following its redirect. */
	private static HttpURLConnection signIn(String page, String password) throws Exception {
		HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the caller can read the 302's Location and Set-Cookie
		// headers and pass them on by hand.
		form.setInstanceFollowRedirects(false);
		form.setRequestMethod("POST");
		form.setDoOutput(true);
		form.getOutputStream().write(("username=s1001&password=" + password).getBytes("UTF-8"));
		// The server answers an accepted sign-in with a redirect; any other response code fails
		// the test at this point.
		assertEquals(302, form.getResponseCode());
		return form;
	}

	private WebView signInPage(Class<?> fragment) throws Exception {
		assertTrue(await(() -> fragment.isInstance(holder.getCurrentFragment())));
		return (WebView) holder.getCurrentFragment().getView();
	}

	@Test
	public void passwordProfileLoadsTheListAndAWrongPasswordBringsThePromptBack() throws Exception {
		// An empty accessType gives the password prompt that the next lines wait for.
		openCalendars("accessType", "");
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		typeIntoPrompt(prompt, "s1001", "wrong");
		// A rejected password brings up a new prompt; comparing identity with the first dialog
		// tells the two apart.
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt));
		typeIntoPrompt(ShadowAlertDialog.getLatestAlertDialog(), "s1001", "campus");

		// the prompt that came back only stores the password: the list loads when opened again
		holder.getSupportFragmentManager().popBackStackImmediate();
		// Navigating to the destination again builds a fresh list fragment, which loads using the
		// password stored by the second prompt.
		holder.navigate(FragmentHolder.CALENDAR_SELECT, null);
		assertListLoads();
	}

	private void tap(int position) {
		ListView list = holder.getCurrentFragment().getView().findViewById(R.id.listView);
		// performItemClick needs a row view, so the adapter makes one; the position also serves as
		// the id. Idling then runs the navigation that the click posts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aCalendarOpensItsWeekAndTheBlendedEntryTheAgenda() throws Exception {
		openCalendars("accessType", "");
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		typeIntoPrompt(ShadowAlertDialog.getLatestAlertDialog(), "s1001", "campus");
		assertListLoads();
		tap(0);
		// The first row passes its calendar to the week screen as the id, title and type array
		// under ROOTDATA_KEY.
		assertArrayEquals(new String[]{"1", "My timetable", "TT"}, ((CalendarDates) holder.getCurrentFragment()).getArguments().getStringArray(CalendarSelect.ROOTDATA_KEY));

		holder.getSupportFragmentManager().popBackStackImmediate();
		assertListLoads(); // again, from the cache
		// Position 2 is the blended view entry. It opens CombiCalendarFragment with the entry's
		// title as its desc argument.
		tap(2);
		assertEquals(app.getString(R.string.lp_blendedView), ((CombiCalendarFragment) holder.getCurrentFragment()).getArguments().getString("desc"));
	}

	@Test
	public void ssoProfileLoadsTheListOnceTheSignInPageReachesTheRequestURL() throws Exception {
		openCalendars("ssoHost", "sso.campus");
		WebView page = signInPage(SSOAuthoriseWebFragment.class);
		// The shadow reports the URL the fragment loaded, which is the server's sign-in page;
		// posting to it directly replaces the user's submit.
		HttpURLConnection form = signIn(shadowOf(page).getLastLoadedUrl(), "campus");
		String requestURL = form.getHeaderField("Location");
		// The session cookie is stored for the redirect's URL, as the WebView would store it,
		// before the page is reported as finished at that URL.
		CookieManager.getInstance().setCookie(requestURL, form.getHeaderField("Set-Cookie"));
		// Reporting the page as finished at the request URL is what lets the fragment go on to
		// load the list.
		shadowOf(page).getWebViewClient().onPageFinished(page, requestURL);
		assertListLoads();
	}

	@Test
	public void leavingTheListBeforeTheSignInServiceAnswersLeavesTheAppRunning() throws Exception {
		// Collects every exception that is uncaught on any thread while the cut-off request
		// unwinds; the previous handler is restored in finally.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Port 0 binds a free port. This socket accepts connections but never answers, so the
			// sign-in call is still in flight when the list is left.
			ServerSocket silent = new ServerSocket(0);
			app.defaults.setProperty("baseURL", "http://127.0.0.1:" + silent.getLocalPort() + "/campus");
			app.profile.getJSONObject("services").getJSONObject("CAL").put("ssoHost", "sso.campus");
			holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
			holder.navigate(FragmentHolder.CALENDAR_SELECT, new Bundle());
			ShadowLooper.idleMainLooper();
			// accept blocks until the app's request arrives, which proves the request went out
			// before the back stack is popped.
			Socket request = silent.accept();
			holder.getSupportFragmentManager().popBackStackImmediate();
			silent.close();
			// Closing both ends makes the pending request fail only after its fragment is gone.
			request.close();
			// Waits for up to 15 seconds. The loop ends as soon as a crash is caught or the
			// failing request posts work to the main looper.
			for (long end = System.currentTimeMillis() + 15000; crashes.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(10);
			// Runs whatever the failed request posted, which is where a detached fragment would
			// throw.
			ShadowLooper.idleMainLooper();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(List.of(), crashes);
	}

	@Test
	public void cmauthProfileLoadsTheListWithTheTokenOfTheCallback() throws Exception {
		// The CAL service is given a serviceURL on the stub's calendarViews before the activity
		// starts.
		app.profile.getJSONObject("services").getJSONObject("CAL").put("serviceURL", app.defaults.getProperty("baseURL") + "/calendarViews");
		openCalendars("accessType", "CMAUTH");
		WebView page = signInPage(CMAUTHAuthoriseWebFragment.class);
		String callback = signIn(shadowOf(page).getLastLoadedUrl(), "campus").getHeaderField("Location");
		// A true result shows the fragment handles the callback itself instead of loading it,
		// taking the token from that callback.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		assertListLoads();
	}

	@Test
	public void oauthProfileTurnsTheCodeIntoATokenAndLoadsTheList() throws Exception {
		openCalendars("accessType", "OAUTH");
		assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
		Dialog login = ShadowDialog.getLatestDialog();
		// The OAUTH sign-in page is not a fragment: it is the first child of the dialog's content
		// view.
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String callback = signIn(shadowOf(page).getLastLoadedUrl(), "campus").getHeaderField("Location");
		// Taking over the callback lets the app exchange its code for a token, and the list then
		// loads with that token.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
		assertListLoads();
	}

	@Test
	public void deadServerGivesTheConnectionError() throws Exception {
		// The base URL points at StubServer.closedPort(), where no answer is expected, so the
		// calendar call fails.
		app.defaults.setProperty("baseURL", "http://127.0.0.1:" + StubServer.closedPort() + "/campus");
		openCalendars("accessType", "");
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		typeIntoPrompt(ShadowAlertDialog.getLatestAlertDialog(), "s1001", "campus");
		assertTrue(await(() -> ShadowToast.getLatestToast() != null));
		assertEquals(app.getString(R.string.lp_connectionError), ShadowToast.getTextOfLatestToast());
		// After the failure the list stays empty rather than showing any rows.
		assertTrue(listed().isEmpty());
	}
}
