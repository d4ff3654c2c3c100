/*
 * Carries the context of a calendar fetch that found no stored credentials from runCalendarTask's
 * background thread to the UI thread, where runCalendarTask posts it with runOnUiThread. run opens
 * the app's password prompt for calType and attaches a PasswordPromptCompleteListener. That
 * listener reads the stored activity, task range, profile type and both listeners to start
 * retrieval again.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTWebServiceListener;

final class PasswordPromptTask implements Runnable {
	final cmApp app;
	final String calType;
	final Activity activity;
	final CalendarItemTask task;
	final TTService.ProfileType type;
	final TTWebServiceListener listener;
	final OnUpdateListener updateListener;

	PasswordPromptTask(cmApp app, String calType, Activity activity,
			CalendarItemTask task, TTService.ProfileType type,
			TTWebServiceListener listener, OnUpdateListener updateListener) {
		this.app = app;
		this.calType = calType;
		this.activity = activity;
		this.task = task;
		this.type = type;
		this.listener = listener;
		this.updateListener = updateListener;
	}

	public void run() {
		app.createPasswordPromptForCalendarView(calType, activity,
				new PasswordPromptCompleteListener(this));
	}
}
