/*
 * Settings button of the location-denied dialog. It opens the app settings through the
 * FragmentHolder activity and dismisses the dialog without answering the geolocation callback.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener listener;

    LocationSettingsClickListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) this.listener.owner.webApp.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }
}
