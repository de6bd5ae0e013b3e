/*
 * Runs when NotificationReceiver's repeating alarm fires, picks at most one due reminder, and
 * posts it as a notification that opens Loader. The reminders are a JSON array stored under
 * "notifications" in the "preferences" SharedPreferences. resetNotifObjects writes four entries,
 * each with a text, an "exec" time in epoch milliseconds and a "shown" flag. getNotificationToShow
 * marks one due entry as shown, saves the array and returns its text. If the stored value is
 * missing or is not valid JSON, the array is rebuilt from the current time and nothing is shown on
 * that run.
 */
package ro.daldalio.clopotel.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.Loader;
import ro.daldalio.clopotel.povesti.R;

public class NotificationSchedulingService extends IntentService {
	public static final String TAG = "Scheduling Demo";
	// An ID used to post the notification.
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public NotificationSchedulingService() {
		super("SchedulingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	  // A null or empty result means no entry is due, so no notification is posted.
	  String notifTitle = getNotificationToShow(this);
	  if (notifTitle != null && !notifTitle.equals("")) {
		  sendNotification(notifTitle);
	  }
	  Log.d("localNotification", "NotificationSchedulingService onHandleIntent");
	  // Release the wake lock provided by the WakefulBroadcastReceiver.
	  NotificationReceiver.completeWakefulIntent(intent);
	}
	
	// Post a notification with the given message that opens the app.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with no flags yields the same PendingIntent each time, and tapping the
		// notification launches Loader.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Loader.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Salut!")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true)
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		// The fixed id means a new reminder replaces one still in the status bar instead of
		// stacking beside it.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	public static void resetNotifObjects(Context c) {
		Log.d("localNotification", "resetNotifObjects");
		JSONArray ja = new JSONArray();
		try {
			JSONObject jo = new JSONObject();
			jo.put("text", "Nu e basm! Nu ati mai ascultat nicio poveste in ultima vreme! Hai sa ne bucuram de povesti!");
			jo.put("exec", System.currentTimeMillis() + 7*24*3600*1000);//a week from creation
			jo.put("shown", false);
			ja.put(0, jo);
			JSONObject jo1 = new JSONObject();
			jo1.put("text", "Nu-i asa ca va este dor sa ascultati o poveste frumoasa? Inainte de culcare?");
			jo1.put("exec", System.currentTimeMillis() + 14*24*3600*1000);//two weeks from creation
			jo1.put("shown", false);
			ja.put(1, jo1);
			JSONObject jo2 = new JSONObject();
			jo2.put("text", "Ati uitat de aplicatia voastra preferata! Povestilor le place sa fie ascultate!");
			jo2.put("exec", System.currentTimeMillis() + 21*24*3600*1000);//three weeks from creation
			jo2.put("shown", false);
			ja.put(2, jo2);
			JSONObject jo3 = new JSONObject();
			jo3.put("text", "A fost odata ca niciodata o aplicatie pe care nu ati mai deschis-o de ceva timp. Ce o sa zica Scufita Rosie?");
			// The 51L forces long arithmetic: 51 days is 4,406,400,000 ms, beyond int's
			// 2,147,483,647. The 21-day offset above (1,814,400,000) still fits in an int.
			jo3.put("exec", System.currentTimeMillis() + 51L*24*3600*1000);//51 days from creation
			jo3.put("shown", false);
			ja.put(3, jo3);
			SharedPreferences settings = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
		    // Overwrites any earlier schedule, so every shown flag starts false again and the
		    // offsets count from this call.
		    editor.putString("notifications", ja.toString());
		    editor.commit();
		} catch (JSONException e) {
	      	Log.e("localNotification", "resetNotifObjects", e);
		}        	
	}
	
	public String getNotificationToShow(Context c) {
		Log.d("localNotification", "getNotificationToShow");
		SharedPreferences settings = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    	
    	try {
    		JSONArray ja = new JSONArray(settings.getString("notifications",""));
			// The scan runs from last to first, so the latest-scheduled due entry wins. For
			// example, 25 days after a reset, entries 0 to 2 are due. The three-week text is shown
			// first, then on later runs the two-week text, then the one-week text.
			for (int i = ja.length() - 1; i >= 0; i--) {
				JSONObject jo = ja.getJSONObject(i);
				// A missing "shown" or "exec" key throws JSONException, which leads to a rebuilt
				// schedule.
				if (!jo.getBoolean("shown") && jo.getLong("exec") < System.currentTimeMillis()) {
					// The entry is marked and saved before its text is returned, so each entry is
					// shown at most once.
					jo.put("shown", true);
					ja.put(i, jo);
					SharedPreferences.Editor editor = settings.edit();
				    editor.putString("notifications", ja.toString());
				    editor.commit();
				    Log.d("localNotification", "msg:"+jo.getString("text"));
				    Log.d("localNotification", jo.getLong("exec")+"<"+System.currentTimeMillis());
				    return jo.getString("text");
				}
			}
		} catch (JSONException e) {
          	Log.e("localNotification", "resetNotifObjects", e);
          	// The schedule is rebuilt from now, and the method falls through to return null, so
          	// nothing is posted this time.
          	resetNotifObjects(c);	
		}
    	
    	return null;
	}
}
