/*
 * Downloads workouts from the server into the local training records, page by page, starting from
 * the last successful pull time. pull launches a background thread only when more than ten minutes
 * have passed since the stored pull date and no pull is marked running, or that mark is over ten
 * minutes old. The runnable posts a select request; its handler merges unseen workouts by start
 * time, saves the records, then either chains the next page or resets the page, advances the pull
 * date and broadcasts completion. mNowPage and the static mImAlreadWorking carry state across
 * these steps.
 */
package com.zendavex.iworldphone.adapi;

import android.content.Context;
import android.content.Intent;

import com.zendavex.iworldphone.ADApplication;
import com.zendavex.iworldphone.R;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.TrainingRecords;
import com.zendavex.iworldphone.utils.Workout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullWorkoutFromIConsole {

	/**
	 * Start time of the running pull, shared by all instances; null means none is running. Cleared
	 * on completion and on failure.
	 */
	public static Date mImAlreadWorking = null;
	/**
	 * Action of the broadcast sent when a run finishes, successful or not.
	 */
	public static final String PullWorkoutCompletedNotification = "__Pull_Workout_Completed_Notification__";

	Context mContext = null;
	/**
	 * Zero-based page index, incremented for each chained page and reset to 0 when the run ends.
	 */
	int mNowPage = 0;

	public PullWorkoutFromIConsole(Context context) {
		mContext = context;
	}

	/**
	 * The lock covers this instance only; separate instances coordinate through the static
	 * mImAlreadWorking.
	 */
	public synchronized void pull() {

		if(ADApplication.isNetworkAvailable()){
			SimpleDateFormat full_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Session session = Session.sharedSession(mContext);
			Preference pref = session.getPreference();

			Date date = null;
			// An unparseable date leaves date null, so pull_time is 0 and the ten-minute check
			// passes.
			try {
				date = full_sdf.parse(pref.getPullDate());
			} catch (ParseException e) {
			}

			long pull_time = 0;
			if(date != null) {
				pull_time = date.getTime();
			}
			long curr_time = System.currentTimeMillis();
			long ten_minutes = 1000 * 60 * 10;
			// E.g. a pull date of 12:00 blocks pulls until the gap exceeds 600000 ms, just after
			// 12:10.
			if(curr_time - pull_time > ten_minutes) {
				boolean b_should_send_another_slave = false;
				if(mImAlreadWorking == null) {
					b_should_send_another_slave = true;
				} else {
					Calendar working = Calendar.getInstance();
					working.setTime(mImAlreadWorking);
					
					// Checking it again after 10 minutes. If pulling has been done, this flag will be set to null.
					long current_time_millis = System.currentTimeMillis();
					long working_time_millis = working.getTimeInMillis();
					if(current_time_millis - working_time_millis > ten_minutes) {
						b_should_send_another_slave = true;
					}
				}

				if(b_should_send_another_slave) {
					// Set before the thread starts so a second pull() call sees the run as in
					// progress.
					mImAlreadWorking = new Date();				
					Thread thread = new Thread(mPullRunnable);
					thread.start();
				}
			}
		}

	}

	private Runnable mPullRunnable = new Runnable() {
		@Override
		public void run() {
			Session session = Session.sharedSession(mContext);		
			Preference pref = session.getPreference();
			JSONObject conditions = new JSONObject();
			try {
				// createTime_s asks for records from the last pull date on; pageSize 200 must
				// match the full-page check in the handler.
				conditions.put("kind", "condition");
				conditions.put("app", mContext.getString(R.string.app_name));
				conditions.put("nowPage", mNowPage);
				conditions.put("pageSize", 200);
				conditions.put("createTime_s", pref.getPullDate());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("id", session.getUid());
			paramMap.put("loginKey", session.getSessionKey());
			paramMap.put("action", "rundata");
			paramMap.put("method", "select");
			paramMap.put("params", conditions.toString());
			RequestParams params = new RequestParams(paramMap);
			Session.sharedSession(mContext.getApplicationContext()).post("https://sync.example/api/svs", 
					params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {	
						SimpleDateFormat full_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						boolean b_success = false;
						boolean b_next_page = false;

						try {
							String msg = response.getString("message");
							if(msg != null && "db no data".equals(msg)) {
								if(mNowPage > 0) {
									// The page before was the last one.
									b_success = true;
								} else if("2013-01-01 00:00:00".equals(Session.sharedSession(mContext).getPreference().getPullDate())) {
									// Nothing at all on the server: empty the log too.
									PathUtil.clearTrainingRecords();
								}
							}

							// If success is missing, getBoolean throws and the merge is skipped,
							// while the finally block still runs with b_success as set above.
							boolean success = response.getBoolean("success");
							if(success) {
								JSONObject result = response.getJSONObject("result");								
								JSONArray elements = result.getJSONArray("elements");
								TrainingRecords training_records = PathUtil.getTrainingRecords();
								for(int i = 0; i < elements.length(); i++) {
									String lk = Session.sharedSession(mContext).getPreference().getLoginKey();
									// Without a login key the loop stops at the first element, yet
									// the records are still saved and the run counts as
									// successful.
									if(lk != null && lk.length() != 0){
										JSONObject obj = (JSONObject)elements.get(i);
										String raw_machine_type = obj.getString("mType");
										String raw_distance = obj.getString("distance");
										String raw_start_time = obj.getString("startTime");
										String raw_avg_speed = obj.getString("avgSpeed");
										String raw_druationSecond = obj.getString("durationSecond");
										String raw_calories = obj.getString("calories");

										int seconds = 0;
										double avg_speed = 0.0;
										double calories = 0.0;
										double distance = 0.0;
										// Parsing stops at the first bad number, so e.g. a bad
										// duration leaves speed, calories and distance at 0 as
										// well.
										try {
											seconds = Integer.parseInt(raw_druationSecond);
											avg_speed = Double.parseDouble(raw_avg_speed);
											calories = Double.parseDouble(raw_calories);
											distance = Double.parseDouble(raw_distance);
										} catch (NumberFormatException e) {

										}

										Date start_date = null;
										try {
											start_date = full_sdf.parse(raw_start_time);
										} catch (ParseException e) {
											// An unparseable start time is replaced by the current
											// time.
											start_date = new Date();
										}
										Date end_date = DateUtils.addSeconds(start_date, seconds);								
										Workout workout = new Workout(start_date, end_date, seconds, calories, distance, avg_speed, true);
										workout.setMachineType(raw_machine_type);
										// A workout pushed from here comes back in the next pull: keep one copy.
										String start_string = full_sdf.format(start_date);
										boolean b_known = false;
										for(Workout known : training_records.getRecords()) {
											// Matching is by start time to the second only, so two
											// records starting in the same second count as one.
											b_known = b_known || full_sdf.format(known.getStartTime()).equals(start_string);
										}
										if(!b_known) {
											training_records.addWorkout(workout);
										}
									}
									 else{
										  break;
									}
								}

								PathUtil.saveTrainingRecords(training_records);
								b_success = true;
								// A full page may have more behind it: the pull date moves only after the last page.
								b_next_page = elements.length() == 200;
							}						

						} catch (JSONException e) {
						}catch (Exception e) {
						}finally {

							// Chaining returns before the pull date, broadcast and running flag
							// are touched, so those happen once, after the last page.
							if(b_next_page) {
								mNowPage++;
								new Thread(mPullRunnable).start();
								return;
							}
							mNowPage = 0;
							if(b_success) {
								Preference pref = new Preference(mContext);
								// The new pull date is the time the run ended, not the newest
								// record's time.
								pref.setPullDate(full_sdf.format(new Date()));
							}

							Intent bc = new Intent(PullWorkoutCompletedNotification);
							mContext.sendBroadcast(bc);
							mImAlreadWorking = null;
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						// On failure the pull date is kept and no broadcast is sent, so the next
						// pull retries from the same time.
						mNowPage = 0;
						mImAlreadWorking = null;
					}
				});
		}	
	};

}
