// Stand-in for the Google Maps Android API Marker: keeps its position, title, icon, visibility and
// draggability; no rendering. remove() marks it removed, and its map then leaves it out of
// GoogleMap.getMarkers(). A removed marker still answers getPosition().
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng mPosition;
	private final String mTitle;
	private final BitmapDescriptor mIcon;
	private boolean mVisible;
	private boolean mDraggable;
	private boolean mInfoWindowShown = false;
	private boolean mRemoved = false;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mIcon = options.getIcon();
		mVisible = options.isVisible();
		mDraggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	/** Opens the info window; only a marker with a title has one. */
	public void showInfoWindow() {
		mInfoWindowShown = mTitle != null;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		mRemoved = true;
		mInfoWindowShown = false;
	}

	public boolean isRemoved() {
		return mRemoved;
	}
}
