/*
 * Handles the settings button of the audio-denied dialog. It asks the hosting activity, cast to
 * FragmentHolder, to open the app settings, then dismisses the dialog.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class AudioSettingsClickListener implements DialogInterface.OnClickListener {
    final AudioPermissionListener listener;

    AudioSettingsClickListener(AudioPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) this.listener.owner.webApp.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }
}
