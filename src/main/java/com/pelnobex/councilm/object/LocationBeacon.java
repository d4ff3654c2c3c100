/*
 * Pairs a location reference with a beacon id; both are set only by the constructor, and there are
 * no setters.
 */
package com.pelnobex.councilm.object;

/**
 * A beacon placed at a campus location: the location's locRef and the beacon's id.
 */
public class LocationBeacon {
    private String locRef;
    private String beaconId;

    public LocationBeacon(String locRef, String beaconId) {
        this.locRef = locRef;
        this.beaconId = beaconId;
    }

    public String getLocRef() {
        return locRef;
    }

    public String getBeaconId() {
        return beaconId;
    }
}
