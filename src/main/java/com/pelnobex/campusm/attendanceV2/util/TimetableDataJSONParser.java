/*
 * Picks the timetable endpoint name from the attendance config JSON, with one method for lecturers
 * and one for students. Each reads the first entry of its role's timetableEndpoints array. It
 * keeps a fixed default name when the input is null or empty, the section or array is missing, the
 * array is empty, or the first entry is empty or a single space.
 */
package com.pelnobex.campusm.attendanceV2.util;

import outlined.text.helper.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimetableDataJSONParser {

	/**
	 * Example: {"lecturerCheckin":{"timetableEndpoints":["x","y"]}} gives "x", while [" "] or []
	 * gives "staff_timetable". A missing key makes getJSONObject or getJSONArray throw, and the
	 * catch logs it and keeps the default.
	 */
	public String getStaffTimetableName(String jsonString) {
		String timetableToUse = "staff_timetable";
		try {
			
			if(jsonString!=null&&!jsonString.equals("")){
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject lectureCheckinObj = jsonObj.getJSONObject("lecturerCheckin");
				JSONArray timetableEndpointsArr = null;
				if(lectureCheckinObj.getJSONArray("timetableEndpoints") != null){
					timetableEndpointsArr = lectureCheckinObj.getJSONArray("timetableEndpoints");
				}
				if(timetableEndpointsArr != null && timetableEndpointsArr.length() > 0){
					String possibleTTName = timetableEndpointsArr.getString(0);//we only care about the first one.
					if(possibleTTName != null && !possibleTTName.equals("") && !possibleTTName.equals(" "))
						timetableToUse = possibleTTName;
				}
			}
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "TimetableDataJSONParser : getStaffTimetableName : ");
		}
		
		return timetableToUse;
	}
	
	/**
	 * Student counterpart that reads studentCheckin and defaults to "course_timetable".
	 */
	public String getStudentTimetableName(String jsonString) {
		String timetableToUse = "course_timetable";
		try {
			
			if(jsonString!=null&&!jsonString.equals("")){
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject studentCheckinObj = jsonObj.getJSONObject("studentCheckin");
				JSONArray timetableEndpointsArr = null;
				if(studentCheckinObj.getJSONArray("timetableEndpoints") != null){
					timetableEndpointsArr = studentCheckinObj.getJSONArray("timetableEndpoints");
				}
				if(timetableEndpointsArr != null && timetableEndpointsArr.length() > 0){
					String possibleTTName = timetableEndpointsArr.getString(0);//we only care about the first one.
					if(possibleTTName != null && !possibleTTName.equals("") && !possibleTTName.equals(" "))
						timetableToUse = possibleTTName;
				}
			}
		} catch (Exception e) {
			LogHelper.logException(e, new StringBuilder(), "TimetableDataJSONParser : getStudentTimetableName : ");
		}
		
		return timetableToUse;
	}
}
