/*
 * The start command's host (not part of the app): it launches the app from its launcher activity under
 * Robolectric, as Android would, with the server stand-in started and the app's settings pointed at it,
 * and does only the host's part: it starts the activities and services that the app asks for and runs
 * the loopers. Then it prints what the screen shows and saves a screenshot of it to target/screen.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.Host;
import ro.daldalio.clopotel.povesti.ListaPovesti;
import ro.daldalio.clopotel.povesti.R;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.povesti.data.PlayListItem;
import ro.daldalio.clopotel.povesti.data.PovesteObject;
import storyserver.StoriesServer;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity screen;

	@Test
	public void start() throws Exception {
		StoriesServer server = Host.server();
		host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String story = System.getProperty("story");
		if (story != null && screen instanceof ListaPovesti) {
			// the user taps the story; the device holds its audio and cover
			ListView list = (ListView) screen.findViewById(R.id.lista);
			int position = Integer.parseInt(story) - 1;
			PovesteObject poveste = ((PlayListItem) list.getItemAtPosition(position)).getStory();
			System.out.println("Tap: " + poveste.name);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SerifulStelar.path + poveste.filename), new ShadowMediaPlayer.MediaInfo(600000, 0));
			coverOf(poveste);
			list.performItemClick(null, position, position);
			host(nextActivity());
		}
		show();
		server.stop();
	}

	/** Starts each activity the app asks for, until it asks for none. */
	private void host(Intent next) throws Exception {
		while (next != null && next.getComponent() != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			next = nextActivity();
		}
	}

	/** The activity the app asks for within 5 s, or null. */
	private Intent nextActivity() throws Exception {
		Host.until(5000, () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** A plain placeholder cover: one solid shape on a plain ground. */
	private static void coverOf(PovesteObject poveste) throws Exception {
		Bitmap cover = Bitmap.createBitmap(600, 420, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		canvas.drawColor(Color.rgb(70, 130, 180));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(255, 200, 0));
		canvas.drawCircle(300, 210, 170, paint);
		new File(SerifulStelar.path + "coperti").mkdirs();
		try (FileOutputStream out = new FileOutputStream(SerifulStelar.path + "coperti/" + poveste.getCoverFile())) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, out);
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
