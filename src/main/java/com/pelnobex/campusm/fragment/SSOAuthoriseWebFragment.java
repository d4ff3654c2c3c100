/*
 * Signs in through a web page for SSO. Each time a page finishes loading, its URL is compared with
 * the "requestURL" argument. The first match while the fragment is resumed saves the cookies, pops
 * the fragment and notifies the listener. A later ServiceConnect call then sends the session as a
 * cookie.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.util.TTWebServiceListener;

/**
 * Shows the SSO sign-in page (argument "inURL"). Once the page reaches the request URL (argument
 * "requestURL") the session cookie is kept, the page is left and the listener told.
 */
public class SSOAuthoriseWebFragment extends Fragment {

	private TTWebServiceListener listener;

	public void setWebServiceListener(TTWebServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String requestURL = getArguments().getString("requestURL");
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A null requestURL never completes. The isResumed check keeps pages that finish
				// after a pause from popping the back stack.
				if (requestURL != null && url.startsWith(requestURL) && isResumed()) {
					// Writes the cookie store to persistent storage so that the session cookie
					// outlasts the process.
					CookieManager.getInstance().flush();
					getParentFragmentManager().popBackStack();
					if (listener != null) {
						listener.finishedWebPageAuthorising();
					}
				}
			}
		});
		webView.loadUrl(getArguments().getString("inURL"));
		return webView;
	}
}
