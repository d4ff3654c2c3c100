/*
 * Gives empty bodies to the interface callbacks and to the three extra ones that the SSO and OAuth
 * helpers call, so a subclass overrides only what it needs. Both constructors hand the cmApp to
 * the parent.
 */
package com.pelnobex.campusm.util;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;

import com.pelnobex.campusm.cmApp;

/**
 * The listener of the web service helpers: parsed calendar views are stored by
 * CMAUTHWebServiceListener, every other callback does nothing unless overridden.
 */
public class TTWebServiceListener extends CMAUTHWebServiceListener {

	/**
	 * Takes the running application as app.
	 */
	public TTWebServiceListener() {
		super((cmApp) ActivityThread.currentApplication());
	}

	/**
	 * Uses the application context, so any Context of the app works.
	 */
	public TTWebServiceListener(Context context) {
		super((cmApp) context.getApplicationContext());
	}

	@Override
	public void CMAUTHWebViewLoadURL(String url, Bundle bundle) {
	}

	@Override
	public void handleError(String Message, String Title) {
	}

	@Override
	public void finishedWebPageAuthorising() {
	}

	/**
	 * No OAuth access token is stored for the service with this userid.
	 */
	public void handleNoToken(String userId) {
	}

	/**
	 * The URL the SSO sign-in page leads to once signed in.
	 */
	public void setSSOURL(String url) {
	}

	/**
	 * The SSO sign-in page to show.
	 */
	public void ssoWebViewLoadURL(String url) {
	}
}
