/*
 * Tests the WebApp fragment opened from the home menu's Campus news entry. The page is fetched
 * from the StubServer using a password kept in shared preferences, cached under the fragment's
 * inurl, and shown from that cache when the server later cannot be reached. Other cases cover a
 * rejected password, which brings a prompt and leaves the page empty, and dead servers, which show
 * the not-connected text or a connection-error toast. The last cases check that the page's audio
 * and geolocation requests follow the answers to Android's permission request, with a cancelled
 * request counting as a denial.
 */
package com.pelnobex.campusm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelnobex.campusm.StubServer;
import com.pelnobex.campusm.StubServerTest;
import com.pelnobex.campusm.UiDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page screen ("Campus news" on the home menu) against the campus stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest extends StubServerTest {

	private FragmentHolder holder;

	private void storeWebPassword(String password) {
		// The keys pair username and password with the WEB service code. apply changes the
		// in-memory preferences at once, so the fragment opened next finds them without a prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_username:WEB", "s1001").putString("_password:WEB", password).apply();
	}

	/** Taps "Campus news" on the home menu. */
	private WebApp openCampusNews() {
		holder = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		ListView menu = holder.findViewById(R.id.lvMenu);
		int position = 0;
		// The entry is found by its text rather than by a fixed position in the menu.
		while (!menu.getAdapter().getItem(position).equals("Campus news")) {
			position++;
		}
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		ShadowLooper.idleMainLooper();
		// The cast fails the test straight away if the tap opened some other screen.
		return (WebApp) holder.getCurrentFragment();
	}

	/** Idles the main looper until the condition holds (the service is called on a thread of its own). */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Wraps UiDriver.await so a timeout fails here with "timed out", instead of a later
		// assertion failing on stale state.
		assertTrue("timed out", UiDriver.await(condition));
	}

	private static String shownPage(WebApp webApp) throws InterruptedException {
		ShadowWebView webView = shadowOf(webApp.webView);
		// The fragment hands its HTML to the WebView as data with a base URL, so the last such
		// call holds the page that is shown.
		await(() -> webView.getLastLoadDataWithBaseURL() != null);
		return webView.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void campusNewsShowsTheServersContentAndCachesIt() throws Exception {
		storeWebPassword("campus");
		WebApp webApp = openCampusNews();
		assertTrue(shownPage(webApp).contains("<h1>Campus news</h1>"));
		// The cache entry is keyed by the fragment's inurl and is written once the server's page
		// has arrived.
		assertNotNull(app.getDataHelper().getWebCache(webApp.inurl));

		// opened again (destination 62) while the server cannot be reached: the cached page
		app.defaults.setProperty("baseURL", "http://127.0.0.1:" + StubServer.closedPort() + "/campus");
		// The intent names the web page destination, the WEB code and the same relative URL. With
		// the base URL dead, the page can only come from the cache.
		Intent intent = new Intent(app, FragmentHolder.class).putExtra(FragmentHolder.EXTRA_DESTINATION, FragmentHolder.WEB_PAGE)
				.putExtra("code", "WEB").putExtra("url", "/web/news");
		WebApp cached = (WebApp) Robolectric.buildActivity(FragmentHolder.class, intent).setup().get().getCurrentFragment();
		assertTrue(shownPage(cached).contains("<h1>Campus news</h1>"));
	}

	@Test
	public void notAuthorisedBringsThePasswordPrompt() throws Exception {
		storeWebPassword("wrong");
		WebApp webApp = openCampusNews();
		// The prompt is made only after the service answers on its own thread, so the field is
		// polled rather than read once.
		await(() -> webApp.passwordPrompt != null);
		assertTrue(webApp.passwordPrompt.isShowing());
		assertNotNull(webApp.passwordPrompt.findViewById(R.id.etPassword));
		// A refused password loads nothing into the WebView.
		assertNull(shadowOf(webApp.webView).getLastLoadDataWithBaseURL());
	}

	@Test
	public void noContentFromADeadServerShowsTheNotConnectedMessage() throws Exception {
		storeWebPassword("campus");
		app.defaults.setProperty("baseURL", "http://127.0.0.1:" + StubServer.closedPort() + "/campus");
		WebApp webApp = openCampusNews();
		// With no earlier load in this test and no server, the shown data equals the fragment's
		// not-connected message exactly.
		assertEquals(webApp.getNotConnectedMessage(), shownPage(webApp));
	}

	@Test
	public void cmauthPageFromADeadServerShowsTheConnectionError() throws Exception {
		app.profile.getJSONObject("services").getJSONObject("WEB").put("accessType", "CMAUTH");
		app.setCMAUTHToken("web-s1001", "token");
		// With CMAUTH and a token already set, the page is fetched from webHost; pointing it at a
		// dead port makes the failure show as a toast.
		app.webHost = "http://127.0.0.1:" + StubServer.closedPort();
		openCampusNews();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.lp_connectionError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioIsDeniedToThePageWhenTheUserDeniesIt() throws Exception {
		storeWebPassword("campus");
		WebApp webApp = openCampusNews();
		List<String> answers = new ArrayList<String>();
		// Records each answer the fragment gives the page, in order, so grants and denials can be
		// told apart and counted.
		PermissionRequest talk = new PermissionRequest() {
			@Override
			public Uri getOrigin() {
				return Uri.parse("http://talk.example");
			}

			@Override
			public String[] getResources() {
				return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
			}

			@Override
			public void grant(String[] resources) {
				answers.add("granted");
			}

			@Override
			public void deny() {
				answers.add("denied");
			}
		};
		shadowOf(webApp.webView).getWebChromeClient().onPermissionRequest(talk);
		// The page's audio request becomes an Android runtime request for RECORD_AUDIO, made by
		// the activity.
		ShadowActivity.PermissionsRequest request = shadowOf(holder).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		// The app's permission state is set to match the result passed in below, so any later
		// permission check agrees with it.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		holder.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("denied"), answers);

		// a request that Android cancels comes back with no result, which denies it too
		shadowOf(webApp.webView).getWebChromeClient().onPermissionRequest(talk);
		// Empty permission and result arrays are what Android delivers for a cancelled request;
		// the fragment is expected to deny in that case too.
		holder.onRequestPermissionsResult(shadowOf(holder).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("denied", "denied"), answers);
	}

	@Test
	public void geolocationIsAllowedWhenGrantedAndDeniedAfterADenialsCancel() throws Exception {
		storeWebPassword("campus");
		WebApp webApp = openCampusNews();
		WebChromeClient chromeClient = shadowOf(webApp.webView).getWebChromeClient();
		List<String> answers = new ArrayList<String>();
		String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

		// The callback records the origin with its allow flag. A grant must reach it at once,
		// since the assertion below comes without any idling.
		chromeClient.onGeolocationPermissionsShowPrompt("http://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
		ShadowActivity.PermissionsRequest request = shadowOf(holder).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(location);
		holder.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("http://maps.example true", answers.get(0));

		// the denial comes to a page opened afresh, the first request having been answered
		chromeClient = shadowOf(openCampusNews().webView).getWebChromeClient();
		chromeClient.onGeolocationPermissionsShowPrompt("http://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
		request = shadowOf(holder).getLastRequestedPermission();
		shadowOf(app).denyPermissions(location);
		holder.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		ShadowLooper.idleMainLooper();
		// A denial is not passed on straight away: the fragment shows a dialog first, and only
		// that dialog's negative button sends the false answer.
		assertEquals(1, answers.size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://maps.example false", answers.get(1));
	}
}
