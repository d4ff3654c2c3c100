/*
 * Click handler that asks the FragmentHolder owning the clicked view to navigate to destination 50
 * with no arguments. The view's context must be that activity for the cast to succeed.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * The list footer's link to the check-in history.
 */
class CheckPreviousClickListener implements View.OnClickListener {

    CheckPreviousClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
    }

    @Override
    public void onClick(View view) {
        ((FragmentHolder) view.getContext()).navigate(50, null);
    }
}
