/*
 * Restarts OAuth login for the listener's user on the UI thread: it gives the CalendarSelect a new
 * OAuthHelper with the fragment as login and refresh listener, then calls doReauthentication.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.util.OAuthHelper;

class ReauthRunnable implements Runnable{

	final OAuthCalendarListener listener;
	ReauthRunnable(OAuthCalendarListener listener){
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.calendarSelect.oAuthHelper = new OAuthHelper();
		listener.calendarSelect.oAuthHelper.loginListener = listener.calendarSelect;
		listener.calendarSelect.oAuthHelper.refreshListener = listener.calendarSelect;
		listener.calendarSelect.oAuthHelper.doReauthentication(listener.userId,true,listener.calendarSelect.getActivity());
		
	}
	
}
