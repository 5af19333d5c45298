/*
 * Robolectric tests of the My Log screen, covering how local and pulled workouts are listed and
 * how delete mode removes picked or all rows while keeping the server in step. Each test resets to
 * one account through WorkoutSyncTest.reset, seeds workouts on the SyncServer, signs in so they
 * are pulled, and opens the log through the My Log tab. The helpers lay the ListView out at a
 * fixed size so its rows exist as children, read each row's texts, and check which of the two
 * button groups is visible. Loading and deleting finish asynchronously, so the checks poll with
 * waitUntil.
 */
package com.zendavex.iworldphone;

import static com.zendavex.iworldphone.adapi.WorkoutSyncTest.addLocalWorkout;
import static com.zendavex.iworldphone.AppFixture.signIn;
import static com.zendavex.iworldphone.AppFixture.serverWorkout;
import static com.zendavex.iworldphone.AppFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavex.iworldphone.adapi.WorkoutSyncTest;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainingRecordTest {
	/**
	 * Row titles begin with a space; B's time is newer, so B's row comes first.
	 */
	static final String A = " 2024/03/01 08:00-08:30";	// pulled: 30 min, 5 km, 300 kcal, 10 km/h
	static final String B = " 2024/03/02 09:00-09:30";
	SyncServer.User mUser;

	@Before
	public void setUp() throws Exception {
		mUser = WorkoutSyncTest.reset();
	}

	@Test
	public void logListsLocalAndPulledWorkoutsNewestFirstInMiles() throws Exception {
		serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		addLocalWorkout();
		PreferenceHelper.getInstance().setIsMetric(false);
		TrainingRecordActivity log = openLog(B, A);
		// The local workout shows 125 s as 2:05, 1 km as 0.6 mi and 12 km/h as 7.5 mph; the pulled
		// one shows 5 km as 3.1 mi and 10 km/h as 6.2 mph.
		assertEquals(Arrays.asList(B + " 2:05 0.6mi 50kcal 7.5mph", A + " 30:00 3.1mi 300kcal 6.2mph"), rowTexts(log));
	}

	@Test
	public void deletingOnePickedWorkoutRemovesItOnTheServerAndReloadsFromAPull() throws Exception {
		serverWorkout(mUser, "2024-03-02 09:00:00");
		final JSONObject a = serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		final TrainingRecordActivity log = openLog(B, A);
		log.findViewById(R.id.activities_btn_delete).performClick();
		// Delete mode shows a select toggle on every row.
		assertEquals(View.VISIBLE, row(log, 0).findViewById(R.id.toggleButtonSelect).getVisibility());
		row(log, 0).findViewById(R.id.toggleButtonSelect).performClick();
		log.findViewById(R.id.activities_btn_delete_confirm).performClick();
		// The wait ends only when both the list and the server hold just A, and the server's entry
		// is still the same object that was seeded.
		waitUntil(() -> titles(log).equals(Arrays.asList(A)) && mUser.workouts.equals(Arrays.asList(a)));
		assertButtons(log, View.VISIBLE, View.INVISIBLE);
		assertEquals(View.INVISIBLE, row(log, 0).findViewById(R.id.toggleButtonSelect).getVisibility());
	}

	@Test
	public void cancelAndEmptyConfirmSendNothingSelectAllDeletesEverything() throws Exception {
		serverWorkout(mUser, "2024-03-01 08:00:00");
		serverWorkout(mUser, "2024-03-02 09:00:00");
		signIn(mUser);
		final TrainingRecordActivity log = openLog(B, A);
		// Cancel leaves delete mode; the next delete mode starts with nothing picked.
		log.findViewById(R.id.activities_btn_delete).performClick();
		assertButtons(log, View.INVISIBLE, View.VISIBLE);
		// A row is picked and then abandoned by Cancel, so the next confirm has nothing picked.
		row(log, 1).findViewById(R.id.toggleButtonSelect).performClick();
		log.findViewById(R.id.activities_btn_cancel_deletion).performClick();
		assertButtons(log, View.VISIBLE, View.INVISIBLE);
		assertEquals(View.INVISIBLE, row(log, 1).findViewById(R.id.toggleButtonSelect).getVisibility());
		log.findViewById(R.id.activities_btn_delete).performClick();
		log.findViewById(R.id.activities_btn_delete_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);	// a delete request, had one been sent, is answered by now
		shadowOf(Looper.getMainLooper()).idle();
		// A confirm with nothing picked leaves delete mode on and the server still holds both
		// workouts.
		assertButtons(log, View.INVISIBLE, View.VISIBLE);
		assertEquals(2, mUser.workouts.size());
		// Select all, then confirm: the server and the log are emptied.
		log.findViewById(R.id.activities_btn_select_all).performClick();
		log.findViewById(R.id.activities_btn_delete_confirm).performClick();
		// Select all followed by confirm must empty the list, the server and the locally stored
		// records.
		waitUntil(() -> titles(log).isEmpty() && mUser.workouts.isEmpty() && PathUtil.getTrainingRecords().getRecords().isEmpty());
		assertButtons(log, View.VISIBLE, View.INVISIBLE);
	}

	@Test
	public void aRefusedDeleteClosesTheDialogAndRedrawsTheRowsWithoutToggles() throws Exception {
		serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		final TrainingRecordActivity log = openLog(A);
		log.findViewById(R.id.activities_btn_delete).performClick();
		row(log, 0).findViewById(R.id.toggleButtonSelect).performClick();
		SyncServer.start().reset();	// the login key is no longer known
		log.findViewById(R.id.activities_btn_delete_confirm).performClick();
		// A refused delete ends delete mode; the progress dialog closes, the row stays, and its
		// toggle is hidden.
		waitUntil(() -> log.findViewById(R.id.activities_btn_delete).getVisibility() == View.VISIBLE);
		assertFalse(log.mProgressDialog.isShowing());
		assertEquals(View.INVISIBLE, row(log, 0).findViewById(R.id.toggleButtonSelect).getVisibility());
		assertEquals(Arrays.asList(A), titles(log));
	}



	/** Opens the log the way the My Log tab does and waits for the given rows. */
	static TrainingRecordActivity openLog(String... titles) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabMy Log")).getContentAsIntent();
		final TrainingRecordActivity log = Robolectric.buildActivity(TrainingRecordActivity.class, intent).setup().get();
		final List<String> expected = Arrays.asList(titles);
		// While a load is pending, titles returns only "loading", so the wait cannot match a
		// half-loaded list.
		waitUntil(() -> titles(log).equals(expected));
		return log;
	}

	static View row(TrainingRecordActivity log, int i) {
		// Called only for its layout, without which getChildAt would not return the row; it
		// returns null when i is past the laid-out rows.
		titles(log);
		return ((ListView) log.findViewById(R.id.listView1)).getChildAt(i);
	}

	/** Lays the list out (only when no load is pending) and gives each row's title. */
	static List<String> titles(TrainingRecordActivity log) {
		List<String> titles = new ArrayList<String>();
		// Layout is skipped while mLoadingDataTask is set, and the single "loading" entry never
		// equals a list of real titles.
		if (log.mLoadingDataTask != null) {
			titles.add("loading");
			return titles;
		}
		ListView list = (ListView) log.findViewById(R.id.listView1);
		// A ListView creates children only for rows that fit, so a 480×4000 exact size is tall
		// enough to lay out every row these tests use.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.textViewHistoryDescrption));
		}
		return titles;
	}

	static List<String> rowTexts(TrainingRecordActivity log) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) log.findViewById(R.id.listView1);
		// titles both lays the list out and gives the row count that bounds the loop.
		for (int i = 0; i < titles(log).size(); i++) {
			View r = list.getChildAt(i);
			rows.add(text(r, R.id.textViewHistoryDescrption) + " " + text(r, R.id.textViewTime) + " "
					+ text(r, R.id.textViewDistance) + text(r, R.id.textViewDistanceUnit) + " "
					+ text(r, R.id.textViewCalories) + text(r, R.id.textViewCaloriesUnit) + " "
					+ text(r, R.id.textViewAvgSpeed) + text(r, R.id.textViewAvgSpeedUnit));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The delete button shows alone outside delete mode; the three delete-mode buttons always
	 * share one visibility.
	 */
	static void assertButtons(TrainingRecordActivity log, int delete, int deleteMode) {
		assertEquals(delete, log.findViewById(R.id.activities_btn_delete).getVisibility());
		assertEquals(deleteMode, log.findViewById(R.id.activities_btn_delete_confirm).getVisibility());
		assertEquals(deleteMode, log.findViewById(R.id.activities_btn_cancel_deletion).getVisibility());
		assertEquals(deleteMode, log.findViewById(R.id.activities_btn_select_all).getVisibility());
	}
}
