/*
 * Manages the app's login session with the remote service and keeps the signed-in user's data on
 * the device. Email/password, Facebook and Google logins all send their replies to
 * handleLoginResponse. On success it stores the id and login key in Preference, opens the session,
 * refreshes the profile at most every six hours, clears local training records and pulls workouts.
 * The profile refresh writes fields to the "ProfileData" shared preferences, broadcasts
 * PROFILE_UPDATE_COMPLETED, and then downloads the photo and broadcasts PHOTO_DOWNLOAD_COMPLETED.
 * Every request runs on one static AsyncHttpClient, and results reach callers through
 * ResponseCallback.
 */
package com.zendavex.iworldphone.adapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cynovia.cyapi.ADFunction;
import com.zendavex.iworldphone.utils.ADSettings;
import com.zendavex.iworldphone.utils.AgeUtil;
import com.zendavex.iworldphone.utils.PathUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one user's session state: uid, login key, SessionState and the time of the last profile
 * refresh; the server requests below read and change these fields.
 */
public class Session {
	/**
	 * Intent action broadcast after profile fields are committed to the "ProfileData" preferences.
	 */
	public static final String PROFILE_UPDATE_COMPLETED = "profile_update_completed";
	/**
	 * Intent action broadcast after the photo is written and its path is stored as "PhotoPath".
	 */
	public static final String PHOTO_DOWNLOAD_COMPLETED = "photo_download_completed";
	
	/**
	 * Base name of the local photo file; ".jpg" is appended when it is saved in the app directory.
	 */
	public static final String PHOTO_FILENAME = "photo_downloaded_from_irp_sv";

	public static final String BaseUrl = "https://fitness-sync.example/service/svs";

	/**
	 * Created on the first call to sharedSession and reused after that.
	 */
	private static Session SHARED_SESSION_INSTANCE = null;

	/**
	 * Static, so every Session instance sends its requests through this one client.
	 */
	private static AsyncHttpClient mAsynHttpClient = new AsyncHttpClient();

	/**
	 * Zero makes the six-hour check in tryUpdateUserProfile pass, so the next call sends a
	 * request; only a parsed profile in updateUserProfile sets it to the current time.
	 */
	private long LAST_UPDATE_TIME = 0; 			// miliseconds
	/**
	 * response is null when logout is called on a session that is not OPENED.
	 */
	public interface ResponseCallback {
		public void call(Session sender, JSONObject response);
	}

	private String mUid = "";
	private String mSessionKey = "";
	private JSONObject mLoginInfo = null;

	private Context mAppContext = null;
	
	private Preference mPreference = null;

	/**
	 * Anonymous handlers pass this as the sender, because inside them `this` means the handler,
	 * not the Session.
	 */
	private Session mSelf = this;
	private SessionState mSessionState = SessionState.CREATED;
	private ResponseCallback mStatusCallback = null;
	
	/**
	 * Reads uid and login key back from Preference, so a login saved earlier is present without a
	 * new server call.
	 */
	public Session (Context appContext) {
		mAppContext = appContext;
		mPreference = new Preference(appContext);
		
		mUid = mPreference.getUserId();
		mSessionKey = mPreference.getLoginKey();
	}

	/**
	 * Only the first caller's context is kept; contexts passed later are ignored once the instance
	 * exists.
	 */
	public static Session sharedSession(Context appContext) {
		synchronized (Session.class) {
			if (SHARED_SESSION_INSTANCE == null) {
				SHARED_SESSION_INSTANCE = new Session(appContext);
			}
		}
		return SHARED_SESSION_INSTANCE;
	}
	
	public Preference getPreference() {
		return mPreference;
	}
	
	public SessionState getSessionState() {
		return mSessionState;
	}

	public String getUid() {
		return mUid;
	}

	public String getSessionKey() {
		return mSessionKey;
	}
	
	/**
	 * Makes no server call. Non-null arguments are saved first. It returns true and marks the
	 * session OPENED when a saved uid and key exist, or returns true when email and password are
	 * both non-empty; empty strings count as missing.
	 */
	public boolean isReadyForlogin(String email, String pw) {
		boolean ret = false;
		
		if (email != null) {
			mPreference.setEmali(email);
		}
		if (pw != null) {
			mPreference.setPassword(pw);
		}

		// if uid and session key exists.
		if (mUid != null && mUid.length() > 0
				&& mSessionKey != null && mSessionKey.length() > 0) {
			mSessionState = SessionState.OPENED;
			ret = true;
		} else if (mPreference.getEmail() != null && mPreference.getEmail().length() > 0
				&& mPreference.getPassword() != null && mPreference.getPassword().length() > 0)
				{
			ret = true;
		}
		
		return ret;
	}

	/**
	 * A reply counts as a login only when "success" is true and "result" holds a non-empty id and
	 * loginKey. A missing key throws JSONException, which marks the login failed.
	 */
	private void handleLoginResponse (JSONObject res) {
		try {
			boolean b_success = res.getBoolean("success");
			if (b_success) {
				// Resetting to zero makes the tryUpdateUserProfile call below skip its six-hour
				// wait, because the current time minus zero is far more than 21,600,000 ms.
				LAST_UPDATE_TIME = 0;
				JSONObject result = res.getJSONObject("result");
				if (result != null) {
					mUid = result.getString("id");
					mSessionKey = result.getString("loginKey");
					mLoginInfo = result;
					if (mUid != null && mUid.length() > 0
							&& mSessionKey != null && mSessionKey.length() > 0) {
						// Save logged in data
						mPreference.setUserId(mUid);
						mPreference.setLoginKey(mSessionKey);
						
						// A missing "email" throws here and lands in the catch, after the id and
						// key were already saved to preferences.
						String email = result.getString("email");
						mPreference.setEmali(email);
						
						// Set before the profile request, which reads mUid and mSessionKey
						// assigned just above.
						mSessionState = SessionState.OPENED;
						tryUpdateUserProfile ();

						// Clear stored training records.
						PathUtil.clearTrainingRecords();
						
						// Pull workouts from the server.
						PullWorkoutFromIConsole irpsv = new PullWorkoutFromIConsole(mAppContext);
						irpsv.pull();

					}
					// Returns without changing state when id or key is empty, so the session stays
					// as it was instead of becoming CLOSED_LOGIN_FAILED.
					return;
				}
			} 
			mSessionState = SessionState.CLOSED_LOGIN_FAILED;
		} catch (JSONException e) {
			mSessionState = SessionState.CLOSED_LOGIN_FAILED;
		}
	}
	

	/**
	 * Skips the network when already OPENED or when a uid and a non-empty key exist, and answers
	 * the callback at once with a made-up success reply; otherwise it posts the saved email and
	 * password.
	 */
	public void trySilenceLogin(final ResponseCallback callback) {
		// try to login to the server.
		if (mSessionState == SessionState.OPENED
				|| (mUid != null && mSessionKey != null && mSessionKey.length() > 0) ) {
			JSONObject res = new JSONObject();
			try {
				res.put("success", true);
				res.put("message", "already logged.");
			} catch (JSONException e) {
			}
			callback.call(mSelf, res);
			return;
		}
		
		mStatusCallback = callback;
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("action", "login");
		paramMap.put("method", "login");
		paramMap.put("email", mPreference.getEmail());
		paramMap.put("pswd", mPreference.getPassword());
		// Client and meter ids come from static fields on ADFunction.
		paramMap.put("ClientID", String.valueOf(ADFunction.mClientID));
		paramMap.put("MeterID", String.valueOf(ADFunction.mMeterID));
		paramMap.put("iApp", "7");

		RequestParams params = new RequestParams(paramMap);

		mAsynHttpClient.post(BaseUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				// Session state is updated before the callback runs, so the callback sees the
				// outcome of the login.
				handleLoginResponse(response);
				if (callback != null) callback.call(mSelf, response);
			}
			
		    @Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				mSessionState = SessionState.CLOSED_LOGIN_FAILED;
				if (callback != null) callback.call(mSelf, errorResponse);

			}
			

		});
	}

	/**
	 * Posts the Facebook uid and token to a separate login endpoint; the reply is handled the same
	 * way as the email login.
	 */
	public void tryFacebookLogin(String uid, String token, final ResponseCallback callback) {
		// try to login to the server.
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);

		mAsynHttpClient.post("https://fitness-sync.example/service/login/fblogin", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				handleLoginResponse(response);
				if (callback != null) callback.call(mSelf, response);
			}
			
		    @Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				mSessionState = SessionState.CLOSED_LOGIN_FAILED;
				if (callback != null) callback.call(mSelf, errorResponse);
			}
		});
	}

	/**
	 * Same flow as tryFacebookLogin, with only a Google token.
	 */
	public void tryGoogleLogin(String token, final ResponseCallback callback) {
		// try to login to the server.
		RequestParams params = new RequestParams();
		params.put("token", token);

		mAsynHttpClient.post("https://fitness-sync.example/service/login/gologin", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				handleLoginResponse(response);
				if (callback != null) callback.call(mSelf, response);
			}
			
		    @Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				mSessionState = SessionState.CLOSED_LOGIN_FAILED;
				if (callback != null) callback.call(mSelf, errorResponse);
		    }
		});
	}
	
	/**
	 * When the session is not OPENED, the callback gets null at once and nothing is sent.
	 * Otherwise the request is sent and the local session is cleared straight away, so the state
	 * is CLOSED before any reply arrives.
	 */
	public void logout(final ResponseCallback callback) {
		// logout if it was already opened.
		if (mSessionState != SessionState.OPENED) {
			if (callback != null) callback.call(mSelf, null);
		} else {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("action", "user");
			paramMap.put("method", "logout");
			paramMap.put("id", mUid);
			paramMap.put("loginKey", mSessionKey);
	
			RequestParams params = new RequestParams(paramMap);
			mAsynHttpClient.post(BaseUrl, params, new JsonHttpResponseHandler() {
	
				@Override
				public void onSuccess(JSONObject response) {
					if (callback != null) callback.call(mSelf, response);
				}
				
			    @Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					mSessionState = SessionState.CLOSED;
					if (callback != null) callback.call(mSelf, errorResponse);
			    }
			});

			// close the session locally without waiting for the response.
			mPreference.setEmali("");
			mPreference.setPassword("");
			mPreference.setUserId("");
			mPreference.setLoginKey("");

			mSessionState = SessionState.CLOSED;
			mSessionKey = "";
			mUid = "";
		}
	}
	

	
	/**
	 * 1000*60*60*6 = 21,600,000 ms. A failed request leaves LAST_UPDATE_TIME unchanged, so the
	 * next call tries again.
	 */
	public void tryUpdateUserProfile () {
		// run only once in 6 hours
		final long  UPDATE_INTERVAL = 1000 * 60 * 60 * 6; 
		if (System.currentTimeMillis() - LAST_UPDATE_TIME < UPDATE_INTERVAL) {
			return;
		}
		JSONObject kind = new JSONObject ();
		try {
			kind.put("kind", "one");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("action", "user");
		paramMap.put("method", "select");
		paramMap.put("id", mUid);
		paramMap.put("loginKey", mSessionKey);		
		paramMap.put("params", kind.toString());

		RequestParams params = new RequestParams(paramMap);

		mAsynHttpClient.post(BaseUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					boolean success = response.getBoolean("success");
					// A rejected profile request logs the user out locally; logout(null) does this
					// only while the session is OPENED.
					if (!success) {
						logout(null);
					} else {
						// Only the first element is used as this user's profile.
						JSONArray elements = response.getJSONObject("result").getJSONArray("elements");
						if (elements != null && elements.length() > 0) {
							updateUserProfile((JSONObject) elements.get(0));
						}
						
					}
				} catch (JSONException e) {}
			}
			
		    @Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
			}
			
		});
	}
	
	/**
	 * Applies a profile object in this order: ADSettings, the refresh time, the preference fields,
	 * the broadcast, then the photo download.
	 */
	private void updateUserProfile(JSONObject obj) {
		
		ADSettings.getInstance().replaceWithElement(obj, new Date());
		
		LAST_UPDATE_TIME = System.currentTimeMillis();
		
		SharedPreferences settings = mAppContext.getSharedPreferences("ProfileData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			if (obj.has("name")) {
				editor.putString("Name", obj.getString("name"));
			}
			
			if (obj.has("weight")) {
				editor.putString("Weight", obj.getString("weight"));
			}
			
			if (obj.has("height")) {
				editor.putString("Height", obj.getString("height"));
			}
			
			if (obj.has("birth")) {
				// Splits "year-month-day"; for "1980-05-17" it stores "1980", "05" and "17", and
				// Age comes from AgeUtil.GetAge(1980, 5, 17). Age is written only when all three
				// parts exist.
				String token[] = obj.getString("birth").split("-");
				if (token.length > 0) {
					editor.putString("BirthdayYear", token[0]);
				}
				if (token.length > 1) {
					editor.putString("BirthdayMonth", token[1]);
				}
				if (token.length > 2) {
					editor.putString("BirthdayDay", token[2]);
					editor.putString("Age", 
						String.valueOf(AgeUtil.GetAge(Integer.parseInt(token[0]),
										Integer.parseInt(token[1]),
										Integer.parseInt(token[2]))));
				}
			}

			if (obj.has("gender")) {
				// Only "1" maps to Male; any other value, such as "0" or "2", is stored as Female.
				if (obj.getString("gender").equals("1")) {
					editor.putString("Gender", "Male");
				} else {
					editor.putString("Gender", "Female");
				}
			}

		} catch (Exception e) {}
		
		// Fields written before an exception in the try block are still committed, and the commit
		// finishes before the broadcast so receivers read the new values.
		editor.commit();
		Intent bc = new Intent(PROFILE_UPDATE_COMPLETED);
		mAppContext.sendBroadcast(bc);
		
		// download photo
		if (obj.has("photo")) {
			String url = null;
			try {
				url = obj.getString("photo");
			} catch (Exception e) {

			}
			// Only responses whose content type is in this list reach onSuccess.
			String[] allowedContentTypes = new String[] { "image/png", "image/jpeg", "image/jpeg;charset=UTF-8" };
			mAsynHttpClient.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			
				@Override
				public void onSuccess(byte[] fileData) {
					File dir_path = PathUtil.getAppDirPath();
					// A fixed file name, so each download replaces the previous photo.
					File path = new File(dir_path, PHOTO_FILENAME + ".jpg");
					OutputStream out;
					try {
						out = new FileOutputStream(path);
						out.write(fileData);
						out.close();
					} catch (Exception e) {}
					
					// Update settings
					SharedPreferences settings = mAppContext.getSharedPreferences("ProfileData", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("PhotoPath", path.getAbsolutePath());
					editor.commit();

					// send notification
					Intent bc = new Intent(PHOTO_DOWNLOAD_COMPLETED);
					mAppContext.sendBroadcast(bc);
				}
			});
		}
	}

	/**
	 * Does nothing, and never calls the callback, unless the session is OPENED. A null object is
	 * sent as "{}". A photo file that cannot be opened is left out and the rest of the update is
	 * still sent.
	 */
	public void updateUserData(JSONObject object, File photodata, final ResponseCallback callback) {
		if (mSessionState == SessionState.OPENED) {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("id", mUid);
			paramMap.put("loginKey", mSessionKey);		
			paramMap.put("action", "user");
			paramMap.put("method", "update");
			if (object != null) {
				paramMap.put("params", object.toString());
			} else {
				paramMap.put("params", "{}");
			}
			RequestParams params = new RequestParams(paramMap);

			if (photodata != null) {
				try {
					params.put("photo", photodata);
				} catch (FileNotFoundException e) {}
			}
			mAsynHttpClient.post(BaseUrl, params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject response) {
					if (callback != null) callback.call(mSelf, response);
				}
				
			    @Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					if (callback != null) callback.call(mSelf, errorResponse);
				}
			});
		}

	}

	/**
	 * Sends the same "select" request as tryUpdateUserProfile, without checking session state; the
	 * reply goes through NormalHttpResponseHandler so an expired key is caught.
	 */
	public void getUserData(final ResponseCallback callback) {
		RequestParams params = new RequestParams();

		params.put("id", mUid);
		params.put("loginKey", mSessionKey);
		params.put("action", "user");
		params.put("method", "select");

		JSONObject object = new JSONObject ();
		try {
			object.put("kind", "one");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("params", object.toString());

		mAsynHttpClient.post(BaseUrl, params, new NormalHttpResponseHandler(callback));
	}
	
	/**
	 * Reports every reply to the callback. A "loginkey expired" message first clears the saved
	 * credentials and closes the session.
	 */
	private class NormalHttpResponseHandler extends JsonHttpResponseHandler {
		
		private ResponseCallback mResponseCallback = null;
		
		public NormalHttpResponseHandler(ResponseCallback callback) {
			mResponseCallback = callback;
		}
		
		@Override
		public void onSuccess(JSONObject res) {
			if (res != null) {
				try {
					// an expired login key closes the session
					String message = res.getString("message");
					if (message != null && message.equalsIgnoreCase("loginkey expired")) {
						mPreference.setEmali("");
						mPreference.setPassword("");
						mPreference.setUserId("");
						mPreference.setLoginKey("");
						mSessionState = SessionState.CLOSED;
						mSessionKey = "";
						mUid = "";
						mSessionState = SessionState.CLOSED;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (mResponseCallback != null) {
				mResponseCallback.call(mSelf, res);
			}
			
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			if (mResponseCallback != null) {
				mResponseCallback.call(mSelf, errorResponse);
			}
		}
	}

	/**
	 * sportDatas must be non-null, because its JSON text is sent as "params".
	 */
	public void deleteSportData(final JSONArray sportDatas, final ResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.put("id", mUid);
		params.put("loginKey", mSessionKey);
		params.put("action", "rundata");
		params.put("method", "delete");
		params.put("params", sportDatas.toString());

		mAsynHttpClient.post(BaseUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				if (callback != null) callback.call(mSelf, response);
			}
			
		    @Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				if (callback != null) callback.call(mSelf, errorResponse);
			}
		});
	}
	

	/**
	 * Sends any request through the shared client; the JsonHttpResponseHandler overload below is
	 * picked for JSON handlers.
	 */
	public void post(String url, RequestParams param, AsyncHttpResponseHandler handler) {
		mAsynHttpClient.post(url, param, handler);
	}

	public void post(String url, RequestParams param, JsonHttpResponseHandler handler) {
		mAsynHttpClient.post(url, param, handler);
	}

}
