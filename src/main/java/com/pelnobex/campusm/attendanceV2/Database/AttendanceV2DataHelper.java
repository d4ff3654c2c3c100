/*
 * Runs one parameterised query on the readable database of the app's DataHelper and returns the
 * config column of the first matching row.
 */
package com.pelnobex.campusm.attendanceV2.Database;

import android.database.Cursor;

import com.pelnobex.campusm.cmApp;

/**
 * Reads the ATM2 config JSON that DataHelper.loadProfile stored from the profile file.
 */
public class AttendanceV2DataHelper {

    cmApp app;

    public AttendanceV2DataHelper(cmApp app) {
        this.app = app;
    }

    /**
     * Returns the config JSON text of the profile, or null when it has none.
     */
    public String getConfigDataForATM2(String profileId) {
        Cursor c = app.dh.getReadableDatabase().rawQuery("SELECT config FROM atm2Config WHERE profileId = ?", new String[]{profileId});
        // Only the first matching row is read; with no row the result is null.
        String config = c.moveToFirst() ? c.getString(0) : null;
        // Closed before returning, on both the found and the not-found path.
        c.close();
        return config;
    }
}
