/*
 * Rebuilds the reminder from the alarm's data URI at delivery time. It parses the template index,
 * loads the staff or student template list through AttendanceNotificationManagerV2 and posts one
 * notification on the ATM2 channel. Nothing is posted when the list is missing or the index is
 * past its end.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

/**
 * Posts an ATM2 check-in reminder when an alarm armed by AttendanceNotificationManagerV2 fires.
 * The data URI names the timetable (calType), the event and the template index
 * (notificationType); the template's title and message are shown with the event's description.
 */
public class AttendanceCheckinReminderReceiverV2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        cmApp campusApp = (cmApp) context.getApplicationContext();
        Uri data = intent.getData();
        // Throws NumberFormatException if notificationType is missing or not a whole number;
        // reminders set by cmApp always carry 0.
        int notificationType = Integer.parseInt(data.getQueryParameter("notificationType"));

        // Staff reminders carry the staff timetable name; any other calType is a student one.
        AttendanceNotificationManagerV2 notificationManager = new AttendanceNotificationManagerV2(campusApp);
        // Templates are read when the alarm fires, not when it was set, so a config change in
        // between changes the text shown.
        ArrayList<NotificationDataModel> notificationList = data.getQueryParameter("calType").equals(notificationManager.getStaffTimetableName()) ? notificationManager.getNotificationSettingsForLecturer() : notificationManager.getNotificationSettingsForStudent();
        // Example: with two templates, indexes 0 and 1 are shown; index 2, or a null list, posts
        // nothing.
        if (notificationList == null || notificationType >= notificationList.size()) {
            return;
        }
        NotificationDataModel template = notificationList.get(notificationType);

        // cmApp creates the ATM2 channel at start when ATM2 is on.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.atm2_notification_channel_id))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(template.getNotificationTitle())
                .setContentText(template.getNotificationMessage())
                .setSubText(data.getQueryParameter("eventDesc1"));
        // The event id is the tag and the template index is the id, so a second reminder for the
        // same event and template replaces the first, while other events stay separate.
        NotificationManagerCompat.from(context).notify(data.getQueryParameter("eventID"), notificationType, builder.build());
    }
}
