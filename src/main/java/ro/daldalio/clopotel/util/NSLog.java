/*
 * Wraps Android debug logging. The static l logs under the shared base tag. Each instance has its
 * own tag, built from the base tag, and its own on/off flag. Setting production_mode to true
 * silences both paths.
 */
package ro.daldalio.clopotel.util;

import android.util.Log;

public class NSLog {
	
	public static boolean production_mode = false;

	private static boolean log_s_yes = true;
	private static String log_s_tag = "App_name";

	public boolean logging = log_s_yes;
	public String log_tag = log_s_tag;

	/**
	 * Starts at -1, so the first li message is numbered "0) ".
	 */
	private int increment = -1;

	public NSLog() {
		logging = true;
	}

	public NSLog(String tags) {
		// For example, NSLog("Net") logs under "App_name Net".
		log_tag = log_s_tag+" "+tags;
		logging = true;
	}

	public NSLog(String tags, boolean active) {
		log_tag = log_s_tag+" "+tags;
		logging = active;
	}

	public NSLog(boolean active) {
		logging = active;
	}

	public static void l(String log){
		if(!production_mode && log_s_yes){
			Log.d(log_s_tag, log);
		}
	}

	public void lg(String log) {
		if(!production_mode && logging){
			Log.d(log_tag, log);
		}
	}

	public void li(String log) {
		increment++;
		lg(increment+") "+log);
	}

	public boolean isLogging() {
		return logging;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public String getLog_tag() {
		return log_tag;
	}

	public void setLog_tag(String log_tags) {
		this.log_tag = log_s_tag+" "+log_tags;
	}
	
}
