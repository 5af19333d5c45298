/*
 * A value holder filled through setters. getLatLng builds a new LatLng from the stored coordinates
 * on every call, so callers cannot change the point through it.
 */
package com.zendavex.iworldphone.iroute;

import com.google.android.gms.maps.model.LatLng;

/**
 * An elevation sample of a route, with its distance in metres from the first sample.
 */
public class ADElevationPoint {
	private double elevation;
	private double lat;
	private double lng;
	private double distance;

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
