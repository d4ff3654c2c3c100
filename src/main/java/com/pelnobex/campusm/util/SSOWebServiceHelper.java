/*
 * Each call builds a dom4j payload whose root element names the request, sends it with
 * ServiceConnect and sorts the parsed answer. A fault string, or a returnStatus with any other
 * description, goes to handleError. The two sign-in descriptions send the sign-in page to the
 * listener instead. Only an answer without a fault or a returnStatus reaches finishedParsingData.
 * createPayload and createConnection are shared with OAuthWebServiceHelper.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Calendar calls of an SSO profile: the user is known by the session cookie of the SSO sign-in.
 * Without a session the listener is given the sign-in page (webHost/sso/login) to show, which leads
 * back to the service URL once signed in.
 */
public class SSOWebServiceHelper {

	private final cmApp app;
	private final TTWebServiceListener listener;

	public SSOWebServiceHelper(TTWebServiceListener listener, Context context) {
		this.listener = listener;
		this.app = (cmApp) context.getApplicationContext();
	}

	/**
	 * Fetches the calendar views on a new thread.
	 */
	public void callSSOGetCalendar(final String code) {
		new Thread(new Runnable() {
			public void run() {
				// The listener is called on this new thread.
				performRequest(code, createPayload("calendarViews"), "/calendarViews", null);
			}
		}).start();
	}

	/**
	 * Fetches a calendar's events on the calling thread; the result comes with a bundle holding
	 * "calType".
	 */
	public void callSSORetrieveCalendarOnThread(String serviceAccessId, String calType, String start, String end, int statusCode) {
		Document payload = createPayload("retrieveCalendar");
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "calType", calType);
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "start", start);
		NetworkHelper.createdom4jElementWithContent(payload.getRootElement(), "end", end);
		Bundle bundle = new Bundle();
		bundle.putString("calType", calType);
		performRequest(serviceAccessId, payload, "/retrieveCalendar", bundle);
	}

	static Document createPayload(String request) {
		Document payload = DocumentHelper.createDocument();
		// An empty root in the campusm namespace; createdom4jElementWithContent adds the request
		// fields as its children in that namespace.
		payload.addElement(new QName(request, new Namespace("", "http://campusm.gw.com/campusm")));
		return payload;
	}

	private void performRequest(String service, Document payload, String path, Bundle bundle) {
		ServiceConnect conn = createConnection(app, app.getDetailsForService(service), payload, path);
		HashMap<String, Object> result = conn.callService();
		HashMap<String, Object> returnStatus = (HashMap<String, Object>) result.get("returnStatus");
		// The fault check comes first, so a fault wins even when a returnStatus is present.
		if (result.get("faultstring") != null) {
			listener.handleError((String) result.get("faultstring"), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		} else if (returnStatus != null && (returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty"))) {
			// The listener first learns the service URL, then the sign-in page, whose redirect
			// parameter carries that same URL encoded.
			listener.setSSOURL(conn.url);
			listener.ssoWebViewLoadURL(app.webHost + "/sso/login?redirect=" + Uri.encode(conn.url));
		} else if (returnStatus != null) {
			listener.handleError(DataHelper.getDatabaseString((String) returnStatus.get("desc")), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		} else {
			listener.finishedParsingData(result, bundle);
		}
	}

	/**
	 * A connection for the service: its serviceURL when it has one, else baseURL + path.
	 */
	static ServiceConnect createConnection(cmApp app, HashMap<String, String> details, Document payload, String path) {
		ServiceConnect conn = new ServiceConnect();
		conn.app = app;
		conn.dom4jpayload = payload;
		conn.basicAuthUser = details.get("authUser");
		conn.basicAuthPassword = details.get("authPass");
		// An empty serviceURL counts as none: with serviceURL "" and path "/calendarViews" the URL
		// becomes baseURL followed by /calendarViews. A set serviceURL is used as it is, so the
		// path is ignored for both calls.
		conn.url = details.containsKey("serviceURL") && !details.get("serviceURL").equals("") ? details.get("serviceURL") : app.defaults.getProperty("baseURL") + path;
		return conn;
	}
}
