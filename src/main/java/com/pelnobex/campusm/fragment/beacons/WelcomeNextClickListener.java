/*
 * Casts the fragment's activity, not the view's context, to FragmentHolder and navigates to
 * ATTENDANCE. The fragment must be attached when clicked, or getActivity returns null.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * The welcome page's next button: on to the attendance screen.
 */
class WelcomeNextClickListener implements View.OnClickListener {
    final BeaconWelcomeFragment fragment;

    WelcomeNextClickListener(BeaconWelcomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ((FragmentHolder) fragment.getActivity()).navigate(FragmentHolder.ATTENDANCE, null);
    }
}
