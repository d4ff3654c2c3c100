/*
 * A main-thread step after a room check-in that dismisses the fragment's progress dialog and pops
 * the room page.
 */
package com.pelnobex.campusm.fragment.beacons;

/**
 * Runs on the main thread after a room check-in: closes the progress dialog and leaves the room
 * page.
 */
class AttendanceResultRunnable implements Runnable {
    final BeaconRegisterRoomFragment fragment;

    AttendanceResultRunnable(BeaconRegisterRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The dialog is always dismissed. The pop needs the fragment to be added, because
        // getParentFragmentManager() throws once it is detached.
        fragment.progressDialog.dismiss();
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }
}
