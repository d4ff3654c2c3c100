/*
 * Dialog button handler that holds a WebAppChromeClient. It opens the app settings through the
 * activity, cast to FragmentHolder, then dismisses the dialog.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class GeolocationSettingsClickListener implements DialogInterface.OnClickListener {
    final WebAppChromeClient owner;

    GeolocationSettingsClickListener(WebAppChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) this.owner.webApp.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }
}
