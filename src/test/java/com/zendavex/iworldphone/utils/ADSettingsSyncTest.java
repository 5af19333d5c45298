package com.zendavex.iworldphone.utils;

import static com.zendavex.iworldphone.AppFixture.signIn;
import static com.zendavex.iworldphone.AppFixture.waitUntil;
import static org.junit.Assert.assertEquals;

import com.zendavex.iworldphone.ADApplication;
import com.zendavex.iworldphone.AppFixture;
import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.zendavex.iworldphone.host.SyncServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADSettingsSyncTest {

	private SyncServer mServer;
	private SyncServer.User mUser;
	/**
	 * The count of finished syncs, which sync() waits to see grow by one.
	 */
	private int mFinished;

	@Before
	public void setUp() throws Exception {
		mServer = AppFixture.freshStart();
		mUser = mServer.addUser("ann@example.com", "secret");
	}

	private void sync() throws InterruptedException {
		// Read before the call so the wait is for this sync's finish, not an earlier one.
		final int before = mFinished;
		ADSettings.getInstance().sync(ADApplication.getAppContext(), new ADSettings.ADSettingsSyncCallback() {
			public void callOnFinish(ADSettings settings) {
				mFinished++;
			}

			// A failure leaves the count unchanged.
			public void callOnFail() {
			}
		});
		waitUntil(() -> mFinished == before + 1);
	}

	/**
	 * GMT in the server's lastUpdateTime format, so the strings compare equal with the profile's.
	 */
	private static String gmt(long millis) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date(millis));
	}

	@Test
	public void syncTakesTheNewerCopyAndKeepsBothWhenTheTimesMatch() throws Exception {
		signIn(mUser);
		ADSettings settings = ADSettings.getInstance();

		// the server copy is newer: it replaces the local one, photo included
		long later = System.currentTimeMillis() + 60000;
		mUser.photo = AppFixture.png(40, 30, 0xFF336699);
		mUser.profile.put("name", "Server").put("weight", 80).put("lastUpdateTime", gmt(later))
				.put("photo", SyncServer.PHOTO_URL + mUser.id);
		settings.setName("Local");
		sync();
		assertEquals("Server", settings.getName());
		assertEquals(80f, settings.getWeight(), 0.01f);
		// A width of 40 shows the image itself was fetched.
		assertEquals(40, settings.getPhoto().getWidth());
		// Reloading shows the pulled profile was stored.
		ADSettings.getInstance().load();
		assertEquals("Server", settings.getName());

		// the local copy is newer: it is pushed
		mUser.profile.put("name", "Old").put("lastUpdateTime", gmt(later - 3600000));
		settings.setName("Local");
		sync();
		assertEquals("Local", mUser.profile.getString("name"));
		// The stamp equals gmt(later), so the app sent it with the update. An update without a
		// stamp would get the server's current time.
		assertEquals(gmt(later), mUser.profile.getString("lastUpdateTime"));

		// same time on both sides: each keeps its own
		mUser.profile.put("name", "Other");
		settings.setName("Mine");
		sync();
		assertEquals("Other", mUser.profile.getString("name"));
		assertEquals("Mine", settings.getName());
	}

	@Test
	public void anExpiredLoginKeyClosesTheSessionAndKeepsTheLocalProfile() throws Exception {
		mUser.profile.put("name", "Ann");
		Session session = signIn(mUser);
		// Forgets every login key and user, so the session's key is now refused as expired.
		mServer.reset();
		sync();
		assertEquals(SessionState.CLOSED, session.getSessionState());
		assertEquals("", session.getSessionKey());
		assertEquals("", session.getPreference().getLoginKey());
		assertEquals("", session.getPreference().getEmail());
		// The locally kept profile is not cleared with the session.
		assertEquals("Ann", ADSettings.getInstance().getName());
		sync();	// with no open session it finishes without the server
	}
}
