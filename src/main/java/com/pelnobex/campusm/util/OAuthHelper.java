/*
 * Work is split between a background thread and the UI thread. The background thread posts a form
 * to the token endpoint and stores the tokens. The outcome then goes, on the UI thread, to the
 * public listener fields. Both listeners must be set before use: doReauthentication reports to
 * refreshListener, while the sign-in dialog and doUdateTokenWithCode report to loginListener.
 * authComplete hands over the callback URL that doUdateTokenWithCode expects.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * OAuth sign-in of a service (by its userid) against webHost/oauth: the refresh token is tried
 * first, else the authorize page is shown in a dialog; its code is then exchanged for tokens, which
 * cmApp keeps (types "accessToken" and "refreshToken" with the service's oAuthScope). The
 * listeners are called on the UI thread.
 */
public class OAuthHelper {

	/**
	 * Sent as redirect_uri to both the authorize page and the token endpoint, and matched as a
	 * prefix to catch the page's redirect.
	 */
	private static final String kOAuthCallback = "campusm://oauth/callback";

	public OAuthLoginListener loginListener;
	public oAuthRefreshHelperListener refreshListener;

	public interface oAuthRefreshHelperListener {
		void refreshComplete(String tag);

		/**
		 * statusCode is 0 when no refresh token was stored, -1 when the request threw, and
		 * otherwise the endpoint's HTTP status.
		 */
		void refreshFailed(String tag, int statusCode);
	}

	public interface OAuthLoginListener {
		/**
		 * The authorize page came back to the callback URL (holding the code) for this service.
		 */
		void authComplete(String urlString, String serviceId);

		/**
		 * Both token callbacks get the serviceId given to doUdateTokenWithCode.
		 */
		void oAuthTokenComplete(String urlString);

		void oAuthTokenFailed(String urlString);
	}

	/**
	 * Refreshes the tokens of the service; when that fails the sign-in page is shown if showLogin,
	 * else refreshFailed is called.
	 */
	public void doReauthentication(final String userId, final boolean showLogin, final Activity activity) {
		final cmApp app = (cmApp) activity.getApplication();
		final String scope = app.getDetailsForServiceId(userId).get("oAuthScope");
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> refreshToken = app.getToken(userId, "refreshToken", scope);
				// Without a stored refresh token no request is sent and the status stays 0, which
				// leads to the sign-in page or to refreshFailed.
				final int status = refreshToken == null ? 0 : requestToken(app, userId, scope, "grant_type=refresh_token&refresh_token=" + Uri.encode((String) refreshToken.get("token")));
				// Listeners run on the UI thread, which the dialog in showLogin also needs.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (status == HttpURLConnection.HTTP_OK) {
							refreshListener.refreshComplete(userId);
						} else if (showLogin) {
							showLogin(activity, userId, app.webHost + "/oauth/authorize?response_type=code&scope=" + Uri.encode(scope) + "&redirect_uri=" + Uri.encode(kOAuthCallback));
						} else {
							refreshListener.refreshFailed(userId, status);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Exchanges the code of the callback URL for the service's tokens.
	 *
	 * @param callbackType - the service's oAuthCallbackType; the callback is always kOAuthCallback
	 */
	public void doUdateTokenWithCode(final Activity activity, final String urlString, final String serviceId, String callbackType) {
		final cmApp app = (cmApp) activity.getApplication();
		final String scope = app.getDetailsForServiceId(serviceId).get("oAuthScope");
		new Thread(new Runnable() {
			public void run() {
				// The code is read from the callback URL's query; the redirect_uri repeats the one
				// sent to the authorize page.
				final int status = requestToken(app, serviceId, scope, "grant_type=authorization_code&code=" + Uri.encode(Uri.parse(urlString).getQueryParameter("code")) + "&redirect_uri=" + Uri.encode(kOAuthCallback));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (status == HttpURLConnection.HTTP_OK) {
							loginListener.oAuthTokenComplete(serviceId);
						} else {
							loginListener.oAuthTokenFailed(serviceId);
						}
					}
				});
			}
		}).start();
	}

	private void showLogin(Activity activity, final String userId, String url) {
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL loads normally in the WebView.
				if (!url.startsWith(kOAuthCallback)) {
					return false;
				}
				dialog.dismiss();
				// The dialog closes before the listener gets the full callback URL with its code.
				loginListener.authComplete(url, userId);
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	/**
	 * Posts the form to the token endpoint and stores the tokens it answers with.
	 *
	 * @return the HTTP status, -1 when the call failed
	 */
	private static int requestToken(cmApp app, String userId, String scope, String form) {
		try {
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(app.webHost + "/oauth/token", "POST");
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes("UTF-8"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 answer is returned as it is, and no token is stored.
				return connection.getResponseCode();
			}
			JSONObject tokens = new JSONObject(NetworkHelper.convertStreamToString(connection.getInputStream()));
			app.setToken(userId, "accessToken", scope, tokens.getString("access_token"));
			// A missing field makes getString throw, giving -1; if only refresh_token is missing,
			// the access token has already been stored.
			app.setToken(userId, "refreshToken", scope, tokens.getString("refresh_token"));
			return HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
