/*
 * Runs BeaconHelper's background attendance routine once for each beacon in the list it is given,
 * passing the owning fragment's app object each time.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.councilm.object.LocationBeacon;

import java.util.ArrayList;
import java.util.Iterator;

class BackgroundAttendanceRunnable implements Runnable {
    final BeaconRegisterFragment fragment;
    final ArrayList beacons;

    BackgroundAttendanceRunnable(BeaconRegisterFragment fragment, ArrayList beacons) {
        this.fragment = fragment;
        this.beacons = beacons;
    }

    public void run() {
        Iterator beaconIterator = this.beacons.iterator();

        while(beaconIterator.hasNext()) {
            // The list is raw-typed, so each element must be a LocationBeacon; otherwise the cast
            // throws and the remaining beacons are skipped.
            LocationBeacon beacon = (LocationBeacon)beaconIterator.next();
            BeaconHelper.runBackgroundAttendance(this.fragment.campusApp, beacon);
        }

    }
}
