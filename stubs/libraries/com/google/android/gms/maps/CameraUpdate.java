// Stand-in for the Google Maps Android API CameraUpdate: a target point and, optionally, a zoom
// level that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng mTarget;
	final boolean mHasZoom;
	final float mZoom;

	CameraUpdate(LatLng target, boolean hasZoom, float zoom) {
		mTarget = target;
		mHasZoom = hasZoom;
		mZoom = zoom;
	}
}
