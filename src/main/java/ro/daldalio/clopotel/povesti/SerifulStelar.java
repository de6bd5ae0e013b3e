/*
 * Application object holding app-wide state: static settings and session fields, plus the selected
 * story, which survives restarts through the preferences file. onCreate sets the files path and
 * restores the username, token and selected story id. saveState writes them back, and resetState
 * returns them to the anonymous defaults and saves those. The static helpers show a plain alert,
 * show a progress dialog, and dismiss that dialog.
 */
package ro.daldalio.clopotel.povesti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import ro.daldalio.clopotel.povesti.data.PovesteObject;

public class SerifulStelar extends Application {
	/**
	 * Empty until onCreate runs. Other code appends file names directly, which is why it ends with
	 * a slash.
	 */
	public static String path = "";
	public static String tokenString = "";
	/**
	 * The same anonymous name is the restore default in onCreate and the value resetState writes,
	 * and the tests compare against it.
	 */
	public static String username = "default_app_access";
	public static String listMainDisplay = "";
	/**
	 * Loader clears this after every catalogue attempt.
	 */
	public static boolean reloadStories = false;
	public static boolean allStoriesOwned = false;
	// settings: where the api and the push subscriptions are served
	public static String apiUrl = "https://stories-app.example/api";
	public static String pushUrl = "http://203.0.113.10:16100/subscription";

	public PovesteObject povesteSelectata;

	@Override
	public void onCreate() {
		super.onCreate();
		path = getFilesDir().getAbsolutePath() + "/";
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		username = settings.getString("username", "default_app_access");
		tokenString = settings.getString("token", "");
		// An empty id means nothing was selected. saveState writes an empty string for a null
		// selection, so a null selection round-trips to null.
		String id = settings.getString("povesteSelectata", "");
		if (id.length() > 0) {
			povesteSelectata = new PovesteObject(this, id);
		}
	}

	/**
	 * commit is synchronous, so all three values are on disk when this returns.
	 */
	public void saveState(Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		editor.putString("username", username);
		editor.putString("token", tokenString);
		editor.putString("povesteSelectata", povesteSelectata == null ? "" : povesteSelectata.getId());
		editor.commit();
	}

	/**
	 * Logs out. The defaults are saved at once, so the token is also cleared in preferences.
	 */
	public void resetState() {
		username = "default_app_access";
		tokenString = "";
		povesteSelectata = null;
		saveState(this);
	}

	public static void showError(Activity activity, String message) {
		// A positive button with a null listener only dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static ProgressDialog showLoader(Activity activity) {
		return ProgressDialog.show(activity, "", "Se incarca...");
	}

	public static void hideLoader(ProgressDialog pd) {
		// Accepts null, so it can be called even when no loader was shown.
		if (pd != null) {
			pd.dismiss();
		}
	}
}
