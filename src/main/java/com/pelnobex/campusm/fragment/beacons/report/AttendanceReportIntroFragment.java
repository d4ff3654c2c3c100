/*
 * Inflates the report intro layout and fills three text views from its arguments. These are a
 * fixed title, an intro that gains a configuration-problem line before it when ARG_SOURCE equals
 * SOURCE_CONFIGURATION_PROBLEM_PAGE, and either the detected beacon ids or a no-beacons message.
 * Every text is a string resource passed through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

/**
 * The start of a check-in problem report: says where it came from and lists the beacons detected
 * ("id1_id2_id3" strings under ARG_DETECT_BEACON).
 */
public class AttendanceReportIntroFragment extends Fragment {
    public static final String ARG_SOURCE = "_source";
    public static final String ARG_DETECT_BEACON = "_detectBeacon";
    public static final String SOURCE_CONFIGURATION_PROBLEM_PAGE = "configurationProblemPage";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendance_report_intro, container, false);

        // Missing arguments become an empty Bundle, so both lookups below return null and the page
        // shows the plain intro and the no-beacons text.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String intro = DataHelper.getDatabaseString(getString(R.string.attendance_report_intro));
        // Calling equals on the constant means a missing source simply fails the test instead of
        // throwing.
        if (SOURCE_CONFIGURATION_PROBLEM_PAGE.equals(args.getString(ARG_SOURCE))) {
            intro = DataHelper.getDatabaseString(getString(R.string.lp_problemsWithAttendanceConfig)) + "\n" + intro;
        }
        ArrayList<String> beacons = args.getStringArrayList(ARG_DETECT_BEACON);
        // For example, ["A_1_2", "B_3_4"] gives the detected heading followed by A_1_2 and B_3_4
        // on lines of their own. A null or empty list gives only the no-beacons text.
        String detected = beacons == null || beacons.isEmpty() ?
                DataHelper.getDatabaseString(getString(R.string.attendance_report_no_beacons)) :
                DataHelper.getDatabaseString(getString(R.string.attendance_report_detected_beacons)) + "\n" + TextUtils.join("\n", beacons);

        ((TextView) view.findViewById(R.id.tvReportTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));
        ((TextView) view.findViewById(R.id.tvReportIntro)).setText(intro);
        ((TextView) view.findViewById(R.id.tvReportDetected)).setText(detected);

        return view;
    }
}
