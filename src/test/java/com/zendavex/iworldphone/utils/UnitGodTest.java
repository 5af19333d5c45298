/*
 * Checks the unit conversions for each combination of client id and the user's metric setting.
 */
package com.zendavex.iworldphone.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitGodTest {

	/**
	 * Kilometres in a mile.
	 */
	private static final double MI = 1.609344;

	/** For each client id and unit setting: forceMetric(5), forceDistance(5), meterValue(2). */
	private static void check(int clientId, boolean metric, double km, double shown, double console) {
		UnitGod.ClientId = clientId;
		// The setting is saved before each check, so the conversions read the current one.
		new PreferenceHelper(RuntimeEnvironment.getApplication()).setIsMetric(metric);
		String c = "client " + clientId + (metric ? " metric" : " imperial");
		assertEquals(c, km, UnitGod.forceMetric(5), 1e-9);
		assertEquals(c, shown, UnitGod.forceDistance(5), 1e-9);
		assertEquals(c, console, UnitGod.meterValue(2), 1e-9);
	}

	@Test
	public void consoleUnitFollowsTheClientIdThenTheUserSetting() {
		check(3, true, 5, 5, 2);				// the console reports km
		// With a km console and an imperial user, 5 shows as 5 / 1.609344 ≈ 3.107 and 2 becomes 2
		// × 1.609344 ≈ 3.219.
		check(3, false, 5, 5 / MI, 2 * MI);
		// A miles console makes forceMetric give 8.047 km for either setting, while a metric user
		// sees km and an imperial one sees 5.
		check(19, true, 5 * MI, 5 * MI, 2 / MI);	// the console reports miles
		check(19, false, 5 * MI, 5, 2);
		// Here forceMetric converts only for an imperial user, and the shown and console values
		// pass through.
		check(7, true, 5, 5, 2);				// the console reports in the user's unit
		check(7, false, 5 * MI, 5, 2);
	}
}
