package ro.daldalio.clopotel.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NotificationReceiver extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("localNotification", "received, start service");
        // Explicitly specify that NotificationSchedulingService will handle the intent.
        Intent service = new Intent(context, NotificationSchedulingService.class);
        // Start the service, keeping the device awake while it is launching.        
        startWakefulService(context, service);
    }

    public void setAlarm(Context context) {
    	Log.d("localNotification", "set alarm");
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
        
        // Enable NotificationBootReceiver to automatically restart the alarm
        // when the device is rebooted.
        
        ComponentName receiver = new ComponentName(context, NotificationBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class), 0));
        // The alarm need not come back after a reboot either.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, NotificationBootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }    
}
