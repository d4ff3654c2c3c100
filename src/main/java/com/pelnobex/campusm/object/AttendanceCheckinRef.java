/*
 * A mutable holder of a profile's check-in list with its row id and last update time. The id
 * starts at -1 and the list starts empty, so a fresh object has no row and no check-ins.
 */
package com.pelnobex.campusm.object;

import java.util.ArrayList;

/**
 * The latest fetch of a profile's check-ins: its row id, profile, fetch time and the check-ins.
 */
public class AttendanceCheckinRef {
    private int id = -1;
    private String profileID;
    private long lastUpdate;
    private ArrayList<AttendanceCheckin> checkins = new ArrayList<AttendanceCheckin>();

    public int getId() {
        return id;
    }

    public String getProfileID() {
        return profileID;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public ArrayList<AttendanceCheckin> getCheckins() {
        // Returns the list field itself, so changes made through it alter this object.
        return checkins;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Replaces the list by reference; passing null makes getCheckins return null.
     */
    public void setCheckins(ArrayList<AttendanceCheckin> checkins) {
        this.checkins = checkins;
    }
}
