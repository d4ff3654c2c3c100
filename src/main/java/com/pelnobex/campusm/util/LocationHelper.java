/*
 * Keeps one static LocationListener and a static list of cmGPSListeners that every caller shares.
 * startGPS registers a listener. Once the fine-location permission is held, it asks the GPS
 * provider for updates, and each fix is stored in cmApp.currentLocation before the listeners are
 * told. Without the permission, the request goes through the FragmentHolder, and a grant calls
 * startGPS again. stopGPS unregisters that same LocationListener, but listeners stay in the list
 * until removecmGPSListener is called.
 */
package com.pelnobex.campusm.util;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import java.util.ArrayList;

/**
 * Runs the GPS updates. Every fix becomes cmApp.currentLocation and goes to the cmGPSListeners.
 */
public class LocationHelper {

	/**
	 * Adding the same listener twice makes it called twice per fix; remove takes out one entry at
	 * a time.
	 */
	private static final ArrayList<cmGPSListener> listeners = new ArrayList<cmGPSListener>();

	/**
	 * Set by startGPS: with background location the updates keep running after stopGPS.
	 */
	private static boolean background = false;

	private static final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			cmApp.currentLocation = location;
			// A copy, as listeners may remove themselves when called.
			for(cmGPSListener listener : new ArrayList<cmGPSListener>(listeners)){
				listener.onLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Starts GPS updates. Without the location permission it asks for it, and starts once granted.
	 */
	public static void startGPS(final Activity activity, cmGPSListener listener, final boolean background){
		if(listener != null){
			addcmGPSListener(listener);
		}
		// The last call wins: a later startGPS with false lets stopGPS end updates that were
		// started in the background.
		LocationHelper.background = background;

		// When the permission is missing, the activity must be a FragmentHolder, or the cast below
		// throws.
		if(ContextCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			((FragmentHolder)activity).requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, new OnPermissionRequestListener() {
				@Override
				public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
						// Passes a null listener because the first call already added it.
						startGPS(activity, null, background);
					}
				}
			});
			return;
		}

		LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// Asks for at most one update every 5000 ms, with no minimum distance between fixes.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
	}

	public static void stopGPS(Activity activity){
		if(!background){
			LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
		}
	}

	public static boolean isProviderEnabled(Context context, String provider){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(provider);
	}

	public static void addcmGPSListener(cmGPSListener listener){
		listeners.add(listener);
	}

	public static void removecmGPSListener(cmGPSListener listener){
		listeners.remove(listener);
	}
}
