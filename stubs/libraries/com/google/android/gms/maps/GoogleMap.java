// Stand-in for the Google Maps Android API map: keeps what it shows; no rendering.
// It holds its markers (removed ones leave the list; clear() empties markers and polylines),
// polylines, camera target and zoom, map type and my-location flag, and getters let a test read
// them. A test acts as the user with longClick(LatLng), clickMarker(Marker) and
// dragMarker(Marker, LatLng), which call the listeners the app set. The camera target is null
// and the zoom 0 until the app first moves the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final UiSettings mUiSettings = new UiSettings();
	private LatLng mCameraTarget = null;
	private float mCameraZoom = 0.0f;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled = false;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * Returns nothing, unlike the library, which returns a Polyline that can be removed on its
	 * own; here only clear() removes lines.
	 */
	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void clear() {
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
		mPolylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.mTarget;
		if (update.mHasZoom) {
			mCameraZoom = update.mZoom;
		}
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	/** The markers on the map, in the order they were added; removed markers are left out. */
	public List<Marker> getMarkers() {
		Iterator<Marker> it = mMarkers.iterator();
		while (it.hasNext()) {
			if (it.next().isRemoved()) {
				it.remove();
			}
		}
		return new ArrayList<Marker>(mMarkers);
	}

	/** The polylines drawn since the last clear(), in the order they were added. */
	public List<PolylineOptions> getPolylines() {
		return new ArrayList<PolylineOptions>(mPolylines);
	}

	/**
	 * The library has no such getter and reports the camera through getCameraPosition().
	 */
	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}

	/** The user long-presses the map at point. */
	public void longClick(LatLng point) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(point);
		}
	}

	/**
	 * The user taps marker. Returns the click listener's answer. When it answers false, or none is
	 * set, the map does its default: it centres on the marker and opens its info window.
	 */
	public boolean clickMarker(Marker marker) {
		boolean consumed = false;
		if (mOnMarkerClickListener != null) {
			consumed = mOnMarkerClickListener.onMarkerClick(marker);
		}
		if (!consumed && !marker.isRemoved()) {
			mCameraTarget = marker.getPosition();
			marker.showInfoWindow();
		}
		return consumed;
	}

	/**
	 * The user drags marker to target: drag start, the move, drag, then drag end. Only a draggable
	 * marker still on the map can be dragged; returns whether the drag happened.
	 */
	public boolean dragMarker(Marker marker, LatLng target) {
		if (!marker.isDraggable() || marker.isRemoved()) {
			return false;
		}
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDragStart(marker);
		}
		// The library calls onMarkerDrag many times as the finger moves; this jumps straight to
		// target and calls it once.
		marker.setPosition(target);
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDrag(marker);
			mOnMarkerDragListener.onMarkerDragEnd(marker);
		}
		return true;
	}
}
