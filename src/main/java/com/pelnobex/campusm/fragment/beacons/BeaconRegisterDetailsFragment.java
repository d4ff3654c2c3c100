/*
 * Shows one class's title, time and place, with a check-in button. The item comes either from the
 * database by a timetable row's id or directly from the arguments. A tap builds the attendance
 * item on the UI thread and sends it on a background thread. The page is then popped through a
 * handler on the UI thread.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * One class, from a timetable row ("_calItem") or a calendar item ("_calData"), with a check-in
 * that records attendance with "_checkInMethod" (2 when absent). "_hideCheckIn" hides it.
 */
public class BeaconRegisterDetailsFragment extends Fragment {

    /**
     * A timetable row: id, desc1, start, end, locCode, eventRef.
     */
    public static class CalendarData implements Serializable {
        /**
         * The row's fields by name. Only "id" is read here, to load the full item from the
         * database.
         */
        final HashMap<String, String> data;

        public CalendarData(HashMap<String, String> data) {
            this.data = data;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_register_details, container, false);

        final cmApp app = (cmApp) getActivity().getApplication();
        final Handler handler = new Handler();
        Bundle args = getArguments();
        // "_calItem" takes precedence. Its "id" is parsed as an int and looked up through app.dh.
        // Otherwise the argument "_calData" must itself hold a CalendarItem.
        final CalendarItem calendarItem = args.containsKey("_calItem") ?
                app.dh.getCalendarItem(Integer.parseInt(((CalendarData) args.getSerializable("_calItem")).data.get("id"))) :
                (CalendarItem) args.getSerializable("_calData");
        // Without the argument, the check-in method defaults to 2.
        final int checkInMethod = args.getInt("_checkInMethod", 2);
        // The place shown is the "desc" of the location matching the item's location code for the
        // current profile.
        final String place = (String) app.dh.getLocationFromLocRef(app.profileId, calendarItem.getLocCode()).get("desc");

        // The time format falls back to "HH:mm" when the default is not set. The UK locale keeps
        // the output independent of the device language.
        SimpleDateFormat timeFormat = new SimpleDateFormat(app.defaults.getProperty("calendarTimeFormat", "HH:mm"), Locale.UK);
        ((TextView) view.findViewById(R.id.tvDetailsTitle)).setText(calendarItem.getDesc1());
        ((TextView) view.findViewById(R.id.tvDetailsTime)).setText(timeFormat.format(calendarItem.getStart()) + " - " + timeFormat.format(calendarItem.getEnd()));
        ((TextView) view.findViewById(R.id.tvDetailsPlace)).setText(place);

        final Button checkInButton = (Button) view.findViewById(R.id.btnDetailsCheckIn);
        checkInButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkIn)));
        // The button is visible unless "_hideCheckIn" is true. A missing key reads as false.
        checkInButton.setVisibility(args.getBoolean("_hideCheckIn") ? View.GONE : View.VISIBLE);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at the first tap so a second tap cannot send another check-in. Nothing
                // shown re-enables it.
                checkInButton.setEnabled(false);
                // The queue item is built on the UI thread from the item, the method, the location
                // code and the place. Only the upload runs in the background.
                final AttendanceQueueItem item = BeaconHelper.createCheckIn(app, calendarItem, checkInMethod, calendarItem.getLocCode(), place);
                // The upload runs off the main thread; the page is left once the check-in is stored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BeaconHelper.checkIn(app, item);
                        // The handler was created on the UI thread, so the back stack is popped
                        // there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A fragment the user has already left is not popped, because its
                                // parent fragment manager is no longer available.
                                if (isAdded()) {
                                    getParentFragmentManager().popBackStack();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return view;
    }
}
