/*
 * Robolectric tests of the profile screen and the settings tab against a SyncServer, covering four
 * flows: editing fields through wheel dialogs and saving them, picking a photo, logging out, and
 * toggling units. Each test starts from the server that AppFixture.freshStart returns, and setUp
 * gives it one account with a known profile, which the screen shows after signIn. The helpers open
 * SettingProfileActivity through its full lifecycle, read a TextView's text, and drive one wheel
 * dialog with synthetic touches. Results on the server side are polled with waitUntil, because
 * saving and uploading finish asynchronously.
 */
package com.zendavex.iworldphone;

import static com.zendavex.iworldphone.AppFixture.signIn;
import static com.zendavex.iworldphone.AppFixture.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.ADSettings;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Kept so the edit test can hold this object's monitor while Done is pressed, which holds back
	 * the upload's answer.
	 */
	private SyncServer mServer;
	private SyncServer.User mUser;

	@Before
	public void setUp() throws Exception {
		mServer = AppFixture.freshStart();
		mUser = mServer.addUser("ann@example.com", "secret");
		// Starting values of 70 and 170 are what make one wheel step in the edit test land on 71
		// and 171, and gender 0 is what makes the toggle land on 1.
		mUser.profile.put("name", "Ann").put("weight", 70).put("height", 170).put("gender", 0);
	}

	private static SettingProfileActivity openProfile() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist and can be found by id.
		return Robolectric.buildActivity(SettingProfileActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the field, swipes its wheel one item (up = next) and presses OK. */
	private static void pick(Activity activity, int field, int wheel, boolean up) {
		activity.findViewById(field).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(wheel);
		// The two events form a drag at x=10 from y=100 to either y=20 (up) or y=180 (down), 50 ms
		// apart; the edit test relies on one such drag moving the wheel by exactly one item.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, up ? 20 : 180, 0));
		dialog.findViewById(R.id.buttonOk).performClick();
		// OK must close the dialog, otherwise the next pick would find this same dialog as the
		// latest one.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void editWithTheWheelsAndDoneSavesLocallyAndOnTheServer() throws Exception {
		signIn(mUser);
		SettingProfileActivity activity = openProfile();
		// The account is signed in, so logout is offered, and the name field stays disabled until
		// edit mode.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogout).getVisibility());
		assertFalse(activity.findViewById(R.id.textViewNameContext).isEnabled());
		// a profile the server sends while the screen is open is shown
		ADSettings.getInstance().replaceWithElement(new JSONObject(mUser.profile.toString()).put("name", "Ann Smith"), new Date());
		// The screen applies the new settings on the main looper, so it must be idled before the
		// text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Smith", text(activity, R.id.textViewNameContext));

		activity.buttonEditPressed(null);
		((TextView) activity.findViewById(R.id.textViewNameContext)).setText("Ann Lee");
		// Dragging the birthday wheel down moves the date to one year before today, which the
		// asserts below check together with an age of 1.
		pick(activity, R.id.textViewBirthdayContext, R.id.wheelView1, false);
		pick(activity, R.id.textViewWeightContext, R.id.wheelView, true);
		pick(activity, R.id.textViewHeightContext, R.id.wheelView, true);
		activity.findViewById(R.id.toggleButtonGender).performClick();
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -1);
		String birthday = new SimpleDateFormat("yyyy-MM-dd").format(birth.getTime());
		assertEquals(birthday, text(activity, R.id.textViewBirthdayContext));
		assertEquals("1", text(activity, R.id.textViewAge));
		// The weight is shown with the KGS suffix because metric is the default unit.
		assertEquals("71 KGS", text(activity, R.id.textViewWeightContext));

		activity.buttonDonePressed(null);
		// The save counts as done only when the server has the new name and the progress dialog
		// has closed.
		waitUntil(() -> "Ann Lee".equals(mUser.profile.optString("name")) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(birthday, mUser.profile.getString("birth"));
		assertEquals(71, mUser.profile.getDouble("weight"), 0.01);
		assertEquals(171, mUser.profile.getDouble("height"), 0.01);
		assertEquals(1, mUser.profile.getInt("gender"));
		// Reloading from storage shows the values were persisted, not only held in memory.
		ADSettings.getInstance().load();
		assertEquals("Ann Lee", ADSettings.getInstance().getName());
		assertEquals(71f, ADSettings.getInstance().getWeight(), 0.01f);

		// Done again, while the server holds the upload: the timeout warning comes after 5 s.
		synchronized (mServer) {
			// The lock is released only after the alert has appeared, so the held upload is
			// answered later without affecting the check below.
			activity.buttonDonePressed(null);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		assertEquals("Network connection timeout!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPickedPhotoIsShownSavedAndUploaded() throws Exception {
		signIn(mUser);
		// The source image is 894×600 in a single colour and is served under a content Uri through
		// the shadow resolver.
		byte[] png = AppFixture.png(894, 600, 0xFF336699);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(ADApplication.getAppContext().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));

		// No file is ever written here, so opening this Uri fails.
		Uri gone = Uri.fromFile(new File(ADApplication.getAppContext().getCacheDir(), "gone.jpg"));

		ActivityController<SettingProfileActivity> controller = Robolectric.buildActivity(SettingProfileActivity.class).setup();
		SettingProfileActivity activity = controller.get();
		activity.buttonEditPressed(null);
		((TextView) activity.findViewById(R.id.textViewNameContext)).setText("Ann Lee");
		ImageView photo = (ImageView) activity.findViewById(R.id.imageViewPhoto);
		Drawable none = photo.getDrawable();
		// Uses the same request code as the successful pick below, so only the unreadable Uri
		// explains why the photo is unchanged.
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(gone));	// it can't be opened: nothing changes
		assertSame(none, photo.getDrawable());
		// back from the gallery, the typed name is still there
		controller.pause();
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(uri));
		controller.resume();
		assertEquals("Ann Lee", text(activity, R.id.textViewNameContext));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPhoto)).getDrawable()).getBitmap();
		// The shown bitmap is 447 wide, half of the 894-pixel source, and a sampled pixel keeps
		// the source colour.
		assertEquals(447, shown.getWidth());
		assertEquals(0xFF336699, shown.getPixel(100, 100));

		activity.buttonDonePressed(null);
		// The upload has reached the server once the user's photo is set; the reload then shows
		// the 447-wide image was also stored locally.
		waitUntil(() -> mUser.photo != null);
		ADSettings.getInstance().load();
		assertEquals(447, ADSettings.getInstance().getPhoto().getWidth());
	}

	@Test
	public void logoutWipesTheProfileAndTheLog() throws Exception {
		// This one server workout is pulled at sign-in, which gives the log one record to wipe.
		AppFixture.serverWorkout(mUser, "2014-03-01 08:00:00");
		Session session = signIn(mUser);
		SettingProfileActivity activity = openProfile();
		assertEquals("Ann", text(activity, R.id.textViewNameContext));
		assertEquals(1, PathUtil.getTrainingRecords().getRecords().size());

		// Logout must close the session, drop the server's login keys, empty the training records
		// and name, and switch the screen to offer login.
		activity.buttonLogoutPressed(null);
		waitUntil(() -> PathUtil.getTrainingRecords().getRecords().isEmpty());
		assertEquals(SessionState.CLOSED, session.getSessionState());
		assertTrue(mServer.loginKeys(mUser).isEmpty());
		assertEquals("", ADSettings.getInstance().getName());
		assertEquals("", text(activity, R.id.textViewNameContext));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
	}

	@Test
	public void theUnitsToggleSwapsTheCoversAndStoresTheUnit() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// In metric, the imperial cover is showing; after the toggle the covers swap, so the
		// visible cover marks the unit not in use.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.metric_cover).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.imperial_cover).getVisibility());

		settings.unitTriggered(null);
		assertFalse(PreferenceHelper.getInstance().isMetric());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.metric_cover).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.imperial_cover).getVisibility());
		settings.profileBtnPressed(null);
		// AppFixture.started gives the class of the activity that the settings screen started.
		assertEquals(SettingProfileActivity.class, AppFixture.started(settings));
	}
}
