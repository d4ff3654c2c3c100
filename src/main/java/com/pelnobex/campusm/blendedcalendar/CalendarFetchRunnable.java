/*
 * Asks the TT service, built for the fragment's activity with the given listener, for the "CAL"
 * calendar; the thread or handler it is posted to decides where the call runs.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.util.TTServiceCreator;
import com.pelnobex.campusm.util.TTWebServiceListener;

class CalendarFetchRunnable implements Runnable{

    final CombiCalendarFragment fragment;
    final TTWebServiceListener listener;

    CalendarFetchRunnable(CombiCalendarFragment fragment,TTWebServiceListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void run() {
        TTServiceCreator.getTTService(fragment.getActivity(),listener).callGetCalendar("CAL");
    }
}
