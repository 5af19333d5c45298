// Stand-in for the Google Maps Android API BitmapDescriptor: remembers which drawable resource a
// marker icon was made from; no bitmap is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
	public int getResourceId() {
		return mResourceId;
	}
}
