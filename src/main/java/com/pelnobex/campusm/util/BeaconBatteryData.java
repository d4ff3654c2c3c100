/*
 * An immutable wrapper around the battery text, which BeaconBatteryManager builds with
 * String.valueOf from the beacon's first data field.
 */
package com.pelnobex.campusm.util;

/**
 * The battery level a ranged beacon reported.
 */
public class BeaconBatteryData {

	private String batteryValue;

	public BeaconBatteryData(String batteryValue){
		this.batteryValue = batteryValue;
	}

	public String getBatteryValue(){
		return batteryValue;
	}
}
