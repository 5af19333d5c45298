// Stand-in for the Crashlytics crash-report service: starting it does nothing, nothing is reported.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}
}
