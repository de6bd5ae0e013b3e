package ro.daldalio.clopotel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.povesti.Loader;

@RunWith(AppTestRunner.class)
public class RemindersTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ComponentName boot = new ComponentName(app, NotificationBootReceiver.class);

	@Test
	public void alarmIsSetAgainAfterBootAndCancelled() {
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(boot));
		new NotificationBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		new NotificationReceiver().cancelAlarm(app);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void alarmPostsTheDueReminderOnceAndItOpensTheLoader() throws Exception {
		NotificationSchedulingService.resetNotifObjects(app);
		String notifications = app.getSharedPreferences("preferences", 0).getString("notifications", "");
		// they fall due in their order, the last one weeks after the third
		JSONArray reminders = new JSONArray(notifications);
		for (int i = 1; i < reminders.length(); i++) {
			assertTrue(reminders.getJSONObject(i).getLong("exec") > reminders.getJSONObject(i - 1).getLong("exec"));
		}
		// the first reminder falls due
		app.getSharedPreferences("preferences", 0).edit()
				.putString("notifications", notifications.replaceFirst("\"exec\":\\d+", "\"exec\":1")).commit();

		new NotificationReceiver().onReceive(app, new Intent());
		Intent service = shadowOf(app).getNextStartedService();
		NotificationSchedulingService scheduling = Robolectric.buildService(NotificationSchedulingService.class, service).create().get();
		scheduling.onHandleIntent(service);
		scheduling.onHandleIntent(service);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Intent opened = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Loader.class.getName(), opened.getComponent().getClassName());
	}
}
