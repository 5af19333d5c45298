/*
 * A Gson-stored log entry. Start and end are kept as epoch milliseconds and turned into new Date
 * objects on each get, so callers cannot change the stored times. commited starts as the
 * constructor's committed argument and changes only through setCommited, and machineType starts
 * empty until set.
 */
package com.zendavex.iworldphone.utils;

import java.util.Date;

/**
 * One recorded workout: distance in kilometres, average speed in km/h.
 */
public class Workout {
	private long startTime;
	private long endTime;
	private int duration;
	private double calories;
	private double distance;
	private double avgSpeed;
	private boolean commited;
	private String machineType = "";

	public Workout(Date start, Date end, int seconds, double calories, double distance, double avgSpeed, boolean committed) {
		this.startTime = start.getTime();
		this.endTime = end.getTime();
		// Seconds as passed in, not derived from start and end.
		this.duration = seconds;
		this.calories = calories;
		this.distance = distance;
		this.avgSpeed = avgSpeed;
		this.commited = committed;
	}

	public Date getStartTime() {
		return new Date(startTime);
	}

	public Date getEndTime() {
		return new Date(endTime);
	}

	public int getDuration() {
		return duration;
	}

	public double getCalories() {
		return calories;
	}

	public double getDistance() {
		return distance;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	public boolean isCommited() {
		return commited;
	}

	public void setCommited(boolean commited) {
		this.commited = commited;
	}

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}
}
