/*
 * Makes no upload attempt and passes status 2 with the record to
 * BeaconRegisterRoomFragment.recordAttendance. OnlineCheckInRunnable makes the same call after a
 * failed upload.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

/**
 * Records the room check-in as queued (2) for a later upload.
 */
class OfflineCheckInRunnable implements Runnable {
    final BeaconRegisterRoomFragment fragment;
    final AttendanceQueueItem item;

    OfflineCheckInRunnable(BeaconRegisterRoomFragment fragment, AttendanceQueueItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        BeaconRegisterRoomFragment.recordAttendance(fragment, 2, item);
    }
}
