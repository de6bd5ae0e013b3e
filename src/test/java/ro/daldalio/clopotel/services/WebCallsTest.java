package ro.daldalio.clopotel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.povesti.ListaPovesti;

@RunWith(AppTestRunner.class)
public class WebCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void noConnectionIsToldToTheUser() {
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		GetDataService.getUrlContents("cmd_coupon_activate", "http://127.0.0.1:9/api", "{\"code\":\"X\"}", list);
		Intent request = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GetDataService.class, request).create().get().onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals("Aceasta actiune este disponibila doar daca sunteti conectat la internet.", message.getText().toString());
	}
}
