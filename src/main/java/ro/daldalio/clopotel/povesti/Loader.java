package ro.daldalio.clopotel.povesti;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ro.daldalio.clopotel.services.NotificationReceiver;
import ro.daldalio.clopotel.services.NotificationSchedulingService;
import ro.daldalio.clopotel.util.GeneralActivity;

public class Loader extends GeneralActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader);
		new NotificationReceiver().setAlarm(this);
		// reminders count from the last time the app was used
		NotificationSchedulingService.resetNotifObjects(this);
		if (getIntent().getBooleanExtra("autologin", true)) {
			openList();
		} else {
			((TextView) findViewById(R.id.status)).setText("Intrati in cont");
			findViewById(R.id.loginForm).setVisibility(View.VISIBLE);
		}
	}

	private void openList() {
		startActivity(new Intent(this, ListaPovesti.class));
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		finish();
	}
}
