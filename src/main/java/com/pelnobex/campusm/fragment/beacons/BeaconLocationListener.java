/*
 * Sets the fragment's locationFixReceived flag, which the timeout runnable reads so that it does
 * not swap the same two layouts again.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.location.Location;
import android.view.View;

import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;

class BeaconLocationListener implements cmGPSListener {
    final BeaconRegisterFragment fragment;

    BeaconLocationListener(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The first fix swaps the blocker for the scanner, then the listener unregisters itself.
     */
    public void onLocationChange(Location loc) {
        // When the fragment is detached the layout swap is skipped, but the flag is still set and
        // the listener is still removed.
        if (this.fragment.isAdded()) {
            this.fragment.scannerLayout.setVisibility(View.VISIBLE);
            this.fragment.blockerLayout.setVisibility(View.GONE);
        }

        this.fragment.locationFixReceived = true;
        LocationHelper.removecmGPSListener(this);
    }
}
