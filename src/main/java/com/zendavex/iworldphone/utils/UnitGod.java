/*
 * All conversions pass through kilometres: forceMetric takes the console's unit to km,
 * forceDistance goes on to the user's unit, and meterValue reverses both steps. The console's unit
 * is fixed for the two known client ids and follows the user's setting otherwise. So with any
 * other id, forceDistance and meterValue return their input unchanged.
 */
package com.zendavex.iworldphone.utils;

import com.cynovia.cyapi.ADDefines;

/**
 * Unit conversions between the console, the user's setting and kilometres. The console reports
 * distance and speed in kilometres for client id 3, in miles for 19, and otherwise in the unit
 * LoadingActivity sent from the user's setting.
 */
public class UnitGod {

	/**
	 * Kilometres in a mile.
	 */
	public static final double MILE_LENGTH = 1.609344;

	/**
	 * The console's client id, set when it is ready.
	 */
	public static int ClientId = 0;

	private static boolean isConsoleMetric() {
		if (ClientId == ADDefines.ProtocolTypeDknRoute1) {
			return true;
		}
		if (ClientId == ADDefines.ProtocolTypeDknRoute2) {
			return false;
		}
		return PreferenceHelper.getInstance().isMetric();
	}

	/**
	 * Console unit to kilometres.
	 */
	public static double forceMetric(double value) {
		return isConsoleMetric() ? value : value * MILE_LENGTH;
	}

	/**
	 * Console unit to the user's unit.
	 */
	public static double forceDistance(double value) {
		double km = forceMetric(value);
		return PreferenceHelper.getInstance().isMetric() ? km : km / MILE_LENGTH;
	}

	/**
	 * The user's unit to the console's (meter's) unit, the inverse of forceDistance.
	 */
	public static double meterValue(double value) {
		double km = PreferenceHelper.getInstance().isMetric() ? value : value * MILE_LENGTH;
		// A user on miles with a metric console: 10 mi becomes 16.09344 km and stays in km.
		return isConsoleMetric() ? km : km / MILE_LENGTH;
	}
}
