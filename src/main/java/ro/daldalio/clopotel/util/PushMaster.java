/*
 * Registers this device with a push-notification web service. updateSubscriber builds a JSON-RPC
 * 2.0 "updateSubscriber" request from the vendor token, the chosen notification type ids and the
 * app id, then posts it on a background AsyncTask. The request also carries device details read
 * through the stored Context: the secure Android ID, the app version name, the SDK level and a
 * short time-zone name. The server response is only logged, and errors in building or sending are
 * caught and logged, so callers get no result back.
 */
package ro.daldalio.clopotel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.SerifulStelar;

public class PushMaster {

	Context context;

	public PushMaster(Context ctx) {
		context = ctx;
	}

	@SuppressWarnings("deprecation") 
	public void updateSubscriber(String tokenString,ArrayList<String> stringArray,String appID) {

		String json=buildJSON(tokenString, stringArray,appID);
		Log.d("Pusher token",json);
		sendToWS(json);

	}

	@SuppressWarnings("deprecation")
	public void sendToWS(String json) {
		// A new task instance is made per call because an AsyncTask can be executed only once; the
		// POST then runs off the calling thread.
		new push().execute(json);
	}

	public String getPhoneID() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public String getAppVersion() {
		// Stays "Not Found" when the package lookup throws.
		String version = "Not Found";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	@SuppressWarnings("deprecation")
	public String getOSVersion() {
		// The API level number as text, so level 21 becomes "21".
		String OS = "" + Build.VERSION.SDK_INT;

		return OS;

	}

	public String getTimeZone() {
		// Passing false asks for the standard-time name even while daylight saving is in effect.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}

	private String buildJSON(String tokenString, ArrayList<String> stringArray,String appID) {
		try {
			JSONObject request = new JSONObject();
			request.put("jsonrpc", "2.0");
			request.put("id", 1);
			request.put("method", "updateSubscriber");
			JSONObject param = new JSONObject();
			param.put("applicationId", appID);
			param.put("phoneId", getPhoneID());
			param.put("osType", "android");
			JSONArray notifsJA = new JSONArray();
			// Each id becomes {"_id": id, "params": ""}; duplicates are kept, and an empty list
			// gives an empty array.
			for (String notif : stringArray) {
				JSONObject notifsJO = new JSONObject();
				notifsJO.put("_id", notif);
				notifsJO.put("params", "");
				notifsJA.put(notifsJO);
			}
			param.put("notificationTypesIds", notifsJA);
			JSONObject sideParam = new JSONObject();
			sideParam.put("vendorToken", tokenString);
			sideParam.put("notificationMethod", "push");
			JSONObject appInfoJSO = new JSONObject();
			appInfoJSO.put("appVersion", getAppVersion());
			JSONObject OSInfoJSO = new JSONObject();
			OSInfoJSO.put("osVersion", getOSVersion());
			OSInfoJSO.put("timeZone", getTimeZone());
			sideParam.put("appInfo", appInfoJSO);
			sideParam.put("osInfo", OSInfoJSO);
			param.put("params", sideParam);
			// The token and device info sit two levels deep, under params.params.
			request.put("params", param);

			return request.toString();

		} catch (Exception ex) {
			Log.d("buleu", "ex:" + ex);
		}
		// Reached only when one of the JSON steps throws.
		return null;
	}

	/**
	 * Reads only the first string passed to execute and returns nothing.
	 */
	private class push extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... strings) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						SerifulStelar.pushUrl);
				httppost.addHeader("Content-Type", "application/json"); // Set JSON
																		// header
				httppost.addHeader("Accept-Encoding", "*/*");
				/** Send the JSON message */

				StringEntity se = new StringEntity(strings[0], "UTF-8");
				httppost.setEntity(se);
				// Blocks until the whole response body has been read into a string.
				String response = EntityUtils.toString(httpclient.execute(httppost)
						.getEntity());
				Log.d("HttpResponse", response);
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {

				Log.d("HttpResponse", "exception");
				e.printStackTrace();
			}
			return null;
		}

	}

}
