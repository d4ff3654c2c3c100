/*
 * Refreshes the fragment's views and then its beacon state, printing any exception from either
 * step so that it does not propagate out of run.
 */
package com.pelnobex.campusm.fragment.beacons;

class BeaconRefreshRunnable implements Runnable {
    final BeaconRegisterFragment fragment;

    BeaconRefreshRunnable(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        try {
            this.fragment.updateViews();
            BeaconRegisterFragment.refreshBeaconState(this.fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
