/*
 * PovestiDB checks that need no server. Purchase orders are saved, filtered by status and user,
 * and returned either as PurchaseOrder objects or as JSON. Opening a schema version 7 file must
 * empty the stories table, keep the orders and set the clearStories preference that Loader reads.
 */
package ro.daldalio.clopotel.povesti.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ro.daldalio.clopotel.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StoreTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void purchaseOrdersAreReadByStatusAndUser() {
		PovestiDB db = new PovestiDB(app);
		db.savePurchaseOrder("o1", 1, "{\"orderId\":\"o1\"}", "ana");
		db.savePurchaseOrder("o2", 1, "{\"orderId\":\"o2\"}", "ana");
		db.savePurchaseOrder("o3", 1, "{\"orderId\":\"o3\"}", "dan");
		// Moving o2 to status 2 leaves only o1 at status 1 for ana, and o3 belongs to dan.
		db.setPurchaseOrderStatus("o2", 2);

		ArrayList<PurchaseOrder> pending = db.getOrders(1, "ana");
		assertEquals(1, pending.size());
		assertEquals("o1", pending.get(0).id);
		assertEquals("o2", db.getOrders(2, "ana").get(0).jsonData.optString("orderId"));
		// getPendingOrders returns the stored JSON of each matching order, here the single order
		// of dan.
		JSONArray json = db.getPendingOrders(1, "dan");
		assertEquals(1, json.length());
		assertEquals("o3", json.optJSONObject(0).optString("orderId"));
		db.close();
	}

	@Test
	public void upgradeFromVersion7DropsTheStoriesAndKeepsTheOrders() {
		// Builds a version 7 file by hand, under the name PovestiDB opens, holding one story and
		// one order.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ro_daldalio_povesti.db"), null);
		old.execSQL("CREATE TABLE povesti ('id' integer not null primary key, 'data' text);");
		old.execSQL("CREATE TABLE orders ('id' text not null primary key, status integer default 1, 'data' text, 'token' text);");
		old.execSQL("INSERT INTO povesti VALUES (1, '{\"id\":\"1\"}')");
		old.execSQL("INSERT INTO orders VALUES ('o1', 1, '{}', 'ana')");
		// Version 7 makes the next PovestiDB open run its upgrade path.
		old.setVersion(7);
		old.close();

		PovestiDB db = new PovestiDB(app);
		// After the upgrade the story row is gone, the order survives and clearStories is set.
		assertEquals(0, db.getRowCount());
		assertEquals(1, db.getOrders(1, "ana").size());
		db.close();
		assertTrue(app.getSharedPreferences("preferences", 0).getBoolean("clearStories", false));
	}
}
