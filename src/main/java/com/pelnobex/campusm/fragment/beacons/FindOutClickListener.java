/*
 * Click handler that asks the FragmentHolder owning the clicked view to open its
 * ATTENDANCE_WELCOME destination with no arguments. The view's context must be that activity, or
 * the cast fails.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * The list footer's link to the welcome page, which tells how attendance is captured.
 */
class FindOutClickListener implements View.OnClickListener {

    FindOutClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
    }

    @Override
    public void onClick(View view) {
        ((FragmentHolder) view.getContext()).navigate(FragmentHolder.ATTENDANCE_WELCOME, null);
    }
}
