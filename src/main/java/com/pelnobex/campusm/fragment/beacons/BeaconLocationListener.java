package com.pelnobex.campusm.fragment.beacons;

import android.location.Location;

import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;

class BeaconLocationListener implements cmGPSListener {
    final BeaconRegisterFragment fragment;

    BeaconLocationListener(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. The first fix swaps the blocker for the scanner,
     * then the listener unregisters itself.
     */
    public void onLocationChange(Location loc) {
        if (this.fragment.isAdded()) {
            this.fragment.scannerLayout.setVisibility(0);
            this.fragment.blockerLayout.setVisibility(8);
        }

        // Set even when detached, so the timeout runnable no longer acts.
        this.fragment.locationFixReceived = true;
        LocationHelper.removecmGPSListener(this);
    }
}
