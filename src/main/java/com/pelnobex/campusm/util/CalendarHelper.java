/*
 * Fetches calendar events for one service over a date range and caches them in cmApp under the key
 * serviceId plus ":" plus the start time converted to GMT. Profiles other than SIMPLE go through
 * the TTService, whose listener callback does the parsing. SIMPLE profiles call ServiceConnect
 * directly on the calling thread with the user's stored credentials. Both routes parse the same
 * reply shape, refresh the check-in and ATM2 reminders for the key, store the items with a refresh
 * time and save the cache for that key. The static date helpers compute week bounds for the
 * requested range.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Helper class for calling the calendar service
 *
 */
public class CalendarHelper {
	
	/**
	 * Call the campus calendar service for the current user and store the data
	 * @param currentActivity
	 * @param serviceId - The service ID of the calendar service
	 * @param startDate - The start date of the events to display
	 * @param endDate - The end date of the events to display
	 * 
	 */
	public static void callCalendarService(Activity currentActivity,final String serviceId,final Date startDate,final Date endDate){
		
		// currentActivity's Application must be a cmApp, or this cast throws.
		final cmApp app = (cmApp) currentActivity.getApplication();
		TTService.ProfileType profileType = TTServiceCreator.getProfileType(app);
		
		// This listener parses replies for the non-SIMPLE route; any exception inside it is only
		// printed, leaving the cache unchanged.
		GenericTTServiceInterface ttService = TTServiceCreator.getTTService(currentActivity, new TTWebServiceListener(currentActivity) {
			
			@Override
			public void finishedParsingData(HashMap<String, Object> dataFromService,
					Bundle bundle) {
				
				try {
					// A reply carrying returnStatus leaves the cache untouched.
					if (dataFromService.get("returnStatus") != null){
						
						
						
					}else{
							//Parse calendar items from the service
							Object calendarEventObj =  ((HashMap) dataFromService.get("retrieveCalendarResponse")).get("calendar");
							ArrayList<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
							// Several events arrive as a list of maps; a single event arrives as a
							// map holding it under "calitem".
							if (calendarEventObj instanceof ArrayList){
									ArrayList<HashMap<String,String>> calendarList = (ArrayList<HashMap<String,String>>) calendarEventObj;
									for (int i=0; i<calendarList.size(); i++){
										HashMap<String,String> itemMap = calendarList.get(i);
										CalendarItem item = new CalendarItem();
										item.setCalendarItemDetails(itemMap,serviceId);
										calendarItems.add(item);
									}
								} else if (calendarEventObj instanceof HashMap){
									HashMap<String, String> itemMap = (HashMap<String, String>) ((HashMap) calendarEventObj).get("calitem");
									CalendarItem item = new CalendarItem();
									item.setCalendarItemDetails(itemMap, serviceId);
									calendarItems.add(item);
								}
							//The unique key is serviceID:datetime so the items can be stored and retrieved from the HashMap
							String uniqueKey = serviceId+":"+CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
							//Store the time the calendar was LUD for this service
							long refreshTime = new Date().getTime();

							// Check-in reminders are refreshed only when the current profile has a
							// menu item with code "AM".
							if (app.dh.haveMenuItemWithCode(app.profileId,"AM")) {
								//Add any check in reminders
								app.updateCalCheckInReminder(uniqueKey,serviceId,calendarItems);
							}

							//Wipe and reset ATM2 calendar items
							if(app.ATM2_ENABLED){
								// Clearing before setting replaces this key's ATM2 reminders
								// rather than adding to older ones.
								AttendanceNotificationManagerV2 androidNotifyManager = new AttendanceNotificationManagerV2(app);

								androidNotifyManager.clearATM2NotificationReminders(uniqueKey);

								androidNotifyManager.setATM2NotificationReminders(uniqueKey,calendarItems);
							}

							//Assign the calendar items to the hashmap and update the LUD in another hashmap
							app.calendarItems.put(uniqueKey, calendarItems);
							app.calendarItemsLUD.put(uniqueKey, refreshTime);
							//Save the state of the calendar cache
							

							app.saveCalItemsState(uniqueKey);
					}
				

				
				} catch (Exception e) {
					
					e.printStackTrace();
				}	
		
			}

		});
		// serviceId doubles as the calType, and 3 is handed through as the status code the
		// TTService keeps.
		if (profileType != TTService.ProfileType.SIMPLE){
			ttService.callRetrieveCalendar(serviceId, serviceId, getDateString(startDate), getDateString(endDate), 3);
		} else {
			try {
				// Without stored credentials, the method returns with no request and no cache
				// change.
				HashMap<String,String> userPass = app.getCredentialsForService(serviceId, currentActivity);
				if (userPass == null){
					return;
				}
				HashMap<String,String> details = app.getDetailsForService(serviceId);
				ServiceConnect cService = new ServiceConnect();

				Document payload = DocumentHelper.createDocument();
				Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
				Element topel = payload.addElement(new QName("retrieveCalendar",ns));
				NetworkHelper.createdom4jElementWithContent(topel, "username", userPass.get("username"));
				NetworkHelper.createdom4jElementWithContent(topel, "password",  userPass.get("password"));
				NetworkHelper.createdom4jElementWithContent(topel, "calType", serviceId);
				
				NetworkHelper.createdom4jElementWithContent(topel, "start",getDateString(startDate));
				NetworkHelper.createdom4jElementWithContent(topel, "end", getDateString(endDate));

				cService.app = app;

				cService.dom4jpayload = payload;
				// Proxy settings are copied from the service details, and uniProxy is always set
				// on this route.
				cService.proxyAddress = details.get("proxyAddress");
				cService.proxyKey = details.get("proxyKey");
				cService.proxyUrl = details.get("proxyUrl");
				cService.uniProxy = true;
				if (details.get("authUser") != null && details.get("authPass") != null){
					cService.basicAuthUser = details.get("authUser");
					cService.basicAuthPassword = details.get("authPass");
				}
				// serviceURL is used only when it is present and non-empty; otherwise the request
				// goes to the default baseURL plus "/retrieveCalendar".
				if ((details.containsKey("serviceURL")) && (!(details.get("serviceURL").equals("")))){
					cService.url = details.get("serviceURL");
				} else {
					cService.url = app.defaults.getProperty("baseURL") + "/retrieveCalendar";
				}
				
				// A blocking network call on the calling thread.
				HashMap<String,Object> dataFromService = cService.callService();				
				
				// A fault or any returnStatus reply ends without storing anything, because every
				// returnStatus branch is empty. Only a plain retrieveCalendarResponse reaches the
				// cache.
				if (dataFromService.get("faultstring") != null){
					return;
				} else {
				if (dataFromService.get("returnStatus") != null){
					HashMap<String, Object> returnStatus = (HashMap<String, Object>) dataFromService.get("returnStatus");
					if (returnStatus.get("type").equals("E")){
						if (returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty")){

						} else {
						}
					} else if (returnStatus.get("type").equals("I")){
					} else if (returnStatus.get("type").equals("S")){
					}
				} else {

					Object calendarEventObj =  ((HashMap) dataFromService.get("retrieveCalendarResponse")).get("calendar");
					ArrayList<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
					if (calendarEventObj instanceof ArrayList){
							ArrayList<HashMap<String,String>> calendarList = (ArrayList<HashMap<String,String>>) calendarEventObj;
							for (int i=0; i<calendarList.size(); i++){
								HashMap<String,String> itemMap = calendarList.get(i);
								CalendarItem item = new CalendarItem();
								item.setCalendarItemDetails(itemMap,serviceId);
								calendarItems.add(item);
							}
						} else if (calendarEventObj instanceof HashMap){
							HashMap<String, String> itemMap = (HashMap<String, String>) ((HashMap) calendarEventObj).get("calitem");
							CalendarItem item = new CalendarItem();
							item.setCalendarItemDetails(itemMap, serviceId);
							calendarItems.add(item);
						}
					// Same key format as the listener route, so both routes read and write the
					// same cache entry for a given start date.
					String uniqueKey = serviceId+":"+CombiCalendarHelper.convertLocalTimestampToGMT(startDate.getTime());
					long refreshTime = new Date().getTime();

					if (app.dh.haveMenuItemWithCode(app.profileId,"AM")) {
						app.updateCalCheckInReminder(uniqueKey,serviceId,calendarItems);
					}
					//Wipe and reset ATM2 calendar items
					if (app.ATM2_ENABLED) {
						AttendanceNotificationManagerV2 androidNotifyManager = new AttendanceNotificationManagerV2(app);

						androidNotifyManager.clearATM2NotificationReminders(uniqueKey);

						androidNotifyManager.setATM2NotificationReminders(uniqueKey, calendarItems);
					}
					app.calendarItems.put(uniqueKey, calendarItems);
					app.calendarItemsLUD.put(uniqueKey, refreshTime);
					
					app.saveCalItemsState(uniqueKey);
				}
			}
			} catch (Exception e){
				e.printStackTrace();
			}
			}
		
	}
	
	/**
	 * Returns null when the string cannot be parsed; the exception is only printed.
	 */
	public static Date convertDateString(String dateString){
		try {
			Calendar cal = DateHelper.getCalFromStringIncludeTimeZone(dateString);
			
			Date date = cal.getTime();
			return date;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Get the timestamp string for a date
	 * @param inDate - The date to convert
	 * @return
	 */
	
	public static String getDateString(Date inDate){
		
		// Uses the default time zone and locale before formatting with DateHelper.getTimeStamp.
		Calendar cal = Calendar.getInstance();
		cal.setTime(inDate);
		
		return DateHelper.getTimeStamp(cal);

		}
	
	
	/**
	 * Adds seven days and then takes off one second, so a Monday 00:00:00 start yields the
	 * following Sunday at 23:59:59.
	 */
	public static Date getEndSunday(Date untilDate){
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(untilDate);
		
		
		cal.add(java.util.Calendar.DATE, 7);
		cal.add(java.util.Calendar.SECOND, -1);
		
				
		
		Date endSunday = cal.getTime();
		
		
		
		return endSunday;
		
	}
	
	/**
	 * Midnight of the Monday in untilDate's week, minus 14 days. The week follows the default
	 * locale's first day, unlike getStartMonday. Where weeks start on Sunday, a Sunday input first
	 * maps to the next day's Monday.
	 */
	public static Date getMondayTwoWeeksBefore(Date untilDate){
		Calendar untilCal = Calendar.getInstance();
		untilCal.setTime(untilDate);
			
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(untilCal.getTime());
		cal1.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal1.set(java.util.Calendar.MINUTE, 0);
		cal1.set(java.util.Calendar.SECOND, 0);
		cal1.set(java.util.Calendar.MILLISECOND, 0);
		cal1.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);				
			
		cal1.add(java.util.Calendar.DATE, -14);
		
		Date twoWeeksBefore = cal1.getTime();
		
		return twoWeeksBefore;
	}
	
	/**
	 * Midnight of the Monday of untilDate's week. For example, a Wednesday at 15:30 gives that
	 * week's Monday at 00:00, and a Sunday gives the Monday six days earlier.
	 */
	public static Date getStartMonday(Date untilDate){
		
		Calendar untilCal = Calendar.getInstance();
		untilCal.setTime(untilDate);
			
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(untilCal.getTime());
		// Zeroing every time field makes the result exactly midnight, so the matching getEndSunday
		// result spans the full week.
		cal1.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal1.set(java.util.Calendar.MINUTE, 0);
		cal1.set(java.util.Calendar.SECOND, 0);
		cal1.set(java.util.Calendar.MILLISECOND, 0);
		// a Sunday belongs to the week of the Monday before, also where weeks start on Sunday
		cal1.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		cal1.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
		
		Date startMonday = cal1.getTime();
		
		return startMonday;
	}
}
