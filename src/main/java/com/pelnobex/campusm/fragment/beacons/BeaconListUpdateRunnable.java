/*
 * Re-sorts the fragment's items, then tells the adapter its data changed so the list redraws in
 * the new order.
 */
package com.pelnobex.campusm.fragment.beacons;

class BeaconListUpdateRunnable implements Runnable {
    final BeaconRegisterFragment fragment;

    BeaconListUpdateRunnable(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        BeaconRegisterFragment.sortItems(this.fragment);
        this.fragment.adapter.notifyDataSetChanged();
    }
}
