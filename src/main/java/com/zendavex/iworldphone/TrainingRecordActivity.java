/*
 * Lists stored training workouts, newest first, and lets the user pick some and delete them. Each
 * load goes through startLoadingWorkouts: after a 500 ms delay a RunningAsyncTask clears the
 * parallel lists, reads the records from PathUtil, and refills the lists on the UI thread.
 * MyAdapter draws the rows from those lists. The field mLoadingDataTask allows only one pending or
 * running load: it is set when a load is queued and cleared when it finishes or on pause. A
 * broadcast that announces a finished workout pull starts a new load while the activity is
 * resumed, and in delete mode mSelectedItems holds the chosen Workout objects.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendavex.iworldphone.adapi.DeleteWorkout;
import com.zendavex.iworldphone.adapi.Session;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.TrainingRecords;
import com.zendavex.iworldphone.utils.Workout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TrainingRecordActivity extends Activity {
	
	TextView mTitleTextView;
	
	private ListView mListView;
	
	/**
	 * Holds the records from the last load in file order, so index i here matches index i in every
	 * list below; the adapter uses it to find the Workout behind a row.
	 */
	List<Workout> mWorkouts = null;
	
	/**
	 * These lists are parallel and are filled together, one entry per workout. getCount uses the
	 * size of the first one, so all of them must stay the same length.
	 */
	ArrayList<String> mMachineTypeArrayList = new ArrayList<String>();
	ArrayList<String> mDateArrayList = new ArrayList<String>();
	ArrayList<String> mStartTimeArrayList = new ArrayList<String>();
	ArrayList<String> mEndTimeArrayList = new ArrayList<String>();
	ArrayList<String> mTimeMinuteArrayList = new ArrayList<String>();
	ArrayList<String> mTimeSecondArrayList = new ArrayList<String>();
	ArrayList<Float> mDistanceArrayList = new ArrayList<Float>();
	ArrayList<Integer> mCaloriesArrayList = new ArrayList<Integer>();
	
	ArrayList<Float> mAvgSpeedArrayList = new ArrayList<Float>();
	
	
	/**
	 * Rows are matched to entries here by Workout.equals, through contains and remove. The list is
	 * cleared each time delete mode is entered, not when a delete finishes.
	 */
	public List<Workout> mSelectedItems = new ArrayList<Workout>(); 
	public boolean mIsDeleteMode = false;
	
	private Button mDeleteButton = null;
	private Button mDeleteConfirmButton = null;
	private Button mCancelDeletionButton = null;
	private Button mSelectAllButton = null;
	
	MyAdapter mMyAdapter = null;
	/**
	 * Non-null from the moment a load is queued until it finishes or is cancelled. While it is
	 * set, startLoadingWorkouts starts no other load.
	 */
	AsyncTask<Void, String, Void> mLoadingDataTask = null;
	
	ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_training_record);
		
		mListView = (ListView)findViewById(R.id.listView1);
		
		mDeleteButton = (Button)findViewById(R.id.activities_btn_delete);
		mDeleteConfirmButton = (Button)findViewById(R.id.activities_btn_delete_confirm);
		mCancelDeletionButton = (Button)findViewById(R.id.activities_btn_cancel_deletion);
		mSelectAllButton = (Button)findViewById(R.id.activities_btn_select_all);
		
		mMyAdapter = new MyAdapter(this);
		
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be dismissed by the user; only a finished load or delete callback
		// closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading...");
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("__Pull_Workout_Completed_Notification__");
		// Registered here and unregistered in onPause, so a finished pull reloads the list only
		// while the activity is in the foreground.
		registerReceiver(mReceiver, filter);
		
		
		startLoadingWorkouts();
	}
	
	protected void startLoadingWorkouts() {
		
		synchronized (getClass()) {
			// If a load is already queued or running, the call does nothing, so repeated resumes
			// or broadcasts do not stack loads.
			if (mLoadingDataTask == null) {
				
				mLoadingDataTask = new RunningAsyncTask();
				
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// One run only: the timer's thread ends after it.
						timer.cancel();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// onPause may null the field during the 500 ms wait; in that case
								// the check skips execute and the load is dropped.
								if (mLoadingDataTask != null) {
									mLoadingDataTask.execute();
								}
							}
						});
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mReceiver);
		
		synchronized (getClass()) {
			if (mLoadingDataTask != null) {
				// cancel(true) may interrupt the background thread; nulling the field lets the
				// next onResume queue a fresh load.
				mLoadingDataTask.cancel(true);
				mLoadingDataTask = null;
			}
		}
	}
	
	public void backButtonPressed(View view)  
    {  
        onBackPressed();  
    } 
	
	public void deleteButtonPressed(View view) {
		
		mDeleteButton.setVisibility(View.INVISIBLE);
		mDeleteConfirmButton.setVisibility(View.VISIBLE);
		mCancelDeletionButton.setVisibility(View.VISIBLE);
		mSelectAllButton.setVisibility(View.VISIBLE);
		
		// A selection from an earlier delete mode never carries over.
		mSelectedItems.clear();
		
		mIsDeleteMode = true; 
		
		
		// Redrawing makes getView show the toggle buttons, which only appear while mIsDeleteMode
		// is true.
		mMyAdapter.notifyDataSetChanged();
	}
	
	public void deleteConfirmButtonPressed(View view) {
		// With nothing selected the tap does nothing, and the screen stays in delete mode.
		if (mSelectedItems.size() != 0) {
			mProgressDialog.show();
			
			// The dialog stays open until the response callback runs. The same list object is
			// passed, so it should not change while the request is in flight.
			DeleteWorkout.sharedSession(this).delete(mSelectedItems, new Session.ResponseCallback() {
				
				@Override
				public void call(Session session, JSONObject response) {
					
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							mDeleteButton.setVisibility(View.VISIBLE);
							mDeleteConfirmButton.setVisibility(View.INVISIBLE);
							mCancelDeletionButton.setVisibility(View.INVISIBLE);
							mSelectAllButton.setVisibility(View.INVISIBLE);
							
							mIsDeleteMode = false; 
							
							// The dialog closes and the rows are redrawn; after a delete, the
							// pull that follows reloads them.
							mProgressDialog.dismiss();
							mMyAdapter.notifyDataSetChanged();
						}
					});
					
				}
			});
		}
	}
	
	public void cancelDeletionButtonPressed(View view) {
		
		// mSelectedItems is kept, but the next deleteButtonPressed clears it.
		mDeleteButton.setVisibility(View.VISIBLE);
		mDeleteConfirmButton.setVisibility(View.INVISIBLE);
		mCancelDeletionButton.setVisibility(View.INVISIBLE);
		mSelectAllButton.setVisibility(View.INVISIBLE);
		
		mIsDeleteMode = false; 
		
		
		mMyAdapter.notifyDataSetChanged();
	}
	
	public void selectAllButtonPressed(View view) {
		
		mSelectedItems.clear();
		// Everything is selected only when at least one row has been loaded. The list gets
		// references to the loaded Workout objects, so contains matches every row.
		if (mStartTimeArrayList.size() > 0 && mWorkouts != null) {
			mSelectedItems.addAll(mWorkouts);
		}
		
		
		mMyAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Reads the activity's parallel lists by index. It exposes no item objects or ids: getItem
	 * returns null and getItemId returns 0.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public MyAdapter(Context c) {
			mLayoutInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mMachineTypeArrayList.size();
		}

		public Object getItem(int arg0) {

				return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}
		
		

		/**
		 * With three records, position 0 maps to i = 2, so the last record in the file is drawn
		 * first.
		 */
		public View getView(int position, View view, ViewGroup parentView) {
			// Rows are shown in reverse order, last record first
			int i = mMachineTypeArrayList.size() - position - 1;
			ViewHolder holder;
			
			// Inflation, font loading and unit labels run only for a new row. A recycled row keeps
			// them and only gets new values below.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.layout_activities_list_row, null);

				holder = new ViewHolder();
				holder.mTitleTextView = (TextView) view.findViewById(R.id.textViewHistoryDescrption);
				holder.mTimeTitleTextView = (TextView) view.findViewById(R.id.textViewTimeLabel);
				holder.mDistanceTitleTextView = (TextView) view.findViewById(R.id.textViewDistanceLabel);
				holder.mCaloriesTitleTextView = (TextView) view.findViewById(R.id.textViewCaloriesLabel);
				holder.mAvgSpeedTitleTextView = (TextView) view.findViewById(R.id.textViewAvgSpeedLabel);
				holder.mClimbTitleTextView = (TextView) view.findViewById(R.id.textViewClimbLabel);
				holder.mAvgPaceTitleTextView = (TextView) view.findViewById(R.id.textViewAvgPaceLabel);
				holder.mTimeTextView = (TextView) view.findViewById(R.id.textViewTime);
				holder.mDistanceTextView = (TextView) view.findViewById(R.id.textViewDistance);
				holder.mCaloriesTextView = (TextView) view.findViewById(R.id.textViewCalories);
				holder.mAvgSpeedTextView = (TextView) view.findViewById(R.id.textViewAvgSpeed);
				holder.mClimbTextView = (TextView) view.findViewById(R.id.textViewClimb);
				holder.mAvgPaceTextView = (TextView) view.findViewById(R.id.textViewAvgPace);
				holder.mTimeUnitTextView = (TextView) view.findViewById(R.id.textViewTimeUnit);
				holder.mDistanceUnitTextView = (TextView) view.findViewById(R.id.textViewDistanceUnit);
				holder.mCaloriesUnitTextView = (TextView) view.findViewById(R.id.textViewCaloriesUnit);
				holder.mAvgSpeedUnitTextView = (TextView) view.findViewById(R.id.textViewAvgSpeedUnit);
				holder.mToggleButtonSelect = (ToggleButton)view.findViewById(R.id.toggleButtonSelect);
				
				holder.mTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Letter Gothic Std Bold.ttf"));
				holder.mTimeTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mDistanceTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mCaloriesTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mAvgSpeedTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mClimbTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mAvgPaceTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mTimeUnitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mDistanceUnitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mCaloriesUnitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mAvgSpeedUnitTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mTimeTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mDistanceTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mCaloriesTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				holder.mAvgSpeedTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf"));
				
				// Unit labels change only for imperial. Metric rows keep whatever text the layout
				// sets.
				if (!PreferenceHelper.getInstance().isMetric()) {
					holder.mDistanceUnitTextView.setText("mi");
					holder.mAvgSpeedUnitTextView.setText("mph");
				}

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The machine type entry is an empty string for every record, so the title is a space
			// and then the date, for example " 2024/01/05 08:00-08:30" in the format set in
			// doInBackground.
			holder.mTitleTextView.setText(mMachineTypeArrayList.get(i) + " " + mDateArrayList.get(i) + " "
					+ mStartTimeArrayList.get(i) + "-" + mEndTimeArrayList.get(i));
			
			// Example: minutes "2" and seconds "05" produce "2:05".
			SpannableString spannable= new SpannableString(mTimeMinuteArrayList.get(i) + ":" + mTimeSecondArrayList.get(i));
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.mTimeTextView.setText(spannable);
			
			spannable= new SpannableString(String.valueOf(mCaloriesArrayList.get(i)));
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.mCaloriesTextView.setText(spannable);
					
					
			if (!PreferenceHelper.getInstance().isMetric()) {
				// km to miles, rounded to one decimal
				float distance = mDistanceArrayList.get(i) * 0.6213712f;
				// Rounds to one decimal: 5.0 km becomes 3.106856 mi, times 10 is 31.06856, which
				// rounds to 31, giving 3.1.
				float distance_2fra = Math.round((distance * 10.0f)) / 10.0f;
				
				float avgSpeed = mAvgSpeedArrayList.get(i) * 0.6213712f;
				float avgSpeed_2fra = Math.round((avgSpeed * 10.0f)) / 10.0f;
				
				spannable= new SpannableString(String.valueOf(distance_2fra));
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mDistanceTextView.setText(spannable);
				
				spannable= new SpannableString(String.valueOf(avgSpeed_2fra));
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mAvgSpeedTextView.setText(spannable);
				
			} else {
				// Metric values are only rounded, for example 5.26 times 10 is 52.6, which rounds
				// to 53, giving 5.3.
				float distance_2fra = Math.round((mDistanceArrayList.get(i) * 10.0f)) / 10.0f;
				float avgSpeed_2fra = Math.round((mAvgSpeedArrayList.get(i) * 10.0f)) / 10.0f;
				
				spannable= new SpannableString(String.valueOf(distance_2fra));
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mDistanceTextView.setText(spannable);
				
				spannable= new SpannableString(String.valueOf(avgSpeed_2fra));
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.mAvgSpeedTextView.setText(spannable);
			}
			
			if (mIsDeleteMode) {
				// i is the reversed index, so this is the same workout whose values fill the row.
				Workout workout = mWorkouts.get(i);
				// The listener is removed before setChecked. Otherwise restoring a recycled row's
				// state would fire it and add or remove the workout by mistake.
				holder.mToggleButtonSelect.setOnCheckedChangeListener(null);
				if (contains(workout)) {
					holder.mToggleButtonSelect.setChecked(true);
				} else {
					holder.mToggleButtonSelect.setChecked(false);
				}
				holder.mToggleButtonSelect.setOnCheckedChangeListener(toggleButtonChangeListener);
				// The tag tells the shared listener which workout this button now stands for.
				holder.mToggleButtonSelect.setTag(workout);
				holder.mToggleButtonSelect.setVisibility(View.VISIBLE);
			} else {
				holder.mToggleButtonSelect.setVisibility(View.INVISIBLE);
			}
			
			// Climb and pace are cleared on every bind, so a recycled row never shows old text
			// there.
			holder.mAvgPaceTextView.setText("");
			holder.mClimbTextView.setText("");
			
			return view;
		}
		
		class ViewHolder {
			TextView mTitleTextView;
			TextView mTimeTitleTextView;
			TextView mDistanceTitleTextView;
			TextView mCaloriesTitleTextView;
			TextView mAvgSpeedTitleTextView;
			TextView mClimbTitleTextView;
			TextView mAvgPaceTitleTextView;
			TextView mTimeTextView;
			TextView mDistanceTextView;
			TextView mCaloriesTextView;
			TextView mAvgSpeedTextView;
			TextView mClimbTextView;
			TextView mAvgPaceTextView;
			TextView mTimeUnitTextView;
			TextView mDistanceUnitTextView;
			TextView mCaloriesUnitTextView;
			TextView mAvgSpeedUnitTextView;
			public ToggleButton mToggleButtonSelect;
		}
	}
	
	/**
	 * One listener serves every row. It ignores isChecked and flips membership in mSelectedItems,
	 * which works because getView sets the checked state to match the selection before attaching
	 * it.
	 */
	final OnCheckedChangeListener toggleButtonChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			Workout tag = (Workout)buttonView.getTag();
		    if (contains(tag)) {
		    	remove(tag);
		    } else {
		        mSelectedItems.add(tag);
		    }
		}
	};
	
	/**
	 * Removes only the first entry equal to the value, found with equals through indexOf. A
	 * missing value leaves the list unchanged.
	 */
	private void remove(Workout compareValue) {
		int index = mSelectedItems.indexOf(compareValue);
		if (index >=0) {
			mSelectedItems.remove(index);
		}
	}
	
	private boolean contains(Workout compareValue) {
		return mSelectedItems.contains(compareValue);
	}
	
	class RunningAsyncTask extends AsyncTask<Void, String, Void> {
		
		@Override
		protected void onPostExecute(Void result) {
			mMyAdapter.notifyDataSetChanged();
			mProgressDialog.dismiss();

			synchronized (getClass()) {
				if (mLoadingDataTask != null) {
					mLoadingDataTask = null;
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The lists are cleared on the UI thread before the background step, so the adapter
			// never reads half-old data while a row is drawn.
			mProgressDialog.show();
			
			mMachineTypeArrayList.clear();
			mDateArrayList.clear();
			
			mStartTimeArrayList.clear();
			mEndTimeArrayList.clear();
			
			mTimeMinuteArrayList.clear();
			mTimeSecondArrayList.clear();
			
			mDistanceArrayList.clear();
			mCaloriesArrayList.clear();
			
			mAvgSpeedArrayList.clear();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// onProgressUpdate already runs on the UI thread; posting again only delays the redraw
			// to a later message.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mMyAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The adapter is set again on each load, which also refreshes the list view's
					// rows.
					mListView.setAdapter(mMyAdapter);
				}
			});
			
			final SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy/MM/dd");
			final SimpleDateFormat time_sdf = new SimpleDateFormat("HH:mm");
			
			// This file read runs on the background thread. Only its result is handed to the UI
			// thread.
			TrainingRecords training_records = PathUtil.getTrainingRecords();
			
			final List<Workout> records = training_records.getRecords();
			
			// The adapter reads the lists on the UI thread, so they are filled there too, before
			// onPostExecute runs.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// mWorkouts is replaced before the lists are filled, so positions in both stay
					// aligned for the whole run.
					mWorkouts = records;
					
					for (Workout workout : records) {
						
						mMachineTypeArrayList.add("");
						mDateArrayList.add(date_sdf.format(workout.getStartTime()));
						
						mStartTimeArrayList.add(time_sdf.format(workout.getStartTime()));
						mEndTimeArrayList.add(time_sdf.format(workout.getEndTime()));
						
						// Example: a duration of 125 gives minutes "2" and seconds "05".
						mTimeMinuteArrayList.add(String.format("%d",workout.getDuration() / 60));
						mTimeSecondArrayList.add(String.format("%02d", workout.getDuration() % 60));
						
						mDistanceArrayList.add((float)workout.getDistance());
						mCaloriesArrayList.add((int)workout.getCalories());
						
						mAvgSpeedArrayList.add((float)workout.getAvgSpeed());
					}
				}
			});
			
			return null;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// super.onBackPressed is not called, so this activity does not finish itself here. It only
		// sends this broadcast, and leaving the screen depends on whatever receives it.
		Intent bc = new Intent("_go_back_to_training_page_");
		sendBroadcast(bc);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the pull-complete action is handled; a reload is skipped if one is already
			// pending, as startLoadingWorkouts checks.
			if (intent.getAction().equals("__Pull_Workout_Completed_Notification__")) {
				startLoadingWorkouts();
			}
		}
	};
	
}
