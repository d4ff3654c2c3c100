/*
 * Finishes a page's geolocation request once the runtime location permission result arrives. A
 * grant confirmed by a fresh fine-location check allows the origin, and a grant without it refuses
 * the origin. A denial opens a dialog whose settings and cancel buttons are handled by
 * LocationSettingsClickListener and LocationCancelClickListener.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class LocationPermissionListener extends OnPermissionRequestListener {
    final WebAppChromeClient owner;
    final GeolocationPermissions.Callback callback;
    final String origin;

    LocationPermissionListener(WebAppChromeClient owner, GeolocationPermissions.Callback callback, String origin) {
        this.owner = owner;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Clears the stored _shouldCheckLocation flag on every result, granted or not, before the
        // outcome is applied.
        SharedPreferencesHelper.saveBoolean(this.owner.webApp.getActivity(), "_shouldCheckLocation", false);
        // A cancelled request gives no entry and counts as a denial. Fine
        // location is checked again before allowing the origin.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this.owner.webApp.getActivity(), permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The retain argument is false in both outcomes, so the answer covers this request
                // only.
                this.callback.invoke(this.origin, false, false);
                return;
            } else {
                this.callback.invoke(this.origin, true, false);
                return;
            }
        }
        // On denial the callback stays unanswered until a button is pressed. Cancel refuses the
        // origin, while settings only opens the app settings.
        new AlertDialog.Builder(this.owner.webApp.getActivity()).setTitle(this.owner.webApp.getString(R.string.permission_denied)).setMessage(this.owner.webApp.getString(R.string.permissions_location_failure)).setPositiveButton(this.owner.webApp.getString(R.string.permissions_settings), new LocationSettingsClickListener(this)).setNegativeButton(this.owner.webApp.getString(R.string.generic_cancel), new LocationCancelClickListener(this)).show();
    }
}
