/*
 * Turns a calendar-views reply into CalendarRootPageData rows, stores them through the app's data
 * helper under the current profile, and stamps calendarLUD with the time. Subclasses supply the
 * web-view, error and authorising callbacks. Without a cmApp, the parse step does nothing.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class CMAUTHWebServiceListener implements Serializable, TTServiceListenerInrerface {

	public cmApp app = null;
	
	/**
	 * Leaves app null, so finishedParsingData returns at once.
	 */
	public CMAUTHWebServiceListener(){
		
	}
	public CMAUTHWebServiceListener(cmApp app){
		this.app = app;
	}
	
	@Override
	public void finishedParsingData(HashMap<String, Object> dataFromService,
			Bundle bundle) {
		if (app == null){
			return;
		} else {
			// A reply carrying returnStatus stores nothing. Otherwise
			// calendarViewsResponse.calViews must exist, or the cast and get throw.
			if (dataFromService.get("returnStatus") != null){
				
			} else {
				Object calendarObj = ((HashMap) dataFromService.get("calendarViewsResponse")).get("calViews");
				ArrayList<CalendarRootPageData> calendarItems = new ArrayList<CalendarRootPageData>();
				// Several views arrive as a list of maps; a single view arrives as a map whose
				// entry sits under "vitem".
				if (calendarObj instanceof ArrayList){
					ArrayList<HashMap<String,String>> calendarList = (ArrayList<HashMap<String,String>>) calendarObj;
					for (int i=0; i<calendarList.size(); i++){
						HashMap<String,String> itemMap = calendarList.get(i);
						CalendarRootPageData item = new CalendarRootPageData();
						item.setOrder(itemMap.get("order"));
						item.setDesc(itemMap.get("desc"));
						item.setCalType(itemMap.get("calType"));
						calendarItems.add(item);
					}
				} else if (calendarObj instanceof HashMap) {
					HashMap<String, String> itemMap = (HashMap<String, String>) ((HashMap) calendarObj).get("vitem");
					CalendarRootPageData item = new CalendarRootPageData();
					item.setOrder(itemMap.get("order"));
					item.setDesc(itemMap.get("desc"));
					item.setCalType(itemMap.get("calType"));
					calendarItems.add(item);
				}
				for (CalendarRootPageData item:calendarItems){
					app.getDataHelper().insertCalendarValue(item.getOrder(), item.getDesc(), item.getCalType(), app.profileId);
				}
				// Stamped after all inserts, so the time marks when the stored views were last
				// refreshed.
				app.calendarLUD = System.currentTimeMillis();
			}
		}
	}
	
	@Override
	public abstract void CMAUTHWebViewLoadURL(String url, Bundle bundle);
	
	@Override
	public abstract void handleError(String Message, String Title);
	
	@Override
	public abstract void finishedWebPageAuthorising();
}
