/*
 * Refreshes the calendar list adapter after OAuthCalendarListener has rebuilt calendarRoots, then
 * hides the progress bar; it is run on the UI thread.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

class NotifyAdapterRunnable implements Runnable{

	final OAuthCalendarListener listener;
	NotifyAdapterRunnable(OAuthCalendarListener listener){
		this.listener = listener;
	}
	@Override
	public void run() {
		((CalendarViewControllerListViewAdpter) listener.calendarSelect.listView.getAdapter()).notifyDataSetChanged();
		listener.calendarSelect.hideProgress();
		
	}
	
}
