/*
 * An immutable pair of profile id and preference value. isPreference compares exactly, so
 * isPreference(1) is true only when the stored value is 1.
 */
package com.pelnobex.campusm.object;

/**
 * The auto check-in preference stored for a profile: 1 on, 0 off.
 */
public class AttendanceAutoCheckInPreference {
    private String profileId;
    private int preference;

    public AttendanceAutoCheckInPreference(String profileId, int preference) {
        this.profileId = profileId;
        this.preference = preference;
    }

    public String getProfileId() {
        return profileId;
    }

    public int getPreference() {
        return preference;
    }

    public boolean isPreference(int preference) {
        return this.preference == preference;
    }
}
