package ro.daldalio.clopotel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.clopotel.povesti.SerifulStelar;
import storyserver.StoriesServer;

/** The host's part for tests and the start command: the server stand-in, started services, the loopers. */
public final class Host {
	private static int serviceId;

	/** Starts the server stand-in on a free port and points the app's settings at it. */
	public static StoriesServer server() throws IOException {
		StoriesServer server = new StoriesServer(0, "stubs/server/storyserver/stories.json");
		server.start();
		SerifulStelar.apiUrl = server.url() + "/api";
		SerifulStelar.pushUrl = server.url() + "/subscription";
		return server;
	}

	/** Runs the services the app starts and the main looper until done holds or the time runs out. */
	public static boolean until(long millis, BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long end = System.nanoTime() + millis * 1000000; !done.getAsBoolean() && System.nanoTime() < end; ) {
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, service).create().startCommand(0, ++serviceId);
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** Waits until the app starts an activity. */
	public static boolean activityStarted() throws Exception {
		return until(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}
}
