/*
 * The start command's host (not part of the app): it launches the app from its launcher activity under
 * Robolectric, as Android would, and does only the host's part: it starts the activities and services
 * that the app asks for and runs the loopers. Then it prints what the screen shows and saves a
 * screenshot of it to target/screen.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.clopotel.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity screen;

	@Test
	public void start() throws Exception {
		host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		show();
	}

	/** Starts what the app asks for until it has been quiet for a second. */
	private void host(Intent launch) throws Exception {
		Intent activity = launch;
		int serviceId = 0;
		for (int quiet = 0; quiet < 50; quiet++) {
			if (activity != null && activity.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, activity).setup().get();
				quiet = 0;
			}
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, service).create().startCommand(0, ++serviceId);
				quiet = 0;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			activity = shadowOf(app).getNextStartedActivity();
		}
	}

	private void show() throws Exception {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
