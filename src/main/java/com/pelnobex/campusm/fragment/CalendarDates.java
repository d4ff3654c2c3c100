/*
 * Lists one calendar type's events for the current Monday to Sunday week. A background thread asks
 * CalendarHelper to fetch the week, reads the week's list from cmApp.calendarItems, and posts it
 * to the UI thread. There it replaces the contents of items, which backs the list adapter. The
 * calendar description from the arguments becomes the action bar title on every resume.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Destination 2: the current week of one calendar. Its arguments hold CalendarSelect.ROOTDATA_KEY
 * = {order, desc, calType}. The week is fetched through CalendarHelper.callCalendarService, which
 * caches it in cmApp.calendarItems; the cached items are then listed.
 */
public class CalendarDates extends Fragment {

	/**
	 * Kept from the arguments so that onResume can set the title each time the fragment comes
	 * back.
	 */
	private String desc;
	
	/**
	 * Shared by the adapter and the loader. It is only cleared and filled on the UI thread,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
	
	/**
	 * Same as CalendarHelper.convertDateString: null when the text cannot be parsed.
	 */
	public static Date convertDateString(String dateString){
		return CalendarHelper.convertDateString(dateString);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calendar_dates, container, false);
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pbCalendarDates);
		final ListView listView = (ListView) rootView.findViewById(R.id.lvCalendarDates);
		
		final cmApp app = (cmApp) getActivity().getApplication();
		String[] rootData = getArguments().getStringArray(CalendarSelect.ROOTDATA_KEY);
		desc = rootData[1];
		final String calType = rootData[2];
		// The day pattern comes from the app's "dateFormat" default. The time pattern is adjusted
		// for the user's 24-hour preference.
		final SimpleDateFormat dayFormat = new SimpleDateFormat(app.defaults.getProperty("dateFormat"), Locale.getDefault());
		final SimpleDateFormat timeFormat = new SimpleDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(), app.defaults.getProperty("calendarTimeFormat")), Locale.getDefault());
		
		// Row: the event's desc1, then its day, start and end time and location.
		listView.setAdapter(new ArrayAdapter<CalendarItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, items){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				CalendarItem item = getItem(position);
				// A 09:00 to 10:30 event in room "B12" gives its formatted day and "09:00", then "
				// - 10:30", then a new line and "B12".
				String detail = dayFormat.format(item.getStart()) + " " + timeFormat.format(item.getStart());
				if (item.getEnd() != null){
					detail += " - " + timeFormat.format(item.getEnd());
				}
				// A null or empty first location line adds nothing, so the row has no blank line.
				if (item.getLocAdd1() != null && !item.getLocAdd1().equals("")){
					detail += "\n" + item.getLocAdd1();
				}
				((TextView) row.findViewById(android.R.id.text1)).setText(item.getDesc1());
				((TextView) row.findViewById(android.R.id.text2)).setText(detail);
				return row;
			}
		});
		
		// The activity is captured here because getActivity() can return null once the fragment is
		// detached while the thread still runs.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				Date start = CalendarHelper.getStartMonday(new Date());
				CalendarHelper.callCalendarService(activity, calType, start, CalendarHelper.getEndSunday(start));
				// The cache key is calType + ":" + the week start converted to GMT. It has to
				// match the key callCalendarService stores under, or the week shows as empty.
				final ArrayList<CalendarItem> weekItems = app.calendarItems.get(calType + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(start.getTime()));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The fetch can finish after the user has left. A fragment that is no
						// longer added skips the view updates.
						if (!isAdded()){
							return;
						}
						progressBar.setVisibility(View.GONE);
						items.clear();
						// A week that is missing from the cache (null) leaves the list empty but
						// still hides the progress bar.
						if (weekItems != null){
							items.addAll(weekItems);
						}
						((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
					}
				});
			}
		}).start();
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(desc);
	}
}
