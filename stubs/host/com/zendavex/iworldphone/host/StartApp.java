// The start: plays the host's part and prints what the app shows. It starts the stand-in sync
// server and the stand-in console (a paired device, Bluetooth on), lets Robolectric create
// ADApplication and MainActivity from the manifest, then starts the Training tab's screen from its
// tab's intent. Run it with the start command in README.md; it is not part of the test suite.
package com.zendavex.iworldphone.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendavex.iworldphone.MainActivity;
import com.zendavex.iworldphone.R;
import com.zendavex.iworldphone.TrainingActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SyncServer.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice console = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(console).setName("Console");
		shadowOf(adapter).setBondedDevices(Collections.singleton(console));
		ConsoleStandIn.attach(console);

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost tabs = main.getTabHost();
		System.out.println("== MainActivity: tabs");
		Intent training = null;
		for (String title : new String[] {"Training", "Settings", "My Log"}) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag("tab" + title);
			TextView label = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tab_indicator_title);
			Intent intent = shadowOf(spec).getContentAsIntent();
			System.out.println("  " + label.getText() + " -> " + intent.getComponent().getShortClassName());
			if (training == null) {
				training = intent;
			}
		}
		TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class, training).setup().get();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		Intent asked = shadowOf(activity).getNextStartedActivity();
		System.out.println("== It asks for a device: " + asked.getComponent().getShortClassName());
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (Resources.NotFoundException e) {
			}
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
