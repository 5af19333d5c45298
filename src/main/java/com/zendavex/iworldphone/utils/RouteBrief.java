/*
 * A small Gson-stored record that points to a stored route by key. toRouteFavorite loads that
 * route's file on each call and gives null if the file is missing. PathUtil.removeRouteBrief
 * relies on key equality to find the brief in a freshly read list.
 */
package com.zendavex.iworldphone.utils;

/**
 * What the favourite list shows of a kept route, and the key its RouteFavorite is stored under.
 * Briefs with the same key are equal.
 */
public class RouteBrief {
	private String name;
	private double totalDistance;
	private String key;

	public RouteBrief(String name, double totalDistance, String key) {
		this.name = name;
		this.totalDistance = totalDistance;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	/**
	 * In metres.
	 */
	public double getTotalDistance() {
		return totalDistance;
	}

	public RouteFavorite toRouteFavorite() {
		return PathUtil.getRouteFavorite(key);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RouteBrief) && key.equals(((RouteBrief) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
