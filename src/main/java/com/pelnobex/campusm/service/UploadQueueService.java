/*
 * startUploadQueue runs uploadQueue on a new thread. uploadQueue walks the stored queue entries,
 * posts each record with recordAttendance and updates the database, then one main-looper callback
 * notifies every registered listener. recordAttendance is also public and static, so check-in code
 * calls it directly for immediate uploads.
 */
package com.pelnobex.campusm.service;

import android.os.Handler;
import android.os.Looper;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Uploads the queued check-ins and check-outs on a worker thread and tells the completion
 * listeners on the main thread.
 */
public class UploadQueueService {

	public interface OnUploadServiceCompleteListener {
		void onUploadError();
		void onCompletion();
	}

	private final cmApp app;
	/**
	 * A plain ArrayList; the callback iterates a copy, so a listener that removes itself during
	 * onCompletion does not disturb the loop.
	 */
	private final ArrayList<OnUploadServiceCompleteListener> listeners = new ArrayList<OnUploadServiceCompleteListener>();
	/**
	 * Bound to the main looper, so listeners are always called on the UI thread whichever thread
	 * started the upload.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UploadQueueService(cmApp app){
		this.app = app;
	}

	public void addCompletionListener(OnUploadServiceCompleteListener listener){
		listeners.add(listener);
	}

	public void removeCompletionListener(OnUploadServiceCompleteListener listener){
		listeners.remove(listener);
	}

	public void startUploadQueue(){
		// Every call starts a fresh thread. Runs are serialised because uploadQueue is
		// synchronized, and each run reports to the listeners on its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean uploaded = uploadQueue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// With no listeners registered, the result is dropped.
						for(OnUploadServiceCompleteListener listener : new ArrayList<OnUploadServiceCompleteListener>(listeners)){
							if(uploaded){
								listener.onCompletion();
							}else{
								listener.onUploadError();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Uploads each queued record, marks it uploaded and drops its queue entry. A record that fails
	 * stays queued. Returns false when any failed.
	 */
	private synchronized boolean uploadQueue(){
		// Starts true, so an empty queue reports success and listeners get onCompletion.
		boolean uploaded = true;
		for(QueueItem queueItem : app.dh.getQueueItems()){
			// A null item means the entry points at no stored record. It skips the upload and
			// falls through to removing the entry.
			AttendanceQueueItem item = app.dh.getAttendanceQueueItem(queueItem.getRefId());
			if(item != null && !recordAttendance(app, item)){
				uploaded = false;
				// continue skips the removal below, so the failed entry waits for the next run.
				continue;
			}
			if(item != null){
				item.setUploaded(true);
				// Stores the record again, now flagged uploaded, before its queue entry is
				// deleted.
				app.dh.insertAttendanceQueueItem(item);
			}
			app.dh.removeQueueItem(queueItem.getId());
		}
		return uploaded;
	}

	/**
	 * Posts one check-in or check-out (check type 2) to {addonURL}/recordAttendance. Returns true
	 * when the server accepted it.
	 */
	public static boolean recordAttendance(cmApp app, AttendanceQueueItem item){
		// A missing calendar item is allowed; calType is then sent empty.
		CalendarItem calendarItem = app.dh.getCalendarItemFromEventRef(item.getEventId());
		Calendar checkInTime = Calendar.getInstance();
		checkInTime.setTimeInMillis(item.getCheckDate());

		Document d = DocumentHelper.createDocument();
		Element request = d.addElement(new QName("recordAttendanceRequest", new Namespace("", "http://campusm.gw.com/campusm")));
		NetworkHelper.createdom4jElementWithContent(request, "personId", item.getPersonId());
		NetworkHelper.createdom4jElementWithContent(request, "eventRef", item.getEventId());
		NetworkHelper.createdom4jElementWithContent(request, "calType", calendarItem == null ? "" : calendarItem.getCalendarName());
		NetworkHelper.createdom4jElementWithContent(request, "locCode", item.getLocationRef());
		NetworkHelper.createdom4jElementWithContent(request, "checkInTime", DateHelper.getTimeStamp(checkInTime));
		NetworkHelper.createdom4jElementWithContent(request, "checkInMethod", String.valueOf(item.getCheckInMethod()));
		// For example, check type 2 sends OUT, and 3, as createCheckIn sets it, sends IN.
		NetworkHelper.createdom4jElementWithContent(request, "checkType", item.getCheckType() == 2 ? "OUT" : "IN");
		NetworkHelper.createdom4jElementWithContent(request, "deviceToken", item.getDeviceToken());

		ServiceConnect conn = new ServiceConnect();
		conn.app = app;
		conn.dom4jpayload = d;
		conn.uniProxy = false;
		conn.url = app.defaults.getProperty("addonURL") + "/recordAttendance";
		HashMap<String, Object> result = conn.callService();

		// A null result or a fault under either key counts as not accepted.
		if(result == null || result.get("faultstring") != null || result.get("Fault") != null){
			return false;
		}
		Object status = result.get("returnStatus");
		// Otherwise the record counts as accepted unless returnStatus is a map whose type is "E".
		// A returnStatus of {type=E} gives false, while {type=S}, a missing status or a non-map
		// status gives true.
		return !(status instanceof HashMap && "E".equals(((HashMap)status).get("type")));
	}
}
