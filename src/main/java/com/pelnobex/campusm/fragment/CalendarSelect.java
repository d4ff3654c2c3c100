/*
 * Shows a list of the user's calendar roots and opens the one the user picks. onResume starts a
 * background load, and loadCalendars either reuses the rows cached in the database for the current
 * profile or, when the network is up and the cache predates this app startup, fetches them by one
 * of four routes chosen from the CAL service details: SSO, CMAUTH, OAuth through
 * OAuthCalendarListener, or stored credentials through a posted StartCalendarFetchRunnable
 * (CalendarFetchTask sends the username and password). Each network route rebuilds the shared
 * calendarRoots list that backs the adapter, stores each row, stamps app.calendarLUD and may
 * append a blended-view row. List and progress-bar changes are posted through handler, and the
 * OAuth helper callbacks run loadCalendars again once a token arrives.
 */
package com.pelnobex.campusm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class CalendarSelect extends Fragment implements Serializable,OAuthHelper.oAuthRefreshHelperListener,OAuthHelper.OAuthLoginListener{
	
	/**
	 * Set false in onCreateView and true when a network fetch begins; while it is true, onResume
	 * starts no new load thread.
	 */
	private Boolean fetching;
	
	private View rootView;
	
	/**
	 * Bundle key under which the selected root's fields, flattened by toArray, are passed when
	 * navigating.
	 */
	public static final String ROOTDATA_KEY = "root"; 
	
	public static final String CALENDARITEM_KEY = "calendarItems";
	
	/**
	 * Backs the list adapter: onCreateView hands this same instance to the adapter, so every route
	 * changes it in place with clear and add and then has notifyDataSetChanged posted, rather than
	 * assigning a new list.
	 */
	ArrayList<CalendarRootPageData> calendarRoots = new ArrayList<CalendarRootPageData>();
	
	ListView listView;
	
	/**
	 * Created in onCreateView, so posted runnables run on the thread that built the view; all
	 * adapter and progress-bar updates go through it.
	 */
	private Handler handler;
	
	private ActionBar actionBar;
	
	/**
	 * Filled by the SSO listener's setSSOURL and sent as requestURL when the SSO web view is
	 * opened.
	 */
	private String ssoUrl;
	
	/**
	 * Static, so it is shared by every instance; loadCalendars sets it true before offering the
	 * password prompt, and the shown code never sets it back, so that prompt is offered only once.
	 */
	public static boolean hasrun = false;
	
	ProgressBar progressBar;
	
	private cmApp app;
	
	/**
	 * Created by OAuthCalendarListener.handleNoToken or ReauthRunnable, which register this
	 * fragment as its login and refresh listener; authComplete uses it.
	 */
	OAuthHelper oAuthHelper;
	
	/**
	 * Relies on onCreateView having already set actionBar, handler and fetching. It clears any
	 * leftover spinner and starts a load thread only when no network fetch is marked as running.
	 */
	@Override
	public void onResume(){
		actionBar.setTitle("Select Calendar");
		hideProgress();
		if (!this.fetching){
			Thread threadLoadCalendars = new Thread(new LoadCalendarsRunnable(this));
			threadLoadCalendars.start();
		}
		super.onResume();
	}
	
	/**
	 * Resets fetching, creates the handler, inflates the layout, looks up the action bar, progress
	 * bar and app, and binds the adapter to calendarRoots. Row clicks read calendarRoots by
	 * position, so the list must match what the adapter shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.fetching = false;
		
		this.handler = new Handler();
		
		this.rootView = inflater.inflate(R.layout.fragment_calendar_select, container, false);
		this.actionBar = ((FragmentHolder)this.getActivity()).getSupportActionBar();
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		
		app = (cmApp)getActivity().getApplication();
		
		listView = (ListView) rootView.findViewById(R.id.listView);
		CalendarViewControllerListViewAdpter myAdapter = new CalendarViewControllerListViewAdpter(getActivity(),-1,-1,this.calendarRoots);
		
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row carrying the blended-view marker type opens the blended view, titled with
				// the localized blended-view string, instead of a single calendar.
				if(CalendarSelect.this.calendarRoots.get(position).getCalType().equals("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh")){ //Blended View Calendar
					Bundle newBundle = new Bundle();
					newBundle.putString("desc", DataHelper.getDatabaseString(CalendarSelect.this.getString(R.string.lp_blendedView)));
					((FragmentHolder)CalendarSelect.this.getActivity()).navigate(47, newBundle);
					return;
				}
				// Any other row passes its own data under ROOTDATA_KEY.
				Bundle holdBundle = new Bundle();
				holdBundle.putStringArray(CalendarSelect.ROOTDATA_KEY, CalendarSelect.this.calendarRoots.get(position).toArray());
				((FragmentHolder)CalendarSelect.this.getActivity()).navigate(2, holdBundle);
			}
			
		});

		// Records a page hit for this screen.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Calendar Select");
		
		return rootView;
	}
	
	/**
	 * Picks between network and cache. The cache is bypassed only when connected and startupTime
	 * scaled to milliseconds exceeds calendarLUD, which every network route sets from
	 * System.currentTimeMillis. Example: with startupTime 100 the left side is 100000; calendarLUD
	 * 0 gives 100000 > 0 and fetches, while a fetch stamped at 100500 gives -500 and the cached
	 * rows are shown.
	 */
	final void loadCalendars(){
		
		// only fetch from the network when the cached list is older than the app startup
		if (NetworkHelper.isNetworkConnected(getActivity()) && (((this.app.startupTime*1000L)-this.app.calendarLUD) > 0L)){
			this.fetching = true;
			// Shows the spinner through the handler so this method may run off the view thread.
			ShowProgressRunnable showRun = new ShowProgressRunnable(this);
			handler.post(showRun);
			// The CAL details choose the route: ssoHost wins first, then accessType CMAUTH, then
			// OAUTH, and anything else uses stored credentials.
			HashMap<String,String> extraDetails = app.getDetailsForService("CAL");
			TTWebServiceListener tTWSL = new TTWebServiceListener(getActivity()){

				@Override
				public void finishedParsingData(HashMap<String, Object> parsedData,Bundle savedBundle) {
					super.finishedParsingData(parsedData, savedBundle);
					if(CalendarSelect.this.calendarRoots.size() > 1 && this.app.startupData.containsKey("showBlendedViewInCalendar") 
							&& this.app.startupData.get("showBlendedViewInCalendar") != null 
							&& this.app.startupData.get("showBlendedViewInCalendar").equals("Y")){
						//show blended  view calendar
						CalendarRootPageData calItem = new CalendarRootPageData();
						calItem.setOrder("");
						calItem.setDesc(DataHelper.getDatabaseString(CalendarSelect.this.app.getString(R.string.lp_blendedView)));
						calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
						CalendarSelect.this.calendarRoots.add(calItem);
					}
					CalendarSelect.this.handler.post(new Runnable() {
						public void run() {
							((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
							hideProgress();
						}
					});
					
				}
			};
			// userid is optional and stays null when absent; it is passed on as-is to the CMAUTH
			// and OAuth routes.
			String userId = null;
			if (extraDetails.containsKey("userid")){
				userId = extraDetails.get("userid");
			}
			if (extraDetails.containsKey("ssoHost")){
				SSOWebServiceHelper ssoHelper = new SSOWebServiceHelper(new TTWebServiceListener() {
					@Override
					public void finishedParsingData(HashMap<String, Object> parsedData, Bundle savedBundle) {
						// calViews is a list when several views come back; otherwise it is a map
						// whose vitem entry holds the one view's order, desc and calType.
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
						 
						 // The list is cleared only after parsing, and each parsed row is then
						 // both stored under the current profile and shown.
						 CalendarSelect.this.calendarRoots.clear();
						 for (CalendarRootPageData rootPageData : newliveData){
							app.getDataHelper().insertCalendarValue(rootPageData.getOrder(), rootPageData.getDesc(), rootPageData.getCalType(),app.profileId);
							CalendarSelect.this.calendarRoots.add(rootPageData);
						 }
						 // Stamping the load time makes later loadCalendars calls in this startup
						 // take the cache branch.
						 app.calendarLUD = System.currentTimeMillis();
						 
						 // The blended row is appended after the database loop, so it is never
						 // cached; refreshCalendarList adds it again for cached data. Example: two
						 // parsed calendars with the flag set to Y show three rows, while one
						 // calendar shows no blended row.
						 if(CalendarSelect.this.calendarRoots.size() > 1 &&  app.startupData.containsKey("showBlendedViewInCalendar") 
									&& app.startupData.get("showBlendedViewInCalendar") != null 
									&& app.startupData.get("showBlendedViewInCalendar").equals("Y")){
								//show blended  view calendar
								CalendarRootPageData calItem = new CalendarRootPageData();
								calItem.setOrder("");;
								calItem.setDesc(DataHelper.getDatabaseString(CalendarSelect.this.app.getString(R.string.lp_blendedView)));
								calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
								CalendarSelect.this.calendarRoots.add(calItem);
							}
						// The adapter is notified and the spinner hidden on the handler's thread,
						// after the list is fully rebuilt.
						CalendarSelect.this.handler.post(new Runnable() {
							public void run() {
								((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
								hideProgress();
							}
						});
					}
					@Override
					public void handleError(final String message, String tag) {
						Dbg.v("SSO", message);
						CalendarSelect.this.calendarRoots.clear();
						  CalendarSelect.this.handler.post(new Runnable() {
								public void run() {
									hideProgress();
									((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
									
									if(CalendarSelect.this.getActivity() !=null){
										Toast.makeText(CalendarSelect.this.getActivity(), message, Toast.LENGTH_LONG).show();
									}
								}
							});
					}
					
					@Override
					public void setSSOURL(String inURL) {
						CalendarSelect.this.ssoUrl = inURL;
					}
					
					@Override
					public void ssoWebViewLoadURL(String inURL) {
						Bundle newBundle = new Bundle();
						newBundle.putString("inURL", inURL);
						newBundle.putString("requestURL", CalendarSelect.this.ssoUrl);
						
						((FragmentHolder)CalendarSelect.this.getActivity()).navigate(32, newBundle);
					}
					
					@Override
					public void finishedWebPageAuthorising() {
						
					}
				}, getActivity());
				// Starts the SSO request for the CAL service; the listener above receives the
				// reply.
				ssoHelper.callSSOGetCalendar("CAL");
			}
			else if (extraDetails.containsKey("accessType") && extraDetails.get("accessType").equals("CMAUTH")){
				// Final copy of userId so the anonymous listener can put it into the web-view
				// bundle.
				final String serviceAccessId = userId;
				TTWebServiceListener CMAUTHtTWSL = new TTWebServiceListener(){

					@Override
					public void finishedParsingData(HashMap<String, Object> parsedData,Bundle savedBundle) {
						
						// Same parsing, storing and blended-row steps as the SSO listener.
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
						 
						 CalendarSelect.this.calendarRoots.clear();
						 for (CalendarRootPageData rootPageData : newliveData){
							app.getDataHelper().insertCalendarValue(rootPageData.getOrder(), rootPageData.getDesc(), rootPageData.getCalType(),app.profileId);
							CalendarSelect.this.calendarRoots.add(rootPageData);
						 }
						 app.calendarLUD = System.currentTimeMillis();
						 if(CalendarSelect.this.calendarRoots.size() > 1 &&  app.startupData.containsKey("showBlendedViewInCalendar") 
									&& app.startupData.get("showBlendedViewInCalendar") != null 
									&& app.startupData.get("showBlendedViewInCalendar").equals("Y")){
								//show blended  view calendar
								CalendarRootPageData calItem = new CalendarRootPageData();
								calItem.setOrder("");
								calItem.setDesc(DataHelper.getDatabaseString(CalendarSelect.this.app.getString(R.string.lp_blendedView)));
								calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
								CalendarSelect.this.calendarRoots.add(calItem);
							}
						 CalendarSelect.this.handler.post(new Runnable() {
								public void run() {
									((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
									hideProgress();
								}
							});
					}
					
					@Override
					public void handleError(final String message, String tag) {
						Dbg.v("CMAUTH", message);
						CalendarSelect.this.calendarRoots.clear();
						CalendarSelect.this.handler.post(new Runnable() {
							public void run() {
								hideProgress();
								((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
								
								if(CalendarSelect.this.getActivity() !=null){
									Toast.makeText(CalendarSelect.this.getActivity(), message, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					
					@Override
					public void CMAUTHWebViewLoadURL(String inURL,Bundle newBundle) {
						
						// The incoming bundle is replaced. The new one carries the page URL, this
						// listener itself as a Serializable, and the service access id.
						newBundle = new Bundle();
						newBundle.putString("inURL", inURL);
						newBundle.putSerializable("listener", this);
						newBundle.putString("serviceAccessId", serviceAccessId);
						((FragmentHolder)CalendarSelect.this.getActivity()).navigate(55, newBundle);
					}
					
					@Override
					public void finishedWebPageAuthorising(){
						
					}
				};
				
				CMAUTHWebServiceHelper cmAuthHelper = new CMAUTHWebServiceHelper(CMAUTHtTWSL, getActivity());
				// Starts the CMAUTH request for the CAL service; replies come back to the listener
				// above.
				cmAuthHelper.callCMAUTHGetCalendar("CAL");
			}
			else if (extraDetails.containsKey("accessType") && extraDetails.get("accessType").equals("OAUTH")){
				// Looks up the stored access token for this user and scope; with no stored entry a
				// null token is sent, and OAuthCalendarListener handles the reply.
				HashMap<String,Object> details = this.app.getToken(userId, "accessToken", extraDetails.get("oAuthScope"));
				OAuthWebServiceHelper oauthHelper = new OAuthWebServiceHelper(new OAuthCalendarListener(this, userId), getActivity());
				oauthHelper.callOAuthGetCalendar("CAL", details == null ? null : (String)details.get("token"));
			}
			else{
				// No stored credentials: a password prompt is posted, and when it completes a new
				// load thread starts.
				if (app.getCredentialsForService("CAL", getActivity()) == null){
					//add to handler and run
					CalendarSelect.this.handler.post(new Runnable() {
						public void run() {
							// Checked on the handler's thread, so only the first posted prompt is
							// shown.
							if (CalendarSelect.hasrun == false){
								CalendarSelect.hasrun = true;
								app.createPasswordPromptForCalendarView("CAL",CalendarSelect.this.getActivity(),new cmApp.OnAlertDialogCompleteListener(){
    								public void onComplete(){
    									Thread threadLoadCalendars = new Thread(new LoadCalendarsRunnable(CalendarSelect.this));
    			        				threadLoadCalendars.start();
    								}
    							});
							}
							
						}
					});
					this.hideProgress();
				}
				else{
					try {
						// Credentials exist, so the fetch is started by posting to the handler.
						this.handler.post(new StartCalendarFetchRunnable(this));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.hideProgress();
			}
		}
		else{
			// Offline, or already fetched this startup: show the cached rows. An empty cache
			// leaves the current list as it is.
			ArrayList<CalendarRootPageData> cacheData = app.getDataHelper().getCalendarRootData(app.profileId);
			if (cacheData.size() > 0){
				Runnable runner = new Runnable() {
				    public void run() {
				    	// refreshCalendarList touches the adapter, so it is posted rather than
				    	// called from this thread.
				    	CalendarSelect.refreshCalendarList(CalendarSelect.this, cacheData);
				    }
				};
				handler.post(runner);
			}
		}
	}
	/**
	 * Restarts the credential fetch after a dialog returns by posting the same runnable as the
	 * stored-credentials branch; any exception is only printed.
	 */
	public void doDialogReturn(){
		try {
			this.handler.post(new StartCalendarFetchRunnable(this));
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts the hide, so it can be called from background callbacks as well as from the view
	 * thread.
	 */
	final void hideProgress(){
		this.handler.post(new Runnable() {
			public void run() {
				CalendarSelect.this.progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Replaces calendarRoots with tempData and adds the blended row under the same rule as the
	 * network routes. It notifies the adapter directly, so loadCalendars posts it through the
	 * handler.
	 */
	static void refreshCalendarList(CalendarSelect calendarSelect, ArrayList<CalendarRootPageData> tempData){
		calendarSelect.calendarRoots.clear();
		calendarSelect.calendarRoots.addAll(tempData);
		if(calendarSelect.calendarRoots.size() > 1 && calendarSelect.app.startupData.containsKey("showBlendedViewInCalendar") 
				&& calendarSelect.app.startupData.get("showBlendedViewInCalendar") != null 
				&& calendarSelect.app.startupData.get("showBlendedViewInCalendar").equals("Y")){
			//show blended  view calendar
			CalendarRootPageData calItem = new CalendarRootPageData();
			calItem.setOrder("");
			calItem.setDesc(DataHelper.getDatabaseString(calendarSelect.getString(R.string.lp_blendedView)));
			calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
			calendarSelect.calendarRoots.add(calItem);
		}
		((CalendarViewControllerListViewAdpter) calendarSelect.listView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Sends the stored username and password to the calendar views service and turns the reply
	 * into list rows. onPreExecute runs on the UI thread, callService runs in the background, and
	 * onPostExecute updates the list.
	 */
	class CalendarFetchTask extends AsyncTask<Void, Void, Void>{

		ServiceConnect service;
		
		/**
		 * Stays null until callService returns.
		 */
		HashMap<String,Object> result;
		
		@Override
		protected void onPreExecute(){
			// Builds a calendarViews request in the campusm namespace with username and password
			// children taken from the stored CAL credentials.
			HashMap<String, String> credentials = app.getCredentialsForService("CAL",getActivity());
			HashMap<String, String> serviceDetails = app.getDetailsForService("CAL");
			this.service = new ServiceConnect();
			Namespace namespace = new Namespace("","http://campusm.gw.com/campusm");
			Document doc = DocumentHelper.createDocument();
			Element requestElement = doc.addElement(new QName("calendarViews",namespace));
			NetworkHelper.createdom4jElementWithContent(requestElement, "username", credentials.get("username"));
			NetworkHelper.createdom4jElementWithContent(requestElement, "password", credentials.get("password"));
			service.app = app;
			service.dom4jpayload = doc;
		    service.proxyAddress = serviceDetails.get("proxyAddress");
		    service.proxyKey = serviceDetails.get("proxyKey");
		    service.proxyUrl = serviceDetails.get("proxyUrl");
		    service.uniProxy = true;
		    // Basic auth is set only when both authUser and authPass are present.
		    if (serviceDetails.get("authUser") != null && serviceDetails.get("authPass") !=null){
		    	service.basicAuthUser = serviceDetails.get("authUser");
		    	service.basicAuthPassword = serviceDetails.get("authPass");
		    }
		    	// Uses serviceURL when it is present and not empty; otherwise baseURL plus
		    	// /calendarViews, so an empty serviceURL with baseURL X gives X/calendarViews.
		    	service.url = (serviceDetails.containsKey("serviceURL") && !serviceDetails.get("serviceURL").equals(""))? serviceDetails.get("serviceURL") : app.defaults.getProperty("baseURL") + "/calendarViews";
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On an exception the stack trace is printed and result stays null, which
				// onPostExecute reports as a connection error.
				result = this.service.callService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused){
			// A missing result or a faultstring in it means the call failed, so only the connection-error
			// toast is shown.
			if (result == null || result.get("faultstring") != null){
				//show connection error toast
				
					if(CalendarSelect.this.getActivity() !=null){
						CalendarSelect.this.hideProgress();
						Toast.makeText(CalendarSelect.this.getActivity(), DataHelper.getDatabaseString(CalendarSelect.this.getString(R.string.lp_connectionError)), Toast.LENGTH_SHORT).show();
					}
				
				
			}
			else{
				// A returnStatus can stop processing early; it also hides the spinner.
				if (result.get("returnStatus") != null){
					CalendarSelect.this.hideProgress();
					// An error status saying Not authorised or password is empty re-prompts for
					// the password and stops; an error status with any other desc falls through to
					// the response check below.
					if(((HashMap<Object, String>)result.get("returnStatus")).get("type").equals("E")){ 
						if(((HashMap<Object, String>)result.get("returnStatus")).get("desc").equals("Not authorised")
								|| ((HashMap<Object, String>)result.get("returnStatus")).get("desc").equals("password is empty")){
							CalendarSelect.this.app.createPasswordPromptForCalendarView("CAL",CalendarSelect.this.getActivity());
							return;
						}
					}
					else if(((HashMap<Object, String>)result.get("returnStatus")).get("type").equals("I")){
						// An info status is shown as a toast with the Error1 text followed by the
						// server's desc, and processing stops.
						CalendarSelect.this.hideProgress();
						Toast.makeText(CalendarSelect.this.getActivity(), DataHelper.getDatabaseString(CalendarSelect.this.getString(R.string.lp_Error1)) + ((HashMap<Object, String>)result.get("returnStatus")).get("desc"), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Same parsing as the SSO and CMAUTH listeners: a list of views or a single map
				// under vitem.
				if (result.get("calendarViewsResponse") != null){
					Object new_obj = ((HashMap)result.get("calendarViewsResponse")).get("calViews");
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
					
					 
					 // Rows are stored under the profile and shown; calendarLUD is then stamped so
					 // the cache is used next time.
					 CalendarSelect.this.calendarRoots.clear();
					 for (CalendarRootPageData rootPageData : newliveData){
						CalendarSelect.this.app.getDataHelper().insertCalendarValue(rootPageData.getOrder(), rootPageData.getDesc(), rootPageData.getCalType(),CalendarSelect.this.app.profileId);
						CalendarSelect.this.calendarRoots.add(rootPageData);
					 }
					 CalendarSelect.this.app.calendarLUD = System.currentTimeMillis();
					 
					 if(CalendarSelect.this.calendarRoots.size() > 1 &&  CalendarSelect.this.app.startupData.containsKey("showBlendedViewInCalendar") 
								&& CalendarSelect.this.app.startupData.get("showBlendedViewInCalendar") != null 
								&& CalendarSelect.this.app.startupData.get("showBlendedViewInCalendar").equals("Y")){
							//show blended  view calendar
							CalendarRootPageData calItem = new CalendarRootPageData();
							calItem.setOrder("");
							calItem.setDesc(DataHelper.getDatabaseString(CalendarSelect.this.app.getString(R.string.lp_blendedView)));
							calItem.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
							CalendarSelect.this.calendarRoots.add(calItem);
						}
					((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
					hideProgress();
				}
				else{
					//show connection error toast
					
						if(CalendarSelect.this.getActivity() !=null){
							// A reply with no stopping status and no calendarViewsResponse gets
							// the connection-error toast.
							CalendarSelect.this.hideProgress();
							Toast.makeText(CalendarSelect.this.getActivity(), DataHelper.getDatabaseString(CalendarSelect.this.getString(R.string.lp_connectionError)), Toast.LENGTH_SHORT).show();
						}					
				}
			}
		}
	}
	
	@Override
	public void oAuthTokenComplete(String urlString) {
		loadCalendars();
	}

	@Override
	public void authComplete(String urlString, String serviceId) {
		HashMap<String,String> profileDetails = this.app.getDetailsForServiceId(serviceId);
		oAuthHelper.doUdateTokenWithCode(this.getActivity(), urlString, serviceId, profileDetails.get("oAuthCallbackType") );
	}

	@Override
	public void oAuthTokenFailed(String urlString) {
		Dbg.d("OAUTH","Couldn't get a new token");
	}

	@Override
	public void refreshComplete(String tag) {
		loadCalendars();
		
	}

	@Override
	public void refreshFailed(String tag,int statusCode) {
		Dbg.d("OAUTH","Couldn't refresh token");
	}
}
