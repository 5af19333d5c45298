/*
 * Checks the favorite routes screen with a linked console. It covers the bundled route stored on
 * first start and picking a route to draw it on the map and the elevation view. It also covers
 * hiding and showing the list, a planned route kept from WorkoutSummaryActivity, search filtering,
 * and swipe-to-delete with undo. Each visit goes through openFavorites, which clicks the favorites
 * button on TrainingActivity and builds RouteTrainingActivity from the intent it started. rows
 * reads the list as shown and names reads the stored RouteBrief list, so the two can be compared
 * after each change; tearDown unlinks the console after every run.
 */
package com.zendavex.iworldphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.cyapi.ADSportData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zendavex.iworldphone.iroute.ADAltitudeView;
import com.zendavex.iworldphone.host.ConsoleStandIn;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.RouteBrief;
import com.zendavex.iworldphone.utils.RouteFavorite;

import de.timroes.android.listview.EnhancedListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/**
	 * Set by the test so tearDown can stop it; null if the test failed before attaching.
	 */
	private ConsoleStandIn mConsole;

	@After
	public void tearDown() {
		AppFixture.unlink(mConsole);
	}

	@Test
	public void bundledAndKeptRoutesAreListedFilteredPickedSwipedAwayAndUndone() throws Exception {
		AppFixture.freshStart();
		// The static link, kept route and sport data are cleared so this first start begins empty.
		TrainingActivity.mBluetoothService = null;
		TrainingActivity.routeFavorite = null;
		ADSportData.clear();
		mConsole = AppFixture.attachConsole();

		// First start: the bundled route is stored; the console is picked and gets ready.
		TrainingActivity training = AppFixture.linkConsole();
		// The wait ends once PathUtil lists exactly one route.
		AppFixture.waitUntil(() -> PathUtil.getRouteBriefs().size() == 1);

		RouteTrainingActivity route = openFavorites(training);
		assertEquals("Dist(km)", ((TextView) route.findViewById(R.id.favorite_listview_header_distance)).getText().toString());
		// Row text is the name, a space, then the distance in km.
		assertEquals(Collections.singletonList("Hill climb 1.0"), rows(route));

		// Picking it draws the start and end markers, the route and its elevation chart, and enables Start.
		route.onWindowFocusChanged(true);
		EnhancedListView list = (EnhancedListView) route.findViewById(R.id.iroute_favorite_listview);
		// Clicking the first laid-out row is the pick that draws the route.
		list.performItemClick(list.getChildAt(0), 0, 0);
		GoogleMap map = ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(3, map.getMarkers().size());	// the hidden runner, start, end
		assertEquals(new LatLng(25.033, 121.5654), map.getMarkers().get(1).getPosition());
		assertEquals(new LatLng(25.042, 121.5654), map.getMarkers().get(2).getPosition());
		assertEquals(1, map.getPolylines().size());
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		// The elevation view holds 5 points for the 3-point route.
		assertEquals(5, ((ADAltitudeView) route.findViewById(R.id.altitudeView01)).getListSize());
		assertTrue(route.findViewById(R.id.buttonStart).isEnabled());

		// Hide and show toggle the list.
		route.findViewById(R.id.iroute_hide_favorite_btn).performClick();
		assertEquals(View.INVISIBLE, route.findViewById(R.id.iroute_favorite_block).getVisibility());
		assertEquals(View.VISIBLE, route.findViewById(R.id.iroute_show_favorite_btn).getVisibility());
		route.findViewById(R.id.iroute_show_favorite_btn).performClick();
		assertEquals(View.VISIBLE, route.findViewById(R.id.iroute_favorite_block).getVisibility());
		assertEquals(View.INVISIBLE, route.findViewById(R.id.iroute_show_favorite_btn).getVisibility());
		route.finish();

		// A planned route kept from the workout summary is there on the next visit.
		RouteFavorite planned = new RouteFavorite();
		// 2500 appears as 2.5 in the km column.
		planned.setTotalDistance(2500);
		TrainingActivity.routeFavorite = planned;
		ADSportData.TrainingType = ADSportData.TrainingTypeIRoute;
		ADSportData.StartTime = new Date(1700000000000L);
		// The summary's keep button stores TrainingActivity.routeFavorite while the training type
		// is iRoute.
		Robolectric.buildActivity(WorkoutSummaryActivity.class).setup().get().findViewById(R.id.summary_keep_route).performClick();
		route = openFavorites(training);
		// The expected name is StartTime formatted this way in the default time zone.
		String kept = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1700000000000L));
		assertEquals(Arrays.asList("Hill climb 1.0", kept + " 2.5"), rows(route));

		// The search box filters the rows.
		EditText search = (EditText) route.findViewById(R.id.editTextSearch);
		// Filtering goes by the name; clearing the box brings both rows back.
		search.setText("Hill");
		assertEquals(Collections.singletonList("Hill climb 1.0"), rows(route));
		search.setText("");
		assertEquals(2, rows(route).size());

		// Swiping the first row deletes it from the stored list; Undo puts it back in first place.
		list = (EnhancedListView) route.findViewById(R.id.iroute_favorite_listview);
		View row = list.getChildAt(0);
		// A touch down at x 10 and up half a row to the right 100 ms later, at the row's vertical
		// middle, is the swipe EnhancedListView treats as a dismiss.
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + row.getWidth() / 2f, y, 0));
		// The deletion reaches the stored list at once, before undo could be pressed.
		assertEquals(Collections.singletonList(kept), names(PathUtil.getRouteBriefs()));
		assertEquals(Collections.singletonList(kept + " 2.5"), rows(route));
		list.getUndoButton().performClick();
		// Undo re-inserts the route at its old first place.
		assertEquals(Arrays.asList("Hill climb", kept), names(PathUtil.getRouteBriefs()));
		assertEquals(2, rows(route).size());
	}

	private static RouteTrainingActivity openFavorites(TrainingActivity training) {
		training.findViewById(R.id.home_button_my_favorites).performClick();
		// Clicking favorites must set TrainingType to the favorite type before the screen is built
		// from the started intent.
		assertEquals(ADSportData.TrainingTypeIRouteFavorite, ADSportData.TrainingType);
		RouteTrainingActivity route = Robolectric.buildActivity(RouteTrainingActivity.class,
				shadowOf(training).getNextStartedActivity()).setup().get();
		// Idling lets the new screen's posted work fill the list.
		shadowOf(Looper.getMainLooper()).idle();
		return route;
	}

	/** Each laid-out row as "name distance". */
	private static List<String> rows(RouteTrainingActivity route) {
		// Idles first so adapter changes are laid out; only rows the list has laid out as children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		EnhancedListView list = (EnhancedListView) route.findViewById(R.id.iroute_favorite_listview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.favorite_row_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.favorite_row_distance)).getText());
		}
		return rows;
	}

	private static List<String> names(List<RouteBrief> briefs) {
		// Stored names lack the distance that the rows show.
		List<String> names = new ArrayList<String>();
		for (RouteBrief brief : briefs) {
			names.add(brief.getName());
		}
		return names;
	}
}
