package com.pelnobex.councilm.object;

/**
 * A beacon placed at a campus location: the location's locRef and the beacon's id, UUID, major and
 * minor.
 */
public class LocationBeacon {
    private String locRef;
    private String beaconId;
    private String uuid;
    private String major;
    private String minor;

    public LocationBeacon(String locRef, String beaconId, String uuid, String major, String minor) {
        this.locRef = locRef;
        this.beaconId = beaconId;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getLocRef() {
        return locRef;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }
}
