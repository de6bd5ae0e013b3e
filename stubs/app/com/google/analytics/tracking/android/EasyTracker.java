/*
 * Stand-in for Google Analytics' EasyTracker, which no package registry serves.
 * It records each screen's start and stop here instead of sending them to an analytics service.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	public final List<String> hits = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		hits.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		hits.add("stop " + activity.getClass().getSimpleName());
	}
}
