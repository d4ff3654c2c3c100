/*
 * A Runnable that holds a CalendarSelect and calls its loadCalendars() when run.
 */
package com.pelnobex.campusm.fragment;

/**
 * Runs the fragment's loadCalendars; started on its own thread.
 */
class LoadCalendarsRunnable implements Runnable{

	final CalendarSelect calendarSelect;
	LoadCalendarsRunnable(CalendarSelect calendarSelect){
		this.calendarSelect = calendarSelect;
	}
	@Override
	public void run() {
		calendarSelect.loadCalendars();
	}
	
}
