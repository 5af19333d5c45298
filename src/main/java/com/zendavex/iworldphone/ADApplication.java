/*
 * Saves the application context in a static during onCreate, so code without a Context can use it.
 * getAppContext returns null until onCreate has run.
 */
package com.zendavex.iworldphone;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: keeps its context for the classes that have none of their own.
 */
public class ADApplication extends Application {

	private static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable() {
		// With no active network, getActiveNetworkInfo gives null and the result is false.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
