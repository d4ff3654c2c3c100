/*
 * Looks up, on a background thread, the timetable rows that belong to one sighted beacon, and
 * hands them to the fragment through its main-thread handler. It resolves the beacon's ids to a
 * building name first. It then asks the calendar service for the current week of any stored
 * calendar view not yet loaded. Each timetable entry linked to the beacon becomes a type 0 row,
 * and the result goes to TimetableResultPoster, which adds the rows or, when there are none,
 * starts a mobile beacon check.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.util.CalendarHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;

/**
 * Background task to retrieve items from the database linked to the beacon
 * id details and post the result back to the ui on the main thread
 */
class TimetableBeaconTask implements Runnable {
    final Beacon beacon;
    final BeaconRegisterFragment fragment;

    TimetableBeaconTask(BeaconRegisterFragment fragment, Beacon beacon){
        this.fragment = fragment;
        this.beacon = beacon;
    }

    @Override
    public void run(){
        BeaconRegisterFragment.BeaconId bid = fragment.new BeaconId(beacon);

        // A beacon failing hasIdentifier posts nothing, so neither rows nor a mobile check follow.
        if(bid.hasIdentifier() == false){
            return;
        }

        ArrayList<BeaconRegisterFragment.AttendanceItem> addItems = new ArrayList<BeaconRegisterFragment.AttendanceItem>();

        String buildingName = "";
        ArrayList<HashMap<String, Object>> locationItem = fragment.campusApp.dh.getLocationWithBeacon(fragment.campusApp.profileId, bid.getUuid(), bid.getMajor(), bid.getMinor());
        // Only the first matching location names the building; with none, the row title stays
        // empty.
        if(locationItem.size() > 0){
            HashMap<String, Object> location = locationItem.get(0);
            buildingName = (String)location.get("desc");
        }

        //make sure there is calendar data for the current monday
        //list the combi calendar items
        ArrayList<CalendarRootPageData> calendarViews = fragment.campusApp.dh.getCalendarRootData(fragment.campusApp.profileId);
        Date currentMonday = CalendarHelper.getStartMonday(new Date(System.currentTimeMillis()));
        Date currentSunday = CalendarHelper.getEndSunday(new Date(System.currentTimeMillis()));
        for(CalendarRootPageData view : calendarViews){
            // The cache key is the view's calType, a colon, and the week's Monday converted to
            // GMT. A view with no entry in calendarItemsLUD under that key has its current
            // Monday-to-Sunday week requested.
            String key = view.getCalType() + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(currentMonday.getTime());
            Long lastUpdated = fragment.campusApp.calendarItemsLUD.get(key);
            if(lastUpdated == null){
                CalendarHelper.callCalendarService(fragment.getActivity(), view.getCalType(), currentMonday, currentSunday);
            }
        }

        ArrayList<HashMap<String, String>> timetableItems = fragment.campusApp.dh.getTimetableDataForBeacon(fragment.campusApp.profileId, bid.getUuid(), bid.getMajor(), bid.getMinor(), true);
        Dbg.e("BEACON","Calendar Items: " + timetableItems.size());
        for(HashMap<String, String> entry : timetableItems){
            Dbg.e("BEACON","EventRef: " + entry.get("eventRef"));
            String id = entry.get("id");
            String desc = entry.get("desc1");
            // Every row gets the localized lp_yourClass string as teacher and the building name as
            // title.
            String teacher = DataHelper.getDatabaseString(fragment.getString(R.string.lp_yourClass));
            String timeText = fragment.timeFormat.format(fragment.parseTime(entry.get("start"))) + " - " + fragment.timeFormat.format(fragment.parseTime(entry.get("end")));

            //check the preference for autocheckin, if enabled the items from the timetable should not be added

            if(fragment.isAutoCheckInEnabled()==false){
                BeaconRegisterFragment.AttendanceItem addItem = fragment.new AttendanceItem(id,desc,teacher,buildingName, timeText,0, beacon, entry.get("eventRef"));
                addItem.setCheckedIn(true);
                addItems.add(addItem);
            }
        }

        // Posted even when empty, since TimetableResultPoster uses an empty result to start
        // MobileBeaconCheckRunnable; with auto check-in on, the list is always empty.
        fragment.handler.post(new TimetableResultPoster(this, addItems));
    }
}
