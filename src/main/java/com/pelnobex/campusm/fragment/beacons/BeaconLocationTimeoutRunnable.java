package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

class BeaconLocationTimeoutRunnable implements Runnable {
    final BeaconRegisterFragment fragment;

    BeaconLocationTimeoutRunnable(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * If no fix arrived before the timeout, the scanner is shown anyway. Does nothing once
     * locationFixReceived is set or the fragment is detached.
     */
    public void run() {
        if (!this.fragment.locationFixReceived && this.fragment.isAdded()) {
            this.fragment.scannerLayout.setVisibility(View.VISIBLE);
            this.fragment.blockerLayout.setVisibility(View.GONE);
        }

    }
}
