/*
 * Drives the attendance screens through FragmentHolder against a StubServer. Its data file is
 * written for each test from the attendance-data.xml template, putting one all-day class on
 * today's weekday in a chosen room. Locations come from the shadow LocationManager, and beacon
 * sightings are handed straight to the app's ranging callback. The main looper and its clock are
 * advanced by hand, so timed sweeps and posted work actually run. Outcomes are read from the
 * list's rows, the checked-in views, the posted notification, the app's upload queue, and the
 * check-ins the server reports over SOAP.
 */
package com.pelnobex.campusm.fragment.beacons;

import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.StubServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarListFragment;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.service.UploadQueueService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * The attendance screens from FragmentHolder, against a stub server whose only class runs all of
 * today at the room the test names.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconRegisterFragmentTest {

	/**
	 * Robolectric builds a fresh application for each test; the server setup, the prompts and the
	 * data helper all share it.
	 */
	private final cmApp app = (cmApp) RuntimeEnvironment.getApplication();
	private StubServer server;
	private ActivityController<FragmentHolder> controller;
	private FragmentHolder holder;

	/** Starts the stub server with today's class at that room. */
	private void startServer(String locCode) throws Exception {
		// Each test writes its own copy of the template, so a test's room and day never leak into
		// another test.
		File data = File.createTempFile("attendance-data", ".xml");
		data.deleteOnExit();
		try (InputStream template = getClass().getResourceAsStream("/attendance-data.xml")) {
			// DAY becomes today's ISO weekday number, from Monday 1 to Sunday 7, so on a Wednesday
			// the class is on day 3; LOC_CODE becomes the given room.
			Files.writeString(data.toPath(), new String(template.readAllBytes(), StandardCharsets.UTF_8)
					.replace("DAY", String.valueOf(LocalDate.now().getDayOfWeek().getValue())).replace("LOC_CODE", locCode));
		}
		server = StubServer.start(data.getPath());
		// pointAt sends the app's service URLs to this server; tests call it again later to
		// restore them after pointing some of them elsewhere.
		server.pointAt(app);
	}

	@Before
	public void setUp() {
		// currentLocation is static on cmApp, so a location left by an earlier test is cleared
		// first.
		cmApp.currentLocation = null;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Location permission is granted and the GPS provider enabled, so the screen accepts the
		// locations that fixAtLibrary simulates.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Runs the main looper, its clock included, until the condition holds, for 15 seconds at most. */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Unlike UiDriver.await, each round advances the looper clock by 100 ms, so delayed tasks
		// come due. At most about 1500 rounds fit in 15 real seconds, which lets the looper clock
		// run on for minutes.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	/** Signs in to the calendars as the calendar screen has the user do, then opens the attendance screen. */
	private void openAttendance() throws Exception {
		controller = Robolectric.buildActivity(FragmentHolder.class).setup();
		holder = controller.get();
		typeIntoPrompt(app.createPasswordPromptForService("CAL", holder), "s1001", "campus");
		holder.navigate(FragmentHolder.ATTENDANCE, null);
		// Idling commits the navigation, so the attendance fragment is current before the helpers
		// below read its view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return holder.getCurrentFragment().getView().findViewById(R.id.lvList);
	}

	/** The list's rows (without its trailing buttons row) as "title / subtitle". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView list = list();
		// The loop stops one short of the count because the adapter's last row holds the buttons
		// rather than a room.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView subtitle = row.findViewById(R.id.tvSubtitle);
			// A hidden subtitle is left out, so a row naming only a room reads just "Library 101".
			rows.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + (subtitle.getVisibility() == View.VISIBLE ? " / " + subtitle.getText() : ""));
		}
		return rows;
	}

	private void tapRow(int position) {
		ListView list = list();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int viewId) {
		holder.getCurrentFragment().getView().findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix at Library 101 (the profile's location of LIB-101) taken now. */
	private static void fixAtLibrary() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.667);
		fix.setLongitude(-111.054);
		fix.setTime(System.currentTimeMillis());
		// The simulated location is delivered to listeners by idling the main looper straight
		// after.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's check-ins of s1001 from the last eight days, as its getMyAttendanceCheckInsRequest answer. */
	private String serverCheckIns() {
		long now = System.currentTimeMillis();
		// One day is 86400000 ms, so the window runs from eight days back to one day ahead and
		// covers any check-in made during the test.
		return soap("<getMyAttendanceCheckInsRequest><personId>s1001</personId><startDate>" + timestamp(now - 8 * 86400000L)
				+ "</startDate><endDate>" + timestamp(now + 86400000L) + "</endDate></getMyAttendanceCheckInsRequest>");
	}

	/** The time as the app and the server write it. */
	private static String timestamp(long time) {
		// Locale.UK fixes the digits used, while Z writes the zone offset, such as +0000, in the
		// same form the server parses.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).format(new Date(time));
	}

	private String soap(String payload) {
		try {
			// Posts straight to the stub's addon SOAP endpoint without going through the app, so
			// tests can seed the server's attendance records or read them back.
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/addon/soap").openConnection();
			post.setRequestMethod("POST");
			post.setDoOutput(true);
			post.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + payload
					+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
			return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// IOException is rethrown unchecked, so serverCheckIns can be called inside await's
			// lambdas.
			throw new UncheckedIOException(e);
		}
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty parts. For example, "<a>x<a>" split on "<a>" gives
		// three parts, which means two matches; Pattern.quote makes the part match literally.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private static String eventRefToday() {
		// Today's class carries the reference MATH101- followed by today's date written as
		// yyyyMMdd.
		return "MATH101-" + LocalDate.now().toString().replace("-", "");
	}

	private Fragment openFromHomeMenu() {
		holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		ListView menu = holder.findViewById(R.id.lvMenu);
		// The tap goes to row 1 of the home menu, which these tests expect to open attendance.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return holder.getCurrentFragment();
	}

	@Test
	public void firstVisitShowsTheWelcomePageAndNextOpensTheAttendanceScreen() throws Exception {
		assertTrue(openFromHomeMenu() instanceof BeaconWelcomeFragment);
		tap(R.id.llNext);
		assertTrue(holder.getCurrentFragment() instanceof BeaconRegisterFragment);
		// later visits go straight to the attendance screen
		assertTrue(openFromHomeMenu() instanceof BeaconRegisterFragment);
	}

	/** Lists today's class at Library 101 on the GPS screen, with a fix there, and opens its check-in. */
	private void openGpsCheckIn() throws Exception {
		startServer("LIB-101");
		openAttendance();
		// Comparing the whole list also proves that no other row appeared alongside today's class.
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		fixAtLibrary();
		tapRow(0);
		assertTrue(holder.getCurrentFragment() instanceof BeaconRegisterDetailsFragment);
		tap(R.id.btnDetailsCheckIn);
		// After the check-in, the details screen returns to the list once the server call has
		// finished.
		assertTrue(await(() -> holder.getCurrentFragment() instanceof BeaconRegisterFragment));
	}

	/**
	 * Opens the attendance screen with beacons deployed and, once today's class is stored, hands the
	 * profile's beacon (Library 101) to the ranging callback.
	 */
	private void openWithBeacon(String classAt) throws Exception {
		startServer(classAt);
		// beaconsDeployed is set before the activity is built, so the screen starts out with
		// beacons deployed.
		app.defaults.setProperty("beaconsDeployed", "Y");
		openAttendance();
		// The beacon is handed over only after today's class is stored, so the sighting has a
		// class it can match.
		assertTrue(await(() -> !app.dh.getActiveTimetableItems().isEmpty()));
		handBeacon();
	}

	private void handBeacon() {
		Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setRssi(-60).build();
		// The app's ranging callback is called directly; a Region whose ids are all null matches
		// any beacon.
		app.didRangeBeaconsInRegion(List.of(beacon), new Region("campus", null, null, null));
	}

	private int visibility(int viewId) {
		return holder.getCurrentFragment().getView().findViewById(viewId).getVisibility();
	}

	private String notificationText() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9920);
		// Returns null when no notification with that id has been posted, so failing assertions
		// print null rather than throwing.
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void gpsClassRunningNowChecksInThroughItsDetails() throws Exception {
		openGpsCheckIn();
		String checkIns = serverCheckIns();
		// Exactly one check-in for today's event; a repeated upload would count two.
		assertEquals(1, count(checkIns, "<eventReference>" + eventRefToday() + "</eventReference>"));
		// The GPS route through the details screen is expected to record typeOfCheckIn 4.
		assertTrue(checkIns.contains("<typeOfCheckIn>4</typeOfCheckIn>"));
		// The checked-in view without its warning means the check-in reached the server rather
		// than waiting in the queue.
		assertTrue(await(() -> visibility(R.id.svCheckedIn) == View.VISIBLE && visibility(R.id.tvCheckedInWarning) == View.GONE));
	}

	@Test
	public void gpsClassStaysListedAndFixesStillArriveAfterAPauseAndAfterItsDetails() throws Exception {
		startServer("LIB-101");
		openAttendance();
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		// Pausing and resuming the activity must keep the class listed and keep location updates
		// arriving.
		controller.pause().resume();
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		// the fix after the pause reaches the distance check, so the class opens without the warning
		fixAtLibrary();
		tapRow(0);
		assertTrue(holder.getCurrentFragment() instanceof BeaconRegisterDetailsFragment);
		// Coming back from the details must bring the list back with the class still in it.
		holder.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(await(() -> holder.getCurrentFragment() instanceof BeaconRegisterFragment && rows().equals(List.of("Library 101 / Mathematics 101"))));
	}

	@Test
	public void offlineCheckInIsQueuedAndTheHistorysPullUploadsItOnceTheServerAnswers() throws Exception {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The active network is kept so it can be restored once the check-in has been made
		// offline.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, the check-in goes into the data helper's upload queue instead of
		// being sent.
		connectivity.setActiveNetworkInfo(null);
		openGpsCheckIn();
		connectivity.setActiveNetworkInfo(network);
		assertEquals(1, app.dh.getQueueItems().size());
		// The warning stays visible while the check-in waits in the queue.
		assertTrue(await(() -> visibility(R.id.svCheckedIn) == View.VISIBLE && visibility(R.id.tvCheckedInWarning) == View.VISIBLE));
		assertEquals(0, count(serverCheckIns(), "<eventReference>"));

		// the history lists the week again, with the queued check-in, once it has fetched the server's check-ins
		List<Fragment> weeks = new ArrayList<Fragment>();
		// Records every CombiCalendarListFragment whose view is created, nested ones included,
		// because the history's week pages are not otherwise reachable. Two are expected once the
		// week is listed again.
		holder.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
				if (fragment instanceof CombiCalendarListFragment) weeks.add(fragment);
			}
		}, true);
		tap(R.id.llCheckinHis);
		// The hourglass icon marks the check-in that is still queued.
		assertTrue(await(() -> weeks.size() == 2 && checkInIcon("Mathematics 101") == R.drawable.ic_hourglass));

		// a pull while the server is down keeps the check-in queued
		List<String> results = new ArrayList<String>();
		// Each upload attempt ends with exactly one callback, recorded in order as "error" or
		// "done".
		app.getUploadQueueService().addCompletionListener(new UploadQueueService.OnUploadServiceCompleteListener() {
			public void onUploadError() {
				results.add("error");
			}

			public void onCompletion() {
				results.add("done");
			}
		});
		String down = "http://127.0.0.1:" + StubServer.closedPort();
		app.defaults.setProperty("baseURL", down + "/campus");
		// Both service URLs now point at a port with no server.
		app.defaults.setProperty("addonURL", down + "/addon");
		// weeks.get(1) is the page created when the week was listed again; its root view is the
		// SwipeRefreshLayout.
		SwipeRefreshLayout week = (SwipeRefreshLayout) weeks.get(1).getView();
		pull(week);
		// The spinner must stop even when the upload fails.
		assertTrue(await(() -> results.equals(List.of("error")) && !week.isRefreshing()));
		assertEquals(1, app.dh.getQueueItems().size());

		// so does a pull while only the check-in service is down, whose refresh then ends too
		server.pointAt(app);
		// pointAt restores every URL, and then only addonURL is sent away again, so the calendar
		// side answers while the check-in upload fails.
		app.defaults.setProperty("addonURL", down + "/addon");
		pull(week);
		assertTrue(await(() -> results.equals(List.of("error", "error")) && !week.isRefreshing()));
		assertEquals(1, app.dh.getQueueItems().size());

		// the next pull, with the server back, uploads it and shows the server's check-in on the same page
		server.pointAt(app);
		// With every URL back on the server, this pull uploads the queued check-in.
		pull(week);
		assertTrue(await(() -> results.equals(List.of("error", "error", "done"))));
		assertEquals(0, app.dh.getQueueItems().size());
		assertEquals(1, count(serverCheckIns(), "<eventReference>" + eventRefToday() + "</eventReference>"));
		// The green tick replaces the hourglass once the page shows the server's own check-in.
		assertTrue(await(() -> checkInIcon("Mathematics 101") == R.drawable.ic_green_tick));
		holder.getOnBackPressedDispatcher().onBackPressed();
		// Back on the attendance screen, the warning is gone because the queue is now empty.
		assertTrue(await(() -> visibility(R.id.tvCheckedInWarning) == View.GONE));
	}

	/**
	 * Drags the list down from its top further than a refresh needs, and lets go. Robolectric draws no
	 * frames, so the end of the spinner's animation, which starts the refresh, is called as a drawn frame would.
	 */
	private static void pull(SwipeRefreshLayout list) throws ReflectiveOperationException {
		long time = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The drag goes down at y 10, moves to 60 to start it, moves on to 800, well past the
		// distance a refresh needs, and is released there.
		for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}}) {
			MotionEvent event = MotionEvent.obtain(time, time, step[0], x, step[1], 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		// View.onAnimationEnd is protected, so reflection opens it up. It is called on each child
		// that still holds an animation, which includes the spinner.
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getAnimation() != null) animationEnd.invoke(list.getChildAt(i));
		}
		// Runs the refresh work that the ended animation posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rangedBeaconListsTheClassRunningInItsRoom() throws Exception {
		openWithBeacon("LIB-101");
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
	}

	@Test
	public void sweepDropsUnseenBeaconsAfterTheDetailsAndStopsOnceTheScreenIsLeft() throws Exception {
		// a device with Bluetooth LE switched on, so the screen scans and sweeps
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		openWithBeacon("LIB-101");
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		tapRow(0);
		assertTrue(holder.getCurrentFragment() instanceof BeaconRegisterDetailsFragment);
		holder.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		// the beacon last seen over two minutes ago (the app reads the real clock): the new view's sweep drops its row
		for (BeaconRegisterFragment.AttendanceItem item : ((BeaconRegisterFragment) holder.getCurrentFragment()).items) item.setLastSeen(0);
		// Eleven seconds of looper time gives the sweep at least one run over the now-stale rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(rows().contains("Library 101 / Mathematics 101"));

		holder.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// Three more minutes after leaving the screen leave nothing scheduled, so the sweep no
		// longer reposts itself.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void sweepDropsUnseenBeaconsAgainAfterACheckOut() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		openWithBeacon("LIB-101");
		assertTrue(await(() -> rows().size() == 1));
		((Switch) holder.getCurrentFragment().getView().findViewById(R.id.swAutoCheckin)).setChecked(true);
		// With the switch on, this sighting triggers the automatic check-in.
		handBeacon();
		assertTrue(await(() -> visibility(R.id.svCheckedIn) == View.VISIBLE));
		// the sweep comes round while checked in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// The checkout is confirmed through the positive button of the dialog it brings up.
		tap(R.id.btnCheckout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> serverCheckIns().contains("<isCheckOut>Y</isCheckOut>")));
		// auto check-in off again, so the beacon lists its class and the row can go stale
		app.dh.setAutoCheckInPreference(new AttendanceAutoCheckInPreference(app.profileId, 0));
		handBeacon();
		assertTrue(await(() -> rows().equals(List.of("Library 101 / Mathematics 101"))));
		for (BeaconRegisterFragment.AttendanceItem item : ((BeaconRegisterFragment) holder.getCurrentFragment()).items) item.setLastSeen(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(rows().contains("Library 101 / Mathematics 101"));
	}

	@Test
	public void rangedBeaconWithNoClassListsItsRoomWhosePageChecksInTheChosenClass() throws Exception {
		// The class is in SCI-2 but the beacon belongs to Library 101, so the row names only the
		// room.
		openWithBeacon("SCI-2");
		assertTrue(await(() -> rows().equals(List.of("Library 101"))));
		tapRow(0);
		assertTrue(holder.getCurrentFragment() instanceof BeaconRegisterRoomFragment);
		ViewGroup classes = holder.getCurrentFragment().getView().findViewById(R.id.llChecks);
		assertEquals(1, classes.getChildCount());
		// The template's class runs all day, from 00:00 to 23:59.
		assertEquals("Mathematics 101 00:00 - 23:59", ((TextView) classes.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		// Tapping the class selects it before the check-in button is pressed.
		classes.getChildAt(0).performClick();
		tap(R.id.btnCheckIn);
		assertTrue(await(() -> holder.getCurrentFragment() instanceof BeaconRegisterFragment));
		assertEquals("Your attendance has been registered for 00:00 - 23:59 Library 101", notificationText());
		String checkIns = serverCheckIns();
		// The check-in records the beacon's room, LIB-101, not the class's SCI-2, and
		// typeOfCheckIn 7.
		assertTrue(checkIns.contains("<positionId>LIB-101</positionId>"));
		assertTrue(checkIns.contains("<typeOfCheckIn>7</typeOfCheckIn>"));
	}

	@Test
	public void autoCheckInChecksInOnceAndCheckOutRecordsTheCheckOut() throws Exception {
		openWithBeacon("LIB-101");
		assertTrue(await(() -> rows().size() == 1));
		// The auto check-in switch is shown once a beacon's class is listed.
		assertEquals(View.VISIBLE, visibility(R.id.llEnableCheckin));
		((Switch) holder.getCurrentFragment().getView().findViewById(R.id.swAutoCheckin)).setChecked(true);
		// every sighting of a beacon already known tries the auto check-in again
		handBeacon();
		// Handing the beacon twice tests that repeated sightings, each of which tries again, still
		// lead to only one check-in.
		handBeacon();
		assertTrue(await(() -> visibility(R.id.svCheckedIn) == View.VISIBLE));
		assertEquals("Library 101", ((TextView) holder.getCurrentFragment().getView().findViewById(R.id.tvCheckedInTitle)).getText().toString());
		assertEquals("Your attendance has been registered for 00:00 - 23:59 Library 101", notificationText());

		tap(R.id.btnCheckout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> serverCheckIns().contains("<isCheckOut>Y</isCheckOut>")));
		String checkIns = serverCheckIns();
		// One check-in and one check-out, despite the repeated sightings, with typeOfCheckIn 1 on
		// the record.
		assertEquals(1, count(checkIns, "<isCheckOut>N</isCheckOut>"));
		assertEquals(1, count(checkIns, "<isCheckOut>Y</isCheckOut>"));
		assertTrue(checkIns.contains("<typeOfCheckIn>1</typeOfCheckIn>"));
		// After the checkout, the checked-in view is hidden again.
		assertEquals(View.GONE, visibility(R.id.svCheckedIn));
	}

	@Test
	public void historyListsTheWeekWithTheServersCheckIn() throws Exception {
		startServer("LIB-101");
		// Seeds the server with a check-in for today's class before the app opens, so the history
		// can only learn of it from the server.
		soap("<recordAttendanceRequest><personId>s1001</personId><eventRef>" + eventRefToday() + "</eventRef><locCode>LIB-101</locCode><checkInTime>"
				+ timestamp(System.currentTimeMillis()) + "</checkInTime><checkInMethod>4</checkInMethod><checkType>IN</checkType></recordAttendanceRequest>");
		openAttendance();
		// The history is opened only once today's class is stored, so its week has a row for the
		// class.
		assertTrue(await(() -> !app.dh.getActiveTimetableItems().isEmpty()));
		tap(R.id.llCheckinHis);
		assertTrue(holder.getCurrentFragment() instanceof BeaconCheckinHistroyFragment);
		assertTrue(await(() -> checkInIcon("Mathematics 101") == R.drawable.ic_green_tick));
	}

	/** The resource of the check-in icon on the history's row of that class, 0 while there is none. */
	private int checkInIcon(String title) {
		RecyclerView list = holder.getCurrentFragment().getView().findViewById(R.id.rvItems);
		// The list is null when the current fragment has no rvItems, so polling callers get 0
		// instead of an exception.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView rowTitle = row.findViewById(R.id.tvTitle);
			ImageView icon = row.findViewById(R.id.ivCheckInType);
			if (icon != null && icon.getDrawable() != null && title.equals(rowTitle.getText().toString())) {
				// getCreatedFromResId gives the drawable resource the icon was set from, which the
				// callers compare with the hourglass and the green tick.
				return shadowOf(icon.getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}
}
