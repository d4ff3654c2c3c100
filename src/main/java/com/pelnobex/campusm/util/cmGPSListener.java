/*
 * Implement this and register with LocationHelper.addcmGPSListener to receive fixes.
 */
package com.pelnobex.campusm.util;

import android.location.Location;

/**
 * Receives each location fix that LocationHelper gets.
 */
public interface cmGPSListener {

	void onLocationChange(Location location);
}
