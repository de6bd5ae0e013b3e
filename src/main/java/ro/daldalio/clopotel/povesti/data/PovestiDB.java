/*
 * Table helper for the povesti and orders tables. Each story is one row keyed by id, with the
 * whole PovesteObject JSON in data; getInsertStatement feeds the inherited insert, and getPoveste
 * and getPovesti parse the JSON back. Orders are saved with their status and a token column
 * holding the username, then read back filtered by both.
 */
package ro.daldalio.clopotel.povesti.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.clopotel.util.NSLog;

public class PovestiDB extends DB_template{
	
	public PovestiDB(Context context) {
		super(context);
		table_name = "povesti";
		id_row_name = "id";
	}
	
	/**
	 * Uses REPLACE INTO, so saving an existing id overwrites its row, and both values go through
	 * sqlEscapeString. Returns null if building the JSON or the string throws.
	 */
	@Override
	public String getInsertStatement(Object item) {
		String sql = null;
		PovesteObject poveste = (PovesteObject) item;
		try {
			JSONObject obj = poveste.getJSONObject();
			String sav = obj.toString();
			Log.d("SavePoveste",sav);
			sql = "REPLACE INTO povesti (id, data) VALUES ("+DatabaseUtils.sqlEscapeString(poveste.getId()) + "," + DatabaseUtils.sqlEscapeString(sav) + ")";
				 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sql;
	}


	/**
	 * Returns the parsed data column of the matching row, or null when no row exists or any step
	 * fails.
	 */
	public JSONObject getPoveste(String id) {
		Cursor cursor=null;
		JSONObject poveste=null;
		String qry = "SELECT * FROM povesti where id= ?";
		try {
			cursor = db.rawQuery(qry, new String[] {id});
			if (cursor.moveToFirst()) {
				poveste = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
			}
			cursor.close();
		} catch(SQLException e ){
			NSLog.l("Query error: " + e.getMessage() );
		} catch (Exception e) {
			NSLog.l("Exception thrown getPovesti "+e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		NSLog.l("selectQueryTemplate done");
		return poveste ;
	}

	/**
	 * Returns an empty list when the table is empty and null if rawQuery itself throws. If a later
	 * row fails to parse, it returns the rows read so far.
	 */
	public ArrayList<PovesteObject> getPovesti() {
	Cursor cursor=null;
	ArrayList<PovesteObject> povesti = null;
	String qry = "SELECT * FROM povesti order by id ASC ";
	try {
			cursor = db.rawQuery(qry, null);
			povesti= new ArrayList<PovesteObject>();
			if (cursor.moveToFirst()) {
				do {
					// The id column seeds the object, then setCurrentValues replaces it with the
					// id string stored in the JSON.
					PovesteObject poveste = new PovesteObject(cursor.getInt(cursor.getColumnIndex("id")));
					poveste.setCurrentValues(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
					
					povesti.add(poveste);
	            } while (cursor.moveToNext());
			}
			cursor.close();
	} catch(SQLException e ){
		NSLog.l("Query error: " + e.getMessage() );
	} catch (Exception e) {
		NSLog.l("Exception thrown getPovesti "+e.getMessage());
	} finally {
		if (cursor != null) cursor.close();
	}
	NSLog.l("selectQueryTemplate done");
	return povesti;
	}


	public ArrayList<PurchaseOrder> getOrders(int status, String username) {
		Cursor cursor=null;
		ArrayList<PurchaseOrder> list = new ArrayList<PurchaseOrder>();
		// status is an int, so it is concatenated directly; the username is quoted with
		// sqlEscapeString and compared with the token column.
		String qry = "SELECT * FROM orders WHERE status="+status+" and token= "+DatabaseUtils.sqlEscapeString(username)+" order by id ASC ";
		try {
				cursor = db.rawQuery(qry, null);
				if (cursor.moveToFirst()) {
					do {
						PurchaseOrder order = new PurchaseOrder(cursor.getString(cursor.getColumnIndex("id")), 
								cursor.getInt(cursor.getColumnIndex("status")), 
								cursor.getString(cursor.getColumnIndex("data")));
						list.add(order);
		            } while (cursor.moveToNext());
				}
				cursor.close();
		} catch(SQLException e ){
			NSLog.l("Query error: " + e.getMessage() );
		} catch (Exception e) {
			NSLog.l("Exception thrown getPovesti "+e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		NSLog.l("selectQueryTemplate done");
		return list;
	}
	/**
	 * Same filter as getOrders, but returns only each row's data parsed as JSON.
	 */
	public JSONArray getPendingOrders(int status, String username) {
		Cursor cursor=null;
		JSONArray ja = new JSONArray();
		String qry = "SELECT * FROM orders WHERE status="+status+" and token= "+DatabaseUtils.sqlEscapeString(username)+" order by id ASC ";
		try {
				cursor = db.rawQuery(qry, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject jo = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
						ja.put(jo);
		            } while (cursor.moveToNext());
				}
				cursor.close();
		} catch(SQLException e ){
			NSLog.l("Query error: " + e.getMessage() );
		} catch (Exception e) {
			NSLog.l("Exception thrown getPovesti "+e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		NSLog.l("selectQueryTemplate done");
		return ja;
	}

	/**
	 * Values bind to the columns in table order: id, status, data, token. rawQuery does not run
	 * the statement until the cursor is moved, so moveToFirst is what executes the insert.
	 */
	public void savePurchaseOrder(String id, int status, String data, String username) {
		Cursor c = db.rawQuery("INSERT OR REPLACE INTO orders values (?,?,?,?) ", new String[] {id, status+"", data, username});
		c.moveToFirst();
		c.close();
	}

	public void setPurchaseOrderStatus(String id, int status) {
		// Same cursor-stepping pattern as savePurchaseOrder; an unknown id updates nothing.
		Cursor c = db.rawQuery("update orders set status=? where id=? ", new String[] {status+"",id});
		c.moveToFirst();
		c.close();
	}

}
