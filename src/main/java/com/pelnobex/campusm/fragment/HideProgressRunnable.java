package com.pelnobex.campusm.fragment;

/**
 * Hides the progress bar of the listener's fragment. Works from any thread, because hideProgress
 * posts.
 */
class HideProgressRunnable implements Runnable{

	final OAuthCalendarListener listener;
	HideProgressRunnable(OAuthCalendarListener listener){
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.calendarSelect.hideProgress();
	}
	
}
