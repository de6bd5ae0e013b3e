/*
 * Handles the local broadcast that carries a web response back to the screen that asked for it. It
 * hides the progress dialog held by the ProgressDialogManipulator, then reads the "message", "cmd"
 * and "result" extras, and acts only on the coupon and activation commands. A response is parsed
 * as JSON unless the result code is RESULT_NO_CONNECTION; in that case a connectivity message is
 * shown instead. The activity to act on comes from the manipulator, which must hold a non-null
 * activity when a broadcast arrives, because the log line dereferences it.
 */
package ro.daldalio.clopotel.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.ListaPovesti;
import ro.daldalio.clopotel.povesti.Loader;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.util.GeneralActivity;
import ro.daldalio.clopotel.util.ProgressDialogManipulator;

public class DataReceiver extends BroadcastReceiver {
    private ProgressDialogManipulator manipulator;
	
	public DataReceiver(ProgressDialogManipulator manipulator) {
        super();
        this.manipulator = manipulator;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String cmd = intent.getStringExtra("cmd");
        manipulator.hideProgressDialog();
        Activity activity = manipulator.getActivity();
        Log.d("mMessageReceiver", "Got message: " + message + " cmd:" + cmd + " activity:" + activity.getClass().getSimpleName());
        // A broadcast without a "result" extra gets 0, which differs from RESULT_NO_CONNECTION
        // (100), so it still goes down the JSON branch.
        int resultCode = intent.getIntExtra("result", 0);
        if (resultCode != GetDataService.RESULT_NO_CONNECTION) {
            try {           	
                // A message that is not a JSON object throws JSONException, which is caught below,
                // so the user sees nothing for it.
                JSONObject responseJson =  new JSONObject(message);
                // The cmd extra is dereferenced here, so every broadcast must carry it. Coupon
                // handling runs only on ListaPovesti because it casts to that class to update the
                // balance.
                if (cmd.equalsIgnoreCase("cmd_coupon_activate") &&
                		activity instanceof ListaPovesti) {
                	//validate cupon code
                    if (responseJson.optInt("response_code", 0) == 1) {    	
                		// A response_code of 1 means success, but the server text is still shown
                		// through showError. The balance then comes from
                		// "total_puncte_utilizator", which is 0 if absent.
                		SerifulStelar.showError(activity, responseJson.optString("response_message"));
                		((ListaPovesti)activity).setNewBalance(responseJson.optInt("total_puncte_utilizator", 0));
                		if (((GeneralActivity) activity).dialog != null) {
                			((GeneralActivity) activity).dialog.dismiss();
                		}
                	} else {
                		// Any other response_code shows the server message, or the fixed Romanian
                		// fallback when the response has none.
                		SerifulStelar.showError(activity, 
                				responseJson.optString("response_message", "A aparut o eroare in comunicarea cu serverul. Va rugam incercati mai tarziu."));
                	}
                } else if (cmd.equalsIgnoreCase("cmd_orange_activate")) {
                	// Activation is handled on any activity, which must be a GeneralActivity for
                	// the dialog casts below. An "error" object in the response marks failure.
                	JSONObject error = responseJson.optJSONObject("error");
                	if (error != null) {
                		SerifulStelar.showError(activity, error.optString("message")); 	
                	} else {
                		SerifulStelar.reloadStories = true;
                		SerifulStelar.allStoriesOwned = true;
                		if (((GeneralActivity) activity).dialog != null) {
                			((GeneralActivity) activity).dialog.dismiss();
                		}
                		// On the story list the current activity is finished and replaced by a new
                		// Loader screen. Elsewhere, only a confirmation text is shown.
                		if (activity instanceof ListaPovesti) {
                			//restart the actvity
                			Intent newIntent = new Intent(activity, Loader.class);
                			activity.startActivity(newIntent);
                			activity.finish();
                		} else {
                    		SerifulStelar.showError(activity, "Povestile au fost deblocate cu succes."); 
                		}
                	}
                }
            } catch (JSONException e) {
                e.printStackTrace();
                manipulator.hideProgressDialog();
            }
        } else {
        	// Without a connection, only these two commands on a ListaPovesti screen produce a
        	// message; other commands are dropped silently.
        	if ((cmd.equalsIgnoreCase("cmd_coupon_activate") ||
        			cmd.equalsIgnoreCase("cmd_orange_activate")) &&
        		activity instanceof ListaPovesti) {
        		SerifulStelar.showError(activity, 
        				"Aceasta actiune este disponibila doar daca sunteti conectat la internet.");
        	}
        }

    }
}
