/*
 * Wraps a private SharedPreferences file for the metric flag, which defaults to true, and passes
 * the profile values through from ADSettings. getInstance builds a new wrapper on the application
 * context on each call, so ADApplication.onCreate must have run first.
 */
package com.zendavex.iworldphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendavex.iworldphone.ADApplication;

/**
 * The unit setting, and the profile values the console is given.
 */
public class PreferenceHelper {

	private SharedPreferences mPreferences;

	public PreferenceHelper(Context context) {
		mPreferences = context.getSharedPreferences("com.zendavex.iworldphone.units", Context.MODE_PRIVATE);
	}

	public static PreferenceHelper getInstance() {
		return new PreferenceHelper(ADApplication.getAppContext());
	}

	public boolean isMetric() {
		return mPreferences.getBoolean("isMetric", true);
	}

	public void setIsMetric(boolean isMetric) {
		// commit writes synchronously, so the new unit is saved before the call returns.
		mPreferences.edit().putBoolean("isMetric", isMetric).commit();
	}

	public String getDistanceUnit() {
		return isMetric() ? "km" : "mi";
	}

	public String getSpeedUnit() {
		return isMetric() ? "km/h" : "mph";
	}

	public boolean isMale() {
		return ADSettings.getInstance().getGender() == 1;
	}

	public int getAge() {
		String age = ADSettings.getInstance().getAgeString();
		// An empty age string gives 0; any other string goes to Integer.parseInt, which throws on
		// non-digits.
		return age.length() > 0 ? Integer.parseInt(age) : 0;
	}

	public float getHeight() {
		return ADSettings.getInstance().getHeight();
	}

	public float getWeight() {
		return ADSettings.getInstance().getWeight();
	}
}
