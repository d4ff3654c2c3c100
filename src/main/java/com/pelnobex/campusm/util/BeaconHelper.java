/*
 * Static helpers for check-ins made outside the attendance screen. runBackgroundAttendance picks a
 * class for a beacon and calls checkIn, createCheckIn builds the record, and saveAttendance
 * uploads or queues it and stores it. checkIn then posts a notification from
 * createBasicNotification that opens getBeaconIntent, with the upload and storage running on the
 * calling thread.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.councilm.object.LocationBeacon;

import java.util.HashMap;

/**
 * Check-ins outside the attendance screen's own flows: the automatic one for a ranged beacon and
 * the one from a class's details, with their notification.
 */
public class BeaconHelper {

	/**
	 * The channel every attendance notification uses; createBasicNotification creates it on
	 * Android O and later.
	 */
	private static final String CHANNEL_ID = "attendance";

	/**
	 * Checks in, with method 1 (automatic), to the active class held at the beacon's location.
	 * Nothing happens while checked in or when the class already has a record waiting for upload.
	 */
	public static synchronized void runBackgroundAttendance(cmApp app, LocationBeacon beacon){
		// The method is synchronized on the class, so two calls cannot both pass these checks
		// before the first record is stored. Any open check-in for the profile stops the automatic
		// path.
		if(app.dh.getCurrentlyCheckedInQueueItem(app.profileId) != null){
			return;
		}
		for(HashMap<String, String> entry : app.dh.getActiveTimetableItems()){
			// The timetable entry's location code must equal the beacon's, and the class must have
			// no stored record for this profile and event.
			if(beacon.getLocRef().equals(entry.get("locCode")) && app.dh.getAttendanceQueueItem(app.profileId, entry.get("eventRef")) == null){
				// The entry's id is parsed as an int; a non-numeric id throws
				// NumberFormatException.
				CalendarItem calendarItem = app.dh.getCalendarItem(Integer.parseInt(entry.get("id")));
				String place = (String)app.dh.getLocationFromLocRef(app.profileId, beacon.getLocRef()).get("desc");
				checkIn(app, createCheckIn(app, calendarItem, 1, beacon.getLocRef(), place));
				// Returns at the first match, so one call makes at most one check-in even when
				// several active classes share the location.
				return;
			}
		}
	}

	/**
	 * A check-in record for the class at the location, with the last known position.
	 */
	public static AttendanceQueueItem createCheckIn(cmApp app, CalendarItem calendarItem, int checkInMethod, String locCode, String place){
		// Without a known location, the record carries 0, 0 and accuracy -1.
		double latitude = 0, longitude = 0;
		int accuracy = -1;
		if(cmApp.currentLocation != null){
			latitude = cmApp.currentLocation.getLatitude();
			longitude = cmApp.currentLocation.getLongitude();
			// Flooring turns an accuracy of 12.7 into 12.
			accuracy = (int)Math.floor(cmApp.currentLocation.getAccuracy());
		}

		// Check type 3 is sent as IN. The class description fills both eventDescription and
		// calendarDescription, and place becomes calendarTitle, which checkIn shows after it.
		return new AttendanceQueueItem(app.profileId, app.personId, app.defaults.getProperty("orgCode"), 3, System.currentTimeMillis(),
				checkInMethod, locCode, app.deviceToken, latitude, longitude, calendarItem.getEventRef(),
				calendarItem.getStart().getTime(), calendarItem.getEnd().getTime(), calendarItem.getDesc1(), false, true,
				calendarItem.getEnd().getTime(), accuracy, calendarItem.getDesc1(), place,
				calendarItem.getStart().getTime(), calendarItem.getEnd().getTime(), false, 0, "");
	}

	/**
	 * Uploads the record when online, else queues it for UploadQueueService, and stores it.
	 * Returns whether it was uploaded.
	 */
	public static boolean saveAttendance(cmApp app, AttendanceQueueItem item){
		// Short-circuits: with no network the upload is never attempted and the record is queued.
		boolean uploaded = NetworkHelper.isNetworkConnected(app) && UploadQueueService.recordAttendance(app, item);
		item.setUploaded(uploaded);
		item.setWasQueued(!uploaded);
		// The record is stored in both cases. Only a record that was not uploaded gets a queue
		// entry with type 1, which UploadQueueService later follows by this row id.
		long id = app.dh.insertAttendanceQueueItem(item);
		if(!uploaded){
			app.dh.insertQueueItem(new QueueItem(1, (int)id, System.currentTimeMillis()));
		}
		return uploaded;
	}

	/**
	 * Saves the check-in and tells the user with a notification that opens the attendance screen.
	 */
	public static void checkIn(cmApp app, AttendanceQueueItem item){
		boolean uploaded = saveAttendance(app, item);

		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 9920, so the
		// tap target belongs to this call.
		PendingIntent pi = PendingIntent.getActivity(app, 9920, getBeaconIntent(app), PendingIntent.FLAG_CANCEL_CURRENT);
		String contentTitle = item.getCalendarDescription() + " - " + item.getCalendarTitle();
		String results = uploaded ?
				DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", item, app) :
				DataHelper.getATMString("No internet connection, but attendance has been recorded and will be updated automatically when internet connection becomes available", item, app);

		// Using the same id, 9920, for every check-in means a new notification replaces one still
		// showing.
		NotificationManagerCompat.from(app).notify(9920, createBasicNotification(app, pi, contentTitle, results, null));
	}

	/**
	 * Opens FragmentHolder on the attendance screen.
	 */
	public static Intent getBeaconIntent(Context context){
		Intent intent = new Intent(context, FragmentHolder.class);
		intent.putExtra(FragmentHolder.EXTRA_DESTINATION, FragmentHolder.ATTENDANCE);
		return intent;
	}

	public static Notification createBasicNotification(cmApp app, PendingIntent pendingIntent, String title, String text, Bitmap icon){
		// Notification channels exist only from Android O. Creating an existing channel again only
		// refreshes its name, so calling this every time keeps the channel in place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, app.getString(R.string.attendance_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
			app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}

		// setAutoCancel removes the notification when tapped; a null icon leaves no large icon.
		return new NotificationCompat.Builder(app, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_building_tag)
				.setLargeIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
	}
}
