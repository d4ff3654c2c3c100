package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * The list footer's link to the room page, listing every class running now.
 */
class RoomNotDisplayedClickListener implements View.OnClickListener {

    RoomNotDisplayedClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
    }

    @Override
    public void onClick(View view) {
        ((FragmentHolder) view.getContext()).navigate(40, null);
    }
}
