/*
 * Registers with cmApp as a ranging listener between startScan and stopScan. On each batch it
 * overwrites the entry of every beacon that carries data fields, so the map holds the latest
 * reading per beacon. stopScan only unregisters, and collected readings stay readable.
 */
package com.pelnobex.campusm.util;

import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Collects the battery levels of ranged beacons: the first data field of each beacon, keyed by
 * its "uuid:major:minor" id in lower case.
 */
public class BeaconBatteryManager implements OnBeaconInRangeListener {

	private final cmApp app;
	/**
	 * A concurrent map, so writes from the ranging callback and reads through the getters need no
	 * extra locking.
	 */
	private final Map<String, BeaconBatteryData> batteryData = new ConcurrentHashMap<String, BeaconBatteryData>();

	public BeaconBatteryManager(Context context){
		// The context's application must be the cmApp, or the cast throws.
		this.app = (cmApp)context.getApplicationContext();
	}

	public void startScan(){
		app.addOnBeaconInRangeListener(this);
	}

	public void stopScan(){
		app.removeOnBeaconInRangeListener(this);
	}

	/**
	 * Returns null when no battery level was seen for the beacon.
	 */
	public BeaconBatteryData getBatteryData(String beaconId){
		// Lower-cases the argument to match the stored keys, so "ABC:1:2" finds an entry stored as
		// "abc:1:2". A null id throws.
		return batteryData.get(beaconId.toLowerCase());
	}

	public Map<String, BeaconBatteryData> getBatteryData(){
		// Returns the live map, so it reflects later rangings.
		return batteryData;
	}

	@Override
	public void onBeaconInRange(Collection<Beacon> beacons, Region region){
		for(Beacon beacon : beacons){
			if(beacon.getDataFields().size() > 0){
				String id = beacon.getId1() + ":" + beacon.getId2() + ":" + beacon.getId3();
				batteryData.put(id.toLowerCase(), new BeaconBatteryData(String.valueOf(beacon.getDataFields().get(0))));
			}
		}
	}
}
