/*
 * Shows a week-by-week calendar agenda in a ViewPager that always holds exactly three pages:
 * previous, shown and next week. The listFragments array is the single source of pages: showDate
 * and newListFragment fill it, the page-change listener shifts it after a swipe and recentres on
 * slot 1, and the adapter serves it directly. On view creation the fragment seeds the
 * selected-calendars preference, then either builds the pager from cached calendars or fetches
 * them first through a listener chosen by the profile's auth type. A speed-dial menu offers a date
 * picker, a jump to today and a calendar selection sheet, and the last-updated line is computed
 * from per-calendar, per-week refresh times held by the application.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.TTService;
import com.pelnobex.campusm.util.TTServiceCreator;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosts the three week pages and also receives OAuth login and token-refresh callbacks when a
 * calendar fetch needs reauthentication.
 */
public class CombiCalendarFragment extends Fragment implements Serializable, OAuthHelper.oAuthRefreshHelperListener, OAuthHelper.OAuthLoginListener {

    /**
     * Created in setupPager, so it stays null until the first pager build; showDate checks for
     * that before notifying.
     */
    private CalendarPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView dateTitleView;
    private TextView lastUpdatedView;
    private ImageView lastUpdatedIcon;
    private FrameLayout childFragmentFrame;
    private ProgressBar progressBar;
    private Handler handler;
    private SimpleDateFormat dateFormat;
    private String description;
    /**
     * Default time-zone offset at the shown week's start, recorded in onCreateView and onPause;
     * onResume rebuilds every page when it no longer matches.
     */
    private long timeZoneOffset = 0;
    /**
     * Static and only assigned in createCalendarColourFilter, which must run before
     * saveSelectedCalendars or onResume read it.
     */
    private static SharedPreferences preferences;
    /**
     * Slot 0 is the previous week, slot 1 the shown week and slot 2 the next week; slots 0 and 2
     * always derive their dates from slot 1.
     */
    private CombiCalendarListFragment[] listFragments = new CombiCalendarListFragment[3];
    /**
     * Start of the shown week; saved as "lastDate" and used to rebuild the pages in setupPager and
     * after a time-zone change.
     */
    private long selectedStartTime = System.currentTimeMillis();
    /**
     * True only from onResume until the next handler turn, so getItemPosition keeps real positions
     * during that window.
     */
    private boolean pagerRefreshing = false;
    /**
     * Gates the background refresh in onResume; cleared while the first fetch runs and set again
     * once a fetch finishes.
     */
    private boolean refreshNeeded = true;
    /**
     * -1 means nothing to restore; any other value is handed once to the next middle page that is
     * built, then reset.
     */
    private int restoredScrollPosition = -1;
    ContentDescriptionHelper contentDescriptionHelper = null;
    //FAB items
    ImageButton moreButton;
    LinearLayout speedDialLayout;
    LinearLayout calendarSelectLayout;
    LinearLayout dateSelectLayout;
    LinearLayout gotoTodayLayout;
    private TextView calendarSelectView;
    private TextView dateSelectView;
    private TextView gotoTodayView;
    DatePickerDialog datePickerDialog = null;
    /**
     * Tracks the date currently shown in the picker, so a dialog rebuilt after a configuration
     * change opens on the same day.
     */
    Calendar selectedDate = null;
    OAuthHelper oAuthHelper;
    String ssoUrl;

    //Touch blocking
    boolean busy = false;

    /**
     * Serves listFragments straight from the array, so any shift or replacement there shows once
     * notifyDataSetChanged runs.
     */
    private class CalendarPagerAdapter extends FragmentAltPagerAdapter {
        public CalendarPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return listFragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return listFragments[position];
        }

        @Override
        public int getItemPosition(Object object) {
            // Outside the refresh window every page reports POSITION_NONE, so notifyDataSetChanged
            // makes the pager drop and refetch all three pages and pick up the swapped array;
            // inside the window, known pages keep their index and are not recreated.
            if (pagerRefreshing) {
                for (int i = 0; i < listFragments.length; i++) {
                    if (listFragments[i] == object) {
                        return i;
                    }
                }
            }
            return POSITION_NONE;
        }
    }

    /**
     * Sets the shared preferences and, only when no selection is stored for this profile and
     * calendars are cached, stores all cached calendar types as a JSON array under "profileId:"
     * plus the selection key; for types A and B it writes ["A","B"]. An existing selection is
     * never overwritten.
     */
    public static void createCalendarColourFilter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cmApp appInstance = (cmApp)context.getApplicationContext();
        DataHelper dataHelper = appInstance.getDataHelper();
        ArrayList<CalendarRootPageData> data = dataHelper.getCalendarRootData(appInstance.profileId);
        if (!preferences.contains(appInstance.profileId+":"+CombiCalendarHelper.PREF_SELECTED_CALENDARS) && data.size() > 0) {
            //Store it like we would if it'd been toggled on/off, but seed it with the full list
            String[] calendarSet = new String[data.size()];
            for (int i = 0; i < data.size(); i++) {
                CalendarRootPageData item = data.get(i);
                calendarSet[i] = item.getCalType();
            }
            Gson gson = new Gson();
            preferences.edit().putString(appInstance.profileId+":"+CombiCalendarHelper.PREF_SELECTED_CALENDARS, gson.toJson(calendarSet)).apply();
        }
    }

    /**
     * Passes the current time, which newListFragment ignores once slot 1 is filled, so for slots 0
     * and 2 the result depends only on the middle page.
     */
    private CombiCalendarListFragment createListFragment(int position) {
        return newListFragment(System.currentTimeMillis(), position);
    }

    /**
     * Builds the page for one slot and stores it there. Offsets are taken from the current middle
     * page when one exists, so callers must fill slot 1 first. time is used only when
     * slot 1 is empty.
     */
    private CombiCalendarListFragment newListFragment(long time, int position) {
        // With slot 1 empty the week comes from time; otherwise every slot is placed relative to
        // the existing middle week.
        long weekStart;
        if (listFragments[1] == null) {
            weekStart = getWeekStart(time);
        } else {
            weekStart = listFragments[1].getStartTime();
        }
        Calendar advancedDate = Calendar.getInstance(Locale.getDefault());
        advancedDate.setTimeInMillis(weekStart);
        // Slot 0 moves one week back and slot 2 one week forward; slot 1 keeps the base week
        // unchanged.
        if (position == 0) {
            advancedDate.add(Calendar.WEEK_OF_YEAR, -1);
        } else if (position == 2) {
            advancedDate.add(Calendar.WEEK_OF_YEAR, 1);
        }

        Bundle args = new Bundle();
        args.putLong("_startTime", (advancedDate.getTimeInMillis()));
        // Only the middle page gets a focus day, set to local midnight of time; a time on
        // Wednesday at 15:30 gives Wednesday 00:00.
        if (position == 1) {
            Calendar focusCal = Calendar.getInstance();
            focusCal.setTimeInMillis(time);
            focusCal.set(Calendar.HOUR_OF_DAY, 0);
            focusCal.set(Calendar.MINUTE, 0);
            focusCal.set(Calendar.SECOND, 0);
            focusCal.set(Calendar.MILLISECOND, 0);
            args.putLong("_focusTime", focusCal.getTimeInMillis());
        }
        CombiCalendarListFragment listFragment = new CombiCalendarListFragment();
        listFragment.setArguments(args);

        //The page covers one week, ending a second before the next one starts
        listFragment.setStartTime(advancedDate.getTimeInMillis());
        // Adding a week and subtracting one second turns a Monday 00:00 start into Sunday
        // 23:59:59, so adjacent pages never share an instant.
        advancedDate.add(Calendar.WEEK_OF_YEAR, 1);
        advancedDate.add(Calendar.SECOND, -1);
        listFragment.setEndTime(advancedDate.getTimeInMillis());

        //If this is the main fragment we were asked to show
        if (position == 1 && restoredScrollPosition >= 0) {
            listFragment.setRestoredScrollPosition(restoredScrollPosition);
            restoredScrollPosition = -1;
        }
        listFragments[position] = listFragment;
        return listFragment;
    }

    //Monday 00:00 of the week containing the given time
    private long getWeekStart(long time) {
        Calendar advancedDate = Calendar.getInstance(Locale.getDefault());
        advancedDate.setTimeInMillis(time);
        //Days back to Monday (Sunday is day 1, Monday day 2)
        int shiftDays = advancedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -6 : ((advancedDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY) * -1);
        // Worked case: Wednesday is 4, so (4 - 2) * -1 = -2 days lands on Monday; Sunday is 1 and
        // takes the fixed -6, landing on the Monday before. Weeks therefore always run Monday to
        // Sunday, and Calendar.add carries the shift across month and year boundaries.
        advancedDate.add(Calendar.DAY_OF_WEEK, shiftDays);
        //zero out the time to give the day
        advancedDate.set(Calendar.HOUR_OF_DAY, 0);
        advancedDate.set(Calendar.MINUTE, 0);
        advancedDate.set(Calendar.SECOND, 0);
        advancedDate.set(Calendar.MILLISECOND, 0);
        return advancedDate.getTimeInMillis();
    }

    /**
     * Picks a day to show: inside the current middle week only the focus moves, otherwise all
     * three pages are rebuilt and the title and last-updated line are refreshed.
     */
    private void showDate(final long time) {
        //If the date is in the current week, only move the focus
        if (listFragments[1] != null) {
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(listFragments[1].getStartTime());
            endDate.add(Calendar.WEEK_OF_YEAR, 1);
            endDate.add(Calendar.SECOND, -1);
            // Both bounds are inclusive, matching the page's own start and end times, so Sunday
            // 23:59:59 still counts as the same week.
            if (listFragments[1].getStartTime() <= time && time <= endDate.getTimeInMillis()) {
                listFragments[1].setFocusTime(time);
                return;
            }
        }
        //Otherwise rebuild all three pages around the date
        Arrays.fill(listFragments, null);
        // Slot 1 must be built first, since slots 0 and 2 read their offsets from it.
        listFragments[1] = newListFragment(time, 1);
        listFragments[0] = createListFragment(0);
        listFragments[2] = createListFragment(2);

        // Null on the first call from setupPager, which runs showDate before it creates the
        // adapter.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        selectedStartTime = listFragments[1].getStartTime();
        Calendar endDate = Calendar.getInstance();
        // getWeekStart(time) gives the same Monday stored as slot 1's start, so the title matches
        // the rebuilt middle page.
        endDate.setTimeInMillis(getWeekStart(time));
        long weekStart = endDate.getTimeInMillis();
        endDate.add(Calendar.WEEK_OF_YEAR, 1);
        endDate.add(Calendar.SECOND, -1);
        updateDateTitle(weekStart, endDate.getTimeInMillis());
        // Passing true shows a warning only for mismatched refresh times, not for calendars with
        // no refresh record.
        updateLastUpdated(weekStart, true);
    }

    /**
     * Shows the week range on two lines, start above end, in the date pattern from the app's
     * defaults.
     */
    private void updateDateTitle(long startTime, long endTime) {
        String start = dateFormat.format(new Date(startTime));
        String end = dateFormat.format(new Date(endTime));
        dateTitleView.setText(start + "\n" + end);
    }

    /**
     * Looks up each cached calendar under "calType:" plus the week start converted to GMT in the
     * app's last-updated map. It keeps the newest refresh time and raises an alarm when a
     * calendar's time differs from the newest seen so far by more than INCOMPLETE_PERIOD. With
     * onlyAnnounceAlarm false, a calendar with no record also raises the alarm.
     */
    private void updateLastUpdated(long weekStart, boolean onlyAnnounceAlarm) {
        //Do an update from cache, and flash any errors
        cmApp appInstance = (cmApp)getActivity().getApplication();
        DataHelper dataHelper = appInstance.getDataHelper();
        ArrayList<CalendarRootPageData> data = dataHelper.getCalendarRootData(appInstance.profileId);
        String calKey;
        long lastKnownTime = 0;
        boolean alarmError = false;
        for (int i = 0; i < data.size(); i++) {
            calKey = data.get(i).getCalType() + ":" + CombiCalendarHelper.convertLocalTimestampToGMT(weekStart);
            if (appInstance.calendarItemsLUD.containsKey(calKey)) {
                long refreshTime = appInstance.calendarItemsLUD.get(calKey);
                // The first calendar found only seeds lastKnownTime; later ones are compared with
                // the newest time so far, not with each other pairwise.
                if (lastKnownTime > 0) {
                    if (
                        refreshTime - lastKnownTime > CombiCalendarHelper.INCOMPLETE_PERIOD ||
                        lastKnownTime - refreshTime > CombiCalendarHelper.INCOMPLETE_PERIOD
                    ) {
                        alarmError = true;
                    }
                }
                if (refreshTime > lastKnownTime) {
                    lastKnownTime = refreshTime;
                }
            } else if (!onlyAnnounceAlarm) {
                alarmError = true;
            }
        }
        //Last known time will be 0 if there was no data
        if (lastKnownTime > 0) {
            if (alarmError) {
                lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
                lastUpdatedView.setText(DataHelper.getDatabaseString(getString(R.string.lp_incompRefresh_seeCalendarForDetails)));
            } else {
                lastUpdatedView.setText(DateHelper.getDateDiff(lastKnownTime, false, getActivity().getApplicationContext()));
                lastUpdatedIcon.setImageResource(R.drawable.ic_lastrefresh);
            }
        } else {
            if (!onlyAnnounceAlarm) {
                lastUpdatedView.setText(DataHelper.getDatabaseString(getString(R.string.lp_calServiceUnavailable)));
                lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
            } else {
                lastUpdatedView.setText("");
                lastUpdatedIcon.setImageDrawable(null);
            }
        }
    }

    /**
     * Ignores updates for any week other than the shown one; weekStart must equal slot 1's local
     * start time exactly to take effect.
     */
    public void updateLUD(long weekStart, boolean onlyAnnounceAlarm) {
        if (listFragments != null && listFragments.length > 1 && listFragments[1] != null) {
            long shownWeekStart = listFragments[1].getStartTime();
            if (shownWeekStart == weekStart) {
                updateLastUpdated(shownWeekStart, onlyAnnounceAlarm);
            }
        }
    }

    /**
     * Hides the more button until setupPager shows it again, picks a result listener by profile
     * type and runs callGetCalendar("CAL") on a new thread. Successful results are posted back to
     * the main thread, where they save the calendar selection, build the pager and re-enable
     * refresh.
     */
    private void fetchCalendars() {
        moreButton.setVisibility(View.GONE);
        final cmApp application = (cmApp)getActivity().getApplication();
        // Bound to the main looper so the posted pager build touches views on the UI thread even
        // when the callback arrives from the worker thread.
        final Handler handler = new Handler(getActivity().getMainLooper());
        final String accessId = TTServiceCreator.getAccessId(application);

        final TTWebServiceListener webServiceListener;
        TTService.ProfileType profileType = TTServiceCreator.getProfileType(application);
        switch (profileType) {
            case OAUTH:
                webServiceListener = new TTWebServiceListener(getActivity()) {
                    @Override
                    public void finishedParsingData(HashMap<String, Object> map, Bundle b) {
                        // Any returnStatus ends the callback without building the pager; only an
                        // error type whose desc is "Not authorised" or "password is empty" starts
                        // reauthentication, on the UI thread.
                        if (map.get("returnStatus") != null) {
                            if (((HashMap<String, Object>)map.get("returnStatus")).get("type").equals("E") &&
                                (((HashMap<String, Object>)map.get("returnStatus")).get("desc").equals("Not authorised") ||
                                 ((HashMap<String, Object>)map.get("returnStatus")).get("desc").equals("password is empty"))) {
                                //Launch the reauth dialog
                                CombiCalendarFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A fresh helper is made for each attempt, and this
                                        // fragment receives its login and refresh callbacks, so
                                        // authComplete can later use this same instance.
                                        oAuthHelper = new OAuthHelper();
                                        oAuthHelper.loginListener = CombiCalendarFragment.this;
                                        oAuthHelper.refreshListener = CombiCalendarFragment.this;
                                        oAuthHelper.doReauthentication(TTServiceCreator.getAccessId(app), true, CombiCalendarFragment.this.getActivity());
                                    }
                                });
                            }
                            return;
                        } else {
                            super.finishedParsingData(map, b);
                        }
                        // Reached only when no returnStatus was present.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveSelectedCalendars();
                                setupPager();
                                refreshNeeded = true;
                            }
                        });
                    }

                    @Override
                    public void handleNoToken(String accessId) {
                        oAuthHelper = new OAuthHelper();
                        oAuthHelper.loginListener = CombiCalendarFragment.this;
                        oAuthHelper.refreshListener = CombiCalendarFragment.this;
                        oAuthHelper.doReauthentication(accessId, true, CombiCalendarFragment.this.getActivity());
                    }
                };
                break;
            case CMAUTH:
                webServiceListener = new TTWebServiceListener(getActivity()) {
                    @Override
                    public void finishedParsingData(HashMap<String, Object> map, Bundle b) {
                        super.finishedParsingData(map, b);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveSelectedCalendars();
                                setupPager();
                                refreshNeeded = true;
                            }
                        });
                    }

                    @Override
                    public void CMAUTHWebViewLoadURL(String loadURL, Bundle b){
                        Bundle extras = new Bundle();
                        extras.putString("inURL",loadURL);
                        extras.putString("serviceAccessId",accessId);
                        extras.putSerializable("listener",this);
                        ((FragmentHolder)CombiCalendarFragment.this.getActivity()).navigate(55, extras);
                    }

                    @Override
                    public void handleError(String error, String serviceAccessId){
                        Dbg.v("CMAUTH", error);
                        CombiCalendarFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupPager();
                            }
                        });
                    }
                };
                break;
            case SSO:
                webServiceListener = new TTWebServiceListener(getActivity()) {
                    @Override
                    public void finishedParsingData(HashMap<String, Object> map, Bundle b) {
                        super.finishedParsingData(map, b);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveSelectedCalendars();
                                setupPager();
                                refreshNeeded = true;
                            }
                        });
                    }

                    @Override
                    public void handleError(String error, String serviceAccessId){
                        Dbg.v("SSO", error);
                        CombiCalendarFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupPager();
                            }
                        });
                    }

                    @Override
                    public void setSSOURL(String ssoUrl){
                        CombiCalendarFragment.this.ssoUrl = ssoUrl;
                    }

                    @Override
                    public void ssoWebViewLoadURL(String inURL) {
                        Bundle args = new Bundle();
                        args.putString("inURL",inURL);
                        args.putString("requestURL",CombiCalendarFragment.this.ssoUrl);
                        SSOAuthoriseWebFragment newSsoWebFragment=new SSOAuthoriseWebFragment();
                        newSsoWebFragment.setWebServiceListener(this);
                        ((FragmentHolder)CombiCalendarFragment.this.getActivity()).navigate(32, newSsoWebFragment, args);
                    }
                };
                break;
            default:
                // Profile types without a case get no web listener; the update listener below
                // still receives completion and errors.
                webServiceListener = null;
                break;
        }
        // Handles results reported by the service itself: completion builds the pager, a password
        // request prompts and retries the whole fetch, and errors build the pager only if the
        // fragment is still attached.
        OnUpdateListener updateListener = new OnUpdateListener() {
            @Override
            public void onUpdateComplete() {
                saveSelectedCalendars();
                setupPager();
                refreshNeeded = true;
            }

            @Override
            public void onPasswordRequired(String serverName) {
                if (isAdded()) {
                    ((cmApp) getActivity().getApplication()).createPasswordPromptForCalendarView(serverName, getActivity(), new cmApp.OnAlertDialogCompleteListener() {
                        @Override
                        public void onComplete() {
                            fetchCalendars();
                        }
                    });
                }
            }

            @Override
            public void onError(String action) {
                Dbg.e("COMBI-ERR", action);
                if (isAdded()) {
                    setupPager();
                }
            }
        };
        // getActivity is called on this worker thread, so the fragment must still be attached when
        // the thread starts its work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TTServiceCreator.getTTService(getActivity(), webServiceListener, updateListener).callGetCalendar("CAL");
            }
        }).start();
    }

    @Override
    public void authComplete(String accessUrl, String accessId) {
        HashMap<String,String> serviceMap = ((cmApp)getActivity().getApplication()).getDetailsForServiceId(accessId);
        oAuthHelper.doUdateTokenWithCode(getActivity(), accessUrl, accessId,serviceMap.get("oAuthCallbackType"));
    }

    @Override
    public void oAuthTokenFailed(String accessId) {
        Dbg.d("OAUTH","Couldn't get a new token");
    }

    @Override
    public void oAuthTokenComplete(String accessId) {

    }

    @Override
    public void refreshComplete(String accessId) {

    }

    @Override
    public void refreshFailed(String accessId, int refreshTime) {
        Dbg.d("OAUTH","Couldn't refresh token");
    }

    /**
     * Writes the same default selection as createCalendarColourFilter, only when none is stored
     * and at least one calendar is cached; it uses the static preferences, so that method must
     * have run first.
     */
    private void saveSelectedCalendars() {
        cmApp application = (cmApp)getActivity().getApplication();
        DataHelper dataHelper = application.getDataHelper();
        ArrayList<CalendarRootPageData> data = dataHelper.getCalendarRootData(application.profileId);
        String[] calendarSet = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            CalendarRootPageData item = data.get(i);
            calendarSet[i] = item.getCalType();
        }
        if (!preferences.contains(application.profileId + ":" + CombiCalendarHelper.PREF_SELECTED_CALENDARS) && calendarSet.length > 0) {
            Gson gson = new Gson();
            preferences.edit().putString(application.profileId + ":" + CombiCalendarHelper.PREF_SELECTED_CALENDARS, gson.toJson(calendarSet)).apply();
        }
    }

    /**
     * DatePicker months and Calendar.MONTH are both zero-based, so month passes through unchanged;
     * the chosen day is normalised to local midnight before showDate.
     */
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar chosenDay = Calendar.getInstance();
            chosenDay.set(Calendar.YEAR, year);
            chosenDay.set(Calendar.MONTH, month);
            chosenDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            chosenDay.set(Calendar.HOUR_OF_DAY, 0);
            chosenDay.set(Calendar.MINUTE, 0);
            chosenDay.set(Calendar.SECOND, 0);
            chosenDay.set(Calendar.MILLISECOND, 0);
            showDate(chosenDay.getTimeInMillis());
        }
    };

    /**
     * Only records the day being browsed, without moving the calendar, so onConfigurationChanged
     * can reopen the picker there.
     */
    DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar chosenDay = Calendar.getInstance();
            chosenDay.set(Calendar.YEAR, year);
            chosenDay.set(Calendar.MONTH, month);
            chosenDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            chosenDay.set(Calendar.HOUR_OF_DAY, 0);
            chosenDay.set(Calendar.MINUTE, 0);
            chosenDay.set(Calendar.SECOND, 0);
            chosenDay.set(Calendar.MILLISECOND, 0);
            selectedDate = chosenDay;
        }
    };

    /**
     * Also stores cal as the tracked selection; returns null if building the dialog throws.
     */
    public DatePickerDialog createDatePickerDialog(Calendar cal) {
        try {
            selectedDate = cal;
            return new DatePickerDialog(getActivity(), onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            Dbg.e("CombiCalendarFragment : createDatePickerDialog : ", "" + e.getMessage());
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
            datePickerDialog = createDatePickerDialog(selectedDate);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                datePickerDialog.getDatePicker().setOnDateChangedListener(onDateChangedListener);
            datePickerDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_combi_calendar_agenda, container, false);
        //Timetable and navigation grouping
        viewPager = (ViewPager)view.findViewById(R.id.vpPager);
        nextButton = (ImageButton)view.findViewById(R.id.ibNext);
        previousButton = (ImageButton)view.findViewById(R.id.ibPrevious);
        dateTitleView = (TextView)view.findViewById(R.id.tvDateTitle);
        lastUpdatedView = (TextView)view.findViewById(R.id.tvLUD);
        lastUpdatedIcon = (ImageView)view.findViewById(R.id.ivLUD);

        //FAB data
        moreButton = view.findViewById(R.id.fabMore);
        speedDialLayout = view.findViewById(R.id.llSpeeddial);
        calendarSelectLayout = view.findViewById(R.id.llCalendarSelect);
        dateSelectLayout = view.findViewById(R.id.llDateSelect);
        gotoTodayLayout = view.findViewById(R.id.llGotoToday);
        calendarSelectView = view.findViewById(R.id.tvCalendarSelect);
        dateSelectView = view.findViewById(R.id.tvDateSelect);
        gotoTodayView = view.findViewById(R.id.tvGotoToday);
        childFragmentFrame = (FrameLayout)view.findViewById(R.id.flChildFragment);
        progressBar = (ProgressBar)view.findViewById(R.id.pbProgress);
        handler = new Handler();
        cmApp appInstance = (cmApp)getActivity().getApplication();

        contentDescriptionHelper = new ContentDescriptionHelper(appInstance);

        dateFormat = new SimpleDateFormat(appInstance.defaults.getProperty("dateFormat"), Locale.getDefault());
        // Saved state wins over the field default, so after recreation the same week is shown
        // rather than the current one.
        if (savedInstanceState != null) {
            selectedStartTime = savedInstanceState.getLong("lastDate", selectedStartTime);
            restoredScrollPosition = savedInstanceState.getInt("lastTopmostScrollPosition", -1);
        }
        Bundle args = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle; "desc" becomes the action bar title in onResume.
        if (args.containsKey("desc")) {
            description = args.getString("desc", "");
        }

        // Ensure FAB is hidden
        speedDialLayout.setVisibility(View.GONE);


        //Create the required data preferences in the event one doesn't exist
        createCalendarColourFilter(getActivity());
        DataHelper dataHelper = appInstance.getDataHelper();
        ArrayList<CalendarRootPageData> calendarRootData = dataHelper.getCalendarRootData(appInstance.profileId);

        //No calendars cached yet, fetch them first
        if(calendarRootData.size()==0) {
            // Stops onResume from starting a second fetch while this one runs; the fetch callbacks
            // set it back to true.
            refreshNeeded = false;
            fetchCalendars();
        }
        else {

            setupPager();
        }
        calendarSelectView.setText(DataHelper.getDatabaseString(getString(R.string.lp_selectCalendar)));
        dateSelectView.setText(DataHelper.getDatabaseString(getString(R.string.lp_chooseDate)));
        gotoTodayView.setText(DataHelper.getDatabaseString(getString(R.string.lp_goto_Date)));
        // Runs again after the seed above, so it only writes when the seed could not, which needs
        // cached calendars.
        saveSelectedCalendars();
        appInstance.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Calendar Select");
        setHasOptionsMenu(true);

        // Slot 1 exists here only when setupPager ran synchronously; after a fetch the offset is
        // first recorded in onPause.
        if (listFragments != null && listFragments.length > 1  && listFragments[1] != null) {
            timeZoneOffset = TimeZone.getDefault().getOffset(listFragments[1].getStartTime());
        }
        // Accessibility labels are set inside a try so a lookup failure is logged and the view is
        // still returned.
        try{
            contentDescriptionHelper.setContentDescriptionValue(dateTitleView,getString(R.string.id_week),null);
            contentDescriptionHelper.setContentDescriptionValue(lastUpdatedView,getString(R.string.id_refresh),null);
            contentDescriptionHelper.setContentDescriptionValue(speedDialLayout,getString(R.string.id_btn_settings),null);
            contentDescriptionHelper.setContentDescriptionValue(nextButton,getString(R.string.id_btn_arrow_right),DataHelper.getDatabaseString(getString(R.string.cd_btn_arrow_right)));
            contentDescriptionHelper.setContentDescriptionValue(previousButton,getString(R.string.id_btn_arrow_left),DataHelper.getDatabaseString(getString(R.string.cd_btn_arrow_left)));
            contentDescriptionHelper.setContentDescriptionValue(gotoTodayLayout,getString(R.string.id_btn_today),DataHelper.getDatabaseString(getString(R.string.cd_btn_today)));
            contentDescriptionHelper.setContentDescriptionValue(dateSelectLayout,getString(R.string.id_btn_choose_date),DataHelper.getDatabaseString(getString(R.string.cd_btn_choose_date)));
            contentDescriptionHelper.setContentDescriptionValue(calendarSelectLayout,getString(R.string.id_btn_calendar),DataHelper.getDatabaseString(getString(R.string.cd_btn_calendar)));
            contentDescriptionHelper.setContentDescriptionValue(moreButton,getString(R.string.id_btn_open_more_calendar_options),DataHelper.getDatabaseString(getString(R.string.cd_btn_open_more_calendar_options)));
        }catch (Exception e) {
            Dbg.e("CombiCalendarFragment : setAccessbilityIds : ", "" + e.getMessage());
        }

        return view;
    }

    /**
     * Hides progress, shows the more button and rebuilds the three pages around selectedStartTime
     * before creating the adapter, so the adapter sees a full array; it then attaches the swipe,
     * navigation and speed-dial handlers and opens on the middle page. Fetch completion, fetch
     * errors and view creation all call it.
     */
    private void setupPager() {
        progressBar.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        showDate(selectedStartTime);
        pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe settles away from the middle, the array is shifted so the viewed
                // page becomes slot 1. Example: after swiping to slot 0, slot 2 takes the old
                // middle page and slot 1 takes the old previous week; a new slot 0 is then built
                // one week before it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int oldIndex = viewPager.getCurrentItem();
                    if (oldIndex != 1) {
                        //Move the pages around, depending on what was destroyed
                        if (oldIndex == 0) {
                            for (int i = listFragments.length - 1; i > 0; i--) {
                                listFragments[i] = listFragments[i - 1];
                            }
                        } else if (oldIndex == 2) {
                            for (int i = 0; i < listFragments.length - 1; i++) {
                                listFragments[i] = listFragments[i + 1];
                            }
                        }

                        // Built after the shift, so its dates come from the new middle page.
                        listFragments[oldIndex] = createListFragment(oldIndex);
                        // Posted so the adapter change and jump back to slot 1 run after this
                        // scroll callback; with no animation the recentring is not visible.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(1, false);
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listFragments != null && listFragments.length > 1 && listFragments[1] != null) {
                            selectedStartTime = listFragments[1].getStartTime();
                            updateDateTitle(
                                selectedStartTime,
                                listFragments[1].getEndTime()
                            );
                            updateLastUpdated(selectedStartTime, true);
                        }
                    }
                });
            }
        });
        // Starts on the middle page so there is a neighbour on both sides.
        viewPager.setCurrentItem(1);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous and next only scroll to the side page; the idle handler above then
                // shifts the array and recentres.
                goToPreviousPage(CombiCalendarFragment.this);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextPage(CombiCalendarFragment.this);
            }
        });

        // Close speed dial on touch summary scrim area
        speedDialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(busy)
                    return;
                closeSpeedDial(CombiCalendarFragment.this);

            }
        });

        dateSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Falls back to today when there is no middle page or it has no positive focus
                // time.
                Calendar ajustedCal = Calendar.getInstance(Locale.getDefault());

                if(listFragments[1]!=null) {
                    long focusTime = listFragments[1].getFocusTime();
                    if(focusTime>0)
                        ajustedCal.setTimeInMillis(focusTime);
                }

                datePickerDialog = createDatePickerDialog(ajustedCal);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    datePickerDialog.getDatePicker().setOnDateChangedListener(onDateChangedListener);
                datePickerDialog.show();
                closeSpeedDial(CombiCalendarFragment.this);
            }
        });

        calendarSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSpeedDial(CombiCalendarFragment.this);
                //Show calendars
                long weekStart = listFragments[1].getStartTime();
                Bundle extras = new Bundle();
                extras.putLong("startTime",weekStart);
                CombiCalendarSelectSheet calendareSelectSheet = CombiCalendarSelectSheet.newInstance(getActivity(), extras);
                calendareSelectSheet.setOnCalendarSelectedListener(new CombiCalendarSelectSheet.OnCalendarsSelectedListener() {
                    @Override
                    public void onCalendarsSelected(String[] selectedCalendars) {
                        for (int i = 0; i < listFragments.length; i++) {
                            listFragments[i].updateList();
                        }
                    }
                });
                calendareSelectSheet.show();
                updateLUD(weekStart, true);
            }
        });

        gotoTodayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSpeedDial(CombiCalendarFragment.this);
                // Goes through showDate, so within the shown week only the focus moves.
                showDate(Calendar.getInstance().getTimeInMillis());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility GONE means closed; the accessibility label is switched to describe
                // the action the next tap will perform.
                cmApp appInstance = (cmApp) getContext().getApplicationContext();

                if(busy)
                    return;
                // If Speed Dial is not visible, show it, else close it.
                if (speedDialLayout.getVisibility() == View.GONE) {
                    openSpeedDial(CombiCalendarFragment.this);
                    contentDescriptionHelper.setContentDescriptionValue(moreButton, getString(R.string.id_btn_close_more_calendar_options), DataHelper.getDatabaseString(getString(R.string.cd_btn_close_more_calendar_options)));
                } else {
                    closeSpeedDial(CombiCalendarFragment.this);
                    contentDescriptionHelper.setContentDescriptionValue(moreButton, getString(R.string.id_btn_open_more_calendar_options), DataHelper.getDatabaseString(getString(R.string.cd_btn_open_more_calendar_options)));
                }
            }
        });

        // Posted so the title is set again after the pager's own page-selection updates have run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listFragments != null && listFragments.length > 1 && listFragments[1] != null) {
                    updateDateTitle(listFragments[1].getStartTime(), listFragments[1].getEndTime());
                }
            }
        });
    }


    /**
     * Moves to the side page with the default animation; the settle callback turns it into the new
     * middle page.
     */
    static void goToPreviousPage(CombiCalendarFragment cf){
        cf.viewPager.setCurrentItem(0);
    }

    static void goToNextPage(CombiCalendarFragment cf){
        cf.viewPager.setCurrentItem(2);
    }

    /**
     * Rotates the more button back 90 degrees and fades the speed dial out over 200 ms;
     * FabHideAnimatorListener gets this fragment when the fade ends.
     */
    static void closeSpeedDial(CombiCalendarFragment cf){
        // Animate FloatingActionButton and SpeedDial
        cf.moreButton.animate().setDuration(200).rotationBy(-90).start();
        cf.speedDialLayout.animate()
                .setDuration(200).alpha(0)
                .setListener(new FabHideAnimatorListener(cf))
                .start();
    }

    static void openSpeedDial(CombiCalendarFragment cf) {
        // Show SpeedDial
        cf.speedDialLayout.setVisibility(View.INVISIBLE);

        // The reveal is posted so it runs after the current pass on the handler
        cf.handler.post(new FabRevealRunnable(cf));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Arrays.fill(listFragments, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FragmentHolder)getActivity()).setRecentMenuActive(true);
        if (listFragments != null && listFragments.length > 1 && listFragments[1] instanceof Fragment) {
            restoredScrollPosition = listFragments[1].getScrollPosition();
            Dbg.e("COMBI", "Restore, last scroll position: "+restoredScrollPosition);
        }
        // Records the offset for onResume to compare; a change while paused, such as a zone or
        // daylight-saving switch, triggers a rebuild.
        if (listFragments != null && listFragments.length > 0 && listFragments[1] != null) {
            timeZoneOffset = TimeZone.getDefault().getOffset(listFragments[1].getStartTime());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setRecentMenuActive(false);
        if(description != null && description.length() > 0) {
            ((FragmentHolder)this.getActivity()).getSupportActionBar().setTitle(this.description);
        } else {
            ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Calendar)));
        }

        TTWebServiceListener webServiceListener = null;
        if (listFragments != null && listFragments.length > 1 && listFragments[1] != null && timeZoneOffset != TimeZone.getDefault().getOffset(listFragments[1].getStartTime())) {
            Arrays.fill(listFragments, null);
            // Rebuilding from selectedStartTime keeps the same week, now at the new zone's Monday
            // midnight.
            showDate(selectedStartTime);
            return;
        } else if (
                refreshNeeded &&
                        NetworkHelper.isNetworkConnected(getActivity()) &&
                        preferences.contains(CombiCalendarHelper.PREF_COMBI_ACTIVITY_PAUSED)
                ) {
            cmApp appInstance = (cmApp)getActivity().getApplication();
            TTService.ProfileType calendarSource = TTServiceCreator.getProfileType(appInstance);
            switch (calendarSource){
                case SSO:
                    webServiceListener = new CombiCalendarFragmentListener(this, getActivity());
                    break;
                case CMAUTH:
                    webServiceListener = new CombiCalendarListener(this, getActivity());
                    break;
                case OAUTH:
                    webServiceListener = new CalendarAuthListener(this, getActivity());
                    break;
            }
            //Refresh the calendars in the background
            new Thread(new CalendarFetchRunnable(this, webServiceListener)).start();
        }
        // Opens the window in which getItemPosition keeps real positions; the posted reset closes
        // it on the next handler turn. The time-zone path above returns before this line.
        pagerRefreshing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pagerRefreshing = false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("lastDate", selectedStartTime);
        if (listFragments[1] != null) {
            Dbg.e("COMBI", "Saving scroll position: " + listFragments[1].getScrollPosition());
            outState.putInt("lastTopmostScrollPosition", listFragments[1].getScrollPosition());
        }
    }

    /**
     * With a child frame in the layout the details open beside the calendar, replacing the
     * placeholder; without it the host activity navigates to a separate screen with the same
     * bundle.
     */
    public void showDetails(Bundle details) {
        if (childFragmentFrame != null) {
            childFragmentFrame.findViewById(R.id.ivPlaceholder).setVisibility(View.GONE);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = new CombiCalendarDetailsFragment();
            f.setArguments(details);
            ft.replace(R.id.flChildFragment, f);
            ft.commit();
        } else {
            ((FragmentHolder)getActivity()).navigate(48, details);
        }
    }

}
