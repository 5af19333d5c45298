/*
 * Holds the steps the app tests share. freshStart nulls the app's singleton fields by reflection
 * and returns the emptied SyncServer. waitUntil polls a condition while idling the main looper.
 * signIn, attachConsole and linkConsole bring the app to a signed-in or console-linked state, and
 * unlink undoes the link. Tests call freshStart first and attachConsole before linkConsole. They
 * call unlink when done, so the static service and ConsoleStandIn do not carry into the next test.
 */
package com.zendavex.iworldphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zendavex.iworldphone.adapi.DeleteWorkout;
import com.zendavex.iworldphone.adapi.PullWorkoutFromIConsole;
import com.zendavex.iworldphone.adapi.PushWorkoutToIConsole;
import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.zendavex.iworldphone.host.ConsoleStandIn;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.ADSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Shared by the tests: fresh app statics and server, bounded waits, an open session, a linked console. */
public final class AppFixture {

	/**
	 * The address attachConsole gives the paired device and linkConsole returns as the picked one.
	 */
	public static final String CONSOLE_ADDRESS = "00:11:22:33:44:55";

	/** The app's shared instances outlive a test in the same sandbox: drop them, and empty the server. */
	public static SyncServer freshStart() throws Exception {
		// Any field with one of these names in these classes is cleared. f.set(null, null) needs
		// the field to be static; an instance field with one of these names would throw.
		for (Class<?> c : new Class<?>[] {Session.class, DeleteWorkout.class, PushWorkoutToIConsole.class, ADSettings.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals("SHARED_SESSION_INSTANCE") || f.getName().equals("SHARED_INSTANCE") || f.getName().equals("mInstance")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// Null marks no workout pull as running; signIn waits for this field to be null again.
		PullWorkoutFromIConsole.mImAlreadWorking = null;
		// The server that start() returns is reset and handed back.
		return SyncServer.start().reset();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Sleeping 20 ms between polls lets other threads progress, and idle runs what they posted
		// to the main looper. The deadline is checked after the condition, so a result that
		// arrives right at the limit still passes.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Signs in as the login screen does and waits for the profile and the workouts to arrive. */
	public static Session signIn(SyncServer.User user) throws InterruptedException {
		final Session session = Session.sharedSession(ADApplication.getAppContext());
		// Credentials are set first, then trySilenceLogin with null starts the sign-in.
		session.isReadyForlogin(user.email, user.password);
		session.trySilenceLogin(null);
		// Done only when the session is open, ADSettings holds this account, and the workout pull
		// has cleared its running marker.
		waitUntil(() -> session.getSessionState() == SessionState.OPENED
				&& user.email.equals(ADSettings.getInstance().getAccount())
				&& PullWorkoutFromIConsole.mImAlreadWorking == null);
		return session;
	}

	/** The class of the activity this one started last. */
	public static Class<?> started(Activity activity) throws ClassNotFoundException {
		// Robolectric removes the intent it returns, so the same start is not reported twice.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A workout on the server, as the app would have pushed it: 30 min, 5 km, 300 kcal, 10 km/h. */
	public static JSONObject serverWorkout(SyncServer.User user, String start) throws Exception {
		JSONObject w = new JSONObject().put("app", "iWorldPhone").put("mType", "03").put("startTime", start)
				.put("durationSecond", "1800").put("distance", "5.0").put("calories", "300.0").put("avgSpeed", "10.0")
				.put("createTime", "2024-03-03 10:00:00");
		// Adds under the lock of the object start() returns, so the list is not changed while
		// other code holding that lock reads it.
		synchronized (SyncServer.start()) {
			user.workouts.add(w);
		}
		return w;
	}

	/** A real PNG of one colour. */
	public static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The console stand-in as a paired device named "Console", with Bluetooth on. */
	public static ConsoleStandIn attachConsole() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is enabled and the device is made bonded, so the device list can show it;
		// attach ties ConsoleStandIn to that device.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(CONSOLE_ADDRESS);
		shadowOf(device).setName("Console");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return ConsoleStandIn.attach(device);
	}

	/** TrainingActivity linked, as the device list's answer makes it, to the console; waits until it is ready. */
	public static TrainingActivity linkConsole() throws InterruptedException {
		final TrainingActivity training = Robolectric.setupActivity(TrainingActivity.class);
		// Setup makes TrainingActivity ask for a device for a result; that request is answered
		// with RESULT_OK and the console address, as DeviceListActivity would answer it.
		shadowOf(training).receiveResult(shadowOf(training).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, CONSOLE_ADDRESS));
		// The plan-route button's enabled state marks the link as ready.
		waitUntil(() -> training.findViewById(R.id.home_button_plan_your_route).isEnabled());
		return training;
	}

	/** Stops the link, if any, and the console stand-in. */
	public static void unlink(ConsoleStandIn console) {
		// The static service is stopped and cleared, so the next test does not find a running
		// link.
		if (TrainingActivity.mBluetoothService != null) {
			TrainingActivity.mBluetoothService.stop();
			TrainingActivity.mBluetoothService = null;
		}
		// console is null if a test failed before attachConsole returned.
		if (console != null) {
			console.stop();
		}
	}
}
