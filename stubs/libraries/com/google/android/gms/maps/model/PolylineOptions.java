// Stand-in for the Google Maps Android API PolylineOptions: a fluent holder of a line's points and
// style. GoogleMap.addPolyline keeps the options themselves as the drawn line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private float mWidth = 10.0f;
	private int mColor = 0xff000000;
	private boolean mGeodesic = false;
	private float mZIndex = 0.0f;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		mGeodesic = geodesic;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}

	public boolean isGeodesic() {
		return mGeodesic;
	}

	public float getZIndex() {
		return mZIndex;
	}
}
