/*
 * Walks the full console connection through the screens. MainActivity's training tab starts
 * TrainingActivity, which asks DeviceListActivity for a device. The paired ConsoleStandIn is
 * picked, its result is fed back, and the test waits until the link is ready. It then checks that
 * a recreated TrainingActivity takes over the running link through broadcasts. It also checks that
 * the first back press keeps the link, while the second stops it and clears the static service.
 * Static state from other tests is reset first, and the finally block stops ConsoleStandIn even
 * when an assertion fails.
 */
package com.zendavex.iworldphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cynovia.cyapi.ADBluetoothService;
import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.zendavex.iworldphone.host.ConsoleStandIn;
import com.zendavex.iworldphone.utils.UnitGod;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void pickingThePairedConsoleLinksItAndDoubleBackStopsTheLink() throws Exception {
		AppFixture.freshStart();
		// The static service and ids are reset so the values checked after linking come from this
		// run; UnitGod.ClientId at 0 shows later that it was copied.
		TrainingActivity.mBluetoothService = null;
		ADFunction.mClientID = 3;
		ADSportData.clearForReconnect();
		UnitGod.ClientId = 0;

		ConsoleStandIn console = AppFixture.attachConsole();
		try {
			// The Training tab starts TrainingActivity, which asks DeviceListActivity for a device.
			Intent tab = shadowOf(shadowOf(Robolectric.setupActivity(MainActivity.class).getTabHost())
					.getSpecByTag("tabTraining")).getContentAsIntent();
			TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class, tab).setup().get();
			ShadowActivity.IntentForResult ask = shadowOf(training).getNextStartedActivityForResult();
			assertEquals(DeviceListActivity.class.getName(), ask.intent.getComponent().getClassName());

			DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, ask.intent).setup().get();
			ListView devices = (ListView) list.findViewById(R.id.devices);
			assertEquals(1, devices.getAdapter().getCount());
			// Each row is the device name and address on two lines.
			assertEquals("Console\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
			shadowOf(devices).performItemClick(0);
			assertTrue(list.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

			// The list's result is handed back to the request it answers.
			shadowOf(training).receiveResult(ask.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			ADBluetoothService service = TrainingActivity.mBluetoothService;
			AppFixture.waitUntil(() -> training.findViewById(R.id.home_button_my_favorites).isEnabled());
			// Ready means service state 3, client id 3 copied into UnitGod, and MaxIncline 12 read
			// from the console's limits.
			assertEquals(3, service.getState());
			assertTrue(training.findViewById(R.id.home_button_plan_your_route).isEnabled());
			assertEquals(3, UnitGod.ClientId);
			assertEquals(12, ADSportData.MaxIncline);

			// The screen made again, as on rotation, takes the running link over.
			TrainingActivity again = Robolectric.buildActivity(TrainingActivity.class, tab).setup().get();
			// These two broadcasts are the link events the new screen reacts to; idling delivers
			// them before the check.
			again.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
			again.sendBroadcast(new Intent("CYReadyForTrainingNotification"));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(again.findViewById(R.id.home_button_plan_your_route).isEnabled());

			// The first back press leaves the link at state 3; only the second stops it, clears
			// the static service and finishes the screen.
			training.onBackPressed();
			assertEquals(3, service.getState());
			training.onBackPressed();
			assertEquals(0, service.getState());
			assertNull(TrainingActivity.mBluetoothService);
			assertTrue(training.isFinishing());
			assertEquals(0, service.getFunctionHandler().getConnectionStatus());
		} finally {
			console.stop();
		}
	}
}
