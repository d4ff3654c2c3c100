/*
 * Click handler bound to one room row. It keeps the fragment and that row's item and, on every
 * click, passes both to the static BeaconRegisterRoomFragment.toggleRoomSelection.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

/**
 * A tap on a room page row selects or deselects its class.
 */
class RoomClickListener implements View.OnClickListener {
    final BeaconRegisterRoomFragment fragment;
    final BeaconRegisterRoomFragment.BeaconRoomItem item;

    RoomClickListener(BeaconRegisterRoomFragment fragment, BeaconRegisterRoomFragment.BeaconRoomItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        BeaconRegisterRoomFragment.toggleRoomSelection(fragment, item);
    }
}
