/*
 * Lets code reach an activity's loader dialog, and the activity itself, through one type;
 * GeneralActivity implements it.
 */
package ro.daldalio.clopotel.util;

import android.app.Activity;
import android.app.ProgressDialog;

public interface ProgressDialogManipulator {
	
	public ProgressDialog getProgressDialog();
	
	public void setProgressDialog(ProgressDialog pd);
	
	public void hideProgressDialog();
	
	public Activity getActivity();
}
