// Stand-in for the Google Maps Android API BitmapDescriptorFactory: makes descriptors that only
// name their drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		// Works before the maps are initialized, unlike the real factory, which throws.
		return new BitmapDescriptor(resourceId);
	}
}
