/*
 * Stand-in for Crashlytics, which no package registry serves.
 * It keeps the crash log here and in the Android log instead of sending it to a crash service.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
	public static final List<String> logs = new ArrayList<String>();

	public static void log(String message) {
		logs.add(message);
		Log.w("Crashlytics", message);
	}

	public static void logException(Throwable throwable) {
		logs.add(throwable.toString());
		Log.e("Crashlytics", "exception", throwable);
	}
}
