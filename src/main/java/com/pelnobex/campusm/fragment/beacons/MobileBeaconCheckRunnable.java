/*
 * Reads the current profile's locations that match the beacon's uuid, major and minor, and builds
 * one list row per match. The database read runs on whatever thread runs this, while each addItem
 * call is posted to the fragment's handler.
 */
package com.pelnobex.campusm.fragment.beacons;

import java.util.HashMap;

import org.altbeacon.beacon.Beacon;

/**
 * For a beacon with no class running: adds a room row (type 2) for each location holding it, on
 * the main thread.
 */
class MobileBeaconCheckRunnable implements Runnable {
    final BeaconRegisterFragment fragment;
    final Beacon beacon;

    MobileBeaconCheckRunnable(BeaconRegisterFragment fragment, Beacon beacon) {
        this.fragment = fragment;
        this.beacon = beacon;
    }

    @Override
    public void run() {
        BeaconRegisterFragment.BeaconId bid = fragment.new BeaconId(beacon);
        for (HashMap<String, Object> location : fragment.campusApp.dh.getLocationWithBeacon(fragment.campusApp.profileId, bid.getUuid(), bid.getMajor(), bid.getMinor())) {
            // The class fields are left empty; only the description comes from the location, and
            // the row carries type 2 and the beacon.
            final BeaconRegisterFragment.AttendanceItem item = fragment.new AttendanceItem("", "", "", (String) location.get("desc"), "", 2, beacon, null);
            item.setLocCode((String) location.get("locRef"));
            // Each row is posted separately, so rows arrive on the main thread one by one in the
            // order the locations were returned.
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.addItem(item, false);
                }
            });
        }
    }
}
