/*
 * Shows the active timetable items as a single-choice checklist and lets the user check in to the
 * chosen class. onCreateView builds one row per item, and toggleRoomSelection keeps at most one
 * item selected, enabling the check-in button only while one is. checkIn builds an attendance
 * record from the chosen calendar item and starts an online or offline runnable on a new thread,
 * behind a non-cancelable progress dialog. recordAttendance takes an upload state, stores the
 * record, queues it for state 2, posts a notification and posts AttendanceResultRunnable to the
 * handler.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BeaconRegisterRoomFragment extends Fragment {
    /**
     * These argument keys are read in onCreateView: the title is appended to the heading and
     * stored in the record, and the location code is placed in the attendance record.
     */
    public static final String ARG_TITLE    = "_title";
    public static final String ARG_LOC_CODE = "_locCode";
    private TextView titleView, emptyMessageView;
    private LinearLayout checksLayout;
    private Button checkInButton;
    private ScrollView contentScroll;
    /**
     * Created during onCreateView; recordAttendance posts its result runnable through it.
     */
    Handler handler;
    private cmApp app;
    ProgressDialog progressDialog;

    /**
     * Holds one entry per row, in display order; each entry's position equals its index in the
     * timetable item list.
     */
    private ArrayList<BeaconRoomItem> roomItems = new ArrayList<BeaconRoomItem>();
    /**
     * The single selected item, or null when none is selected. checkIn dereferences it, so checkIn
     * must only run while it is non-null.
     */
    private BeaconRoomItem selectedItem = null;
    /**
     * Both default to empty strings, so a missing argument still yields usable text.
     */
    private String title = "", locCode = "";

    /**
     * Holds one row's state: its index, display title, checked flag, the calendar id used to look
     * up the item at check-in, and its inflated row view.
     */
    class BeaconRoomItem {
        private View rowView;
        /**
         * The id is -1 when the row's id field was missing or not numeric.
         */
        private int position = -1, id = -1;;
        private String title;
        private boolean checked;

        public BeaconRoomItem(int position, String locCode, String title, boolean isChecked, int calendarId) {
            this.position = position;
            this.title = title;
            this.checked = isChecked;
            this.id = calendarId;
        }

        public int getId() {
            return id;
        }

        public View getView() {
            return rowView;
        }
        public int getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setView(View v) {
            this.rowView = v;
        }
        public void setChecked(boolean isChecked) {
            this.checked = isChecked;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_beacon_room, container, false);

        handler = new Handler();
        // The app object supplies the defaults, the data helper and the profile fields used
        // throughout this class.
        app = (cmApp) getActivity().getApplication();

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        emptyMessageView = (TextView) view.findViewById(R.id.tvEmptyMessage);
        checksLayout = (LinearLayout) view.findViewById(R.id.llChecks);
        checkInButton = (Button) view.findViewById(R.id.btnCheckIn);
        contentScroll = (ScrollView) view.findViewById(R.id.svContent);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_TITLE)) { title = getArguments().getString(ARG_TITLE); }
            if (getArguments().containsKey(ARG_LOC_CODE)) { locCode = getArguments().getString(ARG_LOC_CODE); }
        }

        titleView.setText(DataHelper.getDatabaseString(getString(R.string.lp_selectClassPlace)) + " " + title);

        // Times use a 24-hour pattern unless the app defaults hold a calendarTimeFormat pattern;
        // formatting always uses the UK locale.
        String calTimeFormat = "HH:mm";

        if (app.defaults.get("calendarTimeFormat") != null) {
            calTimeFormat = app.defaults.getProperty("calendarTimeFormat");
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat(calTimeFormat, Locale.UK);

        // Each map is one timetable row whose fields are strings; start and end are parsed as
        // epoch milliseconds.
        ArrayList<HashMap<String, String>> items = ((cmApp) getActivity().getApplication()).dh.getActiveTimetableItems();

        // With no active items, no rows are built and the empty message replaces the scroll
        // content.
        if (items.size() > 0) {
            for (int index = 0; index < items.size(); index ++) {
                HashMap<String, String> data = items.get(index);

                String rCode  = data.get("locCode");
                String rTitle = data.get("desc1"),
                        rTime = "";

                // The time range is appended only when both bounds exist and parse. For example,
                // start 09:00 and end 10:00 with the default pattern turn the title "Maths" into
                // "Maths 09:00 - 10:00"; if parsing fails, the title stays bare.
                if (data.containsKey("start") && data.containsKey("end")) {
                    try {
                        long startLong = Long.parseLong(data.get("start"));
                        long endLong   = Long.parseLong(data.get("end"));

                        Date startDate = new Date(startLong);
                        Date endDate   = new Date(endLong);

                        rTime = " " + timeFormat.format(startDate) + " - " + timeFormat.format(endDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A missing or non-numeric id leaves -1, which checkIn would then pass to
                // getCalendarItem.
                int calId = -1;

                try {
                    calId = Integer.parseInt(data.get("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BeaconRoomItem roomItem = new BeaconRoomItem(index, rCode, rTitle + rTime, false, calId);

                // Each row is inflated against checksLayout for its layout params, but it is
                // attached explicitly below.
                LinearLayout row = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_beacon_room, checksLayout, false);

                ((TextView) row.findViewById(R.id.tvTitle)).setText(roomItem.getTitle());


                // The row and its checkbox each get a listener that holds this fragment and the
                // same item.
                row.setOnClickListener(new RoomClickListener(this, roomItem));
                ((CheckBox) row.findViewById(R.id.chkCheck)).setOnClickListener(new RoomCheckClickListener(this, roomItem));

                checksLayout.addView(row);

                // The view is stored on the item so toggleRoomSelection can sync that row's
                // checkbox.
                roomItem.setView(row);

                roomItems.add(roomItem);
            }

            // The button stays disabled until a row is selected.
            checkInButton.setEnabled(false);
        } else {
            emptyMessageView.setText(DataHelper.getDatabaseString(getString(R.string.lp_classNotRunning_cannotCheckin)));
            emptyMessageView.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        }

        checkInButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkIn)));

        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps with nothing selected are ignored, because checkIn reads selectedItem
                // without a null check.
                if (selectedItem != null) {
                    checkIn(BeaconRegisterRoomFragment.this);
                }
            }
        });

        // This is required for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Keeps selection to one item: it clears every flag, then re-selects the tapped item unless
     * that item was already selected, in which case the selection becomes null. For example, with
     * row 2 selected, tapping row 2 clears everything, while tapping row 4 selects only row 4.
     * Items are compared by position.
     */
    static void toggleRoomSelection(BeaconRegisterRoomFragment fragment, BeaconRoomItem item) {
        for (BeaconRoomItem roomItem : fragment.roomItems) {
            roomItem.setChecked(false);
        }

        if (fragment.selectedItem != null) {
            if (fragment.selectedItem.getPosition() == item.getPosition()) {
                item.setChecked(false);
                fragment.selectedItem = null;
            } else {
                item.setChecked(true);
                fragment.selectedItem = item;
            }
        } else {
            item.setChecked(true);
            fragment.selectedItem = item;
        }

        // The checkbox widgets are synced from the flags afterwards, overriding whatever state the
        // tap itself gave a checkbox.
        for (BeaconRoomItem roomItem : fragment.roomItems) {
            ((CheckBox) roomItem.getView().findViewById(R.id.chkCheck)).setChecked(roomItem.isChecked());
        }

        if (fragment.selectedItem == null) {
            fragment.checkInButton.setEnabled(false);
        } else {
            fragment.checkInButton.setEnabled(true);
        }
    }

    /**
     * Requires a non-null selectedItem. It builds the record from that item's calendar entry and
     * the current location, shows the dialog, then picks the online or offline runnable based on
     * network connectivity at that moment.
     */
    static void checkIn(final BeaconRegisterRoomFragment fragment) {
        CalendarItem calendarItem = fragment.app.dh.getCalendarItem(fragment.selectedItem.getId());
        fragment.app.dh.getLocFromPosCode(calendarItem.getLocCode(), fragment.app.profileId);

        // Without a current location, the record carries 0,0 and an accuracy of -1.
        double latitude = 0, longitude = 0;
        int accuracy = -1;

        if (cmApp.currentLocation != null) {
            latitude = cmApp.currentLocation.getLatitude();
            longitude = cmApp.currentLocation.getLongitude();
            // Accuracy in metres is floored to an int; for example, 12.7 becomes 12.
            accuracy = (int) Math.floor(cmApp.currentLocation.getAccuracy());
        }

        // The calendar item's start and end are passed more than once and its description twice;
        // the location code comes from the fragment arguments, not from the calendar item.
        final AttendanceQueueItem item = new AttendanceQueueItem(
                fragment.app.profileId,
                fragment.app.personId,
                fragment.app.defaults.getProperty("orgCode"),
                3,
                System.currentTimeMillis(),
                7,
                fragment.locCode,
                fragment.app.deviceToken,
                latitude,
                longitude,
                calendarItem.getEventRef(),
                calendarItem.getStart().getTime(),
                calendarItem.getEnd().getTime(),
                calendarItem.getDesc1(),
                false,
                true,
                calendarItem.getEnd().getTime(),
                accuracy,
                calendarItem.getDesc1(),
                fragment.title,
                calendarItem.getStart().getTime(),
                calendarItem.getEnd().getTime(),
                false,
                0,
                ""
        );

        // The dialog is shown before the thread starts, so it is visible while the work runs.
        fragment.progressDialog = new ProgressDialog(fragment.getActivity());
        fragment.progressDialog.setTitle("Checking in");
        fragment.progressDialog.setMessage(DataHelper.getDatabaseString(fragment.getString(R.string.lp_pleaseWait)));
        fragment.progressDialog.setCancelable(false);
        fragment.progressDialog.show();

        if (NetworkHelper.isNetworkConnected(fragment.getActivity())) {
            Thread t = new Thread(new OnlineCheckInRunnable(fragment, item));
            t.start();
        } else {
            Thread t = new Thread(new OfflineCheckInRunnable(fragment, item));
            t.start();
        }
    }
    /**
     * State 1 marks the item uploaded; any other state marks it queued. For a record that was not
     * uploaded, it scans beacon battery data while the calling thread sleeps for 3 seconds, then
     * keeps the lowest battery reading among the location's beacons. It then stores the item,
     * notifies the user and posts the result runnable.
     */
    static void recordAttendance(final BeaconRegisterRoomFragment fragment, final int state, final AttendanceQueueItem item) {
        boolean uploaded = state == 1;
        item.setUploaded(uploaded);
        item.setWasQueued(!uploaded);

        if (!uploaded) {
            BeaconBatteryManager manager = new BeaconBatteryManager(fragment.getActivity());
            manager.startScan();

            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, Object> locData = fragment.app.dh.getLocationFromLocRef(item.getProfileId(), item.getLocationRef());

            String beaconUdid         = (String) locData.get("beaconUdid"),
                    beaconMajor        = (String) locData.get("beaconMajor"),
                    beaconMinor        = (String) locData.get("beaconMinor");

            // These are the candidate beacon ids matching the location's stored UUID, major and
            // minor.
            ArrayList<String> beacons    = fragment.app.dh.getBeaconID(item.getProfileId(), beaconUdid, beaconMajor, beaconMinor);
            String beaconId = "";
            // The search starts at 110, so any lower parsed reading replaces it, and ties keep the
            // earlier beacon. For example, readings 80, 45, 45 pick the second beacon at 45. If no
            // reading parses, 110 and an empty id are stored.
            int batteryLevel = 110;
            for (String bId : beacons) {
                BeaconBatteryData bData = manager.getBatteryData(bId);

                if (bData != null) {
                    try {
                        int battery = Integer.parseInt(bData.getBatteryValue());

                        if (batteryLevel > battery) {
                            beaconId = bId;
                            batteryLevel = battery;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            item.setBatteryLevel(batteryLevel);
            item.setBeaconID(beaconId);
        }

        long queueItemRef = fragment.app.dh.insertAttendanceQueueItem(item);

        // Only state 2 adds a generic queue entry pointing at the stored row, with the row id
        // narrowed to int. Any state other than 1 or 2 is stored as not uploaded and gets no queue
        // entry.
        if (state == 2) {
            QueueItem qItem = new QueueItem(1, (int) queueItemRef, System.currentTimeMillis());

            fragment.app.dh.insertQueueItem(qItem);
        }

        Intent i = BeaconHelper.getBeaconIntent(fragment.getActivity());
        // The request code and the notification id share one value, so each new result replaces
        // the previous notification, and FLAG_CANCEL_CURRENT replaces the pending intent.
        PendingIntent pi = PendingIntent.getActivity(fragment.getActivity(), 9920, i, PendingIntent.FLAG_CANCEL_CURRENT);

        String contentTitle = item.getCalendarDescription() + " - " + item.getCalendarTitle();
        // State 1 gets the registered template and any other state gets the offline template; the
        // item and the app are passed to getATMString with the chosen template.
        String results = state == 1 ?
                DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", item, fragment.app) :
                DataHelper.getATMString("No internet connection, but attendance has been recorded and will be updated automatically when internet connection becomes available", item, fragment.app);

        Notification n = BeaconHelper.createBasicNotification(fragment.app, pi, contentTitle, results, null);

        NotificationManagerCompat manager = NotificationManagerCompat.from(fragment.getActivity());
        manager.notify(9920, n);

        // The result runnable is posted through the handler created in onCreateView rather than
        // run on the calling thread.
        fragment.handler.post(new AttendanceResultRunnable(fragment));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.beacon, menu);

        MenuItem battery = menu.findItem(R.id.batteryInfo);

        // A click on the battery item casts the host activity to FragmentHolder, navigates with
        // code 44 and no data, and consumes the click.
        battery.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ((FragmentHolder) getActivity()).navigate(44, null);
                return true;
            }
        });
    }
}
