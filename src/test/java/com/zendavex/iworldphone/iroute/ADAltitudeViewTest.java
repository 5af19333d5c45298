/*
 * Checks the altitude chart's floor, span and interpolated altitude along three elevation samples.
 */
package com.zendavex.iworldphone.iroute;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADAltitudeViewTest {

	@Test
	public void altitudeAtADistanceIsInterpolatedAndHeldBeyondTheEnds() {
		ADAltitudeView view = new ADAltitudeView(RuntimeEnvironment.getApplication());
		List<ADElevationPoint> points = new ArrayList<ADElevationPoint>();
		double[][] samples = {{0, 100.4}, {100, 110}, {300, 89.6}};	// metres, elevation
		for (double[] s : samples) {
			ADElevationPoint p = new ADElevationPoint();
			p.setDistance(s[0]);
			p.setElevation(s[1]);
			points.add(p);
		}
		view.setAltitudeList(points);
		// 89.6 gives a minimum of 89, cut down, and 110 − 89 gives the range 21.
		assertEquals(89, view.getMinValue());
		assertEquals(21, view.getRange());	// up to 110

		view.setCurrentDistance(50);
		// 50 m is halfway from 100.4 to 110, which is 105.2, rounded to 105.
		assertEquals(105, view.getAltitude());
		view.setCurrentDistance(200);
		// Halfway from 110 to 89.6 is 99.8, rounded up to 100, and the reading at 50 m becomes the
		// previous one.
		assertEquals(100, view.getAltitude());
		assertEquals(105, view.getPrevAltitude());
		view.setCurrentDistance(500);
		// Past either end the nearest sample is held: 89.6 gives 90, and 100.4 at −10 m gives 100.
		assertEquals(90, view.getAltitude());
		view.setCurrentDistance(-10);
		assertEquals(100, view.getAltitude());
	}
}
