/*
 * Fetches the list of calendar views for the CAL service on a background thread and caches them
 * for the current profile. run reads the stored CAL credentials and service details, builds a
 * calendarViews XML request holding the username and password, and sends it through
 * ServiceConnect. It then branches on the parsed result map: a fault, an error or information
 * status, or a calendarViewsResponse whose views are saved through the DataHelper. Outcomes reach
 * the listener through handler, which CombiCalendarHelper.retrieveCalendarViews binds to the main
 * looper. The fields are package-visible so FaultErrorNotifier and NoResponseErrorNotifier can
 * reach the listener and app.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.Handler;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

final class CalendarViewsTask implements Runnable {
	final cmApp app;
	final Activity activity;
	final OnUpdateListener listener;
	final Handler handler;

	CalendarViewsTask(cmApp app, Activity activity, OnUpdateListener listener, Handler handler) {
		this.app = app;
		this.activity = activity;
		this.listener = listener;
		this.handler = handler;
	}

	public void run() {
		HashMap<String, String> credentials = app
				.getCredentialsForService("CAL", activity);
		HashMap<String, String> details = app.getDetailsForService("CAL");
		// An absent or empty credentials map means no password is stored, so the user is asked for
		// one on the UI thread and no request is sent.
		if (credentials == null || credentials.size() == 0) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onPasswordRequired("CAL");					
				}
			});
			return;
		}

		ServiceConnect conn = new ServiceConnect();

		Document d = DocumentHelper.createDocument();

		Namespace namespace = new Namespace("",
				"http://campusm.gw.com/campusm");
		QName rootQName = new QName("calendarViews", namespace);
		Element request = d.addElement(rootQName);
		NetworkHelper.createdom4jElementWithContent(request, "username",
				credentials.get("username"));
		NetworkHelper.createdom4jElementWithContent(request, "password",
				credentials.get("password"));

		conn.app = app;
		conn.dom4jpayload = d;
		// Proxy settings come straight from the CAL service details; basic auth below is set only
		// when both authUser and authPass exist.
		conn.proxyAddress = details.get("proxyAddress");
		conn.proxyKey = details.get("proxyKey");
		conn.proxyUrl = details.get("proxyUrl");
		conn.uniProxy = true;
		if (details.get("authUser") != null
				&& details.get("authPass") != null) {
			conn.basicAuthUser = details.get("authUser");
			conn.basicAuthPassword = details
					.get("authPass");
		}
		// A missing or empty serviceURL falls back to the baseURL default plus /calendarViews, so
		// a baseURL of X gives X/calendarViews.
		if (!details.containsKey("serviceURL")
				|| details.get("serviceURL")
						.equals("")) {
			conn.url = app.defaults
					.getProperty("baseURL")
					+ "/calendarViews";
		} else {
			conn.url = details
					.get("serviceURL");
		}

		// start the service
		HashMap<String, Object> result;
		// A null result ends the task without any listener call.
		if ((result = conn.callService()) == null) {
			return;
		}
		
		//error message
		if (result.get("faultstring") != null) {							
			handler.post(new FaultErrorNotifier(this));
			
			return;
		} else if (result.get("returnStatus") != null) {

		Object resultType = ((HashMap<String, Object>) result
					.get("returnStatus")).get("type");
			// Only the two auth-related descriptions of an E status stop here. Any other E status,
			// an S status or any other type falls through to the response check below.
			if (resultType.equals("E")) {
				if (((HashMap<String, Object>) result.get("returnStatus"))
						.get("desc").equals("Not authorised")
						|| ((HashMap<String, Object>) result
								.get("returnStatus")).get("desc").equals(
								"password is empty")) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (listener != null){
								listener.onPasswordRequired("CAL");
							}
							
						}
					});
					return;
				}
			} else if (resultType.equals("I")) {
				// An information status is shown as the localized lp_Error1 text followed directly
				// by the server's description.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (listener != null) {	
							listener
							.onError(DataHelper
									.getDatabaseString(
											app
											.getString(R.string.lp_Error1))
									+ ((HashMap<String, Object>) result
											.get("returnStatus")).get("desc"));
						}
						
					}
				});
				
				return;
			}
		}

		if (result.get("calendarViewsResponse") != null) {
			Object objCalItems = ((HashMap<String, Object>) result
					.get("calendarViewsResponse")).get("calViews");

			ArrayList<CalendarRootPageData> data = new ArrayList<CalendarRootPageData>();
			ArrayList<HashMap<String, Object>> calViewKeysWebServiceArrayList;
			// The parsed response holds a list when several views come back and a map otherwise;
			// in the map case its vitem entry is taken as the only view.
			if (objCalItems instanceof ArrayList) {
				calViewKeysWebServiceArrayList = (ArrayList<HashMap<String, Object>>) objCalItems;
			} else {
				calViewKeysWebServiceArrayList = new ArrayList<HashMap<String, Object>>();
				calViewKeysWebServiceArrayList
						.add((HashMap<String, Object>) ((HashMap<String, Object>) objCalItems)
								.get("vitem"));
			}

			for (int i = 0; i < calViewKeysWebServiceArrayList.size(); i++) {
				HashMap<String, Object> viewItem = calViewKeysWebServiceArrayList
						.get(i);

				CalendarRootPageData rpd = new CalendarRootPageData();
				rpd.setOrder((String) viewItem.get("order"));
				rpd.setDesc((String) viewItem.get("desc"));
				rpd.setCalType((String) viewItem.get("calType"));
				data.add(rpd);
			}
			// ok cache the data, order and desc

			for (CalendarRootPageData rpd : data) {
				app.getDataHelper().insertCalendarValue(rpd.getOrder(),
						rpd.getDesc(), rpd.getCalType(), app.profileId);
			}
			app.calendarLUD = System.currentTimeMillis();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null){
						listener.onUpdateComplete();
					}					
				}
			});
			return;
		} else {
			// A result with no fault, no handled status and no calendarViewsResponse is reported
			// as a connection error.
			handler.post(new NoResponseErrorNotifier(this));
		}
	}
}
