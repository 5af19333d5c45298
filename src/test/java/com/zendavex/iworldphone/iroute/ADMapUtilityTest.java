package com.zendavex.iworldphone.iroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.RouteFavorite;
import com.zendavex.iworldphone.utils.UnitGod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ADMapUtilityTest {

	/** Keeps the last route and location the utility reported. */
	static class Recorder implements ADMapUtilityListener {
		List<LatLng> route;
		LatLng location;
		List<LatLng> trail;

		public void onMaputilityApplyStartStopLocation(LatLng start, LatLng end) {
		}

		/**
		 * Copies the path into a list so it can be compared with List values. A non-null route
		 * also tells the direction test that the asynchronous request has answered.
		 */
		public void onMapUtilityGetDirectionPath(double distance, Iterable<LatLng> latLngs) {
			route = new ArrayList<LatLng>();
			for (LatLng l : latLngs) {
				route.add(l);
			}
		}

		public void onMapUtilityGetStreetView(Bitmap bitmap) {
		}

		/**
		 * Keeps the list as passed, so the assertions see exactly the trail the utility sent; an
		 * empty one means no trail.
		 */
		public void onMapUtilityGetLocation(LatLng location, List<LatLng> trail) {
			this.location = location;
			this.trail = trail;
		}
	}

	Recorder mRecorder = new Recorder();
	ADMapUtility mUtility;

	@Before
	public void setUp() {
		UnitGod.ClientId = 3;	// the console reports km
		mUtility = new ADMapUtility(RuntimeEnvironment.getApplication(), mRecorder, 640, 480);
	}

	/** A route due north: a path point every 100 m (0.001 degree) and these elevations every 100 m. */
	private void applyRoute(int pathPoints, double... elevations) {
		RouteFavorite route = new RouteFavorite();
		List<ADPathPoint> path = new ArrayList<ADPathPoint>();
		for (int i = 0; i < pathPoints; i++) {
			ADPathPoint p = new ADPathPoint();
			p.setLatLng(new LatLng(i * 0.001, 0));
			// Path distances run 0, 100, 200 m and so on, matching the latitude step, so d metres
			// sits at latitude d / 100000.
			p.setDistance(i * 100);
			path.add(p);
		}
		List<ADElevationPoint> samples = new ArrayList<ADElevationPoint>();
		for (int i = 0; i < elevations.length; i++) {
			ADElevationPoint e = new ADElevationPoint();
			e.setElevation(elevations[i]);
			// Samples are spaced 100 m apart whatever the path length, so they may run past its
			// end.
			e.setDistance(i * 100);
			samples.add(e);
		}
		route.setPathPoints(path);
		route.setElevationPoints(samples);
		// The last path point's distance, for example 300 m for four points.
		route.setTotalDistance((pathPoints - 1) * 100);
		mUtility.applyFavoriteRoute(route, new ADAltitudeView(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void calcCurrentLoadThrottlesScalesTheClimbAndClamps() {
		// no elevations, as when the elevation request failed: the base load
		assertEquals(1, new ADMapUtility(RuntimeEnvironment.getApplication(), mRecorder, 640, 480).calcCurrentLoad(0.2, 12, 1, 200, 4));
		// 10 m per 100 m, a 100 m wall, flat, downhill, then 1 m per 100 m
		applyRoute(2, 0, 10, 20, 30, 40, 50, 150, 150, 150, 150, 150, 150, 140, 130, 120, 121, 122, 123, 124);
		// 100 m is under 180 m, 90% of the 200 m window, so no new load is given (−1).
		assertEquals(-1, mUtility.calcCurrentLoad(0.1, 12, 0, 200, 4));	// under 90% of 200 m since 0
		// The expectations fit a span from half a window behind to one window ahead. Here that is
		// 100 m to 400 m, with heights 10 to 40, and 200 m becomes the distance of the last load.
		assertEquals(6, mUtility.calcCurrentLoad(0.2, 12, 0, 200, 4));	// 30 m over 300 m: 20 m / 200 m / 4 + 1
		// Counted from 200 m, the last load given, not from the −1 call at 100 m.
		assertEquals(-1, mUtility.calcCurrentLoad(0.3, 12, 0, 200, 4));	// 100 m since the last load
		// The span from 300 m to 600 m goes from 30 to 150, a 120 m climb, or 80 m per 200 m. That
		// gives 80 / 4 + 1 = 21, above the maximum 12.
		assertEquals(12, mUtility.calcCurrentLoad(0.4, 12, 0, 200, 4));	// 80 m / 200 m: 21, clamped to the max
		// From 600 m to 900 m the height stays at 150, and a zero climb gives the base load 0
		// rather than 1.
		assertEquals(0, mUtility.calcCurrentLoad(0.7, 12, 0, 200, 4));	// flat ahead: the base load, not 0 / 4 + 1
		// With a 400 m window, the 400 m since 0.7 km clears 360 m. The span from 900 m to 1500 m
		// falls from 150 to 121, which gives the base 1.
		assertEquals(1, mUtility.calcCurrentLoad(1.1, 24, 1, 400, 6.8));	// downhill ahead: the base load
		// The span from 1500 m to 1800 m climbs 121 to 124, 3 m over 300 m, which is 2 m per 200
		// m.
		assertEquals(3, mUtility.calcCurrentLoad(1.6, 12, 3, 200, 4));	// 2 m / 200 m gives 1.5, raised to the base
	}

	@Test
	public void updateCurrentDistanceInterpolatesTheRunnerAndSendsThePassedTrail() {
		// Four path points from 0 m to 300 m at latitudes 0 to 0.003, with two flat samples.
		applyRoute(4, 100, 100);
		// At 50 m the runner is at latitude 0.0005, and the first trail runs from the start to it.
		mUtility.updateCurrentDistance(0.05);
		assertEquals(new LatLng(0.0005, 0), mRecorder.location);
		assertEquals(Arrays.asList(new LatLng(0, 0), new LatLng(0.0005, 0)), mRecorder.trail);

		mUtility.updateCurrentDistance(0.07);	// 20 m on: under 33.3 m, no trail
		// Compared with a tolerance, since 0.07 km gives 0.0007 only up to floating-point
		// rounding.
		assertEquals(0.0007, mRecorder.location.latitude, 1e-12);
		assertEquals(0, mRecorder.trail.size());

		mUtility.updateCurrentDistance(0.25);	// from the point before 50 m, through the passed points
		// The trail starts at 0 m, the path point before 50 m where the last trail ended, then
		// passes 100 m and 200 m and ends at the runner at 250 m.
		assertEquals(Arrays.asList(new LatLng(0, 0), new LatLng(0.001, 0), new LatLng(0.002, 0), new LatLng(0.0025, 0)),
				mRecorder.trail);

		mUtility.updateCurrentDistance(0.1);	// backwards: the trail restarts at the start
		// Start, the passed 100 m point, then the runner sitting on that same point.
		assertEquals(Arrays.asList(new LatLng(0, 0), new LatLng(0.001, 0), new LatLng(0.001, 0)), mRecorder.trail);

		mUtility.updateCurrentDistance(0.5);	// past the end: the runner waits at the last point
		assertEquals(new LatLng(0.003, 0), mRecorder.location);
		assertEquals(new LatLng(0.003, 0), mRecorder.trail.get(mRecorder.trail.size() - 1));
	}

	@Test
	public void getDirectionDecodesTheLegsPolylinesAndRefusesOver99Km() throws Exception {
		// SyncServer answers the directions request by encoding each leg as a straight line
		// between its two ends.
		SyncServer.start().reset();
		Activity activity = Robolectric.setupActivity(Activity.class);
		ADAltitudeView chart = new ADAltitudeView(activity);
		// south-west coordinates, legs going south-west then north-east
		LatLng start = new LatLng(-33.86882, -70.64827);
		LatLng waypoint = new LatLng(-33.87, -70.7);
		LatLng stop = new LatLng(-33.8, -70.6);
		// One waypoint gives two legs, start to waypoint and waypoint to stop.
		mUtility.getDirection(activity, start, stop, Arrays.asList(waypoint), chart);
		// Polls for up to about 10 s (500 × 20 ms), idling the main looper so posted results are
		// delivered.
		for (int i = 0; i < 500 && mRecorder.route == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Each leg decodes to its two ends and the legs are joined as they come, so the waypoint
		// appears twice.
		assertEquals(Arrays.asList(start, waypoint, waypoint, stop), mRecorder.route);

		mRecorder.route = null;
		// About 108 km north, 0.969 degree of latitude, which is over the limit.
		mUtility.getDirection(activity, start, new LatLng(-32.9, -70.6), new ArrayList<LatLng>(), chart);
		assertEquals("The distance limit is 99 kilometres", ShadowToast.getTextOfLatestToast());
		// Idling delivers anything posted, and the route must still be null because the over-limit
		// call reports nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mRecorder.route);
	}
}
