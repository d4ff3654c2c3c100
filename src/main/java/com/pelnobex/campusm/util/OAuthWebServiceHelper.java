/*
 * Builds a calendar request in the campusm namespace, adds the service's stored access token and
 * sends it through the connection that SSOWebServiceHelper.createConnection builds. The caller
 * looks up the token. When it is null, no request is made and handleNoToken is called with the
 * service's userid. A fault string goes to handleError with the localized error title.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Bundle;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

import org.dom4j.Document;

/**
 * Calendar calls of an OAuth profile: the access token travels in the request's accessToken
 * element. Every answer, a returnStatus included, goes to the listener's finishedParsingData.
 */
public class OAuthWebServiceHelper {

	private final cmApp app;
	private final TTWebServiceListener listener;

	public OAuthWebServiceHelper(TTWebServiceListener listener, Context context) {
		this.listener = listener;
		// Uses the application context, so the helper can be built from any Context of the app.
		this.app = (cmApp) context.getApplicationContext();
	}

	/**
	 * Fetches the calendar views on a new thread.
	 */
	public void callOAuthGetCalendar(final String code, final String token) {
		new Thread(new Runnable() {
			public void run() {
				// The listener is called on this new thread, not on the UI thread.
				performRequest(code, token, SSOWebServiceHelper.createPayload("calendarViews"), "/calendarViews", null);
			}
		}).start();
	}

	/**
	 * Fetches a calendar's events on the calling thread; the result comes with a bundle holding
	 * "calType".
	 */
	public void callOAuthRetrieveCalendarOnThread(String serviceAccessId, String calType, String start, String end, int statusCode, String token) {
		Document payload = SSOWebServiceHelper.createPayload("retrieveCalendar");
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "calType", calType);
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "start", start);
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "end", end);
		Bundle bundle = new Bundle();
		bundle.putString("calType", calType);
		performRequest(serviceAccessId, token, payload, "/retrieveCalendar", bundle);
	}

	private void performRequest(String service, String token, Document payload, String path, Bundle bundle) {
		HashMap<String, String> details = app.getDetailsForService(service);
		// Checked before the token is added, so a missing token never reaches the network.
		if (token == null) {
			listener.handleNoToken(details.get("userid"));
			return;
		}
		// The token element is added last, after any request fields.
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "accessToken", token);
		HashMap<String, Object> result = SSOWebServiceHelper.createConnection(app, details, payload, path).callService();
		if (result.get("faultstring") != null) {
			listener.handleError((String) result.get("faultstring"), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		} else {
			listener.finishedParsingData(result, bundle);
		}
	}
}
