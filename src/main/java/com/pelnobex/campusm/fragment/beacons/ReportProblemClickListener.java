/*
 * Gathers the beacons of the adapter's rows, leaving out rows without a beacon and ids already
 * seen. It then sends the list under ARG_DETECT_BEACON while navigating to destination 51, where
 * AttendanceReportIntroFragment prints one id per line.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

/**
 * The list footer's link to the report page, with the beacons of the listed rows as
 * "id1_id2_id3" strings.
 */
class ReportProblemClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ItemAdapter adapter;

    ReportProblemClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        ArrayList<String> detectedBeacons = new ArrayList<>();
        // The last position is the footer row itself.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            Beacon b = ((BeaconRegisterFragment.AttendanceItem) adapter.getItem(i)).getBeacon();
            // For example, a beacon with ids A, 1 and 2 gives "A_1_2". Two rows holding that
            // beacon add it once, and the contains check keeps first-seen order.
            String id = b == null ? null : b.getId1() + "_" + b.getId2() + "_" + b.getId3();
            if (id != null && !detectedBeacons.contains(id)) {
                detectedBeacons.add(id);
            }
        }

        // An empty list is still sent; the intro page shows its no-beacons text for it.
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(AttendanceReportIntroFragment.ARG_DETECT_BEACON, detectedBeacons);
        ((FragmentHolder) view.getContext()).navigate(51, arguments);
    }
}
