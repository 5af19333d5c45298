/*
 * Robolectric tests of route planning and route riding on the map screen, with a ConsoleStandIn
 * linked over Bluetooth and a GeocoderStandIn answering place searches. openRouteScreen links the
 * console through TrainingActivity, presses the plan button, and builds RouteTrainingActivity from
 * the intent that was started. Path and elevation chart appear asynchronously, so tests poll
 * routeShown after each map change. The ride test then steps LoadingActivity's countdown with
 * looper time, moves the console's distance to drive the runner marker and the load, and checks
 * the frames, key commands, summary and saved workout. mConsole is set by the helper or by a test
 * and is unlinked in tearDown.
 */
package com.zendavex.iworldphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendavex.iworldphone.host.ConsoleStandIn;
import com.zendavex.iworldphone.host.GeocoderStandIn;
import com.zendavex.iworldphone.iroute.ADAltitudeView;
import com.zendavex.iworldphone.utils.ADSettings;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.Workout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTrainingTest {

	// 0.01 degree north, about 1.11 km; the stand-in's elevation climbs 5 m per 100 m northward.
	static final LatLng START = new LatLng(25.033, 121.5654);
	/**
	 * Same longitude as START, 0.01 degree further north.
	 */
	static final LatLng END = new LatLng(25.043, 121.5654);
	ConsoleStandIn mConsole;

	@Before
	public void setUp() throws Exception {
		AppFixture.freshStart();
		// ADSportData and ADFunction.mClientID are static, so each test clears the sport data and
		// sets client id 3 again; the ride test relies on id 3 to count in km.
		ADSportData.clearForReconnect();
		ADFunction.mClientID = 3;
	}

	@After
	public void tearDown() {
		// Runs after every test, including ones that set mConsole through the helper.
		AppFixture.unlink(mConsole);
	}

	@Test
	public void longPressesPlanARouteAndTappingAWaypointRemovesIt() throws Exception {
		RouteTrainingActivity activity = openRouteScreen().get();
		final GoogleMap map = map(activity);
		final ADAltitudeView chart = (ADAltitudeView) activity.findViewById(R.id.altitudeView01);
		View start = activity.findViewById(R.id.buttonStart);

		map.longClick(START);
		// Start stays disabled until the route has both a start and an end.
		assertFalse(start.isEnabled());
		map.longClick(END);
		AppFixture.waitUntil(routeShown(map, chart));
		assertTrue(start.isEnabled());
		// The single polyline runs straight from START to END.
		assertEquals(Arrays.asList(START, END), map.getPolylines().get(0).getPoints());
		// ten elevation samples per km of route, 100 m up to 155.6 m
		assertEquals(11, chart.getListSize());
		assertEquals(100, chart.getMinElevation(), 0.5);
		assertEquals(155.6, chart.getMaxElevation(), 0.5);

		// a waypoint 1 km west: the route goes through it and is about 2.3 km long
		LatLng west = new LatLng(25.038, 121.5554);
		map.longClick(west);
		AppFixture.waitUntil(routeShown(map, chart));
		// The point list holds the waypoint twice, once as the end of the first leg and once as
		// the start of the second; 23 chart samples match about 2.3 km at ten per km.
		assertEquals(Arrays.asList(START, west, west, END), map.getPolylines().get(0).getPoints());
		assertEquals(23, chart.getListSize());

		// The markers are the runner (index 0), start, end and the waypoint, so the waypoint is at
		// index 3 and removing it leaves three.
		Marker waypoint = map.getMarkers().get(3);
		assertEquals(west, waypoint.getPosition());
		// A click on the start marker returns false and keeps it, while a click on the waypoint
		// returns true and drops it.
		assertFalse(map.clickMarker(map.getMarkers().get(1)));	// the start stays
		assertTrue(map.clickMarker(waypoint));
		AppFixture.waitUntil(routeShown(map, chart));
		assertEquals(3, map.getMarkers().size());
		assertEquals(Arrays.asList(START, END), map.getPolylines().get(0).getPoints());
	}

	@Test
	public void searchingAPlaceByNameMovesTheMapThere() throws Exception {
		RouteTrainingActivity activity = openRouteScreen().get();
		GoogleMap map = map(activity);
		EditText box = (EditText) activity.findViewById(R.id.editTextSearch);
		GeocoderStandIn.addPlace("Taipei 101", 25.034, 121.5645);
		box.setText("taipei 101");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppFixture.waitUntil(() -> map.getCameraTarget() != null);
		assertEquals(new LatLng(25.034, 121.5645), map.getCameraTarget());
		// A found place moves the camera to its coordinates at zoom 15.
		assertEquals(15, map.getCameraZoom(), 0);

		// an unknown name: once the search is done (the next serial task has run), the map stays
		box.setText("Atlantis");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		CountDownLatch searched = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
		// the search queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
		AppFixture.waitUntil(() -> searched.getCount() == 0);
		// The search's result is delivered on the main looper, so it is idled before checking that
		// the camera did not move and no toast appeared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new LatLng(25.034, 121.5645), map.getCameraTarget());
		assertNull(ShadowToast.getLatestToast());
		box.setText("Atlantis");
		box.onEditorAction(EditorInfo.IME_ACTION_NEXT);	// no key event: no search, and no crash
		assertEquals("Atlantis", box.getText().toString());
	}

	@Test
	public void onlyTheConsolesOwnDisconnectWarnsAndDropsTheLink() throws Exception {
		RouteTrainingActivity activity = openRouteScreen().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A disconnect from a device other than the console must be ignored: no alert appears and
		// the connection status stays 2.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));	// a headset
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, TrainingActivity.mBluetoothService.getFunctionHandler().getConnectionStatus());
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(AppFixture.CONSOLE_ADDRESS)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bluetooth disconnected!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The console's own disconnect shows the alert and sets the status to 0.
		assertEquals(0, TrainingActivity.mBluetoothService.getFunctionHandler().getConnectionStatus());
	}

	@Test
	public void loadingGivesAConsoleWithId19TheWeightTimesTheFactorForPoundsToKilograms() throws Exception {
		ADSettings.getInstance().setWeight(80);
		mConsole = AppFixture.attachConsole();
		mConsole.setClientId(19);
		AppFixture.linkConsole();
		Robolectric.setupActivity(LoadingActivity.class);
		// LoadingActivity sends exactly one 0xA3 frame to the linked console.
		AppFixture.waitUntil(() -> mConsole.count(0xA3) == 1);
		// Frames are picked by their second byte, and the value is read from bytes 5 and 6 as
		// (b5-1)*100 + (b6-1), so 36 means b5=1 and b6=37; 80 × 0.45359 is about 36.29, sent as
		// 36.
		byte[] mode = mConsole.getReceivedFrames().stream().filter(f -> (f[1] & 0xFF) == 0xA3).findFirst().get();
		assertEquals(36, (mode[5] - 1) * 100 + mode[6] - 1);	// 80 * 0.45359
	}

	@Test
	public void ridingThePlannedRouteDrivesTheConsoleAndEndsInTheSummary() throws Exception {
		PreferenceHelper.getInstance().setIsMetric(false);	// the user sees miles, the console (id 3) counts km
		ActivityController<RouteTrainingActivity> controller = openRouteScreen();
		final RouteTrainingActivity activity = controller.get();
		final GoogleMap map = map(activity);
		map.longClick(START);
		map.longClick(END);
		AppFixture.waitUntil(routeShown(map, (ADAltitudeView) activity.findViewById(R.id.altitudeView01)));

		// Start opens the loading screen, which covers the route screen
		activity.findViewById(R.id.buttonStart).performClick();
		// Pressing Start stores the route length of about 1.108 km in the static TotalDistance
		// before the loading screen opens.
		assertEquals(1.108, ADSportData.TotalDistance, 0.001);	// the route, in the console's km
		// The route screen is paused because the loading screen covers it; it is resumed once
		// loading finishes.
		controller.pause();
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		final TextView count = (TextView) loading.findViewById(R.id.countdown_text);
		// The countdown first shows 3 once the console has one 0xA3 and one 0xA4 frame; each
		// further second of looper time shows the next number, and one second after "1" the
		// loading screen finishes.
		AppFixture.waitUntil(() -> "3".equals(count.getText().toString()));
		assertEquals(1, mConsole.count(0xA3));
		assertEquals(1, mConsole.count(0xA4));
		for (String n : new String[] {"2", "1"}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(n, count.getText().toString());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(loading.isFinishing());
		controller.resume();
		final View pause = activity.findViewById(R.id.buttonPause);
		// The ride has started once Pause becomes enabled.
		AppFixture.waitUntil(() -> pause.isEnabled());
		assertEquals(1, mConsole.count(0xAE));	// route info, before the start key
		byte[] route = mConsole.getReceivedFrames().stream().filter(f -> (f[1] & 0xFF) == 0xAE).findFirst().get();
		// 110 here means route[5]=2 and route[6]=11, the 1.108 km route in hundredths of a km.
		assertEquals(110, (route[5] - 1) * 100 + route[6] - 1);	// 1.10 km
		// Each press is checked by the last key command the console received: 1 when the ride
		// starts and 4 when it pauses.
		assertEquals(Integer.valueOf(1), last(mConsole.getKeyCommands()));

		// 300 m along the climb: the runner moves north and a load of 10 m/200 m / 4 + 1 goes out
		mConsole.setSpeed(12);
		mConsole.setDistance(0.3);
		AppFixture.waitUntil(() -> mConsole.getLoad() == 3);
		Marker runner = map.getMarkers().get(0);
		assertTrue(runner.isVisible());
		// 0.3 of 1.108 km along a 0.01-degree climb puts the runner at 25.033 + 0.0027 ≈ 25.0357.
		assertEquals(25.0357, runner.getPosition().latitude, 0.0002);
		// 0.3 km is about 0.19 mi and 1.108 km about 0.69 mi, shown to one decimal place.
		assertEquals("0.2 / 0.7", text(activity, R.id.textViewTargetDistance));	// 0.3 km of 1.1 km, in miles
		assertEquals("128", text(activity, R.id.textViewHeartRateContext));

		// pausing sets the console's load to 0; further up the climb after Start it gets 3 again
		pause.performClick();
		final View start = activity.findViewById(R.id.buttonStart);
		// Pausing is done only when Start is enabled again and the console's load has dropped to
		// 0.
		AppFixture.waitUntil(() -> start.isEnabled() && mConsole.getLoad() == 0);
		assertEquals(Integer.valueOf(4), last(mConsole.getKeyCommands()));
		start.performClick();
		AppFixture.waitUntil(() -> pause.isEnabled());
		assertEquals(Integer.valueOf(1), last(mConsole.getKeyCommands()));
		mConsole.setDistance(0.6);
		AppFixture.waitUntil(() -> mConsole.getLoad() == 3);

		// reaching the route's distance stops the ride and opens the summary
		mConsole.setDistance(1.12);
		AppFixture.waitUntil(() -> activity.isFinishing());
		// The route screen is paused after it finishes, so the intent it started can be taken as
		// the summary.
		controller.pause();
		assertTrue(mConsole.getKeyCommands().contains(ConsoleStandIn.KEY_STOP));
		Intent summary = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
		WorkoutSummaryActivity ws = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary).setup().get();
		// 1.12 km is about 0.70 mi.
		assertEquals("0.7 mi", text(ws, R.id.summary_distance));
		assertEquals(View.VISIBLE, ws.findViewById(R.id.summary_keep_route).getVisibility());
		List<Workout> records = PathUtil.getTrainingRecords().getRecords();
		assertEquals(1, records.size());
		// The record keeps the distance in km even though miles are shown, and its machine type
		// "03" matches client id 3.
		assertEquals(1.12, records.get(0).getDistance(), 0.001);
		assertEquals("03", records.get(0).getMachineType());
		ws.findViewById(R.id.summary_keep_route).performClick();	// the route becomes a favourite
		// Keeping the route adds a route brief named by the ride's start time in the yyyy/MM/dd
		// HH:mm format.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(ADSportData.StartTime), last(PathUtil.getRouteBriefs()).getName());
	}

	/** Connects to the console stand-in as TrainingActivity does, then presses "plan your route". */
	private ActivityController<RouteTrainingActivity> openRouteScreen() throws Exception {
		mConsole = AppFixture.attachConsole();
		TrainingActivity training = AppFixture.linkConsole();
		View plan = training.findViewById(R.id.home_button_plan_your_route);
		// Clearing earlier started intents makes the next one taken the route screen that the plan
		// button starts.
		shadowOf(training).clearNextStartedActivities();
		training.routeBtnPressed(plan);
		ActivityController<RouteTrainingActivity> controller = Robolectric.buildActivity(RouteTrainingActivity.class,
				shadowOf(training).getNextStartedActivity()).setup();
		// Gives the activity window focus, as a device does once it is shown.
		controller.windowFocusChanged(true);
		return controller;
	}

	private static GoogleMap map(RouteTrainingActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static BooleanSupplier routeShown(final GoogleMap map, final ADAltitudeView chart) {
		// True once any polyline and any chart samples exist, so the length checks that follow are
		// what confirm the route is the new one.
		return () -> map.getPolylines().size() > 0 && chart.getListSize() > 0;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}
}
