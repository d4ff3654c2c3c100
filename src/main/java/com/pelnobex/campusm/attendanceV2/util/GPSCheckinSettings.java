/*
 * Reads check-in settings from the attendance configuration JSON that AttendanceV2DataHelper
 * stores for the current app profile, and falls back to defaults when a value is absent. Each
 * method fetches and parses the whole config string again on every call, so a change to the stored
 * config shows on the next call. Every lookup runs inside a try block whose catch only logs. A
 * missing key or bad JSON therefore never reaches the caller, and the method returns its starting
 * value.
 */
package com.pelnobex.campusm.attendanceV2.util;

import outlined.text.helper.util.LogHelper;

import android.content.ContentValues;
import android.content.Context;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import org.json.JSONObject;

public class GPSCheckinSettings {
	
	
	AttendanceV2DataHelper dataHelper;
	
	cmApp app;
	/**
	 * The cast requires the application object to be a cmApp, whose profileId picks which stored
	 * config the helper reads.
	 */
	public GPSCheckinSettings(Context context){
		app = (cmApp) context.getApplicationContext();
		dataHelper = new AttendanceV2DataHelper(app);
	}
	
	public String getGPSCheckinNotificationTitle(){
		Context baseContext = app.getApplicationContext();
        // This resource default is replaced only when the config supplies a non-empty
        // checkinUploadingMessage; an absent key makes getJSONObject or getString throw, so the
        // default is returned.
        String gpsCheckinNotificationTitle = baseContext.getResources().getString(R.string.default_gps_checkin_title);
		
		try {
			String jsonString = dataHelper.getConfigDataForATM2(app.profileId);
			JSONObject rootObj = new JSONObject(jsonString);
			JSONObject studentCheckinJSONObj = rootObj.getJSONObject("studentCheckin");
			if(studentCheckinJSONObj != null){
				JSONObject textJSONObj = studentCheckinJSONObj.getJSONObject("text");
				if(textJSONObj != null){
					String titleFromJSON = textJSONObj.getString("checkinUploadingMessage");
					if (titleFromJSON != null && !titleFromJSON.equals("")){
						gpsCheckinNotificationTitle = titleFromJSON;
					}
				}
			}
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "GPSCheckinSettings : getGPSCheckinNotificationTitle : ");
		}
		return gpsCheckinNotificationTitle;
	}
	
	/**
	 * Returns the four geolocation prompt strings under fixed keys. It returns null if reading the
	 * config fails before the ContentValues is built; a failure in one of the getString calls
	 * returns only the entries put so far.
	 */
	public ContentValues getGeoNotificationSettings(){
		ContentValues geoMessages = null;
		try {
			String jsonString = dataHelper.getConfigDataForATM2(app.profileId);
			JSONObject rootObj = new JSONObject(jsonString);
			JSONObject studentCheckinJSONObj = rootObj.getJSONObject("studentCheckin");
			if(studentCheckinJSONObj != null){
				JSONObject textJSONObj = studentCheckinJSONObj.getJSONObject("text");
				if(textJSONObj != null){
					
					JSONObject geoMessageJSONObj = textJSONObj.getJSONObject("geolocationMessage");
					if (geoMessageJSONObj != null){
						// The keys are the same in every branch, so callers read the same names
						// whether the text came from the config or from the lp_ string resources.
						geoMessages = new ContentValues();
						geoMessages.put("geoMessageTitle",geoMessageJSONObj.getString("geoMessageTitle"));
						geoMessages.put("geoMessage",geoMessageJSONObj.getString("geoMessage"));
						geoMessages.put("geoMessageSettingsLabel",geoMessageJSONObj.getString("geoMessageSettingsLabel"));
						geoMessages.put("geoMessageCancelLabel",geoMessageJSONObj.getString("geoMessageCancelLabel"));
					}else{
						geoMessages = new ContentValues();
						geoMessages.put("geoMessageTitle",app.getResources().getString(R.string.lp_geoMessageTitle));
						geoMessages.put("geoMessage",app.getResources().getString(R.string.lp_geoMessage));
						geoMessages.put("geoMessageSettingsLabel",app.getResources().getString(R.string.lp_geoMessageSettingsLabel));
						geoMessages.put("geoMessageCancelLabel",app.getResources().getString(R.string.lp_geoMessageCancelLabel));
					}
				}else{
					geoMessages = new ContentValues();
					geoMessages.put("geoMessageTitle",app.getResources().getString(R.string.lp_geoMessageTitle));
					geoMessages.put("geoMessage",app.getResources().getString(R.string.lp_geoMessage));
					geoMessages.put("geoMessageSettingsLabel",app.getResources().getString(R.string.lp_geoMessageSettingsLabel));
					geoMessages.put("geoMessageCancelLabel",app.getResources().getString(R.string.lp_geoMessageCancelLabel));
				}
				
			}else{
				geoMessages = new ContentValues();
				geoMessages.put("geoMessageTitle",app.getResources().getString(R.string.lp_geoMessageTitle));
				geoMessages.put("geoMessage",app.getResources().getString(R.string.lp_geoMessage));
				geoMessages.put("geoMessageSettingsLabel",app.getResources().getString(R.string.lp_geoMessageSettingsLabel));
				geoMessages.put("geoMessageCancelLabel",app.getResources().getString(R.string.lp_geoMessageCancelLabel));
			}
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "GPSCheckinSettings : getGeoNotificationSettings : ");
		}
		return geoMessages;
	}
	
	/**
	 * True only when checkinTypes.geolocation.capture is true in the config; a missing level or an
	 * unreadable value throws, and the result stays false.
	 */
	public boolean getGeolocationCapture(){
		boolean capture = false;
		try {
			String jsonString = dataHelper.getConfigDataForATM2(app.profileId);
			JSONObject rootObj = new JSONObject(jsonString);
			JSONObject geolocationJSONObj = rootObj.getJSONObject("checkinTypes").getJSONObject("geolocation");
			capture = geolocationJSONObj.getBoolean("capture");
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "GPSCheckinSettings : getGeolocationCapture : ");
		}
		
		return capture;
	}
	
	/**
	 * Same lookup as getGeolocationCapture but for the validate flag, which also stays false on
	 * any failure.
	 */
	public boolean getGeolocationValidate(){
		boolean validate = false;
		try {
			String jsonString = dataHelper.getConfigDataForATM2(app.profileId);
			JSONObject rootObj = new JSONObject(jsonString);
			JSONObject geolocationJSONObj = rootObj.getJSONObject("checkinTypes").getJSONObject("geolocation");
			validate = geolocationJSONObj.getBoolean("validate");
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "GPSCheckinSettings : getGeolocationValidate : ");
		}
		
		return validate;
	}
}
