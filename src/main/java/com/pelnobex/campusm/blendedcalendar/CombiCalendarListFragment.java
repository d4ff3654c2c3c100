/*
 * Shows one week of calendar events as a scrolling list: seven day headers, each followed by that
 * day's events drawn from the user's selected calendars, with an optional attendance check-in icon
 * per event. onCreateView works out the week's end and shows cached rows from the local database
 * when the week is cached. It starts a network refresh when there is no cache, or when the newest
 * cached update predates app start-up. refreshCalendar picks a web service listener for the
 * profile's auth type that stores fetched items locally; once the fetch completes, loadItems
 * rebuilds the rows on a background thread and swaps them into the adapter on the main thread
 * through the Handler. The refreshing, paused and authInProgress flags keep refreshes, list swaps
 * and re-authentication from overlapping or landing after the fragment has paused.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconCheckinHistroyFragment;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTServiceCreator;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements both OAuthHelper listener interfaces so that token refresh and login results come
 * back here and can restart the calendar refresh.
 */
public class CombiCalendarListFragment extends Fragment implements OAuthHelper.oAuthRefreshHelperListener, OAuthHelper.OAuthLoginListener{
	/**
	 * Argument keys. The start time is the week's first instant in milliseconds and reads as 0
	 * when it is absent; the focus time is optional and picks the row to scroll to after loading.
	 */
	public static final String ARG_START_TIME = "_startTime";
	public static final String ARG_FOCUS_TIME = "_focusTime";
	/**
	 * When true, each event row shows an attendance icon, and refreshes also fetch check-in data
	 * for the week.
	 */
	public static final String ARG_SHOW_CHECKIN = "_showCheckin";
	
	private RecyclerView recyclerView;
	private CalendarAdapter adapter;
	private CombiLinearLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Rows backing the adapter, made of DayItem and EventItem entries in display order; they are
	 * replaced only inside the Handler-posted runnable or in updateList, both on the main thread.
	 */
	private ArrayList<ListItem> items = new ArrayList<>();
	/**
	 * Colours indexed in parallel with the calendar root list, so the root at position ix is drawn
	 * with calendarColours[ix].
	 */
	private int[] calendarColours;
	private long startTime;
	/**
	 * Last second of the week, derived from startTime in onCreateView and used as the upper bound
	 * for network fetches.
	 */
	private long endTime;
	private long focusTime;
	/**
	 * Row index to scroll to once loading finishes; -1 means no scroll is pending.
	 */
	private int focusPosition = -1;
	/**
	 * Row position to scroll back to after a reload when no focus time or focus position applies;
	 * it is never reset here, so each such reload scrolls there again.
	 */
	private int restoredScrollPosition = -1;

	private SimpleDateFormat dayFormat;
	private SimpleDateFormat timeFormat;
	private String ssoRequestUrl = null;
	/**
	 * True while a network refresh is running; refreshCalendar returns early while it is set, and
	 * every completion path clears it.
	 */
	private boolean refreshing = false;
	/**
	 * Set between onPause and onResume; while it is set, loadItems does nothing, posted results
	 * are dropped and pull-to-refresh is ignored.
	 */
	private boolean paused = false;
	/**
	 * Stops a second OAuth re-authentication from starting while one is under way; the OAuthHelper
	 * callbacks at the end of the class clear it.
	 */
	private boolean authInProgress;
	private boolean showCheckin = false;
	
	private Handler handler;
	private cmApp app;
	private SharedPreferences prefs;
	private OAuthHelper oAuthHelper;
	/**
	 * Attendance reference for the profile, loaded only when check-ins are shown; its id keys the
	 * per-event check-in lookups, and its last update time decides whether loadItems may skip a
	 * reload.
	 */
	private AttendanceCheckinRef attendanceRef = null;
	
	ContentDescriptionHelper contentDescriptionHelper = null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_combi_calendar_list, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.rvItems);
		// The inflated root of this layout is itself the SwipeRefreshLayout, so the cast applies
		// to the whole view.
		swipeRefresh = (SwipeRefreshLayout) view;

		handler = new Handler();
		app = (cmApp) getActivity().getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		contentDescriptionHelper=new ContentDescriptionHelper(app);
		dayFormat = new SimpleDateFormat(app.defaults.getProperty("dateFormat"), Locale.getDefault());
		// The time pattern comes from app defaults, adjusted by CombiCalendarHelper to follow the
		// user's 12 or 24 hour setting.
		timeFormat = new SimpleDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(), app.defaults.getProperty("calendarTimeFormat")), Locale.getDefault());
		
		// With no arguments, startTime stays 0 and the week is computed from the epoch.
		if (getArguments() != null){
			startTime = getArguments().getLong(ARG_START_TIME);
			if (getArguments().containsKey(ARG_FOCUS_TIME)){
				focusTime = getArguments().getLong(ARG_FOCUS_TIME);
			}
			if(getArguments().containsKey(ARG_SHOW_CHECKIN)){
				showCheckin=getArguments().getBoolean(ARG_SHOW_CHECKIN);
				if(showCheckin){
					attendanceRef = app.dh.getAttendanceRef(app.profileId);
				}
			}
		}

		adapter = new CalendarAdapter();
		layoutManager = new CombiLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		calendarColours = CombiCalendarHelper.getCalendarColours(getActivity());
		
		// Moves seven days ahead, goes back to midnight, then steps back one second. For a start
		// on Monday at 09:00, this gives next Monday 09:00, then next Monday 00:00:00, then Sunday
		// 23:59:59.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(startTime);
		cal.add(Calendar.DAY_OF_WEEK, 7);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.SECOND, -1);
		endTime = cal.getTimeInMillis();
		
		
		//If this week has local data then load the items from db directly
		String[] selectedCalendars =  new Gson().fromJson(prefs.getString(app.profileId +":"+CombiCalendarHelper.PREF_SELECTED_CALENDARS, "[]"), String[].class);
		// With a cache, rows appear immediately from the database, and the network is consulted
		// only when that cache is stale.
		if (CombiCalendarHelper.isCachedDataForDate(getActivity(), startTime, selectedCalendars)){
			loadItems(false);
			//Pull to refresh in the background if the cached timestamp is before the app timestamp
			ArrayList<CalendarRootPageData> calendarRootData = app.getDataHelper().getCalendarRootData(app.profileId);
			// Each calendar type keeps its own update time for this week in app.calendarItemsLUD,
			// keyed by type and the GMT form of startTime; the loop keeps the largest.
			long calLUD = 0; //stores the latest update of any of the calendars
			for (int i=0; i < calendarRootData.size(); i++){
				CalendarRootPageData data = calendarRootData.get(i);
				String key = data.getCalType()+":"+CombiCalendarHelper.convertLocalTimestampToGMT(startTime);
				if (app.calendarItemsLUD.containsKey(key)){
					long tmpLUD = app.calendarItemsLUD.get(key);
					if (tmpLUD > calLUD){
						calLUD = tmpLUD;
					}
				}
			}
			// startupTime is compared after multiplying by 1000, putting it in milliseconds like
			// the stored times, and the long cast makes that product 64-bit. A value of 0 means no
			// type had a recorded update, so no background refresh starts.
			if (calLUD > 0 && calLUD < (long)app.startupTime * 1000 && NetworkHelper.isNetworkConnected(getActivity()) && !refreshing) refreshCalendar(getActivity());
			
		}else{
			//If no local data then just pull from the network
			 if (NetworkHelper.isNetworkConnected(getActivity()) && !refreshing) refreshCalendar(getActivity());
		}

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulls made while a refresh is running or the fragment is paused are ignored.
				if(!refreshing && !paused) {
					if(showCheckin){
						// Queued check-ins are uploaded before refreshing, so the server's
						// attendance data already includes them; the calendar refresh starts from
						// the upload completion or error callback instead.
						ArrayList<QueueItem> queue = app.dh.getQueueItems();
						if(queue != null && queue.size() > 0){
							// Sets the upload retry length to 1 before starting the queue.
							app.currentBgRetryTimeLength=1;
							app.getUploadQueueService().addCompletionListener(new UploadQueueService.OnUploadServiceCompleteListener() {
								
								@Override
								public void onUploadError() {
									refreshCalendar(getActivity());									
								}
								
								@Override
								public void onCompletion() {
									refreshCalendar(getActivity());
								}
							});
							app.getUploadQueueService().startUploadQueue();
							// Returns so the refresh is not started twice: here and again from the
							// upload callback.
							return;
						}
						refreshCalendar(getActivity());
					}else{
						refreshCalendar(getActivity());
					}
				}
			}
		});
		view.setContentDescription("week_table");
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any pending loadItems result from being applied, and clears the spinner so it does
		// not stay visible while paused.
		paused = true;
		swipeRefresh.setRefreshing(false);
		swipeRefresh.clearAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		authInProgress=false;
		// The stored pause flag marks a return to this screen; a refresh on resume happens only
		// when it is present, the network is up, FragmentHolder is not authorising at start-up,
		// and no refresh is running.
		boolean fragmentResume = prefs.contains(CombiCalendarHelper.PREF_COMBI_ACTIVITY_PAUSED);

		if (NetworkHelper.isNetworkConnected(getActivity()) && 
				fragmentResume && !FragmentHolder.isNotAuthorisingOnStartUp() && !refreshing) refreshCalendar(getActivity());

		// Removed on every resume, so later resumes refresh only if the flag is written again.
		prefs.edit().remove(CombiCalendarHelper.PREF_COMBI_ACTIVITY_PAUSED).apply();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getFocusTime() {
		return focusTime;
	}

	/**
	 * Scrolls to the first row, header or event, whose start is at or after the focus time. For
	 * example, with events at 09:00 and 11:00 and a focus of 10:00, it lands on the 11:00 row. If
	 * no row qualifies, it does not scroll.
	 */
	public void setFocusTime(long focusTime) {
		this.focusTime = focusTime;
		focusPosition = -1;
		for (int i=0; i < items.size(); i++){
			if (items.get(i).getStartMillis() >= focusTime){
				focusPosition = i;
				break;
			}
		}
		if (focusPosition >= 0 && recyclerView != null) recyclerView.smoothScrollToPosition(focusPosition);
		// Cleared after use so a later load does not scroll to this position again.
		focusPosition = -1;
	}

	public void setRestoredScrollPosition(int pos) {
		restoredScrollPosition = pos;
	}

	/**
	 * Returns the position of the first completely visible item, or -1.
	 */
	public int getScrollPosition(){
		if(isAdded() && layoutManager != null)
			return layoutManager.findFirstCompletelyVisibleItemPosition();
		return -1;
	}

	/**
	 * Finds the first row starting at or after the focus time, then targets the row just above it
	 * so that, for an event, the preceding row is brought into view with it.
	 */
	public void scrollFocusTimeHeader(long focusTime){
		this.focusTime = focusTime;
		focusPosition=-1;
		for (int i=0; i < items.size(); i++){
			if (items.get(i).getStartMillis() >= focusTime){
				// When the match is row 0, this gives -1, and the early return below skips
				// scrolling.
				focusPosition = i-1;
				break;
			}
		}
		if(focusPosition < 0)return;
		recyclerView.smoothScrollToPosition(focusPosition);
		focusPosition = -1;
	}

	/**Clears the list and reloads the items from the db
	 */	 
	public void updateList(){
		items.clear();
		adapter.notifyDataSetChanged();
		// Passing true bypasses the attendance freshness check, so the database is always queried
		// again.
		loadItems(true);
	}

	/**Used to retrieve all the items for the week the fragment represents
	 */
	private void loadItems(boolean preLoadCacheFromNetwork){
		// Does nothing when detached or paused; the next resume or refresh triggers another load.
		if (!isAdded() || paused)return;
		//Don't reload if we have local data already and its newer than when the app was started up
		boolean reload = true;
		// The reload can be skipped only when preLoadCacheFromNetwork is false, rows are already
		// present and the attendance data was updated after app start-up.
		if (!preLoadCacheFromNetwork && attendanceRef != null && attendanceRef.getLastUpdate() > ((cmApp) getActivity().getApplication()).startupTime * 1000L) reload = false;
		if (!reload && items.size() > 0) return;
		
		// The selection is read on the calling thread and captured as final for use by the worker
		// thread.
		final String[] selectedCalendars =  new Gson().fromJson(prefs.getString(app.profileId +":"+CombiCalendarHelper.PREF_SELECTED_CALENDARS, "[]"), String[].class);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rechecked on the worker thread, because the fragment may have detached between
				// scheduling and running.
				if (!isAdded())return;
				cmApp app = (cmApp) getActivity().getApplication();
				// Loads may run on two threads at once, so each formats with its own copies.
				SimpleDateFormat dayFormat = (SimpleDateFormat) CombiCalendarListFragment.this.dayFormat.clone();
				SimpleDateFormat timeFormat = (SimpleDateFormat) CombiCalendarListFragment.this.timeFormat.clone();
				final ArrayList<ListItem> newItems = new ArrayList<>();
				ArrayList<CalendarRootPageData> calendarRootData = app.getDataHelper().getCalendarRootData(app.profileId);

				//Get the data for the startTime up to (and not including) the endTime
				if(calendarRootData.size() > 0){
					Calendar tmpCal = Calendar.getInstance(Locale.getDefault());
					tmpCal.setTimeInMillis(startTime);
					//loop through the days
					for (int i=2; i <= 8; i++){
						// On the seventh day, the calendar is re-anchored to midnight six days
						// after startTime rather than relying on the running day additions.
						if (i == 8) {
							tmpCal.setTimeInMillis(startTime);
							tmpCal.add(Calendar.DAY_OF_YEAR, 6);
							tmpCal.set(Calendar.HOUR_OF_DAY, 0);
							tmpCal.set(Calendar.MINUTE, 0);
							tmpCal.set(Calendar.SECOND, 0);
							tmpCal.set(Calendar.MILLISECOND,0);
						}
						int dayIndex=i-2;
						// The header's start is tmpCal's current instant, so focus searches
						// compare against this value, not necessarily midnight.
						newItems.add(new DayItem(dayFormat.format(tmpCal.getTime()), tmpCal.getTimeInMillis(),dayIndex));
						//Now get the events for the day and add them
						Calendar dayEndCal = Calendar.getInstance(Locale.getDefault());
						dayEndCal.setTime(tmpCal.getTime());
						dayEndCal.set(Calendar.HOUR_OF_DAY, 23);
						dayEndCal.set(Calendar.MINUTE, 59);
						dayEndCal.set(Calendar.SECOND, 59);
						dayEndCal.set(Calendar.MILLISECOND, 0);

						int indexInDay=0;
						ArrayList<CalendarItem> dayItems = app.getDataHelper().getCalendarItemsForDate(tmpCal.getTime().getTime(),dayEndCal.getTimeInMillis(), selectedCalendars);
						for (CalendarItem item:dayItems){

							//Find the details of the calendarRoot for colour etc
							String serviceTitle = "";
							int serviceColour = Color.BLACK;
							// Scans every root without breaking out, so if two roots share a type,
							// the later one's description and colour win. Unmatched items keep an
							// empty title and black.
							for (int ix=0; ix < calendarRootData.size(); ix++){
								CalendarRootPageData calRoot = calendarRootData.get(ix);
								if (calRoot.getCalType().equals(item.getCalendarName())){
									serviceTitle = calRoot.getDesc();
									serviceColour = calendarColours[ix];
								}
							}

							String detailLines = "";
							//If teacher add to text
							if (item.getTeacherName() != null && !item.getTeacherName().equals("")){
								detailLines += item.getTeacherName();
							}
							//If location add to text
							String locationText = "";
							String[] locArr = new String[]{item.getLocAdd1(), item.getLocAdd2()};
							for (int ix=0; ix < locArr.length; ix++){
								String locPart = locArr[ix];
								if (locPart != null && !locPart.equals("")){
									if (!locationText.equals("")) locationText += ", ";
									locationText += locPart;
								}
							}
							if (!locationText.equals("")){
								if (!detailLines.equals("")) detailLines += "\n";
								detailLines += locationText;
							}

							String timeLines = "";
							//Add the start and end time on two lines if both present and just start if only that present
							if (item.getStart() != null){
								timeLines = timeFormat.format(item.getStart());
							}
							if (item.getEnd() != null){
								if (!timeLines.equals("")) timeLines += "\n";
								timeLines += timeFormat.format(item.getEnd());
							}

							//Use the location URL if provided
							String onClickLoc = null;
							if (item.getLocUrl() != null && !item.getLocUrl().equals("")){
								onClickLoc = item.getLocUrl();
							}
							// The row's start millis is read from item.getStart() without a null
							// check, so the items stored for a day are expected to have a start
							// date.
							newItems.add(new EventItem(item,item.getDesc1(), detailLines, timeLines, serviceColour, item.getStart().getTime(), serviceTitle,indexInDay,dayIndex,onClickLoc));
							indexInDay++;
						}

						//Remember the position after the first day at or after the focus time
						if (focusTime > 0 && tmpCal.getTimeInMillis() >= startTime && focusPosition == -1 && tmpCal.getTimeInMillis() >= focusTime){
							focusPosition = newItems.size();
						}
						tmpCal.add(Calendar.DAY_OF_YEAR, 1);
					} 

					// The built list is handed to the main thread, because items and the adapter
					// must change only there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A pause or detach that happened while the thread ran discards the
							// whole result.
							if (isAdded() && !paused){
								items.clear();
								items.addAll(newItems);
								adapter.notifyDataSetChanged();
								//If we have a focustime then scroll to it
								if (focusTime > 0){
									scrollFocusTimeHeader(focusTime);
									focusTime = -1;
								}else if (focusPosition > 0){
									recyclerView.smoothScrollToPosition(focusPosition);
									focusPosition = -1;
								}else if (restoredScrollPosition > 0){
									Dbg.e("COMBI", "Restored position: " + restoredScrollPosition);
									recyclerView.smoothScrollToPosition(restoredScrollPosition);
								}else{
									Dbg.e("COMBI","Did not scroll");
								}
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches the week for every selected calendar, then reloads the list; it must be called with
	 * an Activity, whose application supplies the cmApp services.
	 */
	private void refreshCalendar(final Activity activity){
		 // A refresh already running makes this call a no-op apart from stopping the extra spinner
		 // started by the pull gesture.
		 if (refreshing){
			 swipeRefresh.setRefreshing(false);
			 return;
		 }
		refreshing = true;
		cmApp app = (cmApp) activity.getApplication();
		TTService.ProfileType profileType = TTServiceCreator.getProfileType(app);
		//Create TTWebserviceListener which contains certain aspects according to whether it is oAuth, cmAuth or SSO
		TTWebServiceListener wl = null;
		
		//The listener stays null for any other profile type
		switch (profileType) {
		//configure the TTWebserviceListener for oAuth
		case OAUTH:
			wl = new TTWebServiceListener() {
			@Override
			public void finishedParsingData(HashMap<String, Object> _data, final Bundle returnBundle) {
				// A response carrying returnStatus is never stored; the method returns after
				// possibly starting re-authentication.
				if (_data.get("returnStatus") != null){
					//Check for error status probably for authorisation and attempt reauth
					if (((HashMap)_data.get("returnStatus")).get("type").equals("E")){
						//If error type is "Not authorised" then need to reattempt auth
						if ((((HashMap)_data.get("returnStatus")).get("desc").equals("Not authorised") || ((HashMap)_data.get("returnStatus")).get("desc").equals("password is empty")) && returnBundle != null && returnBundle.containsKey("calType")){
							//reauthenticate the service
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									String serviceId = app.getDetailsForService((String) returnBundle.get("calType")).get("userid");
									if (!authInProgress){
										authInProgress = true;
										oAuthHelper = new OAuthHelper();
										oAuthHelper.loginListener = CombiCalendarListFragment.this;
										oAuthHelper.refreshListener = CombiCalendarListFragment.this;
										oAuthHelper.doReauthentication(serviceId, true, getActivity());
									}
								}
							});
						}
					}
					return;
				}else{
					if (returnBundle != null){
						if (returnBundle.containsKey("calType")){
							String calType = returnBundle.getString("calType");
							// Successful data for one calendar type is written to the local store
							// for this week by processXMLItems; the list itself is rebuilt later,
							// by the completion listener passed to retrieveCalendarItems.
							HashMap<String,Object> calData = (HashMap<String,Object>) _data.get("retrieveCalendarResponse");
							Object eventList = calData.get("calendar");
							CombiCalendarHelper.processXMLItems(activity, startTime, calType, eventList);
						}else{
							Dbg.e("COMBI", "OAUTH ERROR: Extras missing calType");
						}
					}else{
						Dbg.e("COMBI", "OAUTH: Extras is NULL");
					}
				}
			}

			@Override
			public void handleError(String errCode, String errStr) {
				Dbg.e("COMBI", "OAUTH Error: " + errStr + " / " + errCode);

			}

			@Override
			public void handleNoToken(String serviceId) {
				// Missing tokens trigger the same guarded re-authentication as a "Not authorised"
				// response.
				if (!authInProgress){
					authInProgress = true;
					oAuthHelper = new OAuthHelper();
					oAuthHelper.loginListener = CombiCalendarListFragment.this;
					oAuthHelper.refreshListener = CombiCalendarListFragment.this;
					oAuthHelper.doReauthentication(serviceId, true, getActivity());
				}
			}
		};
		break;
		
		//configure the TTWebserviceListener for CMAUTH
		case CMAUTH:
			wl = new TTWebServiceListener(activity) {
			@Override
			public void finishedParsingData(HashMap<String, Object> _data,  final Bundle extras) {
				if (extras != null){
					if (extras.containsKey("calType")){
						String calType = extras.getString("calType");
						HashMap<String,Object> calData = (HashMap<String,Object>) _data.get("retrieveCalendarResponse");
						Object eventList = calData.get("calendar");
						CombiCalendarHelper.processXMLItems(activity, startTime, calType, eventList);
					}else{
						Dbg.e("COMBI", "CMAUTH ERROR: Extras missing calType");
					}
				}else{
					Dbg.e("COMBI", "CMAUTH ERROR: Extras is NULL");
				}
			}

			@Override
			public void handleError(String errCode, String errStr) {
				Dbg.e("COMBI", "CMAUTH Error: " + errStr + " / " + errCode);

			}

			@Override
			public void finishedWebPageAuthorising() {
				// After the user finishes the web authorisation page, the fetch is requested
				// again.
				refreshCalendar(activity);
				
			}

			@Override
			public void CMAUTHWebViewLoadURL(String url, Bundle extras) {
				//Show the webview screen unless it is already showing
				if(CombiCalendarListFragment.this.isAdded()){
					Fragment currentFragment = ((FragmentHolder) getActivity()).getCurrentFragment();
					// Avoids pushing a second authorisation screen when one is already the current
					// fragment.
					if (currentFragment == null || !(currentFragment instanceof CMAUTHAuthoriseWebFragment)){
						if (extras != null && extras.containsKey("calType")) {
							String calType = (String) extras.get("calType");
							String serviceAccessId = app.getDetailsForService(calType).get("userid");
							Bundle args = new Bundle();
							args.putString("inURL", url);
							args.putString("serviceAccessId", serviceAccessId);
							CMAUTHAuthoriseWebFragment fragment = new CMAUTHAuthoriseWebFragment();
							// The web fragment reports back through this same listener, which is
							// how finishedWebPageAuthorising reaches this code.
							fragment.setWebServiceListener(this);
							((FragmentHolder) getActivity()).navigate(55, fragment, args);
						}
					}
				}
			}
		};
		break;
		//configure the TTWebserviceListener for SSO WebView
		case SSO:
			wl = new TTWebServiceListener() {
			@Override
			public void finishedParsingData(HashMap<String, Object> _data, final Bundle extras) {
				if (extras != null){
					if (extras.containsKey("calType")){
						String calType = extras.getString("calType");
						HashMap<String,Object> calData = (HashMap<String,Object>) _data.get("retrieveCalendarResponse");
						Object eventList = calData.get("calendar");
						CombiCalendarHelper.processXMLItems(activity, startTime, calType, eventList);
					}else{
						Dbg.e("COMBI", "SSO ERROR: Extras missing calType");
					}
				}else{
					Dbg.e("COMBI", "SSO ERROR: Extras is NULL");
				}
			}

			@Override
			public void handleError(String errCode, String errStr) {
				Dbg.e("COMBI", "SSO Error: " + errStr + " / " + errCode);

			}

			@Override
			public void finishedWebPageAuthorising() {
				refreshCalendar(activity);
			}

			@Override
			public void ssoWebViewLoadURL(String url) {
				if(CombiCalendarListFragment.this.isAdded()){
					Fragment currentFragment = ((FragmentHolder) getActivity()).getCurrentFragment();
					if (currentFragment == null || !(currentFragment instanceof SSOAuthoriseWebFragment)){
						Bundle args = new Bundle();
						args.putString("inURL", url);
						// Passes the request URL stored earlier by setSSOURL; it stays null if
						// that callback has not run.
						args.putString("requestURL", ssoRequestUrl);
						SSOAuthoriseWebFragment fragment = new SSOAuthoriseWebFragment();
						fragment.setWebServiceListener(this);
						((FragmentHolder) activity).navigate(32, fragment, args);
					}
				}

			}

			@Override
			public void setSSOURL(String ssoRequestURL) {
				ssoRequestUrl = ssoRequestURL;	
			}
		};
		break;

		default:
			break;
		}
		// The completion listener runs after the fetch; every outcome clears the spinner and the
		// refreshing flag as long as the fragment is still added.
		CombiCalendarHelper.retrieveCalendarItems(activity, 0, startTime, endTime, profileType, wl, new OnUpdateListener() {
			
			@Override
			public void onUpdateComplete() {
						if (isAdded()){
							if (showCheckin){
								//load attendance checkin data since we want to show it too
								CombiCalendarHelper.retrieveAttendanceCheckinItems(activity,  new OnUpdateListener() {
									
									@Override
									public void onUpdateComplete() {
										// The attendance reference is reread so its new id and
										// update time are used, and loadItems(true) forces a
										// rebuild that shows the fresh check-ins.
										attendanceRef = app.dh.getAttendanceRef(app.profileId);
										loadItems(true);
										swipeRefresh.setRefreshing(false);
										refreshing = false;
										// refreshing is already false here, so the parent is told
										// the load for this week has finished.
										if (getParentFragment() instanceof CombiCalendarFragment) {
											((CombiCalendarFragment) getParentFragment()).updateLUD(startTime, refreshing);
										}
									}
									
									@Override
									public void onPasswordRequired(String calType) {
										//nothing to do
									}
									
									@Override
									public void onError(String error) {
										// On attendance failure, the list is rebuilt from whatever
										// is stored, without forcing.
										loadItems(false);
										swipeRefresh.setRefreshing(false);
										refreshing = false;
										if (getParentFragment() instanceof CombiCalendarFragment) {
											((CombiCalendarFragment) getParentFragment()).updateLUD(startTime, refreshing);
										}
									}
								}, new Date(startTime), new Date(endTime));
							}else{
								// loadItems(false) may skip the rebuild when rows exist and
								// attendance data is newer than app start-up.
								loadItems(false);
								swipeRefresh.setRefreshing(false);
								refreshing = false;
								if (getParentFragment() instanceof CombiCalendarFragment) {
									((CombiCalendarFragment) getParentFragment()).updateLUD(startTime, refreshing);
								}
							}
						}
			}
			
			@Override
			public void onPasswordRequired(String calType) {
				// Asks the user for the calendar's password and ends this refresh; the list is not
				// reloaded.
				if (isAdded()){
							cmApp app = (cmApp) activity.getApplication();
							app.createPasswordPromptForCalendarView(calType, activity);
							swipeRefresh.setRefreshing(false);
							refreshing = false;
				}
			}
			
			@Override
			public void onError(String error) {
				// Network failures are logged and leave the current rows unchanged.
				if (isAdded()){
					Dbg.e("COMBI", "Network Error: " + error);
					swipeRefresh.setRefreshing(false);
					refreshing = false;
				}
			}
		}, app);
	}

	/**
	 * Binds rows from items; getItemViewType reads each row's own type.
	 */
	private class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Type 1 is a day header, type 2 an event; any other value gets the loading layout.
			if (viewType == 1){
				View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_header, parent, false);
				return new HeaderViewHolder(view);

			}else if (viewType == 2){
				View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_item, parent, false);
				return new ItemViewHolder(view);

			}else{
				View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_loading, parent, false);
				return new LoadingViewHolder(view);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = items.get(position).getViewType();
			
			if (type == 1){//header
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				final DayItem headerItem = (DayItem)items.get(position);
				headerViewHolder.titleView.setText(headerItem.getText());
				// Each header's content description encodes its dayIndex, 0 to 6.
				contentDescriptionHelper.setContentDescriptionValue(headerViewHolder.titleView, getString(R.string.id_day_cell_)+headerItem.dayIndex, null);
				
			}else if (type == 2){//item
				final ItemViewHolder vh = (ItemViewHolder) holder;
				final EventItem itemItem = (EventItem)items.get(position);
				String desc = itemItem.getCalendarItem().getMeetingDescription();
				// Localized fallback text, used when an online meeting has no description.
				String lp = DataHelper.getDatabaseString(getString(R.string.lp_onlineMeeting));
				vh.dateView.setText(itemItem.getTimeText());
				vh.titleView.setText(itemItem.getTitle());
				vh.meetingView.setText(desc==null?lp:desc);
				vh.detailView.setText(itemItem.getDetailText());
				vh.colourView.setBackgroundColor(itemItem.getColour());
				// The meeting line is visible only for items marked as meetings; other rows hide
				// it.
				vh.meetingView.setVisibility(itemItem.calendarItem.isMeeting()? View.VISIBLE:View.GONE);
				
				// Content descriptions combine dayIndex and indexInDay, so the second event of the
				// first day gets suffix "0_1".
				contentDescriptionHelper.setContentDescriptionValue(vh.dateView, getString(R.string.id_event_time_)+itemItem.dayIndex+"_"+itemItem.indexInDay, null);
				contentDescriptionHelper.setContentDescriptionValue(vh.titleView, getString(R.string.id_event_name_)+itemItem.dayIndex+"_"+itemItem.indexInDay, null);
				contentDescriptionHelper.setContentDescriptionValue(vh.detailView, getString(R.string.id_event_detail_)+itemItem.dayIndex+"_"+itemItem.indexInDay, null);
				contentDescriptionHelper.setContentDescriptionValue(vh.colourView, getString(R.string.id_calendar_type_color_) +CombiCalendarHelper.getCalendarPositionForType(getActivity(), itemItem.getCalendarItem().getCalendarName()), null);
				contentDescriptionHelper.setContentDescriptionValue(vh.itemView, getString(R.string.id_btn_event_details_) +itemItem.dayIndex, null);
				
				// A tap passes the calendar item and its colour to whichever supported parent
				// hosts this list; other parents ignore the tap.
				vh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CalendarItem calItem = itemItem.getCalendarItem();
						if(calItem != null){
							Bundle args = new Bundle();
							args.putSerializable("_calendarItem", calItem);
							args.putInt("_colour", itemItem.getColour());
							if (getParentFragment() instanceof CombiCalendarFragment){
								((CombiCalendarFragment) getParentFragment()).showDetails(args);

							}else if(getParentFragment() instanceof BeaconCheckinHistroyFragment){
								((BeaconCheckinHistroyFragment) getParentFragment()).showDetail(args);
							}
						}
					}
				});
				// When check-ins are off, the layout's visibility is never set here.
				if(showCheckin){
					// Events show an icon unless attendanceExclude holds something other than
					// "false", ignoring case; null counts as included.
					if(itemItem.calendarItem != null  && (itemItem.calendarItem.getAttendanceExclude() == null || itemItem.calendarItem.getAttendanceExclude().equalsIgnoreCase("false"))){
						vh.checkInTypeLayout.setVisibility(View.VISIBLE);
						// A null event reference becomes "" for the check-in lookup.
						String eventRef = itemItem.calendarItem.getEventRef() == null ? "": itemItem.calendarItem.getEventRef();
						if(app == null){
							app = (cmApp)getActivity().getApplication();
						}
						AttendanceCheckin checkin = null;
						if(attendanceRef!= null)
							checkin = app.dh.getAttendanceCheckinItems(attendanceRef.getId(), eventRef);

						Drawable drawable = null;
						if (checkin != null) {
							// The stored check-in type is numeric text; a value that fails to
							// parse leaves drawable null, which clears the icon.
							try {
								drawable = getCheckInDrawable(Integer.parseInt(checkin.getTypeOfCheckIn()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}else{
							// An event with a pending upload shows an hourglass until the queue is
							// sent.
							if(itemItem.calendarItem.getEventRef() != null)
								if(app.dh.getAttendanceQueueItem(app.profileId, itemItem.calendarItem.getEventRef()) != null){
									drawable = getResources().getDrawable(R.drawable.ic_hourglass);
								}
							if(drawable == null){
								long currentTimeMillis = System.currentTimeMillis();
								long attendanceEndPadding =0;
								// attendanceEndPadding in defaults is in seconds; a missing or
								// unparsable value leaves the padding at 0.
								try{
									attendanceEndPadding = (Long.parseLong((String)app.defaults.get("attendanceEndPadding"))*1000);
								}catch (Exception e) {
									e.printStackTrace();
								}
								// An event ending at 10:00 with a padding of 600 seconds counts as
								// past from 09:50 onward, so it gets type 0; before that it gets
								// type 11 and no icon. getEnd() must be non-null here.
								if(currentTimeMillis >= (itemItem.calendarItem.getEnd().getTime()-attendanceEndPadding)){
									drawable = getCheckInDrawable(0);//not checked in which is late
								}else
									drawable= getCheckInDrawable(11); // no status
							}
						}
						vh.checkInTypeIcon.setImageDrawable(drawable);
					}else{
						vh.checkInTypeLayout.setVisibility(View.GONE);
					}
				}

			}
		}

		/**
		 * Maps a check-in type to its icon: -1 grey, 1 auto, 2 to 8 green, 9 yellow, 10 web, 11
		 * none, and any other value grey. Type 0 shows the red cross only when the attendance
		 * module setting is "Y"; otherwise it returns null.
		 */
		private Drawable getCheckInDrawable(int type){
			//drawables: ic_auto_check_in, ic_green_tick, ic_grey_tick, ic_red_cross ic_yellow_tick
			if(type==-1){
				return getResources().getDrawable(R.drawable.ic_grey_tick);
			}else if(type ==1){
				return getResources().getDrawable(R.drawable.ic_auto_check_in);
			}
			else if(type >= 2 && type <=8){
				return getResources().getDrawable(R.drawable.ic_green_tick);
			}else if(type ==9){
				return getResources().getDrawable(R.drawable.ic_yellow_tick);
			}else if(type ==0){
				//not checked in
				if ("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(app,app.profileId,"attendance", "history_not_checked_in_visible"))) {
					return getResources().getDrawable(R.drawable.ic_red_cross);
				}else
					return null;
			}else if(type == 10){
				return getResources().getDrawable(R.drawable.ic_web_tick);
				
			}else if( type == 11){
				//No status
				return null;
			}
			else{
				//draw checkin tick
				return getResources().getDrawable(R.drawable.ic_grey_tick);
			}
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).getViewType();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Caches the event row's views; checkInTypeLayout and its icon are used only when check-ins
	 * are shown.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder{
		public TextView dateView;
		public TextView titleView;
		public TextView detailView;
		public View colourView;
		public LinearLayout checkInTypeLayout;
		public ImageView checkInTypeIcon;
		public TextView meetingView;
		public ItemViewHolder(View view){
			super(view);
			dateView = (TextView) view.findViewById(R.id.tvDate);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			detailView = (TextView) view.findViewById(R.id.tvDescription);
			colourView = view.findViewById(R.id.vColour);
			checkInTypeLayout = (LinearLayout) view.findViewById(R.id.llCheckInType);
			checkInTypeIcon = (ImageView) view.findViewById(R.id.ivCheckInType);
			meetingView = (TextView) view.findViewById(R.id.meetingDescription);
		}
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder{
		public TextView titleView;
		public HeaderViewHolder(View view){
			super(view);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
		}
	}

	private class LoadingViewHolder extends RecyclerView.ViewHolder{
		public LoadingViewHolder(View view){
			super(view);
		}
	}

	/**
	 * Day header row; startMillis is the day's query start, and dayIndex runs from 0 to 6 within
	 * the week.
	 */
	private class DayItem implements Serializable, ListItem{
		private String text;
		private long startMillis;
		private int dayIndex=0;
		public DayItem(String text, long startMillis,int index){
			this.text = text;
			this.startMillis = startMillis;
			this.dayIndex = index;
		}
		@Override
		public int getViewType() {
			return 1;
		}
		@Override
		public long getStartMillis() {
			return this.startMillis;
		}
		public String getText(){
			return text;
		}
	}

	/**
	 * Event row holding display text prepared by loadItems, plus the source CalendarItem used for
	 * clicks, meeting text and attendance lookups.
	 */
	private class EventItem implements Serializable, ListItem{
		private String timeText;
		private String title;
		private String detail;
		private int colour;
		private CalendarItem calendarItem;
		private long startMillis;
		private int indexInDay=0;
		private int dayIndex=0;

		/**
		 * serviceDesc and locURL are accepted but not kept, and no getter exposes them.
		 */
		public EventItem(CalendarItem item,String title, String detail, String timeText, int colour, long startMillis, String serviceDesc,int index,int dayIndex, String locURL){
			this.calendarItem = item;
			this.title = title;
			this.detail = detail;
			this.timeText = timeText;
			this.colour = colour;
			this.startMillis = startMillis;
			this.indexInDay=index;
			this.dayIndex=dayIndex;
		}

		@Override
		public int getViewType() {
			return 2;
		}
		@Override
		public long getStartMillis() {
			return this.startMillis;
		}

		public CalendarItem getCalendarItem(){
			return this.calendarItem;
		}

		public int getColour(){
			return colour;
		}
		public String getTimeText(){
			return timeText;
		}
		public String getDetailText() {
			return detail;
		}
		public String getTitle(){
			return title;
		}
	}

	/**
	 * Common view of rows: the view type drives the adapter, and the start millis drive the focus
	 * searches.
	 */
	private interface ListItem{
		public int getViewType();
		public long getStartMillis();
	}

	/**
	 * Token refresh callback; clears the guard and retries the calendar fetch with the new token.
	 */
	@Override
	public void refreshComplete(String serviceId) {
		authInProgress = false;
		refreshCalendar(getActivity());
	}

	/**
	 * Failure only clears the guard, so a later refresh can start re-authentication again.
	 */
	@Override
	public void refreshFailed(String serviceId, int errCode) {
		authInProgress = false;
		Dbg.d("OAUTH", "Couldn't refresh token");
	}

	@Override
	public void oAuthTokenComplete(String token) {
		authInProgress = false;
		refreshCalendar(getActivity());
	}

	@Override
	public void oAuthTokenFailed(String error) {
		authInProgress = false;
		Dbg.d("OAUTH", "Couldn't get a new token"); 
	}

	/**
	 * Exchanges the login code for a token, using the service's callback type. The helper must
	 * already exist from a re-authentication call, and the guard stays set until the token
	 * callback arrives.
	 */
	@Override
	public void authComplete(String code, String serviceId) {
		HashMap<String, String> details = ((cmApp)getActivity().getApplication()).getDetailsForServiceId(serviceId);
		oAuthHelper.doUdateTokenWithCode(getActivity(), code, serviceId, details.get("oAuthCallbackType"));
		authInProgress = true;
	}
}
