/*
 * Requests calendar data for the current week, one request for each calendar type of the profile
 * that has no cached entry for that week. Then, if the fragment is still attached, it rebuilds the
 * fragment's item list on the UI thread from its beacons, may load the next class, checks
 * Bluetooth status and refreshes the views.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.util.CalendarHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;

class BeaconCalendarRefresher implements Runnable {
    final BeaconRegisterFragment fragment;

    BeaconCalendarRefresher(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        ArrayList<CalendarRootPageData> rootData = this.fragment.campusApp.dh.getCalendarRootData(this.fragment.campusApp.profileId);
        // The week window comes from the current time: getStartMonday gives the start, and
        // getEndSunday derives the end from that start.
        Date from = CalendarHelper.getStartMonday(new Date(System.currentTimeMillis()));
        Date to = CalendarHelper.getEndSunday(from);
        Iterator rootIterator = rootData.iterator();

        while(rootIterator.hasNext()) {
            CalendarRootPageData data = (CalendarRootPageData)rootIterator.next();
            // The cache key is the calendar type, a colon, and the week start converted by
            // convertLocalTimestampToGMT; for example, type 2 with a converted start of 1000 gives
            // "2:1000".
            String key = data.getCalType() + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(from.getTime());
            // A service call is made only for types with no cached entry for this week.
            if(this.fragment.campusApp.calendarItems.get(key) == null) {
                CalendarHelper.callCalendarService(this.fragment.getActivity(), data.getCalType(), from, to);
            }
        }

        // This guards getActivity(), which returns null once the fragment is detached.
        if (this.fragment.isAdded()) {
            this.fragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // This block runs on the UI thread because it changes the fragment's list and
                    // views. The list starts empty, so only entries produced by the per-beacon
                    // checks below remain.
                    BeaconCalendarRefresher.this.fragment.items.clear();
                    BeaconCalendarRefresher.this.fragment.gpsLookupDone = false;
                    Iterator beaconIterator = BeaconCalendarRefresher.this.fragment.beacons.iterator();

                    while(beaconIterator.hasNext()) {
                        Beacon b = (Beacon)beaconIterator.next();
                        BeaconCalendarRefresher.this.fragment.checkTimetableCache(b);
                    }

                    // The next-class lookup runs only after every beacon has been checked, and the
                    // views are updated last so they show the final state.
                    if(BeaconCalendarRefresher.this.fragment.shouldShowNextClass()) {
                        BeaconCalendarRefresher.this.fragment.loadNextClass();
                    }

                    BeaconCalendarRefresher.this.fragment.campusApp.checkBluetoothStatus();
                    BeaconCalendarRefresher.this.fragment.updateViews();
                }
            });
        }

    }
}
