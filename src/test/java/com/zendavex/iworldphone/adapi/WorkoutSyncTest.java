/*
 * Robolectric tests of workout sync between the local training records and a SyncServer, through
 * PushWorkoutToIConsole for uploads and PullWorkoutFromIConsole for downloads. A pull runs only
 * when the last pull is over ten minutes old, a network is active, and the static mImAlreadWorking
 * is null; that field goes back to null when a pull ends, so the helpers wait on it. Reads of the
 * server's workout list are made while holding the server object's lock. reset and addLocalWorkout
 * are public static so TrainingRecordTest can seed the same data.
 */
package com.zendavex.iworldphone.adapi;

import static com.zendavex.iworldphone.AppFixture.serverWorkout;
import static com.zendavex.iworldphone.AppFixture.signIn;
import static com.zendavex.iworldphone.AppFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavex.iworldphone.AppFixture;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.TrainingRecords;
import com.zendavex.iworldphone.utils.Workout;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSyncTest {
	SyncServer.User mUser;

	@Before
	public void setUp() throws Exception {
		mUser = reset();
	}

	@Test
	public void pushSendsOnlyUncommittedWorkoutsAndMarksThemCommitted() throws Exception {
		JSONObject pulled = serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		addLocalWorkout();
		PushWorkoutToIConsole.sharedSession(RuntimeEnvironment.getApplication()).push();
		// Records are kept oldest first, so index 1 is the newer local workout and index 0 the
		// pulled one.
		waitUntil(() -> PathUtil.getTrainingRecords().getRecords().get(1).isCommited());
		assertTrue(PathUtil.getTrainingRecords().getRecords().get(0).isCommited());
		synchronized (SyncServer.start()) {
			assertEquals(2, mUser.workouts.size());
			// The pulled workout is still the very object that was seeded, so the push did not
			// replace it.
			assertSame(pulled, mUser.workouts.get(0));	// not sent again
			JSONObject pushed = mUser.workouts.get(1);
			// The uploaded fields match the local workout: 125 s, 1.0 km, 50.4 kcal and 12.0 km/h.
			assertEquals("2024-03-02 09:00:00 125 1.0 50.4 12.0", pushed.getString("startTime") + " " + pushed.getString("durationSecond")
					+ " " + pushed.getString("distance") + " " + pushed.getString("calories") + " " + pushed.getString("avgSpeed"));
		}
	}

	@Test
	public void pullRunsOnlyWhenDueOnlineAndIdleAndDbNoDataEmptiesTheLog() throws Exception {
		serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		assertEquals(1, PathUtil.getTrainingRecords().getRecords().size());
		synchronized (SyncServer.start()) {
			// With the server emptied, the pull that finally runs gets no rows, and that empties
			// the local log.
			mUser.workouts.clear();
		}
		Context app = RuntimeEnvironment.getApplication();
		PullWorkoutFromIConsole pull = new PullWorkoutFromIConsole(app);
		pull.pull();
		// Each refused pull leaves mImAlreadWorking null, which is how the test tells that no pull
		// started.
		assertNull(PullWorkoutFromIConsole.mImAlreadWorking);	// pulled less than 10 minutes ago
		// A pull date long past makes the next pull due.
		Session.sharedSession(app).getPreference().setPullDate("2013-01-01 00:00:00");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the pull is refused; the saved info is put back so the later pull
		// goes online.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull.pull();
		assertNull(PullWorkoutFromIConsole.mImAlreadWorking);	// offline
		shadowOf(cm).setActiveNetworkInfo(online);
		Date working = new Date();
		PullWorkoutFromIConsole.mImAlreadWorking = working;
		pull.pull();
		assertSame(working, PullWorkoutFromIConsole.mImAlreadWorking);	// another pull is under way
		PullWorkoutFromIConsole.mImAlreadWorking = null;
		pull.pull();
		waitUntil(() -> PullWorkoutFromIConsole.mImAlreadWorking == null);
		assertTrue(PathUtil.getTrainingRecords().getRecords().isEmpty());
	}

	@Test
	public void pullFetchesEveryPageAndKeepsTheLogWhenNothingIsNew() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Workouts are spaced one minute apart so that all 201 have distinct start times.
		for (int i = 0; i < 201; i++) {
			serverWorkout(mUser, f.format(new Date(f.parse("2024-01-01 00:00:00").getTime() + i * 60000L)));
		}
		signIn(mUser);
		assertEquals(201, PathUtil.getTrainingRecords().getRecords().size());
		addLocalWorkout();
		lastPulledElevenMinutesAgo();
		pullAndWait();	// the server has no new rows: "db no data"
		// The local workout survives a pull that finds nothing new: 201 pulled plus 1 local.
		assertEquals(202, PathUtil.getTrainingRecords().getRecords().size());
	}

	@Test
	public void aPullAfterAPushGetsWhatAnotherDeviceUploadedMeanwhileAndOneCopyOfThePushed() throws Exception {
		serverWorkout(mUser, "2024-03-01 08:00:00");
		signIn(mUser);
		addLocalWorkout();
		lastPulledElevenMinutesAgo();
		// createTime is set to now, so this workout counts as uploaded after the last pull.
		serverWorkout(mUser, "2024-03-05 07:00:00").put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		PushWorkoutToIConsole.sharedSession(RuntimeEnvironment.getApplication()).push();
		waitUntil(() -> PathUtil.getTrainingRecords().getRecords().get(1).isCommited());
		pullAndWait();
		TrainingRecords records = PathUtil.getTrainingRecords();
		assertEquals(3, records.getRecords().size());
		// Three records remain, the pushed workout counted once, and the newest one (from the
		// other device) is last.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 07:00:00"), records.getRecords().get(2).getStartTime());
	}

	private static void lastPulledElevenMinutesAgo() {
		Session.sharedSession(RuntimeEnvironment.getApplication()).getPreference()
				.setPullDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 11 * 60000)));
	}

	private static void pullAndWait() throws Exception {
		new PullWorkoutFromIConsole(RuntimeEnvironment.getApplication()).pull();
		waitUntil(() -> PullWorkoutFromIConsole.mImAlreadWorking == null);
	}

	/** Starts the stand-in afresh with one account, and forgets the app's shared instances. */
	public static SyncServer.User reset() throws Exception {
		return AppFixture.freshStart().addUser("ann@example.com", "pw");
	}

	/** A local, uncommitted workout of 2024-03-02 09:00-09:30: 125 s, 50.4 kcal, 1 km, 12 km/h. */
	public static void addLocalWorkout() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TrainingRecords records = PathUtil.getTrainingRecords();
		// The final false marks the workout as uncommitted, which makes a push send it; saving
		// writes the records back so other readers see it.
		records.addWorkout(new Workout(f.parse("2024-03-02 09:00:00"), f.parse("2024-03-02 09:30:00"), 125, 50.4, 1.0, 12.0, false));
		PathUtil.saveTrainingRecords(records);
	}
}
