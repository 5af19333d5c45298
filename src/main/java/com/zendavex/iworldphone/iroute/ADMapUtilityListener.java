/*
 * Callbacks through which map work reports its results: the chosen start and end points, a
 * direction path with its distance, a street-view bitmap, and the current location with related
 * points.
 */
package com.zendavex.iworldphone.iroute;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface ADMapUtilityListener {
	void onMaputilityApplyStartStopLocation(LatLng startLocation,
                                            LatLng endLocation);
	void onMapUtilityGetDirectionPath(double distance, Iterable<LatLng> latLngs);
	void onMapUtilityGetStreetView(Bitmap streetViewBitmap);

	void onMapUtilityGetLocation(LatLng currentLocation,
                                 List<LatLng> relativeLocation);
}
