/*
 * Posts the record through UploadQueueService.recordAttendance on the running thread and passes
 * the outcome to BeaconRegisterRoomFragment.recordAttendance. A true result becomes status 1 and
 * false becomes 2, the value OfflineCheckInRunnable passes without trying.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.service.UploadQueueService;

/**
 * Uploads the room check-in, then records it as uploaded (1), or as queued (2) when the upload
 * failed.
 */
class OnlineCheckInRunnable implements Runnable {
    final BeaconRegisterRoomFragment fragment;
    final AttendanceQueueItem item;

    OnlineCheckInRunnable(BeaconRegisterRoomFragment fragment, AttendanceQueueItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void run() {
        // The fragment must still be attached here, because its activity supplies the cmApp.
        cmApp app = (cmApp) fragment.getActivity().getApplication();
        BeaconRegisterRoomFragment.recordAttendance(fragment, UploadQueueService.recordAttendance(app, item) ? 1 : 2, item);
    }
}
