/*
 * Static helpers shared by the combined calendar: timestamp and date-string conversion, per-view
 * colours, names and positions from the cached calendar root data, and background fetches of
 * calendar views, calendar items and attendance check-ins. retrieveCalendarItems sorts the views
 * by how stale their cache is for the requested day and hands one CalendarItemTask per view to
 * RetrieveCalendarBackgroundTask. runCalendarTask fetches a single such task through the SSO,
 * CMAUTH or OAuth helpers or a direct retrieveCalendar request, and processXMLItems stores the
 * items. The cache lives in app.calendarItems and app.calendarItemsLUD under keys of calType plus
 * ":" plus the start passed through convertLocalTimestampToGMT, and every method here that reads
 * or writes them builds the key the same way.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CombiCalendarHelper {

    /**
     * Fallback colour for views whose service details have no usable timetableColour; it is public
     * and not final, so other code can change what later getCalendarColours calls return.
     */
    public static String DEFAULTCOLOR = "#cccccc";
    public static final String PREF_COMBI_ACTIVITY_PAUSED = "_combiCalActivityPaused";
    public static final String PREF_SELECTED_CALENDARS = "_combiSelectedCalendars";

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300,000.
     */
    public static final long INCOMPLETE_PERIOD = 5 * 60 * 1000;

    /**
     * Parses a date string that carries its own time zone through DateHelper; any parse failure is
     * printed and gives null, so callers must check the result.
     */
    public static Date convertDateString(String dateString) {
            try {
                    Calendar eventDateTimeCal = DateHelper.getCalFromStringIncludeTimeZone(dateString);
                    return eventDateTimeCal.getTime();
            } catch (Exception e) {
                    e.printStackTrace();
                    return null;
            }
    }

    /**
     * Takes a GMT{+0} timestamp and returns the local time for our current
     * TimeZone
     *
     * @param gmtTimestamp
     * @return returns the timestamp converted to the local time for the
     *         TimeZone
     */
    public static long convertGMTTimestampToLocal(long gmtTimestamp) {
            // The offset is looked up at the given instant, so daylight saving is applied per
            // date. With an offset of +3,600,000 ms, 7,200,000 becomes 3,600,000.
            TimeZone tz = TimeZone.getDefault();
            return gmtTimestamp - tz.getOffset(gmtTimestamp);
    }

    /**
     * Takes a local timestamp and returns the GMT{+0} time
     *
     * @param localTimestamp
     * @return returns the timestamp converted to the GMT time 
     */
    public static long convertLocalTimestampToGMT(long localTimestamp) {
            // The reverse of convertGMTTimestampToLocal: the default zone's offset at that instant
            // is added, so with +3,600,000 ms, 3,600,000 becomes 7,200,000. Every cache key in
            // this class is built with this conversion.
            TimeZone tz = TimeZone.getDefault();
            return localTimestamp + tz.getOffset(localTimestamp);
    }

    /**
     * Builds one colour per cached calendar view, in the order getCalendarRootData returns them,
     * so index i lines up with the position getCalendarPositionForType gives.
     */
    public static int[] getCalendarColours(Context ctx) {
        cmApp app = (cmApp) ctx.getApplicationContext();

        ArrayList<CalendarRootPageData> calendarList = app.getDataHelper().getCalendarRootData(app.profileId);
        int[] colourList = new int[calendarList.size()];
        for (int i = 0; i < calendarList.size(); i++) {
            CalendarRootPageData calendarRootData = calendarList.get(i);
            HashMap<String, String> details = app.getDetailsForService(calendarRootData.getCalType());

            // A missing key, a null value and an empty string all count as no colour.
            if (!details.containsKey("timetableColour") || details.get("timetableColour") == null || details.get("timetableColour").equals("")) {
                //no colour on this view, use the default
                colourList[i] = Color.parseColor(DEFAULTCOLOR);
            } else {
                try {
                    // A missing leading # is added, so ff0000 and #ff0000 give the same colour;
                    // Color.parseColor throws on text it cannot read, which lands in the default
                    // below.
                    colourList[i] = Color.parseColor((details.get("timetableColour").startsWith("#") ? "" : "#") + details.get("timetableColour"));
                } catch (Exception ex) {
                    //invalid colour, just use the default
                    colourList[i] = Color.parseColor(DEFAULTCOLOR);
                }
            }
        }

        return colourList;
    }

    /**
     * Returns the desc of the first cached view whose calType matches exactly, or an empty string
     * when none does.
     */
    public static String getCalendarNameFromType(Activity activity, String calendarType) {
        cmApp app = (cmApp) activity.getApplication();

        ArrayList<CalendarRootPageData> calendarList = app.getDataHelper().getCalendarRootData(app.profileId);
        for (int i = 0; i < calendarList.size(); i++) {
            CalendarRootPageData calendarRootData = calendarList.get(i);

            if (calendarRootData.getCalType().equals(calendarType)) {
                return calendarRootData.getDesc();
            }
        }
        return "";
    }

    /**
     * Gets the calendar position for the specified calendar type, or -1 if
     * there is none
     */
    public static int getCalendarPositionForType(Context ctx, String calendarType) {
        // Matching is by exact calType against the profile's cached views in stored order, and the
        // first match wins.
        cmApp app = (cmApp) ctx.getApplicationContext();

        ArrayList<CalendarRootPageData> calendarList = app.getDataHelper().getCalendarRootData(app.profileId);
        for (int i = 0; i < calendarList.size(); i++) {
            CalendarRootPageData calendarRootData = calendarList.get(i);

            if (calendarRootData.getCalType().equals(calendarType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets a formatted date String for the specified Date
     */
    public static String getDateString(Date date) {
        // The Calendar takes the device's default time zone before DateHelper formats it; the
        // start and end of every request in this class are formatted this way.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return DateHelper.getTimeStamp(calendar);
    }

    /**
     * Returns the offset DateHelper reads from a time-zoned date string, or 0 when parsing fails,
     * which cannot be told apart from a real zero offset.
     */
    public static long getOffsetFromString(String dateString) {
        try {
            return DateHelper.getOffsetFromStringIncludingTimeZone(dateString);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Determines if there is cached data for any of the selected calendars on
     * the given date
     */
    public static boolean isCachedDataForDate(Context context, long timestamp, String[] selectedCalendars) {
        cmApp app = (cmApp) context.getApplicationContext();

        // Only the presence of a key in calendarItemsLUD counts, not its age; an empty
        // selectedCalendars array gives false.
        boolean matchFound = false;
        for (int x = 0; x < selectedCalendars.length; x++) {
            String calendarType = selectedCalendars[x];
            String key = calendarType + ":" + convertLocalTimestampToGMT(timestamp);

            if (app.calendarItemsLUD.containsKey(key)) {
                matchFound = true;
                // Setting x to the array length ends the loop at the first hit.
                x = selectedCalendars.length;
            }

        }

        return matchFound;
    }
    
    public static String makeDateFormatStringTakeUser24hPref(Activity activity, String dateFormat){
    	// In 12-hour mode every HH:mm in the pattern becomes hh:mm a, so dd/MM HH:mm turns into
    	// dd/MM hh:mm a; patterns without HH:mm come back unchanged.
    	if (dateFormat.contains("HH:mm") && !DateFormat.is24HourFormat(activity)){
    		return dateFormat.replace("HH:mm", "hh:mm a");
    	}
    	else {
    		return dateFormat;
    	}
    }

    /**
     * Turns parsed calendar XML into CalendarItem objects and caches them for one view and day. A
     * list holds one map per item, and a single map wraps its item under calitem. Any other value,
     * null included, leaves the list empty, yet the empty list is still stored and marks the day
     * as fetched.
     */
    public static void processXMLItems(Context ctx, long timestamp, String calType, Object xmlCalItems) {
        cmApp app = (cmApp) ctx.getApplicationContext();
        ArrayList<CalendarItem> data = new ArrayList<CalendarItem>();
        if (xmlCalItems instanceof ArrayList) {
            ArrayList<?> items = (ArrayList<?>) xmlCalItems;
            for (int x = 0; x < items.size(); x++) {
                HashMap<String, String> item = (HashMap<String, String>) items.get(x);
                CalendarItem singleItem = new CalendarItem();
                singleItem.setCalendarItemDetails(item, calType);
                data.add(singleItem);
            }
        } else if (xmlCalItems instanceof HashMap) {
            HashMap<String, Object> calItem = (HashMap<String, Object>) xmlCalItems;
            HashMap<String, String> item = (HashMap<String, String>) calItem.get("calitem");
            CalendarItem singleItem = new CalendarItem();
            singleItem.setCalendarItemDetails(item, calType);
            data.add(singleItem);
        }
        // Example: calType TT with a timestamp of 1,000,000 and a +3,600,000 ms offset gives the
        // key TT:4600000.
        String key = calType + ":" + convertLocalTimestampToGMT(timestamp);
        // today is the fetch time, not the start of a day; it becomes the last-update value that
        // retrieveCalendarItems sorts by.
        long today = new Date().getTime();

        //Set any attendance reminders...
        if (app.dh.haveMenuItemWithCode(app.profileId, "AM")) {
            app.updateCalCheckInReminder(key, calType, data);
        }

        // Set any ATM2 notification reminders
        if (app.ATM2_ENABLED) {
            // ATM2 reminders are set in addition to the AM check-in reminders when both conditions
            // hold.
            AttendanceNotificationManagerV2 anm2 = new AttendanceNotificationManagerV2(app);
            anm2.setATM2NotificationReminders(key, data);
        }

        // Both maps are updated before saveCalItemsState is called for the key.
        app.calendarItems.put(key, data);
        app.calendarItemsLUD.put(key, today);
        app.saveCalItemsState(key);
    }

    /**
     * Fetches the user's attendance check-ins between start and end on a new thread and stores
     * them for the current profile. Every listener callback is posted to the activity's main
     * looper through handler.
     */
    public static void retrieveAttendanceCheckinItems(Activity activity, final OnUpdateListener updateListener, Date start, Date end) {
        final cmApp app = (cmApp) activity.getApplication();

        final Handler handler = new Handler(activity.getMainLooper());

        //attempt to retrieve the Attendance checkins in the background
        new Thread(new Runnable() {
            public void run() {

                ServiceConnect conn = new ServiceConnect();
                Document d = DocumentHelper.createDocument();

                Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
                QName rootQName = new QName("getMyAttendanceCheckInsRequest", namespace);
                Element request = d.addElement(rootQName);
                NetworkHelper.createdom4jElementWithContent(request, "personId", app.personId);
                NetworkHelper.createdom4jElementWithContent(request, "password", app.password);
                NetworkHelper.createdom4jElementWithContent(request, "startDate", getDateString(start));
                NetworkHelper.createdom4jElementWithContent(request, "endDate", getDateString(end));

                conn.app = app;
                conn.dom4jpayload = d;
                // Unlike the calendar requests, this one goes to the addonURL default without the
                // per-service proxy and sends the app's personId and password.
                conn.uniProxy = false;
                conn.url = app.defaults.getProperty("addonURL") + "/getMyAttendanceCheckInsRequest";
                HashMap<String, Object> result = conn.callService();

                // A null result, or one without getAttendanceCheckInsResponse (a fault when the
                // service can't be reached), is reported as an unknown error on the main looper.
                if (result == null || result.get("getAttendanceCheckInsResponse") == null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (updateListener != null) {
                                updateListener.onError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownerror)));
                            }
                        }
                    });
                    return;
                }

                if (result.get("getAttendanceCheckInsResponse") != null) {
                    Object objItems = ((HashMap) result.get("getAttendanceCheckInsResponse")).get("attendanceCheckIns");

                    ArrayList<AttendanceCheckin> checkins = new ArrayList<AttendanceCheckin>();
                    ArrayList<HashMap<String, Object>> attendanceCheckIns;
                    // A list holds one map per check-in, and a single map carries its entry under
                    // a nested attendanceCheckIns key. Any other value means nothing came back, so
                    // the listener is told the update finished and the stored record is left as it
                    // was.
                    if (objItems instanceof ArrayList) {
                        attendanceCheckIns = (ArrayList<HashMap<String, Object>>) objItems;
                    } else if (objItems instanceof HashMap) {
                        attendanceCheckIns = new ArrayList<HashMap<String, Object>>();
                        attendanceCheckIns.add((HashMap<String, Object>) ((HashMap<String, Object>) objItems).get("attendanceCheckIns"));
                    } else {
                        //no check-ins returned, nothing to store
                        handler.post(new Runnable() {
                            public void run() {
                                if (updateListener != null) {
                                    updateListener.onUpdateComplete();
                                }
                            }
                        });
                        return;
                    }

                    AttendanceCheckinRef ref = new AttendanceCheckinRef();
                    ref.setProfileID(app.profileId);

                    // One timestamp marks the whole batch as its last update.
                    long now = System.currentTimeMillis();
                    ref.setLastUpdate(now);

                    for (int i = 0; i < attendanceCheckIns.size(); i++) {
                        // Each check-in is parsed in its own try, so a bad date or a missing field
                        // drops just that entry and the rest are still stored.
                        try {
                            HashMap<String, Object> checkinMap = attendanceCheckIns.get(i);
                            AttendanceCheckin checkin = new AttendanceCheckin();
                            checkin.setCheckInId((String) checkinMap.get("checkInId"));
                            checkin.setPersonId((String) checkinMap.get("personId"));
                            // isCheckOut is stored as 1 only for Y in any letter case; any other
                            // value, including a missing one, gives 0.
                            checkin.setIsCheckOut(("Y".equalsIgnoreCase((String) checkinMap.get("isCheckOut"))) ? 1 : 0);
                            checkin.setDateRecorded(DateHelper.getCalFromString((String) checkinMap.get("dateRecorded")).getTimeInMillis());
                            checkin.setPositionId((String) checkinMap.get("positionId"));
                            checkin.setPositionDescription((String) checkinMap.get("positionDescription"));
                            checkin.setEventReference((String) checkinMap.get("eventReference"));
                            checkin.setEventStartDate(DateHelper.getCalFromString((String) checkinMap.get("eventStartDate")).getTimeInMillis());
                            checkin.setEventEndDate(DateHelper.getCalFromString((String) checkinMap.get("eventEndDate")).getTimeInMillis());
                            checkin.setEventDescription((String) checkinMap.get("eventDescription"));
                            checkin.setDeviceTime(DateHelper.getCalFromString((String) checkinMap.get("deviceTime")).getTimeInMillis());
                            checkin.setCustomerLocationReference((String) checkinMap.get("customerLocationReference"));
                            checkin.setTypeOfCheckIn((String) checkinMap.get("typeOfCheckIn"));
                            checkin.setTypeOfCheckInDescription((String) checkinMap.get("typeOfCheckInDescription"));
                            checkin.setOrgCode((String) checkinMap.get("orgCode"));

                            checkins.add(checkin);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ref.setCheckins(checkins);
                    app.dh.removeAttendanceCheckInRef(app.profileId);
                    app.dh.insertAttendanceRef(ref);

                    handler.post(new Runnable() {
                        public void run() {
                            if (updateListener != null) {
                                updateListener.onUpdateComplete();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Refreshes every cached calendar view for the given range. A new thread reads the views and
     * sorts them, then one CalendarItemTask per view goes to RetrieveCalendarBackgroundTask on the
     * shared thread pool.
     */
    public static void retrieveCalendarItems(final Activity activity, final int status, final long start, final long end,
            final TTService.ProfileType type, final TTWebServiceListener listener, final OnUpdateListener updateListener,
            final cmApp app) {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<CalendarRootPageData> calendarList = app.getDataHelper().getCalendarRootData(app.profileId);
                final long gmtStart = convertLocalTimestampToGMT(start);

                //calendars with no or older cached data for this date come first
                Collections.sort(calendarList, new Comparator<CalendarRootPageData>() {
                    // A view with no entry counts as 0, so entries of 0 and 1,000 put the missing
                    // one first. Equal times return 0, and because Collections.sort is stable
                    // those views keep their stored order.
                    public int compare(CalendarRootPageData first, CalendarRootPageData second) {
                        long firstUpdate;
                        if (app.calendarItemsLUD.containsKey(first.getCalType() + ":" + gmtStart)) {
                            firstUpdate = app.calendarItemsLUD.get(first.getCalType() + ":" + gmtStart).longValue();
                        } else {
                            firstUpdate = 0L;
                        }
                        long secondUpdate = 0L;
                        if (app.calendarItemsLUD.containsKey(second.getCalType() + ":" + gmtStart)) {
                            secondUpdate = app.calendarItemsLUD.get(second.getCalType() + ":" + gmtStart).longValue();
                        }
                        return firstUpdate == secondUpdate ? 0 : firstUpdate > secondUpdate ? 1 : -1;
                    }
                });

                ArrayList<CalendarItemTask> tasks = new ArrayList<CalendarItemTask>();
                for (int i = 0; i < calendarList.size(); i++) {
                    CalendarRootPageData calendarRootData = calendarList.get(i);
                    // Each task carries the same status and the original local start and end; the
                    // GMT form is used only for the sort keys.
                    tasks.add(new CalendarItemTask(calendarRootData, status, start, end));
                }
                new RetrieveCalendarBackgroundTask(activity, tasks, type, listener, updateListener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }).start();
    }
    
    public static void retrieveCalendarViews(Activity activity, final OnUpdateListener updateListener) {
        // The Handler is bound to the main looper, so CalendarViewsTask results reach the listener
        // on the UI thread while the request itself runs on a new thread.
        Handler operationHandler = new Handler(activity.getMainLooper());
        final cmApp app = (cmApp) activity.getApplication();

        new Thread(new CalendarViewsTask(app,
        		activity, updateListener, operationHandler)).start();
    }

    /**
     * Retrieves the calendar items for the specified task using the given
     * profile type
     */
    public static synchronized void runCalendarTask(final Activity activity, final CalendarItemTask task, TTService.ProfileType type,
            TTWebServiceListener listener, OnUpdateListener updateListener) {

        // The method is synchronized on the class, so only one call runs at a time across all
        // threads. Thread.interrupted checks and clears the interrupt flag; it is tested here,
        // before the credentials lookup and before the network call, so a cancelled task stops
        // early.
        if (Thread.interrupted()) {
            return;
        }
        long startTime = System.currentTimeMillis();

        String calendarType = task.getData().getCalType();
        Dbg.e("BENCHMARK-COMBI", "Refreshing " + calendarType + " for " + task.getStart());

        final cmApp app = (cmApp) activity.getApplication();
        HashMap<String, String> details = app.getDetailsForService(calendarType);
        //No details for this calendar type, so skip

        if (details.size() == 0) {
            return;
        }

        //Format the start and end dates
        String start = getDateString(new Date(task.getStart()));
        String end = getDateString(new Date(task.getEnd()));
        // SSO, CMAUTH and OAuth fetches go through their helpers, which report to listener; only
        // the remaining profile types use the direct request below and updateListener.
        if (type == TTService.ProfileType.SSO) {
            SSOWebServiceHelper ssowsh = new SSOWebServiceHelper(listener, activity);
            ssowsh.callSSORetrieveCalendarOnThread(calendarType, calendarType, start, end, task.getStatus());
        } else if (type == TTService.ProfileType.CMAUTH) {
            CMAUTHWebServiceHelper cmauthwsh = new CMAUTHWebServiceHelper(listener, activity);
            cmauthwsh.callCMAUTHRetrieveCalendarOnThread(calendarType, calendarType, start, end, task.getStatus());
        } else if (type == TTService.ProfileType.OAUTH) {
            // The OAuth call needs an access token stored for the service's userid and oAuthScope;
            // without one, listener.handleNoToken receives the userid and nothing is fetched.
            HashMap<String, Object> token = app.getToken(details.get("userid"), "accessToken", details.get("oAuthScope"));
            if (token != null) {
                OAuthWebServiceHelper oah = new OAuthWebServiceHelper(listener, activity);
                oah.callOAuthRetrieveCalendarOnThread(calendarType, calendarType, start, end, task.getStatus(), (String) token.get("token"));
            } else {
                //No token, call handleNoToken on the listener

                listener.handleNoToken(details.get("userid"));
            }

        } else {

            try {

                //ok do we have a password here for calendarType
                if (Thread.interrupted()) {
                    return;
                }

                HashMap<String, String> credentials = app.getCredentialsForService(calendarType, activity);
                // Only a null map triggers the prompt here, whereas CalendarViewsTask also prompts
                // on an empty one. When the prompt completes, PasswordPromptCompleteListener
                // restarts retrieval for every view.
                if (credentials == null) {

                    //prompt here now we are in the bg and need to get to the ui thread
                    PasswordPromptTask promptTask = new PasswordPromptTask(app, calendarType,
                            activity, task, type, listener, updateListener);

                    activity.runOnUiThread(promptTask);
                    //run this on UI thread, it should prompt the password dialog and if all goes well, the items are retrieved again when the user gives a new password
                    return;
                }
                HashMap<String, String> details1 = app.getDetailsForService(calendarType);

                ServiceConnect conn = new ServiceConnect();
                Document docRoot = DocumentHelper.createDocument();
                Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");

                QName rootQName = new QName("retrieveCalendar", namespace);
                Element root = docRoot.addElement(rootQName);
                NetworkHelper.createdom4jElementWithContent(root, "username", credentials.get("username"));
                NetworkHelper.createdom4jElementWithContent(root, "password", credentials.get("password"));
                NetworkHelper.createdom4jElementWithContent(root, "calType", calendarType);
                NetworkHelper.createdom4jElementWithContent(root, "start", start);
                NetworkHelper.createdom4jElementWithContent(root, "end", end);

                conn.app = app;
                conn.dom4jpayload = docRoot;
                conn.proxyAddress = details1.get("proxyAddress");
                conn.proxyKey = details1.get("proxyKey");
                conn.proxyUrl = details1.get("proxyUrl");
                conn.uniProxy = true;
                if (details1.get("authUser") != null && details1.get("authPass") != null) {
                    conn.basicAuthUser = details1.get("authUser");
                    conn.basicAuthPassword = details1.get("authPass");
                }
                // A non-empty serviceURL wins; otherwise baseURL plus /retrieveCalendar is used.
                if (details1.containsKey("serviceURL") && !details1.get("serviceURL").equals("")) {
                    conn.url = details1.get("serviceURL");
                } else {
                    conn.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar";
                }

                if (Thread.interrupted()) {
                    return;
                }

                long callStartTime = System.currentTimeMillis();
                HashMap<String, Object> result = conn.callService();
                Dbg.e("BENCHMARK-COMBI", "Networking for " + calendarType + ", done. Took: " + (System.currentTimeMillis() - callStartTime) + "ms");
                // Unlike in CalendarViewsTask, updateListener is called directly on this
                // background thread throughout this branch; only the toast is moved to the UI
                // thread.
                if (result.get("faultstring") != null) {
                    //show some error toast
                    final String fault = (String) result.get("faultstring");
                    updateListener.onError(fault);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, fault, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (result.get("returnStatus") != null) {
                    HashMap<String, Object> status = (HashMap<String, Object>) result.get("returnStatus");
                    if (status.get("type").equals("E")) {
                        Object desc = ((HashMap<String, Object>) result.get("returnStatus")).get("desc");
                        if (desc.equals("Not authorised") || desc.equals("password is empty")) {
                            updateListener.onPasswordRequired(calendarType);
                        } else {
                            updateListener.onError(DataHelper.getDatabaseString((String) status
                                    .get("desc")));
                        }
                    } else if (status.get("type").equals("I")) {
                        updateListener.onError((String) ((HashMap<String, Object>) result.get("returnStatus")).get("desc"));
                    } else if (status.get("type").equals("S")) {
                        updateListener.onUpdateComplete();
                    }
                } else {
                    // Items are cached under the task's start timestamp, so the key has the same
                    // form as the gmtStart keys used when sorting and the keys isCachedDataForDate
                    // checks.
                    HashMap<String, Object> resp = (HashMap<String, Object>) result.get("retrieveCalendarResponse");
                    Object xmlCalItems = resp.get("calendar");

                    processXMLItems(activity, task.getStart(), calendarType, xmlCalItems);
                }
            } catch (Exception e) {
                // Any failure, including a missing response element, is logged and reported as an
                // unknown error.
                e.printStackTrace();
                updateListener.onError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownerror)));
            }

            // Reached only on the direct-request path, after it finishes or its exception is
            // caught; the early returns above skip this log.
            Dbg.e("BENCHMARK-COMBI", "Finished with calendar " + calendarType + ", took: " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

}
