package ro.daldalio.clopotel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Sets the daily alarm again after a reboot; enabled by NotificationReceiver.setAlarm.
public class NotificationBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new NotificationReceiver().setAlarm(context);
		}
	}
}
