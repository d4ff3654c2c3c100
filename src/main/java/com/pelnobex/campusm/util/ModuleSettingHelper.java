/*
 * Looks up one stored module setting by profile, module and key in the app's database.
 */
package com.pelnobex.campusm.util;

import android.database.Cursor;

import com.pelnobex.campusm.cmApp;

/**
 * Reads the module settings that DataHelper.loadProfile stored from the profile file.
 */
public class ModuleSettingHelper {

	/**
	 * Returns the value of the setting, or null when the profile has none.
	 */
	public static String getModuleSetting(cmApp app, String profileId, String module, String key){
		Cursor c = app.dh.getReadableDatabase().rawQuery("SELECT value FROM moduleSettings WHERE profileId = ? AND module = ? AND settingKey = ?", new String[]{profileId, module, key});
		// With several matching rows only the first is read; the cursor is closed before the value
		// is returned.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
