/*
 * Runs when a ride ends. onCreate reads the final values from ADSportData's static fields and
 * converts distance and speed from the console's unit for display. It then builds a Workout in
 * kilometres, inserts it into the stored log and starts a push. Every call to onCreate appends
 * another Workout. The keep-route button is shown only when TrainingType equals
 * TrainingTypeIRoute, and it stores TrainingActivity.routeFavorite.
 */
package com.zendavex.iworldphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cynovia.cyapi.ADFunction;
import com.cynovia.cyapi.ADSportData;
import com.zendavex.iworldphone.adapi.PushWorkoutToIConsole;
import com.zendavex.iworldphone.utils.PathUtil;
import com.zendavex.iworldphone.utils.PreferenceHelper;
import com.zendavex.iworldphone.utils.TrainingRecords;
import com.zendavex.iworldphone.utils.UnitGod;
import com.zendavex.iworldphone.utils.Workout;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the ride that just ended, records it in the log and pushes it to the server. A planned
 * route can be kept as a favourite.
 */
public class WorkoutSummaryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_summary);

		PreferenceHelper ph = new PreferenceHelper(this);
		((TextView) findViewById(R.id.summary_time)).setText(ADSportData.getFinalTime());
		((TextView) findViewById(R.id.summary_distance)).setText(String.format("%.1f %s", UnitGod.forceDistance(ADSportData.Distance), ph.getDistanceUnit()));
		((TextView) findViewById(R.id.summary_calories)).setText(ADSportData.getFinalCalories());
		((TextView) findViewById(R.id.summary_avg_speed)).setText(String.format("%.1f %s", UnitGod.forceDistance(ADSportData.getFloatAvgSpeed()), ph.getSpeedUnit()));

		if (ADSportData.TrainingType != ADSportData.TrainingTypeIRoute) {
			findViewById(R.id.summary_keep_route).setVisibility(View.GONE);
		}

		// Stored in kilometres whatever the display unit, through forceMetric, with committed
		// starting false.
		Workout workout = new Workout(ADSportData.StartTime, new Date(), ADSportData.getFinalSeconds(), ADSportData.Calories,
				UnitGod.forceMetric(ADSportData.Distance), UnitGod.forceMetric(ADSportData.getFloatAvgSpeed()), false);
		workout.setMachineType(ADFunction.ByteToHexString(ADFunction.mClientID));
		// The log is reloaded from its file, the entry is inserted in start-time order, and the
		// whole log is saved back.
		TrainingRecords records = PathUtil.getTrainingRecords();
		records.addWorkout(workout);
		PathUtil.saveTrainingRecords(records);
		PushWorkoutToIConsole.sharedSession(getApplicationContext()).push();
	}

	public void keepRouteBtnPressed(View view) {
		// The route is named after the ride's start, as year/month/day hour:minute.
		TrainingActivity.routeFavorite.setName(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(ADSportData.StartTime));
		PathUtil.storeRouteFavorite(TrainingActivity.routeFavorite);
		// Each storeRouteFavorite makes a new key, so a second press would store a duplicate;
		// disabling the button after one store prevents that.
		view.setEnabled(false);
	}

	public void closeBtnPressed(View view) {
		finish();
	}
}
