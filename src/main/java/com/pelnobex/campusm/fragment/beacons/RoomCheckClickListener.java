/*
 * Adds no code of its own, so a checkbox listener is a separate type that runs the inherited
 * toggle.
 */
package com.pelnobex.campusm.fragment.beacons;

/**
 * A tap on a room page row's checkbox selects or deselects its class, as a tap on the row does.
 */
class RoomCheckClickListener extends RoomClickListener {

    RoomCheckClickListener(BeaconRegisterRoomFragment fragment, BeaconRegisterRoomFragment.BeaconRoomItem item) {
        super(fragment, item);
    }
}
