/*
 * End-to-end checks against the StoriesServer that Host starts before each test and that is
 * stopped after it. They cover catalogue loading and merging, login, coupons, the showOrangeCode
 * unlock, image upload and push subscription. Requests run on background tasks, so the tests wait
 * with Host.until, which runs started services and idles the main looper. Only then do they read
 * the database, preferences, dialogs or toasts. The helpers log in through the real Loader form
 * and fill the promo and unlock forms as a user would.
 */
package ro.daldalio.clopotel.povesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.Host;
import ro.daldalio.clopotel.povesti.data.PlayListItem;
import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.data.PovestiDB;
import ro.daldalio.clopotel.util.ImageUploader;
import ro.daldalio.clopotel.util.PushMaster;
import storyserver.StoriesServer;

@RunWith(AppTestRunner.class)
public class ServerCallsTest {
	private final SerifulStelar app = (SerifulStelar) RuntimeEnvironment.getApplication();
	private StoriesServer server;

	/**
	 * Host.server also points SerifulStelar.apiUrl and pushUrl at this server, so every app call
	 * in the test reaches it.
	 */
	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	@After
	public void stopServer() {
		server.stop();
		// allStoriesOwned is static, and the paid unlock test sets it, so it is reset here.
		SerifulStelar.allStoriesOwned = false;
	}

	/**
	 * Uses a fresh PovestiDB that is closed after reading, so the assertions see what Loader
	 * wrote.
	 */
	private ArrayList<PovesteObject> stored() {
		PovestiDB db = new PovestiDB(app);
		ArrayList<PovesteObject> stories = db.getPovesti();
		db.close();
		return stories;
	}

	private String latestAlert() throws Exception {
		// Skips ProgressDialog, which is itself an AlertDialog. It waits up to five seconds for a
		// real alert to be showing.
		assertTrue(Host.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private void logIn() throws Exception {
		// autologin false keeps Loader from fetching at once and shows the form.
		Loader loader = Robolectric.buildActivity(Loader.class, new Intent().putExtra("autologin", false)).setup().get();
		((EditText) loader.findViewById(R.id.username)).setText("ana");
		((EditText) loader.findViewById(R.id.password)).setText("parola");
		loader.findViewById(R.id.btnLogin).performClick();
		// After a successful login Loader fetches the catalogue and starts the list. That intent
		// is consumed so later checks see only new starts.
		assertTrue(Host.activityStarted());
		shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startLoadsTheCatalogueAndOpensTheList() throws Exception {
		ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class).setup();
		// A plain launch takes the default autologin true.
		assertTrue(Host.activityStarted());
		assertEquals(ListaPovesti.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Pausing and stopping the Loader must record both start and stop hits in the tracker.
		loader.pause().stop();
		assertTrue(EasyTracker.getInstance().hits.containsAll(Arrays.asList("start Loader", "stop Loader")));

		List<PovesteObject> stories = stored();
		// These values come from the stories.json file that Host gives the server: three stories,
		// the first owned and named Capra cu trei iezi, the second not owned.
		assertEquals(3, stories.size());
		assertTrue(stories.get(0).owned);
		assertEquals("Capra cu trei iezi", stories.get(0).storyName);
		assertFalse(stories.get(1).owned);

		ListView list = (ListView) Robolectric.buildActivity(ListaPovesti.class).setup().get().findViewById(R.id.lista);
		// A new list screen shows the same three rows in stored order.
		assertEquals(3, list.getCount());
		assertEquals("Punguta cu doi bani", ((PlayListItem) list.getItemAtPosition(1)).getName());
	}

	@Test
	public void loginIsAcceptedAndSaved() throws Exception {
		logIn();
		assertEquals("ana", SerifulStelar.username);
		// A non-empty token equal to the saved one shows that saveState ran after the login.
		assertFalse(SerifulStelar.tokenString.isEmpty());
		assertEquals(SerifulStelar.tokenString, app.getSharedPreferences("preferences", 0).getString("token", ""));
		assertEquals(3, stored().size());
	}

	@Test
	public void loginIsRefusedWithTheServersMessage() throws Exception {
		// No password is entered, so the server refuses and its message must appear.
		Loader loader = Robolectric.buildActivity(Loader.class, new Intent().putExtra("autologin", false)).setup().get();
		((EditText) loader.findViewById(R.id.username)).setText("ana");
		loader.findViewById(R.id.btnLogin).performClick();
		assertEquals("Utilizatorul sau parola sunt gresite.", latestAlert());
		assertEquals("default_app_access", SerifulStelar.username);
		// Nothing is started after a refusal.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Builds a stored record with the name vechi, so the merge can be seen replacing server
	 * fields.
	 */
	private static JSONObject story(int id, int version, boolean downloaded, int storyType) throws Exception {
		return new JSONObject().put("id", id).put("version", version).put("downloaded", downloaded).put("storyType", storyType).put("name", "vechi");
	}

	/**
	 * Saves each record straight to the database, as an earlier session would have left it.
	 */
	private void store(JSONObject... stories) throws Exception {
		for (JSONObject story : stories) {
			PovesteObject poveste = new PovesteObject();
			poveste.setCurrentValues(story);
			poveste.save(app);
		}
	}

	@Test
	public void catalogueMergeKeepsInstalledVersionAndFavouriteAndDropsStoriesNoLongerOffered() throws Exception {
		// Story 9 is not in the server's catalogue, so after the merge the table holds only the
		// server's three stories.
		store(story(3, 1, true, PovesteObject.STORY_TYPE_FAVORITE), story(2, 1, true, 0), story(9, 1, false, 0));
		Robolectric.buildActivity(Loader.class).setup();
		assertTrue(Host.activityStarted());
		ArrayList<PovesteObject> stories = stored();
		assertEquals(3, stories.size());
		PovesteObject changed = stories.get(2);
		assertEquals("3", changed.getId());
		assertEquals(1, changed.version);
		// Story 3 keeps installed version 1 and its favourite type 5 but gets needsUpdate. The
		// clearStories test shows that the server offers version 2 for it.
		assertTrue(changed.needsUpdate);
		assertTrue(changed.isFavored());
		assertEquals(5, changed.storyType);
		// Story 2 takes the server's name and gets no update flag.
		assertFalse(stories.get(1).needsUpdate);
		assertEquals("Punguta cu doi bani", stories.get(1).name);
		// The merge clears reloadStories.
		assertFalse(SerifulStelar.reloadStories);
	}

	@Test
	public void clearStoriesEmptiesTheTableFirst() throws Exception {
		store(story(3, 1, true, PovesteObject.STORY_TYPE_FAVORITE));
		app.getSharedPreferences("preferences", 0).edit().putBoolean("clearStories", true).commit();
		Robolectric.buildActivity(Loader.class).setup();
		assertTrue(Host.activityStarted());
		// With the table emptied first, story 3 comes from server data alone: version 2, no update
		// flag, not a favourite.
		PovesteObject third = stored().get(2);
		assertEquals(2, third.version);
		assertFalse(third.needsUpdate);
		assertFalse(third.isFavored());
		// Reading with default true shows the flag was actually written as false.
		assertFalse(app.getSharedPreferences("preferences", 0).getBoolean("clearStories", true));
	}

	@Test
	public void withNoConnectionTheStoredCatalogueStays() throws Exception {
		store(story(9, 1, false, 0));
		// With the server stopped the catalogue request fails, yet Loader still opens the list and
		// story 9 remains.
		server.stop();
		Robolectric.buildActivity(Loader.class).setup();
		assertTrue(Host.activityStarted());
		assertEquals("9", stored().get(0).getId());
	}

	/**
	 * Fills and submits the promo form. It returns the form so tests can check whether the form
	 * stayed open.
	 */
	private Dialog promoForm(ListaPovesti list, String code) {
		list.showSpecialCode(null);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.promoCode)).setText(code);
		form.findViewById(R.id.btnSubmit).performClick();
		return form;
	}

	@Test
	public void couponIsRefusedUnlessPaid() throws Exception {
		logIn();
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		promoForm(list, "");
		assertEquals("Introduceti codul promo!", latestAlert());
		// Resetting makes latestAlert wait for the next alert instead of returning the previous
		// one.
		ShadowAlertDialog.reset();
		Dialog form = promoForm(list, "CADOU");
		assertEquals("Cuponul nu este valid.", latestAlert());
		// A refused coupon leaves the form open for another try.
		assertTrue(form.isShowing());
	}

	@Test
	public void paidCouponShowsTheNewBalanceAndClosesTheForm() throws Exception {
		logIn();
		// Registers CADOU as paid for 20 points before the list opens.
		server.setPaidCoupon("CADOU", 20);
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		// The balance field starts empty.
		assertEquals("", ((TextView) list.findViewById(R.id.balance)).getText().toString());
		Dialog form = promoForm(list, "CADOU");
		assertEquals("Cuponul a fost activat: 20 puncte.", latestAlert());
		// On success the balance line is written through setNewBalance and the form closes.
		assertEquals("Puncte: 20", ((TextView) list.findViewById(R.id.balance)).getText().toString());
		assertFalse(form.isShowing());
	}

	private void orangeForm(ListaPovesti list) {
		list.showOrangeCode(null);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.phoneNumber)).setText("0721234567");
		((EditText) form.findViewById(R.id.smsCode)).setText("4321");
		form.findViewById(R.id.btnSubmit).performClick();
	}

	@Test
	public void orangeUnlockIsRefusedWithTheServersMessage() throws Exception {
		logIn();
		orangeForm(Robolectric.buildActivity(ListaPovesti.class).setup().get());
		assertEquals("Codul Orange nu este valid.", latestAlert());
		// A refused code leaves allStoriesOwned false.
		assertFalse(SerifulStelar.allStoriesOwned);
	}

	@Test
	public void paidOrangeUnlockRestartsTheLoaderWithAllStoriesOwned() throws Exception {
		logIn();
		server.setPaidOrange("0721234567", "4321");
		ListaPovesti list = Robolectric.buildActivity(ListaPovesti.class).setup().get();
		orangeForm(list);
		// A paid unlock sets allStoriesOwned and reloadStories, finishes the list and starts
		// Loader again.
		assertTrue(Host.activityStarted());
		assertEquals(Loader.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SerifulStelar.allStoriesOwned);
		assertTrue(SerifulStelar.reloadStories);
		assertTrue(list.isFinishing());

		// Running that Loader reloads the catalogue, after which every stored story must be owned.
		Robolectric.buildActivity(Loader.class).setup();
		assertTrue(Host.activityStarted());
		for (PovesteObject poveste : stored()) {
			assertTrue(poveste.owned);
		}
	}

	@Test
	public void uploadIsAnsweredTokenOkOnlyForAKnownToken() throws Exception {
		File image = new File(app.getFilesDir(), "desen.png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		// Before any login no token is known, so within one second no toast appears and the server
		// stores no file.
		new ImageUploader(app, server.url() + "/upload", image.getPath(), "ana").execute();
		assertFalse(Host.until(1000, () -> ShadowToast.getLatestToast() != null));
		assertEquals(0, server.uploads.list().length);

		// After login the same upload must give the saved toast and exactly one stored file.
		logIn();
		new ImageUploader(app, server.url() + "/upload", image.getPath(), "ana").execute();
		assertTrue(Host.until(5000, () -> ShadowToast.getLatestToast() != null));
		assertEquals("Imaginea a fost salvata", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.uploads.list().length);
	}

	@Test
	public void pushSubscriberReachesTheServer() throws Exception {
		// Subscribes with a vendor token, one notification type and an application id, then waits
		// for the server to record one subscriber.
		new PushMaster(app).updateSubscriber("vendor-token", new ArrayList<String>(Arrays.asList("stiri")), "clopotel");
		assertTrue(Host.until(5000, () -> server.subscribers.size() == 1));
		// Checks the request body's shape: applicationId at the top, vendorToken under params, and
		// the type as the _id of the first notificationTypesIds entry.
		Map<?, ?> subscriber = (Map<?, ?>) server.subscribers.values().iterator().next();
		assertEquals("clopotel", subscriber.get("applicationId"));
		assertEquals("vendor-token", ((Map<?, ?>) subscriber.get("params")).get("vendorToken"));
		assertEquals("stiri", ((Map<?, ?>) ((List<?>) subscriber.get("notificationTypesIds")).get(0)).get("_id"));
	}
}
