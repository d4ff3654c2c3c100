/*
 * Builds the attendance-capture welcome screen from database-backed strings, records in the app
 * state that the welcome page has been shown, and attaches to the next control a listener that
 * holds this fragment.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BeaconWelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_beacon_welcome, container, false);

        ((TextView) v.findViewById(R.id.tvWelcomeTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_welcomeTo_attendanceCapture)));

        // The three message parts are concatenated with no separator, so any spacing must come
        // from the strings themselves.
        String message = DataHelper.getDatabaseString(getString(R.string.lp_quicklyCaptureAttendance)) +
                DataHelper.getDatabaseString(getString(R.string.lp_attendanceAutoRecord_whenYouEnter)) +
                DataHelper.getDatabaseString(getString(R.string.lp_PNconfirming_yourAttendance));

        ((TextView) v.findViewById(R.id.tvMessage)).setText(message);
        ((TextView) v.findViewById(R.id.tvFindoutMore)).setText(DataHelper.getDatabaseString(getString(R.string.lp_findHow_AttendanceIsCaptured)));
        ((TextView) v.findViewById(R.id.tvNext)).setText(DataHelper.getDatabaseString(getString(R.string.lp_next)));

        // The flag is set and saved as soon as the view is built, so the page counts as shown even
        // if the user never taps next.
        cmApp app = (cmApp) getActivity().getApplicationContext();
        app.hasShowAttendanceWelcomePage = true;
        app.saveState();

        v.findViewById(R.id.llNext).setOnClickListener(
                new WelcomeNextClickListener(
                        this));

        return v;
    }
}
