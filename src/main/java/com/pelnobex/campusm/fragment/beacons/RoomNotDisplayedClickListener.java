/*
 * Reuses ClassNotDisplayedClickListener's dialog with the room title and message resources. It
 * takes an adapter like the other footer listeners' constructors.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.bigskyu.R;

/**
 * The list footer's link that tells how a room comes to be listed.
 */
class RoomNotDisplayedClickListener extends ClassNotDisplayedClickListener {

    RoomNotDisplayedClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
        super(R.string.lp_myRoomNotDisplayed, R.string.attendance_room_not_displayed);
    }
}
