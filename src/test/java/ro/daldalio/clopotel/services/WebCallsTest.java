package ro.daldalio.clopotel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

	@Test
	public void theCookieThatTheServerSetsGoesBackOnTheNextCall() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			// answers two calls, each with Set-Cookie, and keeps the Cookie header of the last one
			FutureTask<String> cookieSeen = new FutureTask<String>(() -> {
				String cookie = null;
				for (int call = 0; call < 2; call++) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						cookie = null;
						for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
							if (line.startsWith("Cookie:")) {
								cookie = line;
							}
						}
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: sesiune=abc\r\n"
								+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
					}
				}
				return cookie;
			});
			new Thread(cookieSeen).start();
			for (int call = 0; call < 2; call++) {
				GetDataService.getUrlContents("cmd_test", "http://127.0.0.1:" + server.getLocalPort() + "/api", null, app);
				Intent request = shadowOf(app).getNextStartedService();
				Robolectric.buildService(GetDataService.class, request).create().get().onHandleIntent(request);
			}
			assertEquals("Cookie: sesiune=abc", cookieSeen.get(10, TimeUnit.SECONDS));
		}
	}
}
