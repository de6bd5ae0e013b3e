/*
 * Gives an Activity shared behaviour: analytics start and stop, a local broadcast receiver, and a
 * single popup slot in the dialog field. The receiver is registered only between onResume and
 * onPause, so results for GetDataService.TAG arrive only while the screen is in the foreground.
 * The popup methods dismiss whatever dialog is open before building a new one. activateOrange and
 * activateCoupon then read their input from that same dialog, so each must run while its matching
 * popup is showing. Requests go out through GetDataService; the loader they show is kept in pd,
 * which onResume and hideProgressDialog hide through SerifulStelar.
 */
package ro.daldalio.clopotel.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.FilaPoveste;
import ro.daldalio.clopotel.povesti.ListaPovesti;
import ro.daldalio.clopotel.povesti.Loader;
import ro.daldalio.clopotel.povesti.R;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.services.DataReceiver;
import ro.daldalio.clopotel.services.GetDataService;

public class GeneralActivity extends Activity implements ProgressDialogManipulator{
	/**
	 * Built around this activity so received data can be handed back to it; registered in onResume
	 * and unregistered in onPause.
	 */
	BroadcastReceiver mMessageReceiver = new DataReceiver(this);
	/**
	 * The one popup owned by this activity: each show method dismisses the old one before
	 * overwriting this field, and onDestroy dismisses the last one so it does not outlive the
	 * window.
	 */
	public Dialog dialog;
	/**
	 * Loader returned by SerifulStelar.showLoader when a request is sent; each request replaces
	 * it, and it is exposed through the ProgressDialogManipulator methods.
	 */
	public ProgressDialog pd;

	@Override
	public void onStart(){
		super.onStart();
		// Paired with activityStop in onStop, so analytics tracks only the period the activity is
		// visible.
		EasyTracker.getInstance().activityStart(this); 
	}

	@Override
	public void onStop(){
		EasyTracker.getInstance().activityStop(this); 
		super.onStop();
	}



	@Override
	protected void onDestroy() {
		// The field stays null until one of the popup methods has run.
		if(dialog!=null){
			dialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any loader still held in pd whenever the activity comes back to the foreground.
		SerifulStelar.hideLoader(pd);
		// Only intents whose action equals GetDataService.TAG reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter(GetDataService.TAG) );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration from onResume, so no broadcasts are delivered while paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver );
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return pd;
	}

	@Override
	public void setProgressDialog(ProgressDialog pd) {
		this.pd = pd;
	}

	@Override
	public void hideProgressDialog() {
		SerifulStelar.hideLoader(pd);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Only runs for a logged-in account; builds a JSON-RPC 2.0 request for method "unlock2"
	 * carrying the device id, session token, app version, phone and code. It sends the request as
	 * "cmd_orange_activate", then stores the loader in pd.
	 */
	public void activateOrange(View v){
		if(loginRequired()){
			JSONObject jo = new JSONObject();
			try {
				jo.accumulate("jsonrpc","2.0");
				jo.accumulate("method","unlock2");
				// A random double serves as the request id.
				jo.accumulate("id",Math.random());

				JSONObject params = new JSONObject();
				params.accumulate("device_id",Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
				params.accumulate("token",SerifulStelar.tokenString);

				// If the package lookup fails, the error is only logged and the request goes out
				// without a version field.
				try{
					params.accumulate("version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
				}catch(PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}

				// The current dialog must contain phoneNumber and smsCode fields, as the
				// orange_code layout used by showOrangeCode for logged-in users does.
				String phone = ((EditText)dialog.findViewById(R.id.phoneNumber)).getText().toString();
				String code = ((EditText)dialog.findViewById(R.id.smsCode)).getText().toString();
				// For example, the 6-character phone "072345" is rejected, as is the code "12"; a
				// 7-character phone with a 3-character code passes.
				if(phone==null || phone.length()<7 || code==null || code.length()<3){
					SerifulStelar.showError(this,"Toate campurile sunt obligatorii!");
					return;
				}
				params.accumulate("phone",phone);
				params.accumulate("code",code);
				jo.accumulate("params",params);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GetDataService.getUrlContents("cmd_orange_activate",  SerifulStelar.apiUrl,jo.toString(),true,this);
			pd = SerifulStelar.showLoader(this);
		}
	}

	/**
	 * Needs login and a non-empty promoCode field in the current dialog. Unlike activateOrange, it
	 * sends a flat object holding only token and code, not a JSON-RPC envelope.
	 */
	public void activateCoupon(View v){
		if(loginRequired()){
			String code = ((EditText)dialog.findViewById(R.id.promoCode)).getText().toString();
			if(code.length()==0){
				SerifulStelar.showError(this,"Introduceti codul promo!");
				return;
			}
			JSONObject jo = new JSONObject();
			try {
				jo.accumulate("token",SerifulStelar.tokenString);
				jo.accumulate("code",code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GetDataService.getUrlContents("cmd_coupon_activate", SerifulStelar.apiUrl, jo.toString(), this);
			pd = SerifulStelar.showLoader(this);
		}
	}

	/**
	 * Clears the token and app state, then opens Loader with autologin set to false so the user
	 * sees the login step. finish() removes this screen, so Back does not return to it.
	 */
	public void goToLogin(View v){
		SerifulStelar.tokenString = "";
		((SerifulStelar)getApplicationContext()).resetState();
		Intent intent = new Intent(this, Loader.class);
		intent.putExtra("autologin",false);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		finish();
	}

	/**
	 * Returns true when the user has an account. For the shared "default_app_access" username it
	 * shows a non-cancelable alert offering login or cancel, and returns false at once without
	 * waiting for the user's choice.
	 */
	public boolean loginRequired(){
		if(SerifulStelar.username.equalsIgnoreCase("default_app_access")){
			new AlertDialog.Builder(this)
			.setTitle("Atentie!")
			.setMessage("Pentru a putea cumpara credite trebuie sa aveti un cont si sa va logati."
					)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GeneralActivity.this.goToLogin(null);
				}
			})
			.setNegativeButton("Renunta", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.create().show();

			return false;
		}
		return true;
	}

	/**
	 * Shows the coupon_type content inside the frame built by getCustomWindow, with its own title.
	 */
	public void toggleChooseCoupon(View v){
		if(dialog != null){
			dialog.dismiss();
		}
		View content = getLayoutInflater().inflate(R.layout.coupon_type, null);
		dialog = getCustomWindow();
		((ViewGroup)dialog.findViewById(R.id.customWindow)).addView(content);
		((TextView)dialog.findViewById(R.id.box_title)).setText("Alege tipul de cupon");
		dialog.show();
	}

	/**
	 * Shows promo_code inside the custom frame; activateCoupon reads its promoCode field.
	 */
	public void showSpecialCode(View v){
		if(dialog != null){
			dialog.dismiss();
		}

		View content = getLayoutInflater().inflate(R.layout.promo_code, null);
		dialog = getCustomWindow();
		((ViewGroup)dialog.findViewById(R.id.customWindow)).addView(content);
		((TextView)dialog.findViewById(R.id.box_title)).setText("Cod Promo");
		dialog.show();
	}

	/**
	 * Builds its own dialog instead of using getCustomWindow, because the layout depends on login
	 * state and the close button does extra work.
	 */
	public void showOrangeCode(View v){
		if(dialog != null){
			dialog.dismiss();
		}

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Guests get the orange_code_nelogat layout; logged-in users get orange_code with the
		// phone and code fields.
		if(SerifulStelar.username.equalsIgnoreCase("default_app_access")){
			dialog.setContentView(R.layout.orange_code_nelogat);
		}else{
			dialog.setContentView(R.layout.orange_code);
		}

		// A transparent window background lets the layout's own shape show without the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View closeBtn = dialog.findViewById(R.id.closeWindow);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity returns this, so the check tests this activity's own subclass. A
				// FilaPoveste screen pauses playback, and a ListaPovesti screen shows unlock info
				// only when the list is in "coperta" mode.
				Activity act = GeneralActivity.this.getActivity();
				if(act instanceof FilaPoveste){
					((FilaPoveste)act).pause(GeneralActivity.this.findViewById(R.id.btn_pause));
				}else if(act instanceof  ListaPovesti && SerifulStelar.listMainDisplay.equalsIgnoreCase("coperta")){
					((ListaPovesti)act).showUnlockInfo(null);
				}
				GeneralActivity.this.dialog.dismiss();  
			}
		});
		dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login state is checked again at click time, so a guest is sent to login and
				// never reaches activateOrange.
				if(SerifulStelar.username.equalsIgnoreCase("default_app_access")){
					GeneralActivity.this.goToLogin(v);
				}else{
					GeneralActivity.this.activateOrange(v);
				}
			}
		});

		dialog.show();   

	}

	/**
	 * Returns a title-less, transparent dialog using the custom_window layout, without showing it.
	 * Callers add content to its customWindow view and set box_title. Its close button dismisses
	 * the dialog built here.
	 */
	public Dialog getCustomWindow() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_window);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View closeBtn = dialog.findViewById(R.id.closeWindow);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();    
			}
		});
		return dialog;
	}


}
