/*
 * A holder set field by field. Unlike ADElevationPoint, it keeps the LatLng object it is given,
 * and degree is stored as given, with no unit or range check.
 */
package com.zendavex.iworldphone.iroute;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point of a route: its place, its distance in metres from the start and the bearing to the next
 * point.
 */
public class ADPathPoint {
	private LatLng latLng;
	private double distance;
	private double degree;

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDegree() {
		return degree;
	}

	public void setDegree(double degree) {
		this.degree = degree;
	}
}
