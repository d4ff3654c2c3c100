/*
 * Schedules and cancels attendance check-in reminder alarms for staff and student timetable
 * events. Each pass reads the profile's stored attendance config for a timetable name and a list
 * of notification templates. For every matching event and template, the fire time is the event
 * start plus the template's padding. Only fire times inside the current week window are handled,
 * and arming also skips times already past. Alarms are broadcasts to
 * AttendanceCheckinReminderReceiverV2, told apart by a request code per role and a data URI, so
 * cancelling must rebuild both exactly; the set passes cancel a calendar's stored entries before
 * arming its new list.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import outlined.text.helper.util.LogHelper;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * The alarm and channel methods are synchronized on the instance, so a set and a clear on the same
 * manager cannot interleave. The wrappers call the staff and student methods while holding that
 * monitor, which Java lets the same thread re-enter. The config getters are not synchronized, and
 * each call reads the database afresh.
 */
public class AttendanceNotificationManagerV2 {

    /**
     * Supplies the context for system services and resources, the profileId used to look up
     * config, and the calendarItems map whose stored lists are scanned when cancelling.
     */
    cmApp campusApp;


    public AttendanceNotificationManagerV2(cmApp campusApp) {
        this.campusApp = campusApp;
    }

    /**
     * @param weekRef : calendar week
     * Cancels the lecturer and student reminder alarms set for the events of the given week
     */
    public synchronized void clearATM2NotificationReminders(String weekRef) {
        // Each inner call catches and logs its own exceptions, so a failure in the staff pass
        // still lets the student pass run.
        try {
            //cancel lecturer notifications
            clearATM2NotificationRemindersForLecturer(weekRef);

            //cancel student notifications
            clearATM2NotificationRemindersForStudent(weekRef);
        } catch (Exception e) {
            Dbg.e("AttendanceNotificationManagerV2 : clearATM2NotificationReminders : ", "" + e.getMessage());
        }
    }

    /**
     * Cancels staff reminder alarms for the items stored under weekRef, or under every key of
     * calendarItems when weekRef is null. For each qualifying event and template it rebuilds the
     * intent the arming code uses. Only alarms whose fire time lies in the current week window are
     * cancelled, and past ones are included because there is no check against now.
     */
    public synchronized void clearATM2NotificationRemindersForLecturer(@Nullable String weekRef){
        try {

            // A null name makes startsWith throw at the first item that has an event ref; the
            // catch below logs it and the rest of the pass is skipped.
            String calType = getStaffTimetableName();
            AlarmManager alarmManager = (AlarmManager) campusApp.getSystemService(Context.ALARM_SERVICE);


            ArrayList<NotificationDataModel> notificationList = getNotificationSettingsForLecturer();
            // Null means no config, unparsable config or no valid template, so there is nothing to
            // match.
            if(notificationList == null){
                return;
            }

            // The window comes from the current time, not from weekRef, so for any other week only
            // fire times that still land in this week are cancelled.
            Date currentDate = new Date(System.currentTimeMillis());
            Date monDate = CalendarHelper.getStartMonday(currentDate);
            Date sunDate = CalendarHelper.getEndSunday(monDate);


            // padding[i] lines up with template i, the same index that goes into the URI as
            // notificationType.
            int[] padding = new int[notificationList.size()];
            for (int count = 0; count < notificationList.size(); count++) {
                // Padding is in minutes and is added to the event start: -15 gives -900000 ms, a
                // reminder 15 minutes before the start, while 10 gives one 10 minutes after it.
                padding[count] = notificationList.get(count).getNotificationPadding() * 60000;

            }
            if(campusApp.calendarItems != null){
                Set<String> keys = campusApp.calendarItems.keySet();
                for(String key : keys){
                    // Only the key equal to weekRef is scanned; a null weekRef clears every stored
                    // week.
                    if(weekRef!=null && !weekRef.equals(key)){
                        continue;
                    }

                    ArrayList<CalendarItem> calendarItems = campusApp.calendarItems.get(key);
                    if(calendarItems != null){
                        for (CalendarItem calendarItem : calendarItems) {

                            // Items without an event ref are skipped here just as the arming
                            // passes skip them, so they never have an alarm to cancel.
                            if (calendarItem.getEventRef() != null) {
                                boolean isATM2Event = false;

                                // An item belongs to the staff timetable when its calendar name
                                // equals or starts with the configured name, e.g. "Teaching" also
                                // matches "Teaching-2".
                                if ((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)) {
                                    isATM2Event = true;
                                }

                                // An exclude flag holding anything other than "false" (ignoring
                                // case), e.g. "true" or "yes", skips the item; a null flag keeps
                                // it.
                                if ((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)) {
                                    continue;
                                } else {
                                    // There is one possible alarm per template, so an event can
                                    // hold as many alarms as there are templates.
                                    for (int count = 0; count < notificationList.size(); count++) {

                                        // Same fire-time formula as the arming passes, so the
                                        // window test picks out the event/template pairs that
                                        // could have been armed.
                                        Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                                        // Both bounds are exclusive, so a fire time exactly on
                                        // monDate or sunDate is left alone; the arming code never
                                        // sets one there either.
                                        if (monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0) {


                                            //creating intent if the notification date falls in the current week
                                            Intent intent = new Intent(campusApp.getApplicationContext(), AttendanceCheckinReminderReceiverV2.class);
                                            // The URI is what makes each alarm distinct, since
                                            // intent matching ignores extras. The template index
                                            // is part of it, so reordering templates in config
                                            // leaves older alarms unmatched.
                                            intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + count + "&eventDesc1=" + calendarItem.getDesc1()));
                                            intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");

                                            // Request code 500002 marks staff alarms.
                                            // FLAG_UPDATE_CURRENT returns the matching
                                            // PendingIntent or creates one, and cancel then
                                            // removes any alarm set with a matching one.
                                            PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                                    500002,
                                                    intent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                                            alarmManager.cancel(pi);
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e){
            Dbg.e("AttendanceNotificationManagerV2 : clearATM2NotificationRemindersForLecturer : ", "" + e.getMessage());
        }
    }

    /**
     * Student counterpart of the staff clear, with the same filters and URI layout. It uses the
     * student timetable name, the student templates and request code 500001, so it never touches
     * staff alarms, even for an event on both timetables.
     */
    public synchronized void clearATM2NotificationRemindersForStudent(@Nullable String weekRef){
        try {

            String calType = getStudentTimetableName();
            AlarmManager alarmManager = (AlarmManager) campusApp.getSystemService(Context.ALARM_SERVICE);


            // Student templates come from the studentCheckin part of the same stored config.
            ArrayList<NotificationDataModel> notificationList = getNotificationSettingsForStudent();
            if(notificationList == null){
                return;
            }

            Date currentDate = new Date(System.currentTimeMillis());
            Date monDate = CalendarHelper.getStartMonday(currentDate);
            Date sunDate = CalendarHelper.getEndSunday(monDate);

            int[] padding = new int[notificationList.size()];
            for (int count = 0; count < notificationList.size(); count++) {
                // Minutes to milliseconds, as in the staff pass.
                padding[count] = notificationList.get(count).getNotificationPadding() * 60000;
            }


            if(campusApp.calendarItems != null){
                Set<String> keys = campusApp.calendarItems.keySet();
                for(String key : keys){

                    // Keys other than weekRef are skipped; with weekRef null every stored week is
                    // scanned.
                    if(weekRef!=null && !weekRef.equals(key)){
                        continue;
                    }

                    ArrayList<CalendarItem> calendarItems = campusApp.calendarItems.get(key);
                    if(calendarItems != null){


                        for(CalendarItem calendarItem : calendarItems){

                            if(calendarItem.getEventRef() != null){
                                boolean isATM2Event = false;

                                // Matching is against the student timetable name, so a staff event
                                // qualifies only if its calendar name also starts with that name.
                                if((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)){
                                    isATM2Event = true;
                                }

                                if((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)){
                                    continue;
                                } else {

                                    for(int count = 0; count < notificationList.size(); count++){
                                        // Fire time is start plus padding: a 10:00 start with
                                        // paddings -30 and -5 gives 09:30 (type 0) and 09:55 (type
                                        // 1).
                                        Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                                        if(monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0 ){
                                            Intent intent = new Intent(campusApp.getApplicationContext(), AttendanceCheckinReminderReceiverV2.class);
                                            // This must match the student arming URI exactly,
                                            // template index included, or the cancel finds
                                            // nothing.
                                            intent.setData(Uri.parse("ATM2Reminder://reminder?calType="+calType+"&eventID="+calendarItem.getEventRef()+"&notificationType="+(count)+"&eventDesc1="+calendarItem.getDesc1()));
                                            intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");

                                            // 500001 has to equal the student arming request code
                                            // for the cancel to match.
                                            PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                                    500001,
                                                    intent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                                            alarmManager.cancel(pi);

                                        }

                                    }


                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e){
            Dbg.e("AttendanceNotificationManagerV2 : clearATM2NotificationRemindersForStudent : ", "" + e.getMessage());
        }
    }


    /**
     * Create Notification channel for Atttendance Manager version 2
     */
    public synchronized void createATM2NotificationChannel() {
        try {
            // Notification channels exist only from API 26 (O); on older devices the method does
            // nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                String name = campusApp.getString(R.string.atm2_notification_channel_name);

                String id = campusApp.getResources().getString(R.string.atm2_notification_channel_id);

                // IMPORTANCE_HIGH lets reminders appear as heads-up notifications. Once a channel
                // exists, creating one again with the same id keeps the importance the user has
                // chosen.
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);

                NotificationManager notificationManager = campusApp.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }
        }catch (Exception e){
            Dbg.e("AttendanceNotificationManagerV2 : createATM2NotificationChannel : ", "" + e.getMessage());
        }
    }


    /**
     * delete Notification channel for ATM2 channel
     */
    public synchronized void deleteATM2NotificationChannel() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The id comes from the same resource as in createATM2NotificationChannel, so it
                // names the channel created there.
                String id = campusApp.getResources().getString(R.string.atm2_notification_channel_id);

                NotificationManager notificationManager = campusApp.getSystemService(NotificationManager.class);
                notificationManager.deleteNotificationChannel(id);
            }
        }catch (Exception e){
            Dbg.e("AttendanceNotificationManagerV2 : deleteATM2NotificationChannel : ", "" + e.getMessage());

        }
    }


    /*
        extract notification settings from config
     */
    public ArrayList<NotificationDataModel> getNotificationSettingsForLecturer() {
        // Reads the config afresh on each call, keyed by the current profileId, and hands it to
        // the parser's lecturerCheckin branch. It returns null when reading or parsing throws or
        // when no template is valid, and never an empty list.
        String configData = null;
        ArrayList<NotificationDataModel> notificationList = null;

        try {
            //Retrieve ATM2 config data from DB
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(campusApp);
            configData = dataHelper.getConfigDataForATM2(campusApp.profileId);
            NotificationJSONParser parser = new NotificationJSONParser();
            notificationList = parser.extractNotificationSettingsForLecturer(configData);
        }catch (Exception e) {
            LogHelper.logException(e, new StringBuilder(), "AttendanceNotificationManagerV2 : getNotificationSettingsForLecturer : ");
        }
        return notificationList;
    }

    /*
            extract notification settings from config
         */
    public ArrayList<NotificationDataModel> getNotificationSettingsForStudent() {
        // Same as the staff getter, but it reads the studentCheckin templates.
        String configData = null;
        ArrayList<NotificationDataModel> notificationList = null;

        try {
            //Retrieve ATM2 config data from DB
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(campusApp);
            configData = dataHelper.getConfigDataForATM2(campusApp.profileId);
            NotificationJSONParser parser = new NotificationJSONParser();
            notificationList = parser.extractNotificationSettingsForStudent(configData);
        }catch (Exception e) {
            LogHelper.logException(e, new StringBuilder(), "AttendanceNotificationManagerV2 : getNotificationSettingsForStudent : ");
        }
        return notificationList;
    }

    public String getStaffTimetableName() {
        // Stays null if any step throws; the reminder passes then stop at their first prefix test.
        String configData = null;
        String timetableName = null;

        try {
            //Retrieve ATM2 config data from DB
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(campusApp);
            configData = dataHelper.getConfigDataForATM2(campusApp.profileId);
            TimetableDataJSONParser parser = new TimetableDataJSONParser();
            timetableName = parser.getStaffTimetableName(configData);
        }catch (Exception e) {
            LogHelper.logException(e, new StringBuilder(), "AttendanceNotificationManagerV2 : getStaffTimetableName : ");
        }
        return timetableName;
    }

    public String getStudentTimetableName() {
        // Student twin of getStaffTimetableName, also null when any step throws.
        String configData = null;
        String timetableName = null;

        try {
            //Retrieve ATM2 config data from DB
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(campusApp);
            configData = dataHelper.getConfigDataForATM2(campusApp.profileId);
            TimetableDataJSONParser parser = new TimetableDataJSONParser();
            timetableName = parser.getStudentTimetableName(configData);
        }catch (Exception e) {
            LogHelper.logException(e, new StringBuilder(), "AttendanceNotificationManagerV2 : getStudentTimetableName : ");
        }
        return timetableName;
    }

    /**
     * @param calendarList
     * @param calendarName
     *
     * Sets the lecturer and student reminder alarms for the given calendar items
     */
    public synchronized void setATM2NotificationReminders(String calendarName, ArrayList<CalendarItem> calendarList) {
        // The same list goes to both passes, and each one keeps only the items of its own
        // timetable.
        try {
            //set lecturer notifications
            setATM2NotificationRemindersForLecturer(calendarName, calendarList);

            //set student notifications
            setATM2NotificationRemindersForStudent(calendarName, calendarList);

        } catch (Exception e) {
            Dbg.e("AttendanceNotificationManagerV2 : setATM2NotificationReminders : ", "" + e.getMessage());
        }
    }

    /**
     * @param calendarName
     * @param calendarList
     *
     * Cancels the alarms of the stored entries of calendarName, then sets an exact alarm
     * for each notification padding of each ATM2 event in calendarList
     */
    public synchronized void setATM2NotificationRemindersForLecturer(String calendarName, ArrayList<CalendarItem> calendarList) {
        try {

            String calType = getStaffTimetableName();
            ArrayList<NotificationDataModel> notificationList = getNotificationSettingsForLecturer();

            // With no templates, nothing is armed and the stored alarms are also left in place,
            // because the cancel loop below needs the same list.
            if (notificationList == null) {
                return;
            }

            AlarmManager alarmManager = (AlarmManager) campusApp.getSystemService(Context.ALARM_SERVICE);

            // The window bounds come from today's date, so a calendarList for another week arms
            // nothing unless a fire time falls within this week.
            Date currentDate = new Date(System.currentTimeMillis());
            Date monDate = CalendarHelper.getStartMonday(currentDate);
            Date sunDate = CalendarHelper.getEndSunday(monDate);


            // Built once and used by both loops, so cancelling and arming compute the same fire
            // times.
            int[] padding = new int[notificationList.size()];
            for (int count = 0; count < notificationList.size(); count++) {
                padding[count] = notificationList.get(count).getNotificationPadding() * 60000;

            }

            // now limits only the arming loop.
            Date now = Calendar.getInstance().getTime();

                /* going through the stored entries of this calendar and clear their alarms */
            if (campusApp.calendarItems != null) {
                // The entries still stored under calendarName are cancelled before arming. This
                // stops alarms for events missing from the new list from firing, and cancelling
                // after arming would remove the new alarms that share a URI.
                ArrayList<CalendarItem> calendarItems = campusApp.calendarItems.get(calendarName);
                if (calendarItems != null) {
                    for (CalendarItem calendarItem : calendarItems) {

                        if (calendarItem.getEventRef() != null) {
                            boolean isATM2Event = false;

                            if ((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)) {
                                isATM2Event = true;
                            }

                            // As in the arming loop below, "false" in any case keeps an item in
                            // this cancel loop.
                            if ((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)) {
                                continue;
                            } else {

                                // Cancels every in-window template time for the stored item,
                                // whether past or still ahead.
                                for (int count = 0; count < notificationList.size(); count++) {
                                    Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                                    if (monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0) {
                                        Context appContext = campusApp.getApplicationContext();

                                        Intent intent = new Intent(appContext, AttendanceCheckinReminderReceiverV2.class);
                                        // Built exactly as in the arming loop below; any
                                        // difference would leave the old alarm in place.
                                        intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + (count) + "&eventDesc1=" + calendarItem.getDesc1()));

                                        intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");

                                        // cancel removes any alarm whose PendingIntent matches
                                        // this request code and intent.
                                        PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                                500002,
                                                intent,
                                                0);


                                        alarmManager.cancel(pi);
                                    }
                                }
                            }
                        }
                    }
                }
            }


            //Iterate through all events and set alarm reminder for all as per pre set padding
            for (CalendarItem calendarItem : calendarList) {

                // Items without an event ref get no alarm; the ref is part of each alarm's URI.
                if (calendarItem.getEventRef() != null) {
                    boolean isATM2Event = false;

                    if ((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)) {
                        isATM2Event = true;
                    }

                    if ((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)) {
                        continue;
                    } else {

                        for (int count = 0; count < notificationList.size(); count++) {
                            //extract notification date from calender item
                            Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                            // Arms only fire times strictly inside the week window and not before
                            // now. For example, a 09:00 event with padding -15 is armed for 08:45
                            // only if 08:45 is still ahead and within the week.
                            if (monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0 && notificationDate.compareTo(now) >= 0 ) {

                                Context appContext = campusApp.getApplicationContext();

                                //Creating intent for notification reminder
                                Intent intent = new Intent(appContext, AttendanceCheckinReminderReceiverV2.class);


                                // Event ref plus template index gives each alarm its own URI, so
                                // alarms for one event at different paddings do not overwrite each
                                // other.
                                intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + (count) + "&eventDesc1=" + calendarItem.getDesc1()));

                                //Create  PendingIntent so that it can be triggered after specific interval

                                intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");

                                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so arming
                                // the same event and template again replaces its alarm instead of
                                // adding a second one.
                                PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                        500002,
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                //setting alarm for notification
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    // setExactAndAllowWhileIdle (API 23+) also fires while the
                                    // device is dozing; setExact covers older devices.
                                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pi);
                                } else {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pi);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Dbg.e("setATM2NotificationRemindersForLecturer : ", "" + e.getMessage());
        }
    }

    /**
     * Student counterpart of the staff arming pass. It cancels the stored entries of calendarName,
     * then arms each in-window, not-yet-past template time of each student timetable event under
     * request code 500001.
     */
    public synchronized void setATM2NotificationRemindersForStudent(String calendarName, ArrayList<CalendarItem> calendarList) {
        try {

            String calType = getStudentTimetableName();
            ArrayList<NotificationDataModel> notificationList = getNotificationSettingsForStudent();

            if (notificationList == null) {
                return;
            }

            AlarmManager alarmManager = (AlarmManager) campusApp.getSystemService(Context.ALARM_SERVICE);

            Date currentDate = new Date(System.currentTimeMillis());
            Date monDate = CalendarHelper.getStartMonday(currentDate);
            Date sunDate = CalendarHelper.getEndSunday(monDate);

            int[] padding = new int[notificationList.size()];
            for (int count = 0; count < notificationList.size(); count++) {
                padding[count] = notificationList.get(count).getNotificationPadding() * 60000;
            }

            // Used only by the arming loop; the cancel loop also removes alarms whose time has
            // passed.
            Date now = Calendar.getInstance().getTime();

            /* going through the stored entries of this calendar and clear their alarms */
            if (campusApp.calendarItems != null) {
                // Only the entries stored under calendarName are cleared; alarms for other keys
                // stay.
                ArrayList<CalendarItem> calendarItems = campusApp.calendarItems.get(calendarName);
                if (calendarItems != null) {

                    for (CalendarItem calendarItem : calendarItems) {

                        if (calendarItem.getEventRef() != null) {
                            boolean isATM2Event = false;

                            if ((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)) {
                                isATM2Event = true;
                            }

                            // "false" in any case keeps an item for cancelling, as it does for
                            // arming below.
                            if ((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)) {
                                continue;
                            } else {
                                // Cancels each template's alarm for the stored item whose fire
                                // time is in this week.
                                for (int count = 0; count < notificationList.size(); count++) {
                                    Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                                    if (monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0) {
                                        Context appContext = campusApp.getApplicationContext();

                                        Intent intent = new Intent(appContext, AttendanceCheckinReminderReceiverV2.class);
                                        intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + (count) + "&eventDesc1=" + calendarItem.getDesc1()));

                                        intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");

                                        // Request code 500001 keeps these matches within the
                                        // student alarms.
                                        PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                                500001,
                                                intent,
                                                0);

                                        alarmManager.cancel(pi);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Arming runs only after the stored entries were cancelled, so an event present in
            // both lists ends up with its alarms set again.
            for (CalendarItem calendarItem : calendarList) {

                if (calendarItem.getEventRef() != null) {
                    boolean isATM2Event = false;

                    if ((calendarItem.getCalendarName().equals(calType)) || calendarItem.getCalendarName().startsWith(calType)) {
                        isATM2Event = true;
                    }

                    // Ignores case like the staff pass, so an item marked "FALSE" gets its
                    // student alarm.
                    if ((calendarItem.getAttendanceExclude() != null && (!calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))) || (!isATM2Event)) {
                        continue;
                    } else {

                        for (int count = 0; count < notificationList.size(); count++) {
                            //extract notification date from calender item
                            Date notificationDate = new Date(calendarItem.getStart().getTime() + padding[count]);
                            // Same window and not-in-the-past test as the staff pass.
                            if (monDate.compareTo(notificationDate) < 0 && sunDate.compareTo(notificationDate) > 0 && notificationDate.compareTo(now) >= 0 ) {

                                Context appContext = campusApp.getApplicationContext();

                                Intent intent = new Intent(appContext, AttendanceCheckinReminderReceiverV2.class);
                                // Same URI layout as the cancel loop and the student clear method,
                                // which is what lets them find this alarm.
                                intent.setData(Uri.parse("ATM2Reminder://reminder?calType=" + calType + "&eventID=" + calendarItem.getEventRef() + "&notificationType=" + (count) + "&eventDesc1=" + calendarItem.getDesc1()));

                                intent.setAction("com.pelnobex.campusm.attendanceV2Reminder");
                                // Arming a matching intent again replaces the earlier alarm
                                // instead of adding another.
                                PendingIntent pi = PendingIntent.getBroadcast(campusApp.getApplicationContext(),
                                        500001,
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    // RTC_WAKEUP, so this wakes the device the same way the
                                    // staff alarm does.
                                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pi);
                                } else {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pi);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Dbg.e("setATM2NotificationRemindersForStudent : ", ""+e.getMessage());
        }
    }


}
