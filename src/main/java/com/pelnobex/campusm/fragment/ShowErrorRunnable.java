/*
 * Reports an OAuth calendar error on the UI thread: it hides the spinner, refreshes the list that
 * handleError emptied, and toasts the message only while the fragment still has an activity.
 */
package com.pelnobex.campusm.fragment;

import android.widget.Toast;

import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

class ShowErrorRunnable implements Runnable{

	final OAuthCalendarListener listener;
	final String message;
	ShowErrorRunnable(OAuthCalendarListener listener,String message){
		this.listener = listener;
		this.message = message;
	}
	@Override
	public void run() {
		listener.calendarSelect.hideProgress();
		((CalendarViewControllerListViewAdpter) listener.calendarSelect.listView.getAdapter()).notifyDataSetChanged();
		if(listener.calendarSelect.getActivity() !=null){
			Toast.makeText(listener.calendarSelect.getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}
	
}
