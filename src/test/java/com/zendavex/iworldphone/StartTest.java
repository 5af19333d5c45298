/*
 * Robolectric check that MainActivity builds three tabs, tagged "tab" plus their title, each
 * showing its title and starting the expected activity. The training screen built from the
 * Training tab's intent must start with route planning and favourites disabled. The server is
 * reset first so the run starts from an empty server state.
 */
package com.zendavex.iworldphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendavex.iworldphone.host.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainActivityShowsTheThreeTabsAndTheTrainingScreen() throws Exception {
		SyncServer.start().reset();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost tabs = main.getTabHost();
		String[] titles = {"Training", "Settings", "My Log"};
		Class<?>[] screens = {TrainingActivity.class, SettingActivity.class, TrainingRecordActivity.class};
		for (int i = 0; i < 3; i++) {
			// The tag is "tab" plus the title, for example "tabMy Log", which TrainingRecordTest
			// uses to open the log the same way.
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag("tab" + titles[i]);
			TextView title = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tab_indicator_title);
			assertEquals(titles[i], title.getText().toString());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		Intent training = shadowOf(shadowOf(tabs).getSpecByTag("tabTraining")).getContentAsIntent();
		// The training screen is built from the tab's own intent, so it starts with the extras the
		// tab gives it.
		TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class, training).setup().get();
		assertFalse(activity.findViewById(R.id.home_button_plan_your_route).isEnabled());
		assertFalse(activity.findViewById(R.id.home_button_my_favorites).isEnabled());
	}
}
