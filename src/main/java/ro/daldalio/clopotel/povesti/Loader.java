/*
 * Starts the app by scheduling the reminder alarm, then either fetching the story catalogue at
 * once or, when started with autologin false, showing a login form. Each server request runs in an
 * ApiCall task. A login answer goes to loggedIn, which saves the username and token and then
 * requests the catalogue. A catalogue answer is merged into PovestiDB on the background thread,
 * after which the story list opens and this screen finishes. A failed catalogue fetch still opens
 * the list with what is stored.
 */
package ro.daldalio.clopotel.povesti;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.data.PovestiDB;
import ro.daldalio.clopotel.services.NotificationReceiver;
import ro.daldalio.clopotel.services.NotificationSchedulingService;
import ro.daldalio.clopotel.util.GeneralActivity;
import ro.daldalio.clopotel.util.JSONCommunicator;

public class Loader extends GeneralActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader);
		new NotificationReceiver().setAlarm(this);
		// reminders count from the last time the app was used
		NotificationSchedulingService.resetNotifObjects(this);
		// autologin defaults to true, so a plain launch goes straight to the catalogue using the
		// saved token, or an empty one.
		if (getIntent().getBooleanExtra("autologin", true)) {
			new ApiCall("getStories").execute(new JSONObject());
		} else {
			((TextView) findViewById(R.id.status)).setText("Intrati in cont");
			findViewById(R.id.loginForm).setVisibility(View.VISIBLE);
		}
	}

	public void login(View v) {
		JSONObject params = new JSONObject();
		try {
			params.put("username", ((EditText) findViewById(R.id.username)).getText().toString());
			params.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog is kept in pd so the wait can be ended in loggedIn through
		// hideProgressDialog.
		pd = SerifulStelar.showLoader(this);
		new ApiCall("login").execute(params);
	}

	private void loggedIn(JSONObject response) {
		hideProgressDialog();
		// A null response means no answer arrived. A response without a result object is taken as
		// a refusal, and the server's error message is shown.
		JSONObject result = response == null ? null : response.optJSONObject("result");
		if (result == null) {
			SerifulStelar.showError(this, response == null
					? "Aceasta actiune este disponibila doar daca sunteti conectat la internet."
					: response.optJSONObject("error").optString("message"));
			return;
		}
		// These are static fields, and saveState reads them, so they must be set before it runs.
		SerifulStelar.username = result.optString("username");
		SerifulStelar.tokenString = result.optString("token");
		((SerifulStelar) getApplicationContext()).saveState(this);
		findViewById(R.id.loginForm).setVisibility(View.GONE);
		// The new token reaches the catalogue request because ApiCall adds the static token to
		// every call.
		new ApiCall("getStories").execute(new JSONObject());
	}

	/** Merges the downloaded catalogue into the povesti table; with no answer the stored one stays. */
	private void mergeStories(JSONObject response) {
		PovestiDB db = new PovestiDB(this);
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// clearStories is a one-shot flag, set by the database upgrade as StoreTest checks. The
		// table is emptied before merging and the flag is reset, so later starts merge into the
		// kept rows.
		if (settings.getBoolean("clearStories", false)) {
			db.flush_table();
			settings.edit().putBoolean("clearStories", false).commit();
		}
		// Even when this is null, the clear above has already run.
		JSONArray stories = response == null ? null : response.optJSONArray("result");
		if (stories != null) {
			ArrayList<PovesteObject> list = new ArrayList<PovesteObject>();
			int[] ids = new int[stories.length()];
			for (int i = 0; i < stories.length(); i++) {
				JSONObject story = stories.optJSONObject(i);
				// A non-empty getId after construction selects updateCurrentValues. The merge test
				// shows that this keeps the stored version and favourite type and sets
				// needsUpdate, while setCurrentValues builds the story from server data alone.
				PovesteObject poveste = new PovesteObject(this, story.optString("id"));
				if (poveste.getId().length() > 0) {
					poveste.updateCurrentValues(story);
				} else {
					poveste.setCurrentValues(story);
				}
				list.add(poveste);
				// optInt reads the id as an int, giving 0 when it is missing. cleanDBbyKeepingIds
				// then removes stored rows whose id is not in the answer, like story 9 in
				// ServerCallsTest.
				ids[i] = story.optInt("id");
			}
			db.insert(list);
			db.cleanDBbyKeepingIds(ids, null);
		}
		db.close();
		// The flag is cleared after every catalogue attempt, including one with no answer.
		SerifulStelar.reloadStories = false;
	}

	private void openList() {
		startActivity(new Intent(this, ListaPovesti.class));
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		// finish removes the Loader, so going back from the list does not return here.
		finish();
	}

	/** One api call through JSONCommunicator, off the main thread. */
	private class ApiCall extends AsyncTask<JSONObject, Void, JSONObject> {
		private final String method;

		ApiCall(String method) {
			this.method = method;
		}

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			// doInBackground runs off the main thread, so both the network exchange and, for
			// getStories, the database merge stay off it.
			JSONCommunicator communicator = new JSONCommunicator(Loader.this, SerifulStelar.apiUrl);
			try {
				// Every call carries the current static token, which is empty until a login
				// succeeds.
				params[0].put("token", SerifulStelar.tokenString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			communicator.buildCommand(method, params[0]);
			communicator.sendToWS();
			if (method.equals("getStories")) {
				// The merge happens here, on the background thread, and onPostExecute only
				// navigates.
				mergeStories(communicator.getResponse());
			}
			return communicator.getResponse();
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			// Any method other than login leads to the list, whatever the response holds.
			if (method.equals("login")) {
				loggedIn(response);
			} else {
				openList();
			}
		}
	}
}
