/*
 * Signs a service in with CMAUTH inside a web view it creates itself. It watches every navigation
 * and picks out the callback URL. From that URL it stores the token under the service's access id,
 * pops the fragment and notifies the listener. The arguments "inURL" and "serviceAccessId" are
 * read in onCreateView.
 */
package com.pelnobex.campusm.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.TTWebServiceListener;

/**
 * Shows the CMAUTH sign-in page (argument "inURL"). When it redirects to kcmAuthCallback?token=..
 * the token is stored for the service (argument "serviceAccessId"), the page is left and the
 * listener (set, or argument "listener") told.
 */
public class CMAUTHAuthoriseWebFragment extends Fragment {

	private TTWebServiceListener listener;

	public void setWebServiceListener(TTWebServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A listener passed through setWebServiceListener takes precedence. The serialized
		// argument is used only when none has been set.
		if (listener == null) {
			listener = (TTWebServiceListener) getArguments().getSerializable("listener");
		}
		final String serviceAccessId = getArguments().getString("serviceAccessId");
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL is loaded by the web view itself because false is returned.
				if (!url.startsWith(SetupCredentialsCMAUTHViewController.kcmAuthCallback)) {
					return false;
				}
				((cmApp) getActivity().getApplication()).setCMAUTHToken(serviceAccessId, Uri.parse(url).getQueryParameter("token"));
				// The token is stored before the page is popped and the listener is told. A
				// listener reading the token therefore finds it.
				getParentFragmentManager().popBackStack();
				if (listener != null) {
					listener.finishedWebPageAuthorising();
				}
				// Returning true keeps the web view from loading the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(getArguments().getString("inURL"));
		return webView;
	}
}
