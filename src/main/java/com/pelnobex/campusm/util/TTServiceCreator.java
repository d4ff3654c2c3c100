/*
 * Reads the "CAL" service details of the profile to pick one of four ways of calling the calendar.
 * It wraps that way in a GenericTTServiceInterface, so callers use callGetCalendar and
 * callRetrieveCalendar alike. The type is fixed when getTTService runs. For OAUTH, the stored
 * access token is fetched at each call, so a token saved after the interface was made is still
 * used.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

public class TTServiceCreator {

	/**
	 * From the "CAL" service details: an ssoHost gives SSO, accessType CMAUTH or OAUTH those types,
	 * anything else SIMPLE.
	 */
	public static TTService.ProfileType getProfileType(cmApp app) {
		HashMap<String, String> details = app.getDetailsForService("CAL");
		// ssoHost is checked first: details with an ssoHost and accessType OAUTH still give SSO.
		if (details.containsKey("ssoHost")) {
			return TTService.ProfileType.SSO;
		} else if ("CMAUTH".equals(details.get("accessType"))) {
			return TTService.ProfileType.CMAUTH;
		} else if ("OAUTH".equals(details.get("accessType"))) {
			return TTService.ProfileType.OAUTH;
		}
		return TTService.ProfileType.SIMPLE;
	}

	/**
	 * @return the userid of the "CAL" service
	 */
	public static String getAccessId(cmApp app) {
		return app.getDetailsForService("CAL").get("userid");
	}

	public static GenericTTServiceInterface getTTService(Activity activity, TTWebServiceListener listener) {
		// With no updateListener, SIMPLE profiles hand null to
		// CombiCalendarHelper.retrieveCalendarViews.
		return getTTService(activity, listener, null);
	}

	/**
	 * @return the calls for the profile's type: results go to the listener, except for SIMPLE,
	 *         where views go through CalendarViewsTask to the updateListener and events through
	 *         CalendarHelper.callCalendarService into the calendar cache
	 */
	public static GenericTTServiceInterface getTTService(final Activity activity, final TTWebServiceListener listener, final OnUpdateListener updateListener) {
		final cmApp app = (cmApp) activity.getApplication();
		switch (getProfileType(app)) {
		case SSO:
			return new GenericTTServiceInterface() {
				public void callGetCalendar(String code) {
					// A new helper is made per call; SSO and CMAUTH results go straight to the
					// listener.
					new SSOWebServiceHelper(listener, activity).callSSOGetCalendar(code);
				}

				public void callRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int status) {
					new SSOWebServiceHelper(listener, activity).callSSORetrieveCalendarOnThread(serviceAccessId, calType, start, end, status);
				}
			};
		case CMAUTH:
			return new GenericTTServiceInterface() {
				public void callGetCalendar(String code) {
					new CMAUTHWebServiceHelper(listener, activity).callCMAUTHGetCalendar(code);
				}

				public void callRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int status) {
					new CMAUTHWebServiceHelper(listener, activity).callCMAUTHRetrieveCalendar(serviceAccessId, calType, start, end, status);
				}
			};
		case OAUTH:
			return new GenericTTServiceInterface() {
				public void callGetCalendar(String code) {
					// code serves as the service for both the token lookup and the request; a null
					// token ends in handleNoToken.
					new OAuthWebServiceHelper(listener, activity).callOAuthGetCalendar(code, getAccessToken(app, code));
				}

				public void callRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int status) {
					new OAuthWebServiceHelper(listener, activity).callOAuthRetrieveCalendarOnThread(serviceAccessId, calType, start, end, status, getAccessToken(app, serviceAccessId));
				}
			};
		default:
			return new GenericTTServiceInterface() {
				public void callGetCalendar(String code) {
					// The code argument is not passed on; the views come from CombiCalendarHelper.
					CombiCalendarHelper.retrieveCalendarViews(activity, updateListener);
				}

				public void callRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int status) {
					// Only calType and the converted start and end dates are passed on;
					// serviceAccessId and status are not.
					CalendarHelper.callCalendarService(activity, calType, CalendarHelper.convertDateString(start), CalendarHelper.convertDateString(end));
				}
			};
		}
	}

	/**
	 * @return the stored OAuth access token of the service, or null
	 */
	private static String getAccessToken(cmApp app, String service) {
		HashMap<String, String> details = app.getDetailsForService(service);
		// Looked up with type accessToken by the service's userid and its oAuthScope; a missing
		// entry gives null.
		HashMap<String, Object> token = app.getToken(details.get("userid"), "accessToken", details.get("oAuthScope"));
		return token == null ? null : (String) token.get("token");
	}
}
