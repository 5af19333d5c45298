/*
 * Uploads every workout not yet marked committed in a single insert request, then marks those
 * workouts committed. push does nothing when no login key is stored, otherwise runs the runnable
 * on a new thread. The runnable builds a JSON array from the local records and remembers each sent
 * start time. On a success response the records are reloaded, each workout whose start time is in
 * that list is flagged committed, and the records are saved.
 */
package com.zendavex.iworldphone.adapi;

import android.content.Context;
import android.database.SQLException;

import com.cynovia.cyapi.ADFunction;
import com.zendavex.iworldphone.R;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.TrainingRecords;
import com.zendavex.iworldphone.utils.Workout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWorkoutToIConsole {

	/**
	 * Created once, from the application context, under the class lock in sharedSession.
	 */
	private static PushWorkoutToIConsole SHARED_INSTANCE = null;
	Context mContext = null;

	public PushWorkoutToIConsole(Context context) {
		mContext = context;
	}

	public static PushWorkoutToIConsole sharedSession(Context context) {
		synchronized (PushWorkoutToIConsole.class) {
			if(SHARED_INSTANCE == null) {
				SHARED_INSTANCE = new PushWorkoutToIConsole(context.getApplicationContext());
			}
		}

		return SHARED_INSTANCE;
	}

	/**
	 * Only the login key is checked here; each call starts its own thread for the upload.
	 */
	public synchronized void push() {

		Session session = Session.sharedSession(mContext);		
		Preference pref = session.getPreference();
		
		String lk = pref.getLoginKey();
		if(lk == null || lk.length() == 0) {
			return;
		}

		Thread thread = new Thread(mPushRunnable);
		thread.start();
	}

	private Runnable mPushRunnable = new Runnable() {

		@Override
		public void run() {
			TrainingRecords training_records = PathUtil.getTrainingRecords();
			List<Workout> recoreds = training_records.getRecords();
			Session session = Session.sharedSession(mContext);		
			JSONArray data_array = new JSONArray();
			// Formatted start times are the key used afterwards to find which workouts were sent,
			// since the records are reloaded before marking.
			final List<String> sent_start_times = new ArrayList<String>();
			final SimpleDateFormat full_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			for(Workout workout : recoreds) {
				if(workout.isCommited() == false) {
					JSONObject sportdata = new JSONObject();
					try {
						sportdata.put("app", mContext.getString(R.string.app_name));
						sportdata.put("mType", workout.getMachineType());
						sportdata.put("startTime", full_sdf.format(workout.getStartTime()));
						// Numbers are sent as strings, decimals to one place, e.g. a distance of
						// 2.36 goes out as 2.4.
						sportdata.put("durationSecond", String.format("%d", workout.getDuration()));
						sportdata.put("distance", String.format("%.1f", workout.getDistance()));
						sportdata.put("calories", String.format("%.1f", workout.getCalories()));
						sportdata.put("avgSpeed", String.format("%.1f", workout.getAvgSpeed()));
						
						sportdata.put("ClientID", ADFunction.ByteToHexString(ADFunction.mClientID));
						sportdata.put("MeterID", ADFunction.ByteToHexString(ADFunction.mMeterID));
						sportdata.put("iApp", "7");
						
						data_array.put(sportdata);
						// Added only after every put succeeds, so a workout that failed to
						// serialize is not marked committed later.
						sent_start_times.add(sportdata.getString("startTime"));
					} catch (IllegalArgumentException e) {
					}catch (JSONException e) {
					}
				}
				
			}

			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("id", session.getUid());
			paramMap.put("loginKey", session.getSessionKey());
			paramMap.put("action", "rundata");
			paramMap.put("method", "insert");
			paramMap.put("params", data_array.toString());
			RequestParams params = new RequestParams(paramMap);
			// The request is posted even when the array is empty because every workout is already
			// committed.
			Session.sharedSession(mContext.getApplicationContext()).post("https://sync.example/api/svs", 
					params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject response) {	

							try {
								boolean success = response.getBoolean("success");									
								if(success) {

									TrainingRecords training_records = PathUtil.getTrainingRecords();
									List<Workout> recoreds = training_records.getRecords();
									for(Workout workout : recoreds) {
										// Any local workout with a sent start time is marked,
										// including one added between sending and the response.
										if(sent_start_times.contains(full_sdf.format(workout.getStartTime()))) {
											workout.setCommited(true);
										}
									}
									PathUtil.saveTrainingRecords(training_records);
								}						

							} catch (SQLException e) {
							}catch (JSONException e) {
							}
						}

						// A failure leaves the records untouched, so the same workouts are sent
						// again on the next push.
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {

						}
					});
		}
	};
}
