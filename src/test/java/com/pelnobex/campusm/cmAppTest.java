/*
 * Tests cmApp without a server. The password prompts store credentials per service, and calendar
 * items saved by processXMLItems are read back by a second cmApp created on the same base context.
 * The prompt test answers through UiDriver and checks getCredentialsForService both for the
 * prompted service and for another one.
 */
package com.pelnobex.campusm;

import static com.pelnobex.campusm.UiDriver.typeIntoPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.connection.ServiceConnect;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class cmAppTest {

	private final cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	@Test
	public void passwordPromptStoresWhatIsTypedForItsService() {
		FragmentHolder activity = Robolectric.buildActivity(FragmentHolder.class).setup().get();
		// An array, so the anonymous listener can set a value that the test reads afterwards.
		boolean[] completed = {false};
		app.createPasswordPromptForCalendarView("EXAM", activity, new cmApp.OnAlertDialogCompleteListener() {
			public void onComplete() {
				completed[0] = true;
			}
		});
		typeIntoPrompt(ShadowAlertDialog.getLatestAlertDialog(), "s1001", "campus");
		assertTrue(completed[0]);
		assertEquals(Map.of("username", "s1001", "password", "campus"), app.getCredentialsForService("EXAM", activity));
		// Credentials are stored per service, so prompting for EXAM leaves TT without any.
		assertNull(app.getCredentialsForService("TT", activity));

		// Cancel stores nothing
		AlertDialog prompt = app.createPasswordPromptForService("TT", activity);
		((EditText) prompt.findViewById(R.id.etPassword)).setText("campus");
		// Cancel is pressed after a password has been typed, so anything stored would have come
		// from that text.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(app.getCredentialsForService("TT", activity));
	}

	@Test
	public void savedCalendarStateSurvivesANewStart() throws Exception {
		// Truncates now to a multiple of 86 400 000 ms, which is midnight UTC. The event starts 32
		// 400 000 ms, or nine hours, after it.
		long day = System.currentTimeMillis() / 86400000L * 86400000L;
		String start = CombiCalendarHelper.getDateString(new java.util.Date(day + 9 * 3600000L));
		// The XML is parsed the way a service answer is, and its calendar list is handed to
		// processXMLItems for TT.
		HashMap<String, Object> answer = ServiceConnect.parsedom4jXMLDoc(DocumentHelper.parseText("<calendar><calitem><calDate>" + start
				+ "</calDate><start>" + start + "</start><end>" + start + "</end><eventRef>MATH101</eventRef></calitem></calendar>"));
		CombiCalendarHelper.processXMLItems(app, day, "TT", answer.get("calendar"));
		String key = "TT:" + CombiCalendarHelper.convertLocalTimestampToGMT(day);

		// A second cmApp, attached by reflection to the same base context and then created, reads
		// whatever the first one persisted.
		cmApp restarted = new cmApp();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, app.getBaseContext());
		restarted.onCreate();

		// The last-update stamp, and the single item with its start time, must match what was
		// saved.
		assertEquals(app.calendarItemsLUD.get(key), restarted.calendarItemsLUD.get(key));
		CalendarItem item = restarted.calendarItems.get(key).get(0);
		assertEquals("MATH101", item.getEventRef());
		assertEquals(day + 9 * 3600000L, item.getStart().getTime());
		assertEquals(1, restarted.calendarItems.get(key).size());
	}
}
