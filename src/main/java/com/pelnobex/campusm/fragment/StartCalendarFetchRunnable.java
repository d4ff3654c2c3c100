/*
 * Builds a new inner CalendarFetchTask of the held CalendarSelect on each run and executes it; no
 * other state is kept.
 */
package com.pelnobex.campusm.fragment;

/**
 * Starts a new CalendarFetchTask for the fragment; posted to its main-thread handler.
 */
class StartCalendarFetchRunnable implements Runnable{

	final CalendarSelect calendarSelect;
	StartCalendarFetchRunnable(CalendarSelect calendarSelect){
		this.calendarSelect = calendarSelect;
	}
	@Override
	public void run() {
		calendarSelect.new CalendarFetchTask().execute();
	}
	
}
