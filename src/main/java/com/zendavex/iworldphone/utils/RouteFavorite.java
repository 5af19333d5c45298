/*
 * Holds a whole route for Gson to write and read back. A new favourite starts with an empty name
 * and empty lists, and Gson replaces them with what the file holds. The list setters store copies,
 * so the caller's lists may change afterwards. The getters return the stored lists themselves, so
 * edits made through them change the favourite.
 */
package com.zendavex.iworldphone.utils;

import com.zendavex.iworldphone.iroute.ADElevationPoint;
import com.zendavex.iworldphone.iroute.ADPathPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A kept route: its name, length in metres, elevation bounds, path and elevation samples. Stored
 * with Gson.
 */
public class RouteFavorite {
	private String name = "";
	private double totalDistance;
	private double maxElevation;
	private double minElevation;
	private List<ADPathPoint> pathPoints = new ArrayList<ADPathPoint>();
	private List<ADElevationPoint> elevationPoints = new ArrayList<ADElevationPoint>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setMaxElevation(double maxElevation) {
		this.maxElevation = maxElevation;
	}

	public void setMinElevation(double minElevation) {
		this.minElevation = minElevation;
	}

	public List<ADPathPoint> getPathPoints() {
		return pathPoints;
	}

	public void setPathPoints(List<ADPathPoint> pathPoints) {
		this.pathPoints = new ArrayList<ADPathPoint>(pathPoints);
	}

	public List<ADElevationPoint> getElevationPoints() {
		return elevationPoints;
	}

	public void setElevationPoints(List<ADElevationPoint> elevationPoints) {
		this.elevationPoints = new ArrayList<ADElevationPoint>(elevationPoints);
	}
}
