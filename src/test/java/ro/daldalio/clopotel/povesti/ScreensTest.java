/*
 * Robolectric checks of the screens that need no server: logging out from the list, the login
 * prompt for the anonymous user, the coupon dialogs, the showOrangeCode dialog with its field
 * check, and the story page's pause button. Each test runs under AppTestRunner. It reads the next
 * started activity, service or latest dialog from Robolectric's shadows to see where a screen led.
 */
package ro.daldalio.clopotel.povesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.povesti.data.PovesteObject;

@RunWith(AppTestRunner.class)
public class ScreensTest {
	/**
	 * The application instance Robolectric created for the running test.
	 */
	private final SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();

	/**
	 * Idling first lets posted clicks and starts run. getNextStartedActivity also removes the
	 * intent, so a second call returns the next start or null.
	 */
	private Intent nextActivity() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Reads the alert's text through the platform message view id.
	 */
	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void goToLoginClearsTheStateAndShowsTheLoginForm() {
		// Seeds a logged-in session so the test can see goToLogin clear both the static fields and
		// the saved token.
		SerifulStelar.username = "ana";
		SerifulStelar.tokenString = "t1";
		app.povesteSelectata = new PovesteObject(3);
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		list.goToLogin(null);
		assertEquals("default_app_access", SerifulStelar.username);
		assertEquals("", SerifulStelar.tokenString);
		assertNull(app.povesteSelectata);
		// The saved token becomes empty rather than absent, which the null default would reveal.
		assertEquals("", app.getSharedPreferences("preferences", 0).getString("token", null));

		Intent intent = nextActivity();
		// The login screen must be started with autologin false, so Loader shows its form instead
		// of fetching.
		assertFalse(intent.getBooleanExtra("autologin", true));
		Loader loader = Robolectric.buildActivity(Loader.class, intent).setup().get();
		assertEquals(View.VISIBLE, loader.findViewById(R.id.loginForm).getVisibility());
		// With the form open, Loader starts nothing.
		assertNull(nextActivity());
	}

	@Test
	public void loginRequiredStopsTheAnonymousUserAndLeadsToTheLogin() {
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		// For the default anonymous user, loginRequired returns false and shows an alert whose
		// positive button leads to the login screen.
		assertFalse(list.loginRequired());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(nextActivity().getBooleanExtra("autologin", true));

		SerifulStelar.username = "ana";
		// Any user name other than the default passes.
		assertTrue(list.loginRequired());
	}

	@Test
	public void couponAndOrangeDialogsOpenAndTheOrangeFormRefusesShortFields() {
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		// The coupon type chooser opens first, and its promo button opens the form holding the
		// promo code field.
		list.toggleChooseCoupon(null);
		Dialog choice = ShadowDialog.getLatestDialog();
		assertEquals("Alege tipul de cupon", ((TextView) choice.findViewById(R.id.box_title)).getText().toString());
		choice.findViewById(R.id.btnPromo).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.promoCode));

		list.showOrangeCode(null);
		Dialog orange = ShadowDialog.getLatestDialog();
		// For the anonymous user the dialog has no phone field, and its submit leads to the login
		// screen.
		assertNull(orange.findViewById(R.id.phoneNumber));
		orange.findViewById(R.id.btnSubmit).performClick();
		assertFalse(nextActivity().getBooleanExtra("autologin", true));

		SerifulStelar.username = "ana";
		list.showOrangeCode(null);
		orange = ShadowDialog.getLatestDialog();
		((EditText) orange.findViewById(R.id.phoneNumber)).setText("072123");
		((EditText) orange.findViewById(R.id.smsCode)).setText("1234");
		// Both fields are filled, yet a six-digit phone number with a four-digit code must bring
		// the required-fields alert. No service may start, so no request is sent.
		orange.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Toate campurile sunt obligatorii!", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pauseTogglesTheStory() {
		PovesteObject poveste = new PovesteObject(1);
		poveste.filename = "poveste1.mp3";
		app.povesteSelectata = poveste;
		// Registers a 60000 ms media item with zero preparation delay at the exact path
		// FilaPoveste builds, so the shadow player can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SerifulStelar.path + "poveste1.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		FilaPoveste page = Robolectric.buildActivity(FilaPoveste.class).setup().get();
		Button pause = (Button) page.findViewById(R.id.btn_pause);
		// The player is playing after setup, so the first click pauses and shows Asculta, and the
		// second resumes and shows Pauza.
		pause.performClick();
		assertEquals("Asculta", pause.getText().toString());
		pause.performClick();
		assertEquals("Pauza", pause.getText().toString());

		// closing the Orange code pauses the story
		page.showOrangeCode(null);
		// Closing that dialog on the story page must leave the player paused and the label at
		// Asculta.
		ShadowDialog.getLatestDialog().findViewById(R.id.closeWindow).performClick();
		assertEquals("Asculta", pause.getText().toString());
	}
}
