/*
 * Wraps one private SharedPreferences file holding the account fields and the pull date. Each
 * setter writes one key with commit, so the value is stored when it returns. Getters fall back to
 * an empty string, except the pull date, which defaults to the earliest sync time so a first pull
 * fetches everything.
 */
package com.zendavex.iworldphone.adapi;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

	SharedPreferences mSettings = null;

	public Preference(Context context) {
		mSettings = context.getSharedPreferences("2131230779comappdeviceadapipreference", Context.MODE_PRIVATE);
	}

	public String getEmail() {
		return mSettings.getString("pref_email", "");
	}

	public void setEmali(String email) {
		mSettings.edit().putString("pref_email", email).commit();
	}

	public String getPassword() {
		return mSettings.getString("pref_psw", "");
	}

	public void setPassword(String password) {
		mSettings.edit().putString("pref_psw",password).commit();
	}

	public void setUserId(String uid) {
		mSettings.edit().putString("pref_userid", uid).commit();
	}

	public String getUserId() {
		return mSettings.getString("pref_userid", "");
	}

	public void setLoginKey(String lk) {
		mSettings.edit().putString("pref_loginkey", lk).commit();
	}

	public String getLoginKey() {
		return mSettings.getString("pref_loginkey", "");
	}

	public void setPullDate(String date) {
		mSettings.edit().putString("pref_pulldate", date).commit();
	}

	public String getPullDate() {
		return mSettings.getString("pref_pulldate", "2013-01-01 00:00:00");
	}
}
