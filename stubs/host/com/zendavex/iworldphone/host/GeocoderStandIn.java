// Stands in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder,
// registered for every run in robolectric.properties. getFromLocationName(String, int) answers from
// the places a run or test adds with addPlace, matched by name without regard to case.
package com.zendavex.iworldphone.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	private static final List<Address> sPlaces = new ArrayList<Address>();

	/** Makes the place known under this name. */
	public static void addPlace(String name, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		address.setFeatureName(name);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		synchronized (sPlaces) {
			sPlaces.add(address);
		}
	}

	@Implementation
	protected static boolean isPresent() {
		// Always true, unlike the platform Geocoder on a device without a geocoding backend.
		return true;
	}

	/** The places added under this name, at most maxResults of them; none gives an empty list. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		synchronized (sPlaces) {
			for (Address place : sPlaces) {
				// A null name matches nothing, whereas the platform Geocoder throws.
				if (found.size() < maxResults && place.getFeatureName().equalsIgnoreCase(locationName)) {
					found.add(place);
				}
			}
		}
		return found;
	}
}
