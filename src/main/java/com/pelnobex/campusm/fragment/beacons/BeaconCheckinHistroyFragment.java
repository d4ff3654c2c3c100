package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarListFragment;
import com.pelnobex.campusm.util.CalendarHelper;

import java.util.Date;

/**
 * This week's timetable with the check-in state of each class.
 */
public class BeaconCheckinHistroyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beacon_checkin_histroy, container, false);

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(CombiCalendarListFragment.ARG_START_TIME, CalendarHelper.getStartMonday(new Date()).getTime());
            args.putBoolean(CombiCalendarListFragment.ARG_SHOW_CHECKIN, true);
            CombiCalendarListFragment listFragment = new CombiCalendarListFragment();
            listFragment.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.flHistory, listFragment).commit();
        }

        return view;
    }

    /**
     * Opens a class's details, as CombiCalendarListFragment hands them over.
     */
    public void showDetail(Bundle args) {
        ((FragmentHolder) getActivity()).navigate(48, args);
    }
}
