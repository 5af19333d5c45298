/*
 * Sends a server-side delete for a set of workouts and, on success, rebuilds the local log from
 * the server rather than editing it in place. delete copies the caller's collection into the
 * shared list and runs the runnable on the calling thread. The runnable turns each workout into an
 * app name plus start time entry and passes the batch to Session.deleteSportData. When the server
 * reports success, local training records are cleared, the pull date is reset to its earliest
 * value and a fresh pull is started.
 */
package com.zendavex.iworldphone.adapi;

import android.content.Context;

import com.zendavex.iworldphone.ADApplication;
import com.zendavex.iworldphone.R;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.Workout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteWorkout {

    /**
     * Lazily created by sharedSession under the class lock, always from the application context
     * rather than the context passed in.
     */
    private static DeleteWorkout SHARED_INSTANCE = null;
    /**
     * Replaced on every delete call, so one call's items overwrite the previous call's before the
     * runnable reads them.
     */
    private List<Workout> mDeleteItems = new ArrayList<>();
    private Session.ResponseCallback mCallback = null;
    Context mContext = null;

    public DeleteWorkout(Context context) {
        this.mContext = context;
    }

    public static DeleteWorkout sharedSession(Context context) {
        synchronized (DeleteWorkout.class) {
            if (SHARED_INSTANCE == null) {
                SHARED_INSTANCE = new DeleteWorkout(context.getApplicationContext());
            }
        }

        return SHARED_INSTANCE;
    }

    /**
     * Synchronized so two callers cannot interleave clearing and filling mDeleteItems; run() is
     * called directly, not on a new thread, so the request starts on the caller's thread.
     */
    public synchronized void delete(Collection<Workout> workouts, Session.ResponseCallback callback) {
        mCallback = callback;
        mDeleteItems.clear();
        mDeleteItems.addAll(workouts);

        mDeleteRunnable.run();
    }

    private Runnable mDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat full_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String appName = mContext.getString(R.string.app_name);

            // Captured before the request so the response reaches this call's callback even if a
            // later delete replaces mCallback.
            final Session.ResponseCallback callback = mCallback;
            JSONArray sportDatas = new JSONArray();
            for (Workout workout : mDeleteItems) {
                JSONObject sportData = new JSONObject();
                // A workout whose start time cannot be formatted is left out of the batch instead
                // of stopping the loop.
                try {

                    String date_string = full_sdf.format(workout.getStartTime());
                    sportData.put("app", appName);
                    sportData.put("startTime", date_string);
                    sportDatas.put(sportData);

                } catch (JSONException e) {

                } catch (Exception e) {

                }
            }
            // With nothing to send the server is not contacted; an empty selection gets a
            // synthetic response of success true with the message No items selected.
            if (sportDatas.length() == 0) {
                if (mCallback != null) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("success", true);
                        object.put("message", "No items selected.");
                    } catch (JSONException e) {
                    }
                    mCallback.call(Session.sharedSession(mContext), object);
                }
            } else {
                Session.sharedSession(mContext).deleteSportData(sportDatas, new Session.ResponseCallback() {
                    @Override
                    public void call(Session session, JSONObject response) {

                        if (response != null) {
                            try {
                                boolean success = response.getBoolean("success");
                                if (success) {
                                    PathUtil.clearTrainingRecords();
                                    Preference pref = new Preference(mContext);
                                    // This earliest date passes pull's ten-minute check at once,
                                    // makes the pull fetch every record, and lets an empty server
                                    // answer clear the log.
                                    pref.setPullDate("2013-01-01 00:00:00");

                                    PullWorkoutFromIConsole pull = new PullWorkoutFromIConsole(ADApplication.getAppContext());
                                    pull.pull();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Called whether or not the delete succeeded, and also when the response
                        // is null.
                        if (callback != null) {
                            callback.call(session, response);
                        }
                    }
                });

            }
        }
    };
}
