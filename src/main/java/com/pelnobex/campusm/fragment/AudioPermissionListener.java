package com.pelnobex.campusm.fragment;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * Grants or denies a page's audio PermissionRequest once the runtime permission result arrives.
 */
class AudioPermissionListener extends OnPermissionRequestListener {
    final WebAppChromeClient owner;
    final PermissionRequest request;

    AudioPermissionListener(WebAppChromeClient owner, PermissionRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // The stored flag is cleared whatever the result.
        SharedPreferencesHelper.saveBoolean(this.owner.webApp.getActivity(), "_shouldCheckAudio", false);
        // A cancelled request gives no entry and counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this.owner.webApp.getActivity(), permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Grants every resource the page asked for, not only audio.
                this.request.grant(this.request.getResources());
                return;
            }
            return;
        }
        // On denial the page's request is denied; settings opens system settings and cancel only
        // dismisses the dialog.
        this.request.deny();
        new AlertDialog.Builder(this.owner.webApp.getActivity()).setTitle(this.owner.webApp.getString(R.string.permission_denied)).setMessage(this.owner.webApp.getString(R.string.permissions_audio_failure)).setPositiveButton(this.owner.webApp.getString(R.string.permissions_settings), new AudioSettingsClickListener(this)).setNegativeButton(this.owner.webApp.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
