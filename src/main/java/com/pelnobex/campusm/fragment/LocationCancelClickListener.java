/*
 * Cancel button of the location-denied dialog. It tells the page's geolocation callback that the
 * origin is refused and that this answer should not be retained.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class LocationCancelClickListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener listener;

    LocationCancelClickListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.callback.invoke(this.listener.origin, false, false);
    }
}
