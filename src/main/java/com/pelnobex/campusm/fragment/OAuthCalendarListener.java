/*
 * Handles the OAuth route's calendar reply for a CalendarSelect, working directly on that
 * fragment's calendarRoots and oAuthHelper fields. A reply carrying returnStatus hides the spinner
 * and, for an authorisation error, starts reauthentication through ReauthRunnable. Any other reply
 * is parsed like the fragment's other routes, stored, stamped in calendarLUD and shown through
 * NotifyAdapterRunnable. A missing token registers the fragment for OAuth callbacks, and errors go
 * to ShowErrorRunnable; all view work is sent through runOnUiThread.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

class OAuthCalendarListener extends TTWebServiceListener{
	
	/**
	 * The fragment whose list, adapter and OAuth helper this listener updates.
	 */
	final CalendarSelect calendarSelect;
	
	/**
	 * The user to reauthenticate when the server rejects the request.
	 */
	final String userId;
	
	OAuthCalendarListener(CalendarSelect calendarSelect,String userId){
		this.calendarSelect = calendarSelect;
		this.userId = userId;
	}
	
	/**
	 * Gives the fragment a new OAuthHelper, registers the fragment as its login and refresh
	 * listener before calling doReauthentication, and reauthenticates the user passed in; that
	 * user may differ from the userId field.
	 */
	@Override
	public void handleNoToken(String userId){
		calendarSelect.oAuthHelper = new OAuthHelper();
		calendarSelect.oAuthHelper.loginListener = calendarSelect;
		calendarSelect.oAuthHelper.refreshListener = calendarSelect;
		calendarSelect.oAuthHelper.doReauthentication(userId,true,calendarSelect.getActivity());
	}
	
	@Override
	public void finishedParsingData(HashMap<String, Object> parsedData, Bundle savedBundle) {
		  		// A returnStatus means no calendar data follows. Error status with Not authorised
		  		// or password is empty triggers reauthentication, and any other status only hides
		  		// the spinner.
		  		if (parsedData.get("returnStatus") != null){
					calendarSelect.getActivity().runOnUiThread(new HideProgressRunnable(this));
					if(((HashMap<Object, String>)parsedData.get("returnStatus")).get("type").equals("E")){ 
						if(((HashMap<Object, String>)parsedData.get("returnStatus")).get("desc").equals("Not authorised")
								|| ((HashMap<Object, String>)parsedData.get("returnStatus")).get("desc").equals("password is empty")){
							calendarSelect.getActivity().runOnUiThread(new ReauthRunnable(this));
						}
					}
				}
		  		else {
		  			// calViews is a list for several views, otherwise a map holding the single
		  			// view under vitem.
		  			Object new_obj = ((HashMap)parsedData.get("calendarViewsResponse")).get("calViews");
					 ArrayList<HashMap<String,String>> cgList = new ArrayList<HashMap<String,String>>();
					 ArrayList<CalendarRootPageData> newliveData = new ArrayList<CalendarRootPageData>();
					 if (new_obj instanceof ArrayList){
						 cgList = (ArrayList<HashMap<String,String>>)(new_obj);
						 	for(int i=0;i<cgList.size();i++){
								HashMap<String, String> mvData = cgList.get(i);
								
								CalendarRootPageData affectedItem = new CalendarRootPageData();
				    			affectedItem.setOrder(mvData.get("order"));
				    			affectedItem.setDesc(mvData.get("desc"));
				    			affectedItem.setCalType(mvData.get("calType"));
					    		newliveData.add(affectedItem);
							}
					 }
					 else{
						 HashMap<String,Object> singleItem = (HashMap<String,Object>)new_obj;
						 HashMap<String,String> mvData = (HashMap<String, String>)singleItem.get("vitem");
						 
    					 CalendarRootPageData affectedItem = new CalendarRootPageData();
    					 affectedItem.setOrder(mvData.get("order"));
    					 affectedItem.setDesc(mvData.get("desc"));
    					 affectedItem.setCalType(mvData.get("calType"));
    					 newliveData.add(affectedItem);
					 }
					
					 
					 // The list is changed on this thread; the adapter is told only afterwards,
					 // through NotifyAdapterRunnable.
					 calendarSelect.calendarRoots.clear();
					 for (CalendarRootPageData rootPageData : newliveData){
						// app is the field inherited from TTWebServiceListener; each row is stored
						// under the current profile.
						app.getDataHelper().insertCalendarValue(rootPageData.getOrder(), rootPageData.getDesc(), rootPageData.getCalType(),app.profileId);
						calendarSelect.calendarRoots.add(rootPageData);
					 }
					 // Stamping the load time sends later loads in this startup to the cache.
					 app.calendarLUD = System.currentTimeMillis();
					 // The blended row is added only for more than one calendar with the startup
					 // flag Y, after storage, so it is not cached.
					 if(calendarSelect.calendarRoots.size() > 1 &&  app.startupData.containsKey("showBlendedViewInCalendar") 
								&& app.startupData.get("showBlendedViewInCalendar") != null 
								&& app.startupData.get("showBlendedViewInCalendar").equals("Y")){
							//show blended  view calendar
							CalendarRootPageData calItem = new CalendarRootPageData();
							calItem.setOrder("");
							calItem.setDesc(DataHelper.getDatabaseString(calendarSelect.getString(R.string.lp_blendedView)));
							calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
							calendarSelect.calendarRoots.add(calItem);
						}
					 calendarSelect.getActivity().runOnUiThread(new NotifyAdapterRunnable(this));
		  		}
		
	}
	
	@Override
	public void handleError(final String message, String tag) {
		Dbg.v("OAuth", message);
		// Clears the list on this thread and leaves the adapter refresh and toast to
		// ShowErrorRunnable on the UI thread.
		calendarSelect.calendarRoots.clear();
		calendarSelect.getActivity().runOnUiThread(new ShowErrorRunnable(this,message));
	}
	
}
