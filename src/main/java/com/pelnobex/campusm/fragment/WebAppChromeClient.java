/*
 * Answers a page's web permission requests through FragmentHolder.requestPermissions. A media
 * request asks for RECORD_AUDIO and a geolocation prompt asks for ACCESS_FINE_LOCATION. Each
 * carries a listener holding the page's request or callback.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest.permission;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Passes a page's audio and geolocation requests through the holder's runtime permission request;
 * the permission listeners answer the page once the result arrives.
 */
class WebAppChromeClient extends WebChromeClient {
    final WebApp webApp;

    WebAppChromeClient(WebApp webApp) {
        this.webApp = webApp;
    }

    /**
     * Every media request is treated as a microphone request. The PermissionRequest goes to
     * AudioPermissionListener to be granted or denied later.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        ((FragmentHolder) this.webApp.getActivity()).requestPermissions(new String[]{permission.RECORD_AUDIO}, new AudioPermissionListener(this, request));
    }

    /**
     * The origin and callback go to LocationPermissionListener so that it can answer for that
     * origin.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        ((FragmentHolder) this.webApp.getActivity()).requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, new LocationPermissionListener(this, callback, origin));
    }
}
