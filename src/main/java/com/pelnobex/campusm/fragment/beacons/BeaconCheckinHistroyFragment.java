/*
 * Shows this Monday to Sunday week as a CombiCalendarListFragment with check-in states. It asks
 * for the week's attendance check-ins and replaces the list again once they arrive. The list reads
 * stored check-ins only when it is created, so each update builds a new list fragment. showDetail
 * passes a class's arguments on to the holder's navigation.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarListFragment;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.util.CalendarHelper;

import java.util.Date;

/**
 * This week's timetable with the check-in state of each class, as the server last recorded it.
 */
public class BeaconCheckinHistroyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_checkin_histroy, container, false);

        // The week is worked out once, so the first list and the refreshed list show the same
        // Monday.
        final Date monday = CalendarHelper.getStartMonday(new Date());
        // Only on first creation. After a recreation the child fragment manager restores the list
        // that was already shown.
        if (savedInstanceState == null) {
            // Lists every calendar unless the calendar screen stored a selection.
            CombiCalendarFragment.createCalendarColourFilter(getActivity());
            showWeek(monday);
        }

        // The list reads the stored check-ins when it is created, so a fresh list follows the fetch.
        CombiCalendarHelper.retrieveAttendanceCheckinItems(getActivity(), new OnUpdateListener() {
            @Override
            public void onUpdateComplete() {
                // The fetch may finish after the user has left. A detached fragment cannot commit
                // to its child fragment manager.
                if (isAdded()) {
                    showWeek(monday);
                }
            }

            // Password requests and errors are ignored. The list shown earlier stays with the
            // check-ins it already had.
            @Override
            public void onPasswordRequired(String calType) {
            }

            @Override
            public void onError(String error) {
            }
        }, monday, CalendarHelper.getEndSunday(monday));

        return view;
    }

    /**
     * Replaces whatever list is in R.id.flHistory with a new one. This is why an update shows
     * fresh check-ins.
     */
    private void showWeek(Date monday) {
        Bundle args = new Bundle();
        args.putLong(CombiCalendarListFragment.ARG_START_TIME, monday.getTime());
        args.putBoolean(CombiCalendarListFragment.ARG_SHOW_CHECKIN, true);
        CombiCalendarListFragment listFragment = new CombiCalendarListFragment();
        listFragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.flHistory, listFragment).commit();
    }

    /**
     * Opens a class's details, as CombiCalendarListFragment hands them over.
     */
    public void showDetail(Bundle args) {
        ((FragmentHolder) getActivity()).navigate(48, args);
    }
}
