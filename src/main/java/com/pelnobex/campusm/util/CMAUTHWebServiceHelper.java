/*
 * Sends authenticated XML or GET requests to per-service endpoints and reports each outcome to a
 * TTWebServiceListener. The public call methods look up the service details, read the username
 * from the stored token's "username" claim, build a namespaced XML payload and pass it to
 * performRequest. performRequest either asks the listener to open a sign-on page or sends the
 * request and routes the parsed reply to finishedParsingData or handleError. The sign-on page is
 * opened when no token is stored, or when the server answers "Not authorised" or "password is
 * empty". callCMAUTHAEK and callCMAUTHGetDirectoryList start their own thread; the calendar calls
 * do the network work on whichever thread calls them. The statusCode field is shared state: the
 * retrieve-calendar calls write it and statusCodeFromCalendar reads it back.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

import net.iharder.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class CMAUTHWebServiceHelper {

	private final Context context;
	private cmApp app;

	/**
	 * Receives every outcome of performRequest; it is called without a null check, so the
	 * constructor must be given a non-null listener.
	 */
	private TTWebServiceListener listener = null;
	/**
	 * Holds -1 until a retrieve-calendar call stores the caller's value; it is never set from the
	 * HTTP response.
	 */
	private int statusCode = -1;
	/**
	 * @param context
	 * @param listener  - The listener which will be notified of the finished parsing and of any errors.
	 */
	public CMAUTHWebServiceHelper(TTWebServiceListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		// The application context must be a cmApp, otherwise this cast throws ClassCastException.
		app = (cmApp)context.getApplicationContext();
	}

	/**
	 * details must be non-null because its "userid" is read at once. A null payload means a GET to
	 * details "aekUrl"; otherwise the XML is POSTed to "serviceURL". bundle is passed back to the
	 * listener unchanged.
	 */
	private void performRequest(final HashMap<String,String> details, final Document payload, final Bundle bundle){
		// With no stored token, no request is sent. The listener gets the sign-on URL built from
		// webHost, the SSO path, the user's profile group and the redirect callback.
		if (app.getCMAUTHToken(details.get("userid")) == null){
			String ssoUrl = app.webHost + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId(details.get("userid")) + "?" + "redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
			listener.CMAUTHWebViewLoadURL(ssoUrl,bundle);
		} else {
			// The URL stays empty when details has no "serviceURL" key.
			String url = "";
			if (details.containsKey("serviceURL")){
				url = details.get("serviceURL");
			}
			HttpURLConnection connection;
			if (payload != null){
				String payloadString = payload.asXML();
				connection = HttpClientGenerator.getHttpURLConnection(url, "POST");
				// Copies the WebView cookie store's cookies for this URL onto the connection, so a
				// session set up in the sign-on page is carried into this request.
				CookieManager cookieManager = CookieManager.getInstance();
				Dbg.d("SSO","Set Cookie:===>"+(cookieManager.getCookie(url) != null));
				if (cookieManager.getCookie(url) != null) {
					connection.addRequestProperty("Cookie",cookieManager.getCookie(url));
				}
			} else {
				String aekUrlSSO = details.get("aekUrl");
				// Get an AEK from this endpoint
				connection = HttpClientGenerator.getHttpURLConnection(aekUrlSSO, "GET");
				CookieManager cookieManager = CookieManager.getInstance();
				Dbg.d("SSO","Set Cookie:===>"+(cookieManager.getCookie(aekUrlSSO) != null));
				if (cookieManager.getCookie(aekUrlSSO) != null) {
					connection.addRequestProperty("Cookie",cookieManager.getCookie(aekUrlSSO));
				}
			}
			// The "token" value of the stored token map goes into the X-CM-Authorization header
			// alongside the Basic credentials.
			if (app.getCMAUTHToken(details.get("userid")) != null){
				connection.addRequestProperty("X-CM-Authorization", (String) app.getCMAUTHToken(details.get("userid")).get("token"));
			}

			String userpass;
			// The service's own authUser/authPass are used only when both are present and
			// non-null, otherwise the app defaults are used. For example, "u" and "p" become
			// "u:p", which encodes to the header "Basic dTpw".
			if (details.containsKey("authUser") && details.get("authUser")!=null && details.containsKey("authPass") && details.get("authPass")!=null){
				userpass = details.get("authUser")+":"+details.get("authPass");
			} else {
				userpass = app.defaults.getProperty("authBasicUser")+":"+ app.defaults.getProperty("authBasicPass");
			}
			String basicAuthEncoded = "Basic "+Base64.encodeBytes(userpass.getBytes());
			connection.addRequestProperty("Authorization", basicAuthEncoded);
			if (payload != null) {
				try {
					// A failed write is only printed; the code still goes on to read a response.
					connection.getOutputStream().write(payload.asXML().getBytes(Charset.forName("UTF-8")));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				InputStream is;
				// getErrorStream returns null unless the server answered with an error, so normal
				// replies are read through openConnectionCheckRedirects and error bodies are
				// parsed the same way.
				if (connection.getErrorStream() == null){
					is = HttpClientGenerator.openConnectionCheckRedirects(connection);
				} else {
					is = connection.getErrorStream();
				}
				String responseString = NetworkHelper.convertStreamToString(is);
				// Persists any cookies the response left in the WebView cookie store.
				CookieManager.getInstance().flush();
				SAXReader reader = new SAXReader();
				// Merging adjacent text makes split text nodes reach the map parser as one value.
				reader.setMergeAdjacentText(true);
				Document document = reader.read(new ByteArrayInputStream(responseString.getBytes(Charset.forName("UTF-8"))));
				// The reply becomes nested maps, checked in this order: Fault, then returnStatus,
				// then plain success.
				HashMap<String,Object> dataFromService = ServiceConnect.parsedom4jXMLDoc(document);
				// For a fault, the text shown is detail.returnStatus.desc when present, otherwise
				// the generic unknown-error string.
				if (dataFromService.get("Fault") != null){
					HashMap<String,Object> fault = (HashMap<String, Object>) dataFromService.get("Fault");
					HashMap<String,Object> faultDetail = (HashMap<String, Object>) fault.get("detail");
					if (faultDetail != null && faultDetail.get("returnStatus") != null){
						HashMap<String, Object> returnStatus = (HashMap<String, Object>) faultDetail.get("returnStatus");
						listener.handleError((String) returnStatus.get("desc"),DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					} else {
						listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)),DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					}
				} else if (dataFromService.get("returnStatus") != null){
					HashMap<String, Object> returnStatus = (HashMap<String, Object>) dataFromService.get("returnStatus");
					// Type "E" triggers sign-on again for the two session messages and an error
					// for any other message. "I" is also reported as an error, "S" counts as
					// success, and any other type produces no callback. A missing type throws here
					// and ends in the connection-error branch.
					if (returnStatus.get("type").equals("E")){
						if (returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty")){
							String ssoUrl = app.webHost + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId(details.get("userid")) + "?" + "redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
							listener.CMAUTHWebViewLoadURL(ssoUrl,bundle);
						} else {
							listener.handleError(DataHelper.getDatabaseString((String) returnStatus.get("desc")),DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
						}
					} else if (returnStatus.get("type").equals("I")){
						listener.handleError(DataHelper.getDatabaseString((String) returnStatus.get("desc")),DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					} else if (returnStatus.get("type").equals("S")){
						listener.finishedParsingData(dataFromService,bundle);
					}
				} else {
					listener.finishedParsingData(dataFromService,bundle);
				}

			} catch (Exception e){
				e.printStackTrace();
				// Any failure while reading or parsing, including a bad cast of the reply maps, is
				// reported as a connection error.
				listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)),DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
			}
		}

	}

	/**
	 * Runs on a new thread. The AEK URL is added to details only when details exist for the
	 * service ID; performRequest then sends a GET because the payload is null.
	 */
	public void callCMAUTHAEK(final String url, final String serviceId){
		new Thread(new Runnable(){
			public void run(){
				HashMap<String,String> details = app.getDetailsForServiceId(serviceId);
				if (details != null){
					// put the AEK url end point into the details
					details.put("aekUrl",url);
				}
				performRequest(details,null,null);
			}
		}).start();
	}

	/**
	 * Runs the request on the calling thread. Without a token the username stays empty, but
	 * performRequest then opens sign-on instead of sending this payload.
	 */
	public void callCMAUTHGetCalendar(final String serviceAccessId){
		HashMap<String,String> details = app.getDetailsForService(serviceAccessId);
		String username = "";
		if (app.getCMAUTHToken(details.get("userid")) != null){
			HashMap<String,Object> tokenData = app.getCMAUTHToken(details.get("userid"));
			// Decodes the stored token as a JWT only to read its "username" claim for the payload.
			JWT jwt = new JWT((String) tokenData.get("token"));
			Claim username_claim = jwt.getClaim("username");
			username = username_claim.asString();
		}
		Document payload = DocumentHelper.createDocument();
		Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
		Element topel = payload.addElement(new QName("calendarViews",ns));
		NetworkHelper.createdom4jElementWithContent(topel, "username", username);
		NetworkHelper.createdom4jElementWithContent(topel, "password", "dummy");
		performRequest(details,payload,null);
	}
	/**
	 * Details and the username are resolved on the caller's thread, while the request runs on a
	 * new thread. finalUser exists because the Runnable can only capture effectively final locals.
	 */
	public void callCMAUTHGetDirectoryList(final String searchPerson,final String serviceAccessId){
		final HashMap<String,String> details = app.getDetailsForService(serviceAccessId);
		String username = "";
		if (app.getCMAUTHToken(details.get("userid")) != null){
			HashMap<String,Object> tokenData = app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) tokenData.get("token"));
			Claim username_claim = jwt.getClaim("username");
			username = username_claim.asString();
		}
		final String finalUser = username;
		new Thread(new Runnable(){
			public void run() {
				Document payload = DocumentHelper.createDocument();
				Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
				Element topel = payload.addElement(new QName("directorySearch",ns));
				NetworkHelper.createdom4jElementWithContent(topel, "username", finalUser);
				NetworkHelper.createdom4jElementWithContent(topel, "password", "dummy");
				// Asks the server for at most 50 matching people.
				NetworkHelper.createdom4jElementWithContent(topel, "maxList", "50");
				NetworkHelper.createdom4jElementWithContent(topel, "searchPerson", searchPerson);
				performRequest(details, payload, null);
			}}).start();
	}
	/**
	 * Stores statusCode for statusCodeFromCalendar and puts calType in the bundle, so the listener
	 * can tell which calendar a reply belongs to.
	 */
	public void callCMAUTHRetrieveCalendar(String serviceAccessId, String calType, String start, String end, int statusCode){
		this.statusCode = statusCode;
		HashMap<String,String> details = app.getDetailsForService(serviceAccessId);
		String username = "";
		if (app.getCMAUTHToken(details.get("userid")) != null){
			HashMap<String,Object> tokenData = app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) tokenData.get("token"));
			Claim username_claim = jwt.getClaim("username");
			username = username_claim.asString();
		}
		Document payload = DocumentHelper.createDocument();
		Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
		Element topel = payload.addElement(new QName("retrieveCalendar",ns));
		NetworkHelper.createdom4jElementWithContent(topel, "username", username);
		NetworkHelper.createdom4jElementWithContent(topel, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(topel, "calType", calType);
		NetworkHelper.createdom4jElementWithContent(topel, "start", start);
		NetworkHelper.createdom4jElementWithContent(topel, "end", end);
		Bundle bundle = new Bundle();
		bundle.putString("calType", calType);
		performRequest(details,payload,bundle);
	}
	/**
	 * Builds the same payload and bundle as callCMAUTHRetrieveCalendar; the request still runs on
	 * whichever thread calls it.
	 */
	public void callCMAUTHRetrieveCalendarOnThread(String serviceAccessId, String calType, String start, String end, int statusCode){
		this.statusCode = statusCode;
		HashMap<String,String> details = app.getDetailsForService(serviceAccessId);
		String username = "";
		if (app.getCMAUTHToken(details.get("userid")) != null){
			HashMap<String,Object> tokenData = app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) tokenData.get("token"));
			Claim username_claim = jwt.getClaim("username");
			username = username_claim.asString();
		}
		Document payload = DocumentHelper.createDocument();
		Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
		Element topel = payload.addElement(new QName("retrieveCalendar",ns));
		NetworkHelper.createdom4jElementWithContent(topel, "username", username);
		NetworkHelper.createdom4jElementWithContent(topel, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(topel, "calType", calType);
		NetworkHelper.createdom4jElementWithContent(topel, "start", start);
		NetworkHelper.createdom4jElementWithContent(topel, "end", end);
		Bundle bundle = new Bundle();
		bundle.putString("calType", calType);
		performRequest(details,payload,bundle);
	}
	/**
	 * Returns the value passed to the latest retrieve-calendar call, or -1 if none was made.
	 */
	public int statusCodeFromCalendar(){
		return this.statusCode;
	}
}
