/*
 * Drives the attendance check-in screen. It shows either the current check-in, or a list of
 * classes the user can check in to. Those classes come from beacons in range, or, where no beacons
 * are deployed, from active timetable entries compared against the current GPS position. Beacon
 * sightings arrive through beaconRangeListener and are kept once each in beacons. Each sighting
 * becomes rows through TimetableBeaconTask threads, whose results return on the main-thread
 * handler into addItem, which keeps items sorted for ItemAdapter. updateViews picks the visible
 * panel and owns the repeating stale-row sweep, onResume rebuilds the list and re-registers what
 * onPause removes, and loadNextClass replaces the list with a single reminder row for the next
 * calendar item.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService.OnUploadServiceCompleteListener;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;
import com.pelnobex.councilm.object.LocationBeacon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class BeaconRegisterFragment extends Fragment{

    public static final String DEBUG_SP_CHECKIN_TITLE = "_debugCheckInTitle";
    public static final String DEBUG_SP_CHECKIN_TIME = "_debugCheckInTime";

    /**
     * Formats the start and end times of rows and of the current check-in. It is built in
     * onCreateView from the calendarTimeFormat default with Locale.UK, or from HH:mm when that
     * default is absent.
     */
    SimpleDateFormat timeFormat;

    /**
     * blockerLayout covers the scanner while the GPS path waits for a recent location reading; the
     * next GPS branch of updateViews hides it again.
     */
    LinearLayout scannerLayout,blockerLayout;
    private LinearLayout autoCheckinLayout, configErrorLayout;
    private LinearLayout bluetoothIncompatibleLayout, bluetoothSwitchLayout;

    /**
     * checkedInScroll is shown only while a current check-in exists, and gpsDisabledScroll only
     * when the GPS path finds the GPS provider switched off.
     */
    private ScrollView checkedInScroll, gpsDisabledScroll;
    private ListView listView;

    cmApp campusApp;
    ItemAdapter adapter;
    /**
     * Distinct beacons seen since the last rebuild, compared with Beacon.equals. The stale sweep
     * drops a beacon together with its row, so a later sighting counts as new and runs the
     * timetable lookup again; checkOut empties it.
     */
    ArrayList<Beacon> beacons = new ArrayList<>();
    /**
     * Rows drawn by ItemAdapter, kept sorted with ItemComparator. Background tasks such as
     * TimetableBeaconTask do not add to it directly; they post their rows through handler to
     * addItem.
     */
    ArrayList<AttendanceItem> items = new ArrayList<>();

    /**
     * Carries the refresh runnable, the stale sweep, the GPS timeout and every result posted back
     * from background tasks; onDestroyView clears all pending messages on it.
     */
    Handler handler;

    private ImageView pulseImage, iconImage, checkinImage;
    private Button gpsSettingsButton, checkoutButton;
    private TextView checkedInTitle, checkedInSubtitle, checkedInDate, reminderTitle, bluetoothText, warningTitle, warningHint;
    private TextView checkedInHeader, checkedInWarning, emptyMessage;

    /**
     * Used for timeFormat unless the calendarTimeFormat default replaces it.
     */
    private String timeFormatPattern = "HH:mm";

    /**
     * Distance in metres above which a GPS row (type 3) asks for confirmation before opening
     * check-in. It is compared with Location.distanceTo, which returns metres, and the
     * attendanceGPSWarnDistance default can replace it.
     */
    private long gpsWarnDistance = 200;

    /**
     * Read in step with getCalendarRootData: the colour for a calendar view is taken from the same
     * position that view has in the stored root data.
     */
    private int[] calendarColours;

    /**
     * Sign-on URL stored by setSSOURL and later put into the web page arguments as requestURL.
     */
    private String ssoUrl;

    /**
     * Set once the stale sweep is posted, and cleared when onDestroyView removes it or it stops
     * for a check-in, so later updateViews calls do not stack extra sweeps.
     */
    private boolean scanPosted = false;

    /**
     * Registered with the application in onResume and removed in onPause, so sightings reach this
     * screen only while it is resumed.
     */
    private OnBeaconInRangeListener beaconRangeListener;
    /**
     * Created anew in each onResume when the upload service exists, and removed in onPause; on
     * completion it redraws the panels.
     */
    private OnUploadServiceCompleteListener uploadListener;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        campusApp = (cmApp)getActivity().getApplication();
        //get all the calendar colours
        calendarColours = CombiCalendarHelper.getCalendarColours(campusApp);

        //get a handler based on the main thread for UI updates
        handler = new Handler();

        rootView = inflater.inflate(R.layout.fragment_beacon_attendence, container, false);
        scannerLayout = (LinearLayout)rootView.findViewById(R.id.llScanner);
        blockerLayout = (LinearLayout)rootView.findViewById(R.id.llBlocker);
        configErrorLayout = (LinearLayout)rootView.findViewById(R.id.llConfigError);
        warningTitle = (TextView)rootView.findViewById(R.id.tvWarningTitle);
        warningHint =(TextView)rootView.findViewById(R.id.tvWarningHint);
        //set the problemlog text to the ones reordered from string resources
        warningTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_problemsWithAttendanceConfig)));

        warningHint.setText(DataHelper.getDatabaseString(getString(R.string.lp_toViewiBeacons_enableBTandGPS)));

        LinearLayout docProblem = (LinearLayout)rootView.findViewById(R.id.llReportProblem);
        // Report-problem link on the configuration error panel. It passes the ids of every beacon
        // seen so far, each as id1, id2 and id3 joined by underscores.
        docProblem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putString(AttendanceReportIntroFragment.ARG_SOURCE,AttendanceReportIntroFragment.SOURCE_CONFIGURATION_PROBLEM_PAGE);

                // If any beacon lacks an id, the exception is caught and printed, and the whole
                // list is left out. The report page then opens with only the source argument.
                try{
                    ArrayList<String> detectedBeacons = new ArrayList<>();
                    for(Beacon b : beacons){
                        String id = b.getId1().toString() + "_" + b.getId2().toString() + "_" + b.getId3().toString();
                        detectedBeacons.add(id);
                    }
                    arguments.putStringArrayList(AttendanceReportIntroFragment.ARG_DETECT_BEACON, detectedBeacons);
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                ((FragmentHolder)getActivity()).navigate(51,arguments);
            }
        });
        //set the text from the string resources
        ((TextView)rootView.findViewById(R.id.tvCheckinHis)).setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));
        // The history link shows only when the module setting history_visible equals Y, ignoring
        // case; any other value, or none, hides it. The same test guards checkHisButton below and
        // the history entry in the list footer.
        if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(campusApp, campusApp.profileId, "attendance", "history_visible"))){
            rootView.findViewById(R.id.llCheckinHis).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.llCheckinHis).setVisibility(View.GONE);
        }

        LinearLayout checkinHisButton = (LinearLayout)rootView.findViewById(R.id.llCheckinHis);
        checkinHisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentHolder)getActivity()).navigate(50,null);
            }
        });


        bluetoothText= (TextView)rootView.findViewById(R.id.tvSwithOnBlueTooth);
        bluetoothText.setText(DataHelper.getDatabaseString(getString(R.string.lp_switchOnBT)));

        bluetoothSwitchLayout = (LinearLayout)rootView.findViewById(R.id.llSwitchBluetooth);
        // Opens the system Bluetooth settings. On return, onResume calls checkBluetoothStatus and
        // updateViews, which shows the panel for the new state.
        bluetoothSwitchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent BTintent = new Intent();
                BTintent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(BTintent);

            }
        });

        checkedInScroll = (ScrollView)rootView.findViewById(R.id.svCheckedIn);

        bluetoothIncompatibleLayout = (LinearLayout)rootView.findViewById(R.id.llBluetoothIncompatible);
        //set reordered strings to the appropriate items
        TextView inCompatTitle = (TextView)rootView.findViewById(R.id.tvIncompatibleTitle) ;
        inCompatTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_deviceIncompatible)));
        TextView hardware = (TextView)rootView.findViewById(R.id.tvNotHaveHardware);
        hardware.setText(DataHelper.getDatabaseString(getString(R.string.lp_requiredHardwareMissing)));
        TextView beaconWorkTitle = (TextView)rootView.findViewById(R.id.tvHowBeaconWork);
        beaconWorkTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_howiBeaconsWork)));

        TextView beaconWorkDetail =(TextView) rootView.findViewById(R.id.tvBeaconWorkDetail);
        beaconWorkDetail.setText(DataHelper.getDatabaseString(getString(R.string.lp_beaconsPlaced_BTmustBeEnabled)));


        gpsDisabledScroll = (ScrollView)rootView.findViewById(R.id.svGPSDisabled);
        gpsSettingsButton = (Button)rootView.findViewById(R.id.btnGPSSettings);

        listView = (ListView)rootView.findViewById(R.id.lvList);
        pulseImage = (ImageView)rootView.findViewById(R.id.ivPulse);

        checkoutButton = (Button)rootView.findViewById(R.id.btnCheckout);
        // A second history entry point, shown under the same history_visible rule.
        Button checkHisButton = (Button)rootView.findViewById(R.id.btnCheckHis);
        checkHisButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));
        checkHisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentHolder)getActivity()).navigate(50,null);
            }
        });

        if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(campusApp, campusApp.profileId, "attendance", "history_visible"))){
            checkHisButton.setVisibility(View.VISIBLE);
        }else{
            checkHisButton.setVisibility(View.GONE);
        }

        checkedInHeader = (TextView)rootView.findViewById(R.id.tvCheckedInHeader);
        checkedInTitle = (TextView)rootView.findViewById(R.id.tvCheckedInTitle);
        checkedInSubtitle = (TextView)rootView.findViewById(R.id.tvCheckedInSubtitle);
        checkedInDate = (TextView)rootView.findViewById(R.id.tvCheckedInDate);
        checkedInWarning = (TextView)rootView.findViewById(R.id.tvCheckedInWarning);
        iconImage = (ImageView)rootView.findViewById(R.id.ivIcon);
        checkinImage = (ImageView)rootView.findViewById(R.id.ivCheckin);

        emptyMessage = (TextView)rootView.findViewById(R.id.tvEmptyMessage);

        checkedInHeader.setText(DataHelper.getDatabaseString(getString(R.string.lp_youAreCheckedIn)));

        checkedInWarning.setText(DataHelper.getDatabaseString(getString(R.string.lp_noConnection_checkinToBeUploadedLater)));

        //get the prededfined time format
        if(campusApp.defaults.get("calendarTimeFormat") != null){
            // The default is cast to String, so it must be stored as text.
            timeFormatPattern = (String)campusApp.defaults.get("calendarTimeFormat");
        }
        // Locale.UK fixes the symbols the pattern uses, whatever the device locale is.
        timeFormat = new SimpleDateFormat(timeFormatPattern, Locale.UK);

        if(campusApp.defaults.containsKey("attendanceGPSWarnDistance")){
            // A value that is not a whole number is printed and the 200 m default stays.
            try{
                gpsWarnDistance = Long.parseLong((String)campusApp.defaults.get("attendanceGPSWarnDistance"));
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        reminderTitle = (TextView)rootView.findViewById(R.id.tvReminderTitle);
        reminderTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_nextClassRequiringCheckin)));

        // The pulse image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable pulseAnim = (AnimationDrawable)pulseImage.getDrawable();
        pulseAnim.start();

        autoCheckinLayout =  (LinearLayout)rootView.findViewById(R.id.llEnableCheckin);
        TextView autoCheckInTitle = (TextView)rootView.findViewById(R.id.tvEnableAutoCheckin);
        autoCheckInTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_enableAutoCheckin)));
        TextView autoCheckinInfo = (TextView)rootView.findViewById(R.id.tvAutocheckInfo);
        autoCheckinInfo.setText(DataHelper.getDatabaseString(getString(R.string.lp_autoCheckinAutomates_AttendanceMonitoring)));

        Switch autoCheckInSwitch = (Switch)rootView.findViewById(R.id.swAutoCheckin);
        autoCheckInSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean state){
                // Acts only when the switch turns on while the prompt is visible; turning it off,
                // or a change while the prompt is hidden, does nothing. The preference stored with
                // value 1 is what isAutoCheckInEnabled later reads as on.
                if(state && autoCheckinLayout.getVisibility()==View.VISIBLE){
                    autoCheckinLayout.setVisibility(View.GONE);
                    //add the preference
                    AttendanceAutoCheckInPreference pref = new AttendanceAutoCheckInPreference(campusApp.profileId,1);
                    campusApp.dh.setAutoCheckInPreference(pref);
                    //remove the autocheckin item from the list (if present)
                    for(AttendanceItem item: items){
                        if(item.checkedIn){
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    //run background attendance
                    if(beacons != null && beacons.size() > 0){

                        for(final Beacon beacon : beacons){
                            // hasIdentifier passes when uuid and major are both present, or when
                            // minor alone is present; beacons failing it are skipped.
                            BeaconId id = new BeaconId(beacon);
                            // Skips only this beacon; the ones after it are still processed.
                            if(id.hasIdentifier() == false){
                                continue;
                            }

                            // Missing ids become empty strings before the database lookup, since
                            // hasIdentifier can still pass with uuid or major absent.
                            String uuid = "";
                            String major = "";
                            String minor = "";

                            if(beacon.getId1() != null){
                                uuid = beacon.getId1().toString();
                            }

                            if(beacon.getId2() != null){
                                major = beacon.getId2().toString();
                            }

                            if(beacon.getId3() != null){
                                minor = beacon.getId3().toString();
                            }

                            // The lookup itself runs on the UI thread; only
                            // runBackgroundAttendance moves to a new thread, one thread per
                            // beacon.
                            final ArrayList<LocationBeacon> locationBeacons = campusApp.dh.getBeacons(campusApp.profileId, uuid, major, minor);

                            // locationBeacons is final so the anonymous Runnable can capture it.
                            new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    for(LocationBeacon lb : locationBeacons){
                                        BeaconHelper.runBackgroundAttendance(campusApp, lb);
                                    }
                                }
                            }).start();

                        }
                    }

                }
            }

        });

        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The last position is the buttons footer that ItemAdapter adds after the rows, so
                // it has no item behind it.
                if(position >= items.size()){
                    return;
                }
                //get the timetable item
                AttendanceItem item = items.get(position);
                //create the arguments for the attendance details page
                if(item.getType() == 0){

                    Bundle arguments = new Bundle();
                    //set the timetable data
                    HashMap<String, String> timetableData = campusApp.dh.getTimetableItem(item.getTimetableId());
                    // CalendarData is built from the raw timetable row stored under this item's
                    // timetable id.
                    arguments.putSerializable("_calItem", new BeaconRegisterDetailsFragment.CalendarData(timetableData));

                    ((FragmentHolder)getActivity()).navigate(39,arguments);

                }else if(item.getType() == 1){
                    // Type 1 rows carry their CalendarItem themselves, so no timetable lookup is
                    // needed here.
                    Bundle args = new Bundle();
                    args.putSerializable("_calData", item.getCalendarItem());
                    //set the checkin method
                    args.putInt("_checkInMethod", 8);
                    ((FragmentHolder)getActivity()).navigate(39,args);
                }else if(item.getType() == 2){
                    // Type 2 rows pass their title and location code to the room page.
                    Bundle arguments = new Bundle();
                    arguments.putString(BeaconRegisterRoomFragment.ARG_TITLE,item.getTitle());
                    arguments.putString(BeaconRegisterRoomFragment.ARG_LOC_CODE,item.getLocCode());
                    ((FragmentHolder)getActivity()).navigate(40,arguments);
                }else if(item.getType() == 3){

                    // Stays -1 when there is no current location; the test below treats that like
                    // a distance over the limit.
                    double distanceToCurrentLocation = -1.0;
                    if(cmApp.currentLocation != null){
                        //calc the distance to the current location
                        Location classLocation = new Location("SATELLITE MANNED BY CATS");
                        classLocation.setLatitude(item.getLatitude());
                        classLocation.setLongitude(item.getLongitude());

                        distanceToCurrentLocation = cmApp.currentLocation.distanceTo(classLocation);
                    }

                    // Example with the 200 m default: at 150 m, check-in opens directly with
                    // method 4. At 350 m, or with no position, the warning shows, and check-in
                    // opens with method 5 only if the user continues. A row whose coordinates
                    // failed to parse sits at 0,0, so it normally lands in the warning.
                    if(distanceToCurrentLocation > gpsWarnDistance || distanceToCurrentLocation < 0){
                        CharSequence warningTitle = DataHelper.getDatabaseString(getString(R.string.lp_attention));
                        CharSequence warningMessage = DataHelper.getDatabaseString(getString(R.string.lp_classCannotBeFound_continueCheckin));
                        CharSequence warningContinue = DataHelper.getDatabaseString(getString(R.string.lp_continue));
                        CharSequence warningCancel = DataHelper.getDatabaseString(getString(R.string.lp_Cancel));

                        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(getActivity())
                                .setTitle(warningTitle)
                                .setMessage(warningMessage)
                                .setPositiveButton(warningContinue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface alertDialog, int i) {
                                        openCheckIn(BeaconRegisterFragment.this, item, 5);
                                    }
                                })
                                .setNegativeButton(warningCancel, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface alertDialog, int i) {
                                        alertDialog.dismiss();
                                    }
                                });

                        warningBuilder.create().show();
                        //warning
                    }else{

                        openCheckIn(BeaconRegisterFragment.this, item, 4);

                    }
                }else if(item.getType() == 4){
                    Bundle arguments = new Bundle();
                    //set the timetable data
                    Date retrievalTime = new Date();
                    // attendanceStartPadding is in seconds and must be present and numeric, as it
                    // is parsed with no fallback. For example, 900 becomes 900000 ms, so the
                    // search starts 15 minutes before now.
                    long startPadding = Long.parseLong((String)campusApp.defaults.get("attendanceStartPadding")) * 1000L;
                    long searchTimestamp = retrievalTime.getTime() - startPadding;

                    // Queried again at tap time rather than taken from the row's stored
                    // CalendarItem.
                    CalendarItem nextItem = campusApp.dh.getNextCalendarItem(searchTimestamp);
                    arguments.putSerializable("_calData", nextItem);
                    arguments.putBoolean("_hideCheckIn",true);

                    ((FragmentHolder)getActivity()).navigate(39,arguments);
                }
            }
        });

        beaconRangeListener = new OnBeaconInRangeListener(){

            @Override
            public void onBeaconInRange(Collection<Beacon> beaconList, Region beaconRegion) {
                //go through each beacon and check if it needs to go into the list
                for(Beacon beacon : beaconList){
                    //check if beacon already exists
                    boolean exists = false;
                    // Linear search with Beacon.equals, so each beacon is held once in beacons.
                    for(Beacon listBeacon : beacons){
                        if(listBeacon.equals(beacon)){
                            exists = true;
                            break;
                        }
                    }
                    // A new beacon starts a background timetable lookup for its rows. A known
                    // beacon instead re-runs the auto check-in match over all active timetable
                    // entries. Both cases then refresh the beacon's RSSI.
                    if(!exists){
                        beacons.add(beacon);
                        checkTimetableCache(beacon);
                    }else{
                        //check timetable items
                        checkTimetableBeacons(BeaconRegisterFragment.this);
                    }
                    //update the rssi for the item
                    updateBeaconRssi(BeaconRegisterFragment.this, beacon);
                }
            }
        };

        // Opens the system location settings. On return, onResume has reset gpsLookupDone, so its
        // updateViews call retries the GPS lookup.
        gpsSettingsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsSettingsIntent);
            }
        });

        checkoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checkout asks for confirmation first; only the positive button calls checkOut.
                CharSequence confirmTitle = DataHelper.getDatabaseString(getString(R.string.lp_confirmCheckout));
                CharSequence confirmMessage = DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_toCheckoutOfClass));
                CharSequence checkout = DataHelper.getDatabaseString(getString(R.string.lp_checkOut));
                CharSequence cancel = DataHelper.getDatabaseString(getString(R.string.lp_Cancel));
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle(confirmTitle)
                        .setMessage(confirmMessage)
                        .setPositiveButton(checkout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // checkOut runs before dismiss and rebuilds the list and panels
                                // itself.
                                checkOut(BeaconRegisterFragment.this);
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                alert.create().show();
            }
        });

        //get the timer running
        handler.postDelayed(new BeaconRefreshRunnable(this), 500);

        setHasOptionsMenu(true);
        //get the combi calendar data
        loadCalendar();

        // stopGPS in onPause stops it, and onResume starts it again.
        LocationHelper.startGPS(getActivity(), null, cmApp.useBackgroundLocation(getContext()));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu , MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.beacon, menu);

        MenuItem info = menu.findItem(R.id.batteryInfo);
        info.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentHolder holder = (FragmentHolder) getActivity();
                holder.navigate(44,null);
                return true;
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        ((cmApp)getActivity().getApplication()).removeOnBeaconInRangeListener(beaconRangeListener);

        LocationHelper.stopGPS(getActivity());

        if(campusApp.getUploadQueueService() != null){
            campusApp.getUploadQueueService().removeCompletionListener(uploadListener);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        //check the timetable entries for beacons
        items.clear();
        // Clearing items and gpsLookupDone makes updateViews below redo the GPS timetable lookup.
        // Each known beacon gets a fresh TimetableBeaconTask, whose rows arrive later through
        // handler.
        gpsLookupDone = false;
        for(Beacon beacon : beacons){
            checkTimetableCache(beacon);
        }

        // With the list just cleared, the count in shouldShowNextClass is 0, so the reminder row
        // appears whenever a next calendar item exists. Beacon rows posted later go through
        // addItem, which removes the reminder again.
        if(shouldShowNextClass()){
            loadNextClass();
        }

        campusApp.checkBluetoothStatus();
        campusApp.addOnBeaconInRangeListener(beaconRangeListener);
        // Restarts the GPS stopped in onPause. Only onCreateView's start asks for the permission,
        // so a refused permission is not asked for again on every resume.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            LocationHelper.startGPS(getActivity(), null, cmApp.useBackgroundLocation(getContext()));
        }

        updateViews();

        if(campusApp.getUploadQueueService() != null){
            uploadListener = new OnUploadServiceCompleteListener() {
                @Override
                public void onUploadError() {

                }

                @Override
                public void onCompletion() {
                    // Keeps a completion that arrives after the fragment is detached from touching
                    // its views.
                    if(isAdded()){
                        updateViews();
                    }
                }
            };
            campusApp.getUploadQueueService().addCompletionListener(uploadListener);
        }

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The refresh and the stale sweep repost themselves and would keep this fragment. A new
        // view posts the refresh again in onCreateView and the sweep at the next updateViews.
        handler.removeCallbacksAndMessages(null);
        scanPosted = false;
    }

    /**
     * Called on every sighting of an already known beacon. It compares each active timetable entry
     * that has a beacon UUID against every beacon in range: the UUID ignoring case, major and
     * minor exactly. Each match starts one BackgroundAttendanceRunnable thread with that
     * location's beacons when auto check-in is on. With auto check-in off, nothing is started.
     */
    static void checkTimetableBeacons(final BeaconRegisterFragment rf){
        //check the active timetable items

        ArrayList<HashMap<String, String>> timetableItems = rf.campusApp.dh.getActiveTimetableItems();
        if(timetableItems.size() > 0){
            for(HashMap<String, String> timetableItem : timetableItems){
                //find out if the location code for this has a beacon attatched
                HashMap<String,Object> locationData = rf.campusApp.dh.getLocationFromLocRef(rf.campusApp.profileId, timetableItem.get("locCode"));
                // Locations with no beaconUdid, or an empty one, are skipped.
                if(locationData.get("beaconUdid")!=null && ((String)locationData.get("beaconUdid")).length()>0){

                    String uuid = (String)locationData.get("beaconUdid");
                    String major = (String)locationData.get("beaconMajor");
                    String minor =(String)locationData.get("beaconMinor");

                    //get the location beacons for this location
                    final ArrayList<LocationBeacon> locationBeacons =rf.campusApp.dh.getBeacons(rf.campusApp.profileId, uuid, major, minor);

                    for(Beacon beacon : rf.beacons){
                        // BeaconId is an inner class, so it is created through the fragment
                        // instance with rf.new.
                        BeaconId id = rf.new BeaconId(beacon);

                        //check id first
                        if(id.getUuid().equalsIgnoreCase(uuid) &&
                                id.getMajor().equals(major) &&
                                id.getMinor().equals(minor)){

                            // The preference is read from the database per matching beacon, and
                            // every sighting that matches starts another thread.
                            if(rf.isAutoCheckInEnabled()){
                                Thread autoCheckInThread = new Thread(new BackgroundAttendanceRunnable(rf, locationBeacons));
                                autoCheckInThread.start();
                            }

                        }

                    }

                }
            }
        }
    }

    /**
     * Stamps lastSeen and RSSI on every row built from this beacon, which keeps those rows from
     * the stale sweep. The list is then redrawn at most once per 5 seconds through
     * BeaconListUpdateRunnable on handler.
     */
    static void updateBeaconRssi(final BeaconRegisterFragment rf, Beacon beacon){
        //tell all the beacon items to refresh
        for(AttendanceItem item : rf.items){
            if(beacon.equals(item.getBeacon())){
                item.setLastSeen(System.currentTimeMillis());
                item.setRssi(beacon.getRssi());
            }
        }

        long rssiUpdateInterval = 5000;
        // Example: with lastRssiUpdate at 0, the first call posts a redraw and stores the time.
        // Calls in the next 5000 ms only update the rows' fields, and the first call after that
        // posts again.
        if(rf.lastRssiUpdate + rssiUpdateInterval < System.currentTimeMillis()){
            Dbg.e("BEACON","Updating Rssi...");
            rf.handler.post(new BeaconListUpdateRunnable(rf));
            rf.lastRssiUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Ends the current check-in. It empties beacons and items, shows the next-class reminder, and
     * stores the check-in record as no longer checked in. It then reuses that object as a checkout
     * record, uploaded at once when online or queued otherwise. Because beacons is emptied,
     * beacons still in range count as new on their next sighting and get their rows looked up
     * again.
     */
    static void checkOut(final BeaconRegisterFragment rf){
        rf.beacons.clear();
        rf.items.clear();
        // ListView expects a notification after its data changes, so the clear is reported right
        // away.
        rf.adapter.notifyDataSetChanged();
        rf.loadNextClass();

        // Expects a current check-in record to exist.
        final AttendanceQueueItem queueItem = rf.campusApp.dh.getCurrentlyCheckedInQueueItem(rf.campusApp.profileId);
        queueItem.setCheckedIn(false);
        //update the queueItemInDatabase
        rf.campusApp.dh.insertAttendanceQueueItem(queueItem);
        // From here the same object becomes the checkout entry. Id -1, check type 2 and the
        // current time replace the check-in values, and it starts neither uploaded nor queued.
        queueItem.setId(-1);
        queueItem.setCheckType(2);
        queueItem.setCheckDate(System.currentTimeMillis());
        queueItem.setUploaded(false);
        queueItem.setWasQueued(false);

        // Online, CheckOutRunnable uploads the entry on a new thread. Offline, the entry is
        // flagged as queued and stored, and a QueueItem of kind 1 pointing at the returned row id
        // is added, with that id cast to int.
        if(NetworkHelper.isNetworkConnected(rf.getActivity())){
            Thread uploadThread = new Thread(new CheckOutRunnable(rf, queueItem));
            uploadThread.start();
        }else {
            queueItem.setWasQueued(true);
            long queuedItemId = rf.campusApp.dh.insertAttendanceQueueItem(queueItem);
            QueueItem item = new QueueItem(1, (int) queuedItemId, System.currentTimeMillis());
            rf.campusApp.dh.insertQueueItem(item);

        }

        // Resetting the flag lets updateViews redo the GPS lookup after checkout.
        rf.gpsLookupDone = false;
        rf.updateViews();
    }

    /**
     * True only when a stored preference exists and isPreference(1) holds, which is what the
     * switch writes when turned on. No stored preference counts as off.
     */
    final boolean isAutoCheckInEnabled(){
        AttendanceAutoCheckInPreference pref = campusApp.dh.getAttendanceAutoCheckInPreference(campusApp.profileId);
        if(pref != null && pref.isPreference(1)){
            return true;
        }
        return false;
    }

    /**
     * Sorts rows with ItemComparator but does not notify the adapter.
     */
    static void sortItems(final BeaconRegisterFragment rf){
        Collections.sort(rf.items, rf.new ItemComparator());
    }

    /**
     * Adds one row, with any next-class reminder (type 4) dropped first so a real row replaces it.
     * With auto check-in on, a row whose location code equals that of an active timetable entry is
     * left out. A row that matches an existing one is dropped when updateItem is false; when true,
     * the loop goes on and the row is still appended. Added rows get lastSeen set to now, so the
     * stale sweep keeps them for two minutes, and the list is resorted and redrawn.
     */
    final void addItem(AttendanceItem addedItem, boolean updateItem){

        for(AttendanceItem item : items){
            if(item.getType() == 4){
                // Only the first reminder is removed, and the break right after stops the for-each
                // before its iterator meets the changed list.
                items.remove(item);
                break;
            }
        }

        if(isAutoCheckInEnabled()){

            // This local items is the active timetable list and shadows the field only inside this
            // block; the loops after the block use the field again.
            ArrayList<HashMap<String, String>> items = campusApp.dh.getActiveTimetableItems();
            if(items.size() > 0){
                String itemLocCode = addedItem.getLocCode();
                for(HashMap<String, String> item : items){
                    String code = item.get("locCode");
                    // A null location code never matches, so such rows go on to the duplicate
                    // test.
                    if(itemLocCode != null && itemLocCode.equals(code)){
                        return;
                    }
                }
            }
        }

        //loop all the items and return out if any match
        for(AttendanceItem item : items){
            // matches works from the new row's side. It compares eventRefs when the new row has
            // one, and otherwise needs an empty description and teacher plus an equal title.
            if(item.matches(addedItem)){
                //remove the supplied item if update flag is set
                if(updateItem){
                    items.remove(addedItem);
                }else{
                    return;
                }
            }
        }

        //add the item to the list
        addedItem.setLastSeen(System.currentTimeMillis());
        items.add(addedItem);

        Collections.sort(items, new ItemComparator());
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the check-in details page for the timetable entry of an item
     */
    static void openCheckIn(final BeaconRegisterFragment rf, AttendanceItem item, int checkinMethod){
        Bundle args = new Bundle();

        // The item's timetable id is the key into the stored timetable rows, and CalendarData is
        // built from whatever row comes back.
        HashMap<String, String> entry = rf.campusApp.dh.getTimetableItem(item.getTimetableId());
        BeaconRegisterDetailsFragment.CalendarData data = new BeaconRegisterDetailsFragment.CalendarData(entry);
        args.putSerializable("_calItem", data);

        //set the checkin method
        args.putInt("_checkInMethod",checkinMethod);

        FragmentHolder holder = (FragmentHolder)rf.getActivity();
        holder.navigate(39,args);
    }


    /**
     * Starts a TimetableBeaconTask on a new thread for one beacon; a null beacon is ignored. The
     * task posts its rows back through handler.
     */
    final void checkTimetableCache(Beacon beacon){
        Dbg.e("BEACON","Check Timetable Cache");
        if(beacon != null){
            Thread cacheCheckThread = new Thread(new TimetableBeaconTask(this, beacon));
            cacheCheckThread.start();
        }
    }

    /**
     * Chooses the visible panel from the current state and, on the beacon path, starts the stale
     * sweep once. A current check-in wins. Otherwise, Bluetooth off shows the configuration error,
     * and the auto check-in prompt is shown or hidden. Then beaconsDeployed picks between the
     * beacon scanner, driven by getBeaconAccessState, and the GPS timetable lookup. Returns at
     * once when the fragment is not added, since views and resources are needed.
     */
    final void updateViews(){
        //make sure fragment is added first
        if(!isAdded()){
            return;
        }

        //check if checked in
        AttendanceQueueItem checkedIn = campusApp.dh.getCurrentlyCheckedInQueueItem(campusApp.profileId);
        // Checked-in panel: the title is the location's desc, the time range comes from the stored
        // calendar start and end, and a warning shows while the record is not yet uploaded.
        if(checkedIn != null){
            scannerLayout.setVisibility(View.GONE);
            autoCheckinLayout.setVisibility(View.GONE);
            configErrorLayout.setVisibility(View.GONE);
            checkedInScroll.setVisibility(View.VISIBLE);

            HashMap<String,Object> loc = campusApp.dh.getLocationFromLocRef(checkedIn.getProfileId(),checkedIn.getLocationRef());
            checkedInTitle.setText((String)loc.get("desc"));

            // Example with HH:mm: a class from 09:00 to 10:00 shows as 09:00 - 10:00.
            String formattedDate = timeFormat.format(new Date(checkedIn.getCalendarStart())) +" - "+timeFormat.format(new Date(checkedIn.getCalendarEnd()));
            checkedInDate.setText(formattedDate);
            String checkedInSubtitleText = checkedIn.getEventDescription();
            checkedInSubtitle.setText(checkedInSubtitleText);

            int visible = checkedIn.isUploaded() ? View.GONE : View.VISIBLE;
            checkedInWarning.setVisibility(visible);


            try{
                //get the colour for the image
                CalendarItem calendarItem = campusApp.dh.getCalendarItemFromEventRef(checkedIn.getEventId());
                int itemColour;
                if(calendarItem != null){
                    ArrayList<CalendarRootPageData> views = campusApp.getDataHelper().getCalendarRootData(campusApp.profileId);
                    // Stays -1 when no stored view has the item's calendar name, which as an ARGB
                    // int is opaque white.
                    int colour = -1;
                    for(int i = 0; i < views.size(); i++){
                        CalendarRootPageData view = views.get(i);
                        if(view.getCalType().equals(calendarItem.getCalendarName())){
                            // Relies on calendarColours following the order of
                            // getCalendarRootData. An index past its end throws and is caught
                            // below.
                            colour = calendarColours[i];
                            break;
                        }
                    }
                    itemColour = colour;

                }else{
                    itemColour = getActivity().getResources().getColor(R.color.attendance_light_grey_bg);
                }

                // The icon gets an oval filled with the class colour behind the building tag
                // image.
                ShapeDrawable d = new ShapeDrawable();
                OvalShape o = new OvalShape();
                d.getPaint().setColor(itemColour);
                d.setShape(o);
                iconImage.setBackground(d);
                iconImage.setImageResource(R.drawable.ic_building_tag);

                Drawable checkinBg = campusApp.getResources().getDrawable(R.drawable.bg_checkin_circle);
                // SRC_ATOP tints only the drawable's painted pixels with the class colour.
                checkinBg.setColorFilter(itemColour, PorterDuff.Mode.SRC_ATOP);
                checkinImage.setBackground(checkinBg);

            }catch(Exception ex){
                ex.printStackTrace();
            }

        }else{
            // Tested only when a Bluetooth adapter exists; devices without one fall through to the
            // access-state handling below.
            BluetoothAdapter bluetooth= BluetoothAdapter.getDefaultAdapter();
            if(bluetooth!= null && !bluetooth.isEnabled()){
                scannerLayout.setVisibility(View.GONE);
                checkedInScroll.setVisibility(View.GONE);
                configErrorLayout.setVisibility(View.VISIBLE);

            }

            AttendanceAutoCheckInPreference pref = campusApp.dh.getAttendanceAutoCheckInPreference(campusApp.profileId);
            // With auto check-in on, the scanner is shown even if the Bluetooth test above just
            // hid it. When beacons are deployed, the access-state switch below sets it again.
            if(pref != null && pref.isPreference(1)){
                scannerLayout.setVisibility(View.VISIBLE);
                checkedInScroll.setVisibility(View.GONE);
                autoCheckinLayout.setVisibility(View.GONE);
            }else{
                //check if the autocheckin container should be invisible
                pref = campusApp.dh.getAttendanceAutoCheckInPreference(campusApp.profileId);
                // The prompt needs both a stored preference with value 0 and the module setting
                // auto_visible equal to Y, ignoring case. With no stored preference it stays
                // hidden.
                boolean moduleShowAutocheckin = "Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(campusApp, campusApp.profileId, "attendance", "auto_visible"));
                boolean showAutocheckin = (pref != null && pref.isPreference(0)) &&  moduleShowAutocheckin;
                if(showAutocheckin==false){
                    autoCheckinLayout.setVisibility(View.GONE);
                }else{
                    autoCheckinLayout.setVisibility(View.VISIBLE);
                }
            }

            // The checked-in panel is hidden on every branch of the not-checked-in path.
            checkedInScroll.setVisibility(View.GONE);

            //check if beacons are deployed
            String beaconsDeployedProperty = campusApp.defaults.getProperty("beaconsDeployed");
            // A missing beaconsDeployed default counts as N, and only an exact, case-sensitive Y
            // selects the beacon path.
            if(beaconsDeployedProperty==null){
                beaconsDeployedProperty="N";
            }
            boolean beaconsDeployed = (beaconsDeployedProperty).equals("Y");
            if(beaconsDeployed){

                int accessState = campusApp.getBeaconAccessState();
                // Cases 0 and 1 show the scanner and start the sweep, 2 shows the configuration
                // error, and 3 shows the incompatible-hardware panel. Any other value leaves the
                // panels as set above.
                switch(accessState){
                    case 0:
                    case 1:
                        if(scanPosted == false){
                            // The sweep first runs 10 seconds after posting, then every 10 seconds
                            // on handler while no check-in exists.
                            handler.postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    //halt if check-in screen is showing
                                    AttendanceQueueItem currentCheckIn = campusApp.dh.getCurrentlyCheckedInQueueItem(campusApp.profileId);
                                    if(currentCheckIn != null){
                                        // Returning here skips both postDelayed calls below, so
                                        // the sweep is not rescheduled while a check-in exists.
                                        // Clearing the flag lets updateViews post it again once
                                        // checked out.
                                        scanPosted = false;
                                        return;
                                    }

                                    //check the bluetooth is still running
                                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
                                        //check all the items last seen values
                                        ArrayList<AttendanceItem> removeItems = new ArrayList<AttendanceItem>();
                                        for(AttendanceItem item : items){
                                            // Rows not seen for over 2 minutes (120000 ms) are
                                            // stale. A row last seen 130000 ms ago is removed; one
                                            // seen 90000 ms ago stays. The reminder row from
                                            // loadNextClass never gets lastSeen set, so it keeps
                                            // -1 and is removed by every sweep.
                                            if(item.getLastSeen() < System.currentTimeMillis() - 2*60*1000){
                                                removeItems.add(item);
                                            }
                                        }

                                        // Removal goes through a separate list so items is not
                                        // changed while it is being iterated. Each removed row's
                                        // beacon also leaves beacons, so its next sighting starts
                                        // a fresh lookup.
                                        if(removeItems.size() > 0){
                                            for(AttendanceItem removeItem : removeItems){
                                                if(removeItem.getBeacon() != null){
                                                    beacons.remove(removeItem.getBeacon());
                                                }
                                                items.remove(removeItem);
                                            }

                                            // An emptied list gets the reminder back through
                                            // loadNextClass, which also redraws. A lone reminder
                                            // row is therefore removed and re-added on each sweep.
                                            if(items.size() == 0){
                                                //check if the next class needs to shown
                                                loadNextClass();
                                            }else{
                                                //update the list view
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        handler.postDelayed(this, 10000);
                                    }else{
                                        // With Bluetooth off, the error panel shows but rows are
                                        // kept, and the sweep keeps rescheduling itself every 10
                                        // seconds.
                                        scannerLayout.setVisibility(View.GONE);
                                        checkedInScroll.setVisibility(View.GONE);
                                        configErrorLayout.setVisibility(View.VISIBLE);
                                        handler.postDelayed(this, 10000);
                                    }
                                }
                            },1000 * 10);

                            //flag the post as done
                            scanPosted = true;
                        }

                        scannerLayout.setVisibility(View.VISIBLE);
                        configErrorLayout.setVisibility(View.GONE);
                        bluetoothIncompatibleLayout.setVisibility(View.GONE);

                        break;
                    case 2:

                        scannerLayout.setVisibility(View.GONE);
                        configErrorLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        scannerLayout.setVisibility(View.GONE);
                        configErrorLayout.setVisibility(View.GONE);
                        bluetoothIncompatibleLayout.setVisibility(View.VISIBLE);
                        break;
                }

            }else{

                // check if we need to show the GPS warning

                blockerLayout.setVisibility(View.GONE);
                // GPS path: no beacon scanning happens, so the blocker is hidden and the scanning
                // heading removed before the one-time lookup.
                scannerLayout.setVisibility(View.VISIBLE);

                //hide the pheripheral scanning header as there are no beacons
                rootView.findViewById(R.id.llScanningHeading).setVisibility(View.GONE);

                //only run the lookup once until it is reset
                if(gpsLookupDone == false){
                    //check if the gps is available first
                    if(LocationHelper.isProviderEnabled(getActivity(), LocationManager.GPS_PROVIDER) == false){

                        // GPS switched off shows its own panel and leaves gpsLookupDone false, so
                        // the lookup is tried again on the next updateViews.
                        gpsDisabledScroll.setVisibility(View.VISIBLE);
                        scannerLayout.setVisibility(View.GONE);

                    }else{
                        gpsDisabledScroll.setVisibility(View.GONE);
                        emptyMessage.setVisibility(View.GONE);

                        // Each active timetable entry whose location carries a beacon UUID becomes
                        // a type 3 row, unless auto check-in is on.
                        ArrayList<HashMap<String, String>> timetableItems = campusApp.dh.getActiveTimetableItems();
                        if(timetableItems.size() > 0){
                            for(HashMap<String, String> entry : timetableItems){
                                HashMap<String, Object> location = campusApp.dh.getLocationFromLocRef(campusApp.profileId, entry.get("locCode"));
                                //if there is a beacon udid then make the checkin available
                                if(location.get("beaconUdid") != null && ((String)location.get("beaconUdid")).length() > 0){
                                    // Locations without a desc show Undetermined.
                                    String locationDesc = location.containsKey("desc") ? (String)location.get("desc") : "Undetermined";
                                    //add each of the locations to the list
                                    //check -autocheckin is enabled
                                    if(isAutoCheckInEnabled()==false){
                                        String id = entry.get("id");
                                        String desc = entry.get("desc1");
                                        // Start and end are stored as epoch milliseconds in text;
                                        // parseTime turns them into Dates.
                                        String timeText = timeFormat.format(parseTime(entry.get("start"))) + " - " + timeFormat.format(parseTime(entry.get("end")));

                                        double latitude = 0;
                                        double longitude = 0;

                                        //attempt to parse the encoded latitude and longitude
                                        HashMap<String, Object> locationItem = campusApp.dh.getLocationFromLocRef(campusApp.profileId, entry.get("locCode"));
                                        // Coordinates come from the location's latitude and
                                        // longitude text. A parse failure leaves that value, and
                                        // any value not yet parsed after it, at 0.
                                        try{
                                            latitude = Double.parseDouble((String)locationItem.get("latitude"));
                                            longitude = Double.parseDouble((String)locationItem.get("longitude"));
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                        Dbg.e("LOC",desc + " - lat: " + latitude + ", lng: " + longitude);

                                        // Built as type 3 with no beacon, an empty teacher and the
                                        // location description as title. addItem with updateItem
                                        // false drops it if a matching row is already listed.
                                        AttendanceItem addItem = new AttendanceItem(id, desc, "",locationDesc, timeText, 3, null, entry.get("eventRef"));
                                        addItem.setLatitude(latitude);
                                        addItem.setLongitude(longitude);
                                        addItem.setCheckedIn(true);
                                        addItem(addItem, false);
                                    }
                                }

                            }

                            //set the lookup as done
                            gpsLookupDone = true;

                            //get the gps timeout for last fix
                            long gpsTimeout = DateUtils.MINUTE_IN_MILLIS/2;
                            // The default timeout is half a minute, 30000 ms. attendanceGPSTimeout
                            // replaces it and is read as milliseconds, since it is compared with a
                            // difference of currentTimeMillis values.
                            if(campusApp.defaults.containsKey("attendanceGPSTimeout")){
                                gpsTimeout = Long.parseLong((String)campusApp.defaults.get("attendanceGPSTimeout"));
                            }

                            // Example with 30000 ms: a reading 20000 ms old is valid and nothing
                            // more happens; one 45000 ms old, or no reading at all, is not.
                            boolean hasValidLastFix = cmApp.currentLocation != null && System.currentTimeMillis() - cmApp.currentLocation.getTime() <= gpsTimeout;

                            // Without a recent reading, the scanner is hidden behind the blocker
                            // and a BeaconLocationListener is registered.
                            // BeaconLocationTimeoutRunnable is posted for two minutes later
                            // (120000 ms), and onDestroyView removes that post with the rest.
                            if(hasValidLastFix == false){
                                //post a timeout handler
                                scannerLayout.setVisibility(View.GONE);
                                blockerLayout.setVisibility(View.VISIBLE);
                                LocationHelper.addcmGPSListener(new BeaconLocationListener(this));
                                handler.postDelayed(new BeaconLocationTimeoutRunnable(this), DateUtils.MINUTE_IN_MILLIS*2);//in 2 minutes post the timeout handler
                            }
                        }else{
                            // With no active timetable entries the lookup is still marked done, so
                            // the empty message stays until the flag is reset.
                            configErrorLayout.setVisibility(View.GONE);
                            emptyMessage.setVisibility(View.VISIBLE);
                            //gps lookup is done
                            gpsLookupDone = true;
                        }
                    }

                }
            }
        }
    }

    /**
     * Reads epoch milliseconds from text. It prints the exception and returns null when the text
     * is null or not a whole number.
     */
    final Date parseTime(String timestring){

        try{
            long calendarLong = Long.parseLong(timestring);
            Date calendarTime = new Date(calendarLong);
            return calendarTime;
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Counts reminder rows (type 4) as -1 and any other row as +1, and answers yes when a next
     * calendar item exists and the total is 0 or less. Examples: an empty list gives 0, yes; one
     * reminder gives -1, yes; one reminder plus one class gives 0, yes; two classes give 2, no.
     * ItemAdapter calls it for every row it draws, so each call queries the database.
     */
    final boolean shouldShowNextClass(){
        //get the time
        Date retrievalTime = new Date();
        //subtract the start padding
        long startPadding = Long.parseLong((String)campusApp.defaults.get("attendanceStartPadding")) * 1000L;
        long searchTimestamp = retrievalTime.getTime() - startPadding;
        //check if there is another group item
        CalendarItem nextItem = campusApp.dh.getNextCalendarItem(searchTimestamp);
        boolean showNextItem = false;
        int timetableCount = 0;
        for(AttendanceItem item : items){
            if(item.type == 4){
                timetableCount--;
            }else{
                timetableCount++;
            }
        }

        if(nextItem != null && timetableCount <= 0){
            showNextItem = true;
        }

        return showNextItem;
    }

    /**
     * Replaces the whole list with at most one reminder row (type 4), for the next calendar item
     * found from now minus the start padding. With no such item the list stays empty; either way
     * it redraws. The row has an empty timetable id, the teacher name as teacher and the first
     * address line as title.
     */
    final void loadNextClass(){
        //get the next calendar item
        items.clear();
        //get the time
        Date retrievalTime = new Date();
        //subtract the start padding
        long startPadding = Long.parseLong((String)campusApp.defaults.get("attendanceStartPadding")) * 1000L;
        long searchTimestamp = retrievalTime.getTime() - startPadding;
        //check if there is another group item
        CalendarItem nextItem = campusApp.dh.getNextCalendarItem(searchTimestamp);

        if(nextItem != null){
            // A missing address line or eventRef becomes an empty string.
            String subtitle = "";
            String eventRef = "";

            subtitle = nextItem.getLocAdd1() == null ? "" : nextItem.getLocAdd1();
            eventRef = nextItem.getEventRef() != null ? nextItem.getEventRef() : "";
            // lastSeen is not set here, so the row keeps -1.
            AttendanceItem item = new AttendanceItem("", nextItem.getDesc1(), nextItem.getTeacherName(), subtitle, null, 4,null, eventRef);
            item.setCalendarItem(nextItem);
            items.add(item);
        }else{
            items.clear();
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Loads the calendar views for the CAL service and stores them in the
     * database, or refreshes the timetable entries if views are already stored
     */
    private void loadCalendar(){
        if(!isAdded()){
            return;
        }

        // The CAL service entry supplies userid when present, which goes to the CMAUTH page and
        // the OAuth token lookup.
        final cmApp application = (cmApp)this.getActivity().getApplication();
        final HashMap<String,String> service = application.getDetailsForService("CAL");
        String userId = null;
        if(service.containsKey("userid")){
            userId = service.get("userid");
        }

        // Once any calendar view is stored, only a timetable refresh runs, on a new thread; the
        // fetches below are for the first load. Listeners that finish an authorisation call
        // loadCalendar again, which then lands here or in another fetch.
        if(application.dh.getCalendarRootData(application.profileId).size() > 0){
            Thread calendarRefresher = new Thread(new BeaconCalendarRefresher(this));
            calendarRefresher.start();
            return;
        }



        // SSO path: setSSOURL keeps the sign-on URL that ssoWebViewLoadURL later passes to
        // SSOAuthoriseWebFragment, which is given this same listener.
        final TTWebServiceListener ssoListener = new TTWebServiceListener() {
            @Override
            public void finishedWebPageAuthorising() {
                // Re-entering after sign-on repeats the stored-views test and the dispatch below.
                loadCalendar();
            }

            @Override
            public void handleError(String errorCode, String msg) {
                Dbg.e("COMBI", "SSO Error: " + msg + " / " + errorCode);
            }

            @Override
            public void setSSOURL(String url) {
                ssoUrl = url;
            }

            @Override
            public void ssoWebViewLoadURL(String from) {
                //add the url
                Bundle args = new Bundle();
                args.putString("inURL", from);
                args.putString("requestURL", ssoUrl);

                SSOAuthoriseWebFragment fragment = new SSOAuthoriseWebFragment();
                fragment.setWebServiceListener(this);

                ((FragmentHolder)getActivity()).navigate(32, fragment, args);
            }

            @Override
            public void finishedParsingData(HashMap<String, Object> data, Bundle responseData) {

            }
        };

        // userId is assigned twice, so it is copied into a final local for the anonymous listener
        // to capture.
        final String serviceAccessId = userId;
        final TTWebServiceListener cmAuthListener = new TTWebServiceListener() {
            @Override
            public void CMAUTHWebViewLoadURL(String requestURL, Bundle errorData){
                Bundle args = new Bundle();
                args.putString("inURL", requestURL);
                args.putString("serviceAccessId", serviceAccessId);
                args.putSerializable("listener", this);

                ((FragmentHolder)getActivity()).navigate(55, args);
            }
            @Override
            public void finishedParsingData(HashMap<String, Object> data, Bundle responseData){

            }

            @Override
            public void finishedWebPageAuthorising(){
                //re-run the retrieval
                loadCalendar();
            }

            @Override
            public void handleError(String errorCode, String msg){
                Dbg.e("COMBI","CMAUTH Error: " + msg + " / " + errorCode);
            }
        };

        final TTWebServiceListener oauthListener = new TTWebServiceListener(){
            @Override
            public void finishedParsingData(HashMap<String,Object> data, Bundle responseData){
                // Any response carrying returnStatus is ignored and nothing is stored.
                if(data.get("returnStatus") != null){
                    return;
                }
                //process the calendar item data
                HashMap<String,Object> calendarResponseData = (HashMap<String,Object>)data.get("calendarViewsResponse");

                Object calData = calendarResponseData.get("calViews");

                ArrayList<CalendarRootPageData> roots = new ArrayList<CalendarRootPageData>();

                // calViews is either a list of views or a single map that holds its view under
                // vitem; both forms become CalendarRootPageData rows.
                if(calData instanceof ArrayList){
                    ArrayList<HashMap<String,Object>> views = (ArrayList<HashMap<String,Object>>)calData;
                    HashMap<String,Object> view;
                    for(int i=0; i<views.size(); i++){
                        view = views.get(i);
                        CalendarRootPageData calView = new CalendarRootPageData();
                        calView.setOrder((String)view.get("order"));
                        calView.setDesc((String)view.get("desc"));
                        calView.setCalType((String)view.get("calType"));

                        roots.add(calView);
                    }
                }else{

                    // In the single-view form calData must be a map holding vitem, or the cast
                    // fails.
                    HashMap<String,Object> view = (HashMap<String,Object>)((HashMap<String,Object>)calData).get("vitem");
                    //create a root data item
                    CalendarRootPageData calView = new CalendarRootPageData();
                    calView.setOrder((String)view.get("order"));
                    calView.setDesc((String)view.get("desc"));
                    calView.setCalType((String)view.get("calType"));

                    roots.add(calView);
                }

                // Each view is written under the current profile, and calendarLUD then records the
                // time of the write.
                for(CalendarRootPageData root : roots){
                    application.getDataHelper().insertCalendarValue(root.getOrder(),root.getDesc(),root.getCalType(), application.profileId);
                }

                application.calendarLUD = System.currentTimeMillis();
            }
            @Override
            public void handleNoToken(String msg){

            }
            @Override
            public void handleError(String errorCode, String msg){
                Dbg.v("OAuth",errorCode);
            }
        };

        // Dispatch order: an ssoHost entry wins, then accessType CMAUTH, and both return after
        // starting their call. OAUTH starts its call only when a token exists and does not return,
        // so CombiCalendarHelper.retrieveCalendarViews below runs as well, as it does for any
        // other access type.
        if(service.containsKey("ssoHost")){
            SSOWebServiceHelper webServiceHelper = new SSOWebServiceHelper(ssoListener, getActivity());
            webServiceHelper.callSSOGetCalendar("CAL");
            return;
        }
        if(service.containsKey("accessType") && service.get("accessType").equals("CMAUTH")){
            CMAUTHWebServiceHelper webServiceHelper = new CMAUTHWebServiceHelper(cmAuthListener, getActivity());
            webServiceHelper.callCMAUTHGetCalendar("CAL");
            return;
        }
        if(service.containsKey("accessType") && service.get("accessType").equals("OAUTH")){
            // The token is looked up for the user id and the service's oAuthScope; without one no
            // OAuth call is made.
            HashMap<String,Object> tokenData = application.getToken(userId, "accessToken", service.get("oAuthScope"));
            if(tokenData != null){
                OAuthWebServiceHelper webServiceHelper = new OAuthWebServiceHelper(oauthListener, getActivity());
                String token = (String)tokenData.get("token");
                webServiceHelper.callOAuthGetCalendar("CAL",token);
            }
        }

        // onUpdateComplete starts the same timetable refresh as the stored-views path above.
        CombiCalendarHelper.retrieveCalendarViews(getActivity(), new OnUpdateListener() {
            @Override
            public void onError(String errorString) {
                Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPasswordRequired(final String description) {
                // The prompt is shown only while the fragment is added, and on the UI thread;
                // completing it retries loadCalendar.
                if(isAdded()){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final cmApp app = (cmApp)getActivity().getApplication();
                            app.createPasswordPromptForCalendarView(description, getActivity(), new cmApp.OnAlertDialogCompleteListener() {
                                @Override
                                public void onComplete() {
                                    loadCalendar();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onUpdateComplete() {
                //refresh the timetable entries
                Thread calendarRefresher = new Thread(new BeaconCalendarRefresher(BeaconRegisterFragment.this));
                calendarRefresher.start();
            }
        });

    }

    /**
     * Data sub-class to store attendance details
     */
    class AttendanceItem{

        private String timetableId = "";
        private String description="";
        private String teacher= "";
        private CalendarItem calendarItem;
        private String title = "";
        private String timeText = "";
        /**
         * Row kind used for routing, sorting and drawing. TimetableBeaconTask sets 0, the GPS
         * lookup in updateViews sets 3 and loadNextClass sets 4; the click handler also routes 1
         * and 2.
         */
        private int type = 2;

        /**
         * Stays -1 until addItem or updateBeaconRssi stamps it; the stale sweep treats -1 as long
         * expired.
         */
        private long lastSeen = -1;
        /**
         * 9999 when built without a beacon; otherwise the beacon's RSSI at construction, later
         * updated by updateBeaconRssi.
         */
        private int rssi = 9999;
        /**
         * Set true on timetable-backed rows. ItemAdapter then shows subtitle, time and the
         * building icon, and the auto check-in switch removes the first such row.
         */
        private boolean checkedIn = false;
        /**
         * Empty unless setLocCode is called; addItem compares it with active timetable location
         * codes.
         */
        private String locCode = "";

        private Beacon beacon = null;
        private double latitude, longitude;
        private String eventRef;

        /**
         * The RSSI is copied from the beacon when one is given; otherwise 9999 stays.
         */
        public AttendanceItem(String timetableId, String description, String teacher, String title, String time, int type, Beacon beacon, String eventRef){
            this.timetableId = timetableId;
            this.description = description;
            this.teacher = teacher;
            this.title = title;
            this.timeText = time;
            this.type = type;
            this.beacon = beacon;
            this.eventRef = eventRef;

            if(beacon != null){
                this.rssi = beacon.getRssi();
            }
        }

        /**
         * Works from the argument's side. When the argument has an eventRef, the result is whether
         * both eventRefs are equal, so a null eventRef on this row never matches. Otherwise it
         * matches when the argument has an empty description and teacher and the same title.
         * Example: two beacon rows for the same event match through eventRef even if their beacons
         * differ.
         */
        public boolean matches(AttendanceItem item){
            if(item.eventRef != null){
                return item.eventRef.equals(this.eventRef);
            }

            if(item.description.equals("") && item.teacher.equals("") && item.title.equals(this.title)){
                return true;
            }
            return false;
        }

        public Beacon getBeacon(){
            return beacon;
        }

        public long getLastSeen() {
            return lastSeen;
        }

        public int getRssi(){
            return rssi;
        }

        public String getTimetableId(){
            return timetableId;
        }

        public CalendarItem getCalendarItem(){
            return calendarItem;
        }

        public String getDescription() {
            return description;
        }

        public String getTimeText() {
            return timeText;
        }

        public String getLocCode(){
            return this.locCode;
        }

        public double getLatitude() {
            return latitude;
        }
        public double getLongitude(){
            return longitude;
        }

        public int getType(){
            return type;
        }

        public void setLastSeen(long lastSeen) {
            this.lastSeen = lastSeen;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setCalendarItem(CalendarItem calendarItem){
            this.calendarItem = calendarItem;
        }

        public String getTitle(){
            return title;
        }

        public void setLocCode(String code){
            this.locCode = code;
        }
        public void setLatitude(double lat){
            this.latitude = lat;
        }
        public void setLongitude(double lng){
            this.longitude = lng;
        }

        public void setCheckedIn(boolean checkedIn){
            this.checkedIn = checkedIn;
        }
    }

    /**
     * Listadapter to add items to the list
     */
    class ItemAdapter extends BaseAdapter{

        @Override
        public int getCount(){
            // One extra position at the end holds the buttons footer; with an empty list the
            // footer is the only row.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int i){
            return items.get(i);
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public int getItemViewType(int position){
            // 0 for list rows, 1 for the footer.
            if(position < items.size()){
                return 0;
            }

            return 1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup){

            if(getItemViewType(position) == 0){
                ItemHolder holder;
                // getViewTypeCount is not overridden and defaults to 1, so ListView may hand a
                // recycled footer view to this branch. The tag type decides whether the view can
                // be reused or a row layout is inflated.
                if(view != null && view.getTag() instanceof ItemHolder){
                    holder = (ItemHolder)view.getTag();
                }else{
                    holder = new ItemHolder();
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.listitem_ibeacon_registration_class, viewGroup, false);

                    holder.titleText = (TextView)view.findViewById(R.id.tvTitle);
                    holder.subtitleText = (TextView)view.findViewById(R.id.tvSubtitle);
                    holder.dateText = (TextView)view.findViewById(R.id.tvDate);
                    holder.iconImage = (ImageView)view.findViewById(R.id.ivIcon);

                    // The content description is set once, when the row view is first created.
                    String classContentDesc = DataHelper.getDatabaseString(getString(R.string.lp_classFromYourTimetable));
                    holder.iconImage.setContentDescription(classContentDesc);

                    view.setTag(holder);
                }

                AttendanceItem item = items.get(position);
                //format the title and description
                String classTitle = item.getTitle();
                String classDescription = item.getDescription();

                // Queried per row, so every row with a calendar item takes the reminder style
                // while shouldShowNextClass holds.
                boolean nextClass = shouldShowNextClass();

                //if the next class needs to be shown, add a date title as the first item
                if(nextClass && item.getCalendarItem() != null){
                    holder.dateText.setVisibility(View.GONE);
                    holder.iconImage.setVisibility(View.GONE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setVisibility(View.VISIBLE);

                    CalendarItem nextItem = item.getCalendarItem();
                    Calendar sd = Calendar.getInstance();
                    sd.setTime(nextItem.getStart());
                    int day = sd.get(Calendar.DAY_OF_MONTH);
                    String append = "th";
                    // Ordinal suffix: 11, 12 and 13 keep th, and otherwise the last digit picks
                    // it. Examples: 1 gives st, 22 nd, 23 rd, 12 th, 30 th.
                    if(day < 11 || day > 13){
                        switch(day % 10){
                            case 1:
                                append = "st";
                                break;

                            case 2:
                                append = "nd";
                                break;

                            case 3:
                                append = "rd";
                                break;

                            case 0:
                            default:
                                append = "th";
                                break;
                        }
                    }

                    // %@ contains no pattern letters, so SimpleDateFormat copies it as text and
                    // the replace swaps in the suffix. dd pads single days, so day 3 becomes 03%@
                    // and then 03rd, followed by the month name.
                    SimpleDateFormat day_month = new SimpleDateFormat("dd%@ MMMM");
                    String dayText = day_month.format(sd.getTime()).replace("%@", append);

                    sd.setTime(nextItem.getStart());
                    day_month = new SimpleDateFormat("HH:mm");
                    String sdText = day_month.format(sd.getTime());

                    sd.setTime(nextItem.getEnd());
                    day_month = new SimpleDateFormat("HH:mm");
                    String edText = day_month.format(sd.getTime());

                    String timeText = "at";
                    holder.titleText.setText(dayText + " " + timeText + " " + sdText + " - " + edText);
                    holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);

                    //add the title and description
                    classTitle = nextItem.getDesc1()==null ? "" : nextItem.getDesc1();
                    classDescription = nextItem.getLocAdd1() == null ? "" : nextItem.getLocAdd1();

                    holder.subtitleText.setText(classTitle + " - " + classDescription);
                    holder.titleText.setGravity(Gravity.CENTER);
                    holder.subtitleText.setGravity(Gravity.CENTER);

                    // reminderTitle follows the last row drawn: this branch shows it and the other
                    // branch hides it.
                    reminderTitle.setVisibility(View.VISIBLE);
                }else{

                    holder.titleText.setTypeface(Typeface.DEFAULT);
                    holder.titleText.setGravity(Gravity.LEFT);
                    holder.subtitleText.setGravity(Gravity.LEFT);
                    holder.iconImage.setVisibility(View.VISIBLE);

                    // Rows without checkedIn show only their title on the plain circle icon;
                    // subtitle and time are hidden.
                    if(item.checkedIn == false){
                        classDescription="";
                        classTitle = item.getTitle();
                        holder.iconImage.setImageResource(R.drawable.bg_primary_circle);
                        holder.subtitleText.setVisibility(View.GONE);
                        holder.dateText.setVisibility(View.GONE);
                    }else{
                        holder.subtitleText.setVisibility(View.VISIBLE);
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.iconImage.setImageResource(R.drawable.ic_building_tag);
                    }

                    holder.titleText.setText(classTitle);
                    holder.subtitleText.setText(classDescription);
                    holder.dateText.setText(item.getTimeText());

                    try{
                        //get the colour for the image
                        int colour = getActivity().getResources().getColor(R.color.attendance_light_grey_bg);
                        // The row colour comes from the calendar of its timetable id. An empty id
                        // keeps the grey, and a non-numeric one throws inside the try, leaving the
                        // previous background.
                        if(item.getTimetableId() != null && item.getTimetableId().length() > 0){
                            Integer calId = Integer.parseInt(item.getTimetableId());
                            colour = getCalendarColour(BeaconRegisterFragment.this, calId);
                        }

                        ShapeDrawable d = new ShapeDrawable();
                        OvalShape o = new OvalShape();
                        d.getPaint().setColor(colour);
                        d.setShape(o);
                        holder.iconImage.setBackground(d);

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }

                    //hide the next class title
                    reminderTitle.setVisibility(View.GONE);
                }

            }else{
                ButtonsHolder holder;
                if(view != null && view.getTag() instanceof ButtonsHolder){
                    holder = (ButtonsHolder)view.getTag();
                }else{
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.list_item_beacon_attendance_buttons, viewGroup, false);
                    holder = new ButtonsHolder();
                    TextView findOutText = (TextView)view.findViewById(R.id.tvFindoutMore);
                    holder.roomText = (TextView)view.findViewById(R.id.tvRoomNotDisplay);
                    holder.classText = (TextView)view.findViewById(R.id.tvClassNotDisplay);
                    holder.historyText = (TextView)view.findViewById(R.id.tvCheckYourPreviousCheckin);
                    holder.reportText = (TextView)view.findViewById(R.id.tvReportAProblem);
                    holder.historyLayout = (LinearLayout)view.findViewById(R.id.llCheckPreviouseCheckin);
                    holder.classLayout = (LinearLayout)view.findViewById(R.id.llClssNotDisplay);
                    holder.findOutLayout = (LinearLayout)view.findViewById(R.id.llFindout);
                    holder.roomLayout = (LinearLayout) view.findViewById(R.id.llRoomNotDisplay);
                    holder.reportLayout = (LinearLayout)view.findViewById(R.id.llReportProblem);

                    view.setTag(holder);
                }
                //set the text
                TextView reportText = holder.reportText;
                // Texts and click listeners are set on every bind, whether the footer view was
                // recycled or newly inflated.
                reportText.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));
                holder.reportLayout.setOnClickListener(new ReportProblemClickListener(this));
                TextView roomText = holder.roomText;
                roomText.setText(DataHelper.getDatabaseString(getString(R.string.lp_myRoomNotDisplayed)));
                holder.roomLayout.setOnClickListener(new RoomNotDisplayedClickListener(this));

                TextView classText = holder.classText;
                classText.setText(DataHelper.getDatabaseString(getString(R.string.lp_myClassNotDisplayed)));
                holder.classLayout.setOnClickListener(new ClassNotDisplayedClickListener(this));

                if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(campusApp, campusApp.profileId, "attendance", "history_visible"))){
                    holder.historyLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.historyLayout.setVisibility(View.GONE);
                }
                    //set the text
                    TextView historyText = holder.historyText;
                historyText.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));
                holder.historyLayout.setOnClickListener(new CheckPreviousClickListener(this));

                ImageView historyImage = (ImageView)view.findViewById(R.id.ivhistory);
                historyImage.setColorFilter(Color.WHITE);

                holder.findOutLayout.setOnClickListener(new FindOutClickListener(this));
            }

            return view;
        }

        private class ItemHolder{
            TextView titleText;
            TextView subtitleText;
            TextView dateText;
            ImageView iconImage;
        }

        private class ButtonsHolder{
            TextView roomText;
            TextView classText;
            TextView historyText;
            TextView reportText;

            LinearLayout classLayout;
            LinearLayout roomLayout;
            LinearLayout historyLayout;
            LinearLayout findOutLayout;
            LinearLayout reportLayout;
        }
    }

    /**
     * Finds the calendar item for a timetable id, and returns the colour at the position of the
     * stored view whose calType equals that item's calendar name. Returns -1 when the item is
     * missing or no view matches.
     */
    static int getCalendarColour(final BeaconRegisterFragment rf, int timetableId){
        int colour = -1;
        ArrayList<CalendarRootPageData> views = rf.campusApp.getDataHelper().getCalendarRootData(rf.campusApp.profileId);
        CalendarItem calendarItem = rf.campusApp.dh.getCalendarItem(timetableId);
        for(int i = 0; i < views.size(); i++){
            CalendarRootPageData view = views.get(i);
            if(calendarItem != null && view.getCalType().equals(calendarItem.getCalendarName())){
                colour = rf.calendarColours[i];
                break;
            }
        }

        return colour;
    }

    /**
     * Holds a beacon's three ids as strings, each left null when the beacon lacks it.
     */
    class BeaconId{
        private String uuid;
        private String major;
        private String minor;

        public BeaconId(Beacon beacon){
            if(beacon.getId1() != null){
                this.uuid = beacon.getId1().toString();
            }

            if(beacon.getId2() != null){
                this.major = beacon.getId2().toString();
            }

            if(beacon.getId3() != null){
                this.minor = beacon.getId3().toString();
            }
        }

        public String getMajor(){
            return major;
        }

        public String getMinor(){
            return minor;
        }

        public String getUuid(){
            return uuid;
        }

        public boolean hasIdentifier(){
            // && binds tighter than ||, so this reads as (uuid and major present) or minor
            // present. Examples: all three present gives true, only minor gives true, and major
            // alone gives false.
            if(uuid != null && major != null || minor != null){
                return true;
            }

            return false;
        }

    }

    /**
     * Reset wherever the list is cleared for a rebuild (onResume, checkOut, the calendar refresh).
     * lastRssiUpdate starts at 0 so the first RSSI update redraws at once.
     */
    boolean gpsLookupDone = false;
    long lastRssiUpdate = 0;

    /**
     * Each BeaconRefreshRunnable is scheduled 500 ms ahead on handler, and onDestroyView cancels a
     * pending one.
     */
    static void postRefresh(final BeaconRegisterFragment rf){
        rf.handler.postDelayed(new BeaconRefreshRunnable(rf), 500);
    }

    /**
     * Posts the next refresh while the fragment is added, so the refresh repeats every 500 ms.
     */
    static void refreshBeaconState(final BeaconRegisterFragment rf){
        if(rf.isAdded()){
            postRefresh(rf);
        }
    }

    /**
     * Orders rows by type ascending. Within a type, when the first row has no beacon, rows compare
     * by description, then by title when descriptions are empty, and otherwise tie. Beacon rows
     * put the higher RSSI first: -60 against -75 returns -1, so -60 comes first.
     */
    private class ItemComparator implements Comparator{
        @Override
        public int compare( Object o1 , Object o2 ){
            AttendanceItem item1 = (AttendanceItem)o1;
            AttendanceItem item2 = (AttendanceItem)o2;
            if(item1.getType() > item2.getType()){
                return 1;
            }else if(item1.getType() == item2.getType()){
                //compare by rssi value
                if(item1.getBeacon()==null){

                    // Descriptions are compared only when both are non-empty, then titles under
                    // the same rule.
                    if(item1.getDescription() != null && item2.getDescription()!= null && !item1.getDescription().equals("") && !item2.getDescription().equals("")){
                        return item1.getDescription().compareTo(item2.getDescription());
                    }else if(item1.getTitle() != null && item2.getTitle() != null && !item1.getTitle().equals("") && !item2.getTitle().equals("")){
                        return item1.getTitle().compareTo(item2.getTitle());
                    }else{
                        return 0;
                    }

                }else{
                    if(item1.getRssi() < item2.getRssi()){
                        return 1;
                    }else if(item1.getRssi() == item2.getRssi()){
                        return 0;
                    }
                }
            }

            // Reached when the first row's type is lower or, for beacon rows, when the first RSSI
            // is higher.
            return -1;
        }
    }

    boolean locationFixReceived = false;

}
