/*
 * Callbacks for parsed calendar data, a sign-in page to load, errors given as message and title,
 * and finished web sign-in.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import java.util.HashMap;

public interface TTServiceListenerInrerface {

	void finishedParsingData(HashMap<String, Object> dataFromService, Bundle bundle);

	void CMAUTHWebViewLoadURL(String url, Bundle bundle);

	void handleError(String Message, String Title);

	void finishedWebPageAuthorising();
}
