package ro.daldalio.clopotel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.povesti.ListaPovesti;
import ro.daldalio.clopotel.povesti.R;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.puzzle.PuzzleTest;

@RunWith(AppTestRunner.class)
public class BridgeAndImagesTest {
	private final SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();

	@After
	public void resetStatics() {
		SerifulStelar.listMainDisplay = "";
		SerifulStelar.allStoriesOwned = false;
	}

	@Test
	public void gotoStoryOpensTheListOnThatStorysCover() throws Exception {
		PovesteObject stored = new PovesteObject();
		stored.setCurrentValues(new JSONObject().put("id", "2").put("name", "Punguta cu doi bani"));
		stored.save(app);
		PuzzleTest.picture(stored.getCoverFile(), 300, 200);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();

		new JavaScriptInterface(page, page).gotoStory("2");
		assertEquals("Punguta cu doi bani", app.povesteSelectata.name);
		assertEquals("2", app.getSharedPreferences("preferences", 0).getString("povesteSelectata", ""));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ListaPovesti.class.getName(), intent.getComponent().getClassName());

		ImageView cover = (ImageView) Robolectric.buildActivity(ListaPovesti.class, intent).setup().get().findViewById(R.id.coperta);
		assertEquals(View.VISIBLE, cover.getVisibility());
		Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, shown.getWidth());
	}

	@Test
	public void gotoOrangeOpensTheOrangePageOnlyWhileNotAllStoriesAreOwned() {
		SerifulStelar.tokenString = "t1";
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		new JavaScriptInterface(page, page).gotoOrange();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://stories-app.example/orange/t1/"));

		SerifulStelar.allStoriesOwned = true;
		new JavaScriptInterface(page, page).gotoOrange();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void imageDecoderScalesARealPictureAndChoosesItsSampleSize() throws Exception {
		Bitmap bitmap = ImageDecoder.decodeSampledBitmapFromFile(PuzzleTest.picture("mare.png", 400, 300), 100, 75);
		assertEquals(100, bitmap.getWidth());
		assertEquals(75, bitmap.getHeight());

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 400;
		options.outHeight = 300;
		// the smaller ratio, so that the picture stays at least as large as asked
		assertEquals(3, ImageDecoder.calculateInSampleSize(options, 100, 100));
		assertEquals(1, ImageDecoder.calculateInSampleSize(options, 500, 400));
	}

	@Test
	public void aFailedDecodeGoesToTheCrashLog() {
		int before = Crashlytics.logs.size();
		assertNull(ImageDecoder.decodeSampledBitmapFromResource(app.getResources(), R.layout.custom_window, 10, 10));
		assertEquals(before + 2, Crashlytics.logs.size());
		assertNotNull(Crashlytics.logs.get(before));
	}
}
