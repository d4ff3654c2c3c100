/*
 * Holds a fragment and one attendance record, and when run passes the record to
 * BeaconHelper.saveAttendance with the fragment's campusApp. Whether the upload succeeded is not
 * used here.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;

/**
 * Uploads the check-out record and stores it, queued when the upload fails.
 */
class CheckOutRunnable implements Runnable {
    final BeaconRegisterFragment fragment;
    final AttendanceQueueItem item;

    CheckOutRunnable(BeaconRegisterFragment fragment, AttendanceQueueItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        BeaconHelper.saveAttendance(fragment.campusApp, item);
    }
}
