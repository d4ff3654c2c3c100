/*
 * A callback contract; BeaconBatteryManager adds itself through cmApp.addOnBeaconInRangeListener
 * and leaves through removeOnBeaconInRangeListener.
 */
package com.pelnobex.campusm.listener;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Receives every batch of beacons that cmApp's ranging reports.
 */
public interface OnBeaconInRangeListener {

	void onBeaconInRange(Collection<Beacon> beacons, Region region);
}
