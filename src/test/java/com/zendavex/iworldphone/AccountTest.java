/*
 * Drives the account screens against the SyncServer that AppFixture.freshStart empties before each
 * test. It covers creating an account, signing in, asking for a password reset, and signing in
 * through the Google and Facebook device accounts. Some outcomes arrive later than the button
 * press, so those steps wait with waitUntil, which also idles the main looper; the others read
 * what the screen shows at once. Alerts and toasts are read through Robolectric's shadows, and
 * AppFixture.started tells which screen a finished one opened.
 */
package com.zendavex.iworldphone;

import static com.zendavex.iworldphone.AppFixture.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.adapi.SessionState;
import com.zendavex.iworldphone.host.SyncServer;
import com.zendavex.iworldphone.utils.ADSettings;
import com.zendavex.iworldphone.utils.PathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Kept so tests can seed users and read what the app stored on the server.
	 */
	private SyncServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppFixture.freshStart();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Remembers the alert shown before pressing and waits until a different one is the latest,
	 * since a reply can come after signUpBtnPressed returns; each case in this file ends in a new
	 * alert.
	 */
	private String signUp(ProfileCreateAccountActivity activity, String email, String pw, String confirm) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		fill(activity, R.id.editTextAccount, email);
		fill(activity, R.id.editTextPassword, pw);
		fill(activity, R.id.editTextConfirmPassword, confirm);
		activity.signUpBtnPressed(null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return latestAlert();
	}

	@Test
	public void createAccountRefusesEmptyFieldsDifferentPasswordsAndAUsedEmail() throws Exception {
		ProfileCreateAccountActivity activity = Robolectric.buildActivity(ProfileCreateAccountActivity.class).setup().get();
		assertEquals("Success to sign up.", signUp(activity, "ann@example.com", "pw1", "pw1"));
		// The server keeps the password exactly as entered.
		assertEquals("pw1", mServer.user("ann@example.com").password);
		// The success alert's neutral button leads to the login screen; idling runs the start that
		// the click posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ProfileLoginActivity.class, AppFixture.started(activity));

		assertEquals("This e-mail has been used.", signUp(activity, "ann@example.com", "pw2", "pw2"));
		assertEquals("Account and Password should not be empty.", signUp(activity, "bob@example.com", "pw", ""));
		assertEquals("Passwords are not match.", signUp(activity, "bob@example.com", "pw", "wp"));
		// Only the first sign-up added a user: the used e-mail, the empty confirmation and the
		// mismatch were all refused.
		assertEquals(1, mServer.users().size());
	}

	@Test
	public void signInFillsTheProfileAndPullsTheWorkouts() throws Exception {
		SyncServer.User user = mServer.addUser("ann@example.com", "secret");
		// Seeds a profile and one workout, so a successful sign-in has something to pull.
		user.profile.put("name", "Ann").put("weight", 61).put("height", 168).put("gender", 0).put("birth", "1990-05-04");
		AppFixture.serverWorkout(user, "2014-03-01 08:00:00");
		ProfileLoginActivity activity = Robolectric.buildActivity(ProfileLoginActivity.class).setup().get();

		fill(activity, R.id.editTextAccount, "ann@example.com");
		activity.signInBtnPressed(null);
		// With the password empty, the alert is there at once, with no wait.
		assertEquals("Account and Password should not be empty.", latestAlert());

		fill(activity, R.id.editTextPassword, "wrong");
		activity.signInBtnPressed(null);
		// A wrong password only shows a toast; the screen stays open.
		waitUntil(() -> "Wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());

		fill(activity, R.id.editTextPassword, "secret");
		activity.signInBtnPressed(null);
		// The wait covers three results of one sign-in: the screen closing, the profile name saved
		// in ADSettings, and the server workout appearing in the local records.
		waitUntil(() -> activity.isFinishing() && "Ann".equals(ADSettings.getInstance().getName())
				&& PathUtil.getTrainingRecords().getRecords().size() == 1);
		assertEquals(SettingProfileActivity.class, AppFixture.started(activity));
		// The app session now carries the server's id for this user.
		assertEquals(user.id, Session.sharedSession(activity).getUid());
	}

	@Test
	public void forgotPasswordSendsTheResetRequestEvenIfTheScreenIsLeftBeforeTheReply() throws Exception {
		mServer.addUser("ann@example.com", "secret");
		ActivityController<ProfileLoginActivity> controller = Robolectric.buildActivity(ProfileLoginActivity.class).setup();
		controller.get().forgotPasswordBtnPressed(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
		// The dialog's view is the e-mail field; the positive button sends the reset request.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the request goes out
		controller.pause();
		waitUntil(() -> "Reset link has been sent to your e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void googleAndFacebookSignInUseTheDeviceAccount() throws Exception {
		// One shared Session, checked again after each attempt.
		Session session = Session.sharedSession(ADApplication.getAppContext());
		ProfileLoginActivity google = Robolectric.buildActivity(ProfileLoginActivity.class).setup().get();
		google.googleLoginBtnPressed(null);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		google.facebookLoginBtnPressed(null);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// the HUD also goes on the Facebook session's close(): check that it failed to open
		assertEquals(com.facebook.SessionState.CLOSED_LOGIN_FAILED, com.facebook.Session.getActiveSession().getState());
		// Neither attempt without device accounts opened the app session or closed the screen.
		assertNotEquals(SessionState.OPENED, session.getSessionState());
		assertFalse(google.isFinishing());

		AccountManager accounts = AccountManager.get(ADApplication.getAppContext());
		// One account of each type is added; Google sign-in ends as the server user named after
		// the com.google account.
		shadowOf(accounts).addAccount(new Account("ann@gmail.example", "com.google"));
		shadowOf(accounts).addAccount(new Account("bob", "com.facebook.auth.login"));
		google.googleLoginBtnPressed(null);
		waitUntil(() -> google.isFinishing());
		assertEquals(mServer.user("ann@gmail.example").id, session.getUid());

		ProfileLoginActivity facebook = Robolectric.buildActivity(ProfileLoginActivity.class).setup().get();
		facebook.facebookLoginBtnPressed(null);
		waitUntil(() -> facebook.isFinishing());
		assertEquals(mServer.user("bob@facebook.example").id, session.getUid());
		assertEquals(SettingProfileActivity.class, AppFixture.started(facebook));
	}
}
