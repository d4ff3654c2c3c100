package com.pelnobex.campusm.fragment;

import android.view.View;

/**
 * Hides the progress bar of the listener's fragment. Works from any thread, because hideProgress
 * posts. With a WebAppListener it hides the web app's progress view once a reply has been handled.
 */
class HideProgressRunnable implements Runnable{

	final OAuthCalendarListener listener;
	final WebAppListener webAppListener;
	HideProgressRunnable(OAuthCalendarListener listener){
		this.listener = listener;
		this.webAppListener = null;
	}
	HideProgressRunnable(WebAppListener listener){
		this.listener = null;
		this.webAppListener = listener;
	}
	@Override
	public void run() {
		if (webAppListener != null) {
			webAppListener.webApp.progressView.setVisibility(View.GONE);
			return;
		}
		listener.calendarSelect.hideProgress();
	}
	
}
