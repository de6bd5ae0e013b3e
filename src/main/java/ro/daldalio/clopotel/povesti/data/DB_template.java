/*
 * Base class for table helpers over one SQLite database. A constructor opens the database through
 * OpenHelper, writable if possible and otherwise read-only. Subclasses set table_name and
 * id_row_name and override getInsertStatement. insert(list) wraps the single-item inserts in one
 * transaction through begin_transaction, set_trans_success and end_transaction, while flush_table,
 * cleanDBbyKeepingIds and getRowCount build SQL from table_name.
 */
package ro.daldalio.clopotel.povesti.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import ro.daldalio.clopotel.util.NSLog;
import ro.daldalio.clopotel.util.ResultMesage;

public class DB_template {

	protected Context context ;
	protected SQLiteDatabase db ;
	public String table_name="";
	public String id_row_name="_id";
	protected NSLog log;
	
	protected boolean isLogging=true;
	/**
	 * Static, so it is shared by every instance: any constructor sets it and any close clears it,
	 * whatever other instances are still open.
	 */
	static private boolean db_inuse = false;
	private boolean errorOcurred=false;
	private boolean isReadOnly=true;

	public DB_template(Context ctx) {
		prepareDB(ctx,false);
	}
	
	public DB_template(Context ctx, Boolean load_in_read_only) {
		prepareDB(ctx, load_in_read_only); 
	} 

	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Sets the shared in-use flag before loading. With isReadonly true no database is opened here,
	 * so db stays unset. The logger is created only after loading, which is why the load path logs
	 * through the static NSLog.l.
	 */
	private void prepareDB(Context ctx, Boolean isReadonly) {
		db_inuse=true;
		context = ctx;
		if (!isReadonly)loadTheDatabase(null);
		log = new NSLog(isLogging);
	}

	// falls back to read-only mode when the database can't be opened for writing
	private void loadTheDatabase(OpenHelper open ) {
		OpenHelper openHelp ;
		if (open ==null)
			openHelp = new OpenHelper(context);
		else
			openHelp=open;
		try{
			// Cleared before each attempt, so a failure from an earlier load does not linger; only
			// the read-only fallback sets it again.
			errorOcurred=false;
			db = openHelp.getWritableDatabase();
			db.setLockingEnabled(true);
			isReadOnly=false;
		}catch(SQLException e){
			loadTheDatabaseInReadOnly(openHelp);
		}
	}

	private void loadTheDatabaseInReadOnly(OpenHelper open) {
		OpenHelper openHelp ;
		if (open==null)
			openHelp = new OpenHelper(context);
		else openHelp=open;
		try{
			db = openHelp.getReadableDatabase();
			db.setLockingEnabled(true);
			isReadOnly=true;
		}catch (Exception e ){
			// When both modes fail this flag is the only signal, and db keeps whatever it held
			// before.
			errorOcurred= true;
			NSLog.l("Warning DB was unable to open.");
		}
	}

	public boolean isReadOnly() {
		return isReadOnly ; 
	}

	public boolean hadError(){
		return errorOcurred;
	}
	public boolean DatabaseIsAccesible(){
		return !errorOcurred ;
	}

	public static boolean is_used(){
		return db_inuse;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public void begin_transaction() {
		db.beginTransaction();
	}

	public boolean isLogging() {
		return isLogging;
	}

	public void setLogging(boolean isLogging) {
		this.isLogging = isLogging;
		log.setLogging(isLogging);
	}

	public void flush_table() {
		// Names of one character or fewer are treated as unset. The delete has no WHERE clause, so
		// every row goes.
		if (table_name.length()>1){
			db.delete(table_name, null, null);
		}else {
			NSLog.l("table_name not set!!!");
		}
	};

	/**
	 * The base version yields an empty statement; subclasses such as PovestiDB return the SQL for
	 * one item.
	 */
	public String getInsertStatement(Object item){
		return "";
	}

	/**
	 * Errors are logged and swallowed here, so one failed item does not stop a batch.
	 */
	public void insert(Object item) {

		try {
			String sql = getInsertStatement(item);
			NSLog.l(sql);
			db.execSQL(sql);
		} catch (SQLException e ){
			NSLog.l("Query insert error: " + e.getMessage() );
		} catch (Exception e) {
			NSLog.l("Unknown error on insert error: " + e.getMessage());
		}

	}
	/**
	 * Returns ResultMesage.successCode, DBConnectionError when no database opened, or an error
	 * code when the loop throws. set_trans_success is reached only if every step completes, so the
	 * end_transaction in finally commits in that case and rolls back otherwise.
	 */
	public int insert(ArrayList<?> list){
		int resultcode=ResultMesage.successCode;
		@SuppressWarnings("rawtypes")
		Iterator iterator;
		if (!DatabaseIsAccesible()){
			resultcode = ResultMesage.DBConnectionError ;
		} else {
			NSLog.l("Inserting batch");
			try {
				begin_transaction();
				iterator = list.iterator();
				while (iterator.hasNext()) {
					insert(iterator.next());
				}
				set_trans_success();
			} catch (SQLException e ){
				NSLog.l("Query error: " + e.getMessage() );
				resultcode = ResultMesage.DBQuerryError;
			} catch (Exception e) {
				NSLog.l("Unpredicted data error: " + e.getMessage());
				resultcode= ResultMesage.unknownError;
			} finally {
				NSLog.l("Items inserted id db");
				end_transaction();
			}	
		}
		return resultcode;
	}

	/**
	 * Deletes rows whose key is not in ids, using pkey, or id_row_name when pkey is null or empty.
	 * For ids {3, 7} on povesti the SQL is DELETE FROM povesti WHERE id NOT IN (3, 7). An empty
	 * array deletes nothing.
	 */
	public void cleanDBbyKeepingIds(int[] ids, String pkey){
		String RowName;
		if (pkey!=null && pkey.length() > 0)
			RowName=pkey;
		else RowName=id_row_name;
		String list="";
		for (int i = 0; i<ids.length; i++){
			list+= "" + ids[i];
			if (i<ids.length-1) list+=", ";
		}
		if (ids.length > 0) {
			String sql = "DELETE FROM "+table_name+ " WHERE "+ RowName +" NOT IN (" + list + ")";
			db.execSQL(sql);
		}
	}

	/**
	 * Both transaction helpers check inTransaction, so calling them without an open transaction
	 * does nothing.
	 */
	public void set_trans_success() {
		if (db.inTransaction()) 
			db.setTransactionSuccessful();
	}

	public void end_transaction() {
		if (db.inTransaction()) 
			db.endTransaction();	
	}

	public void close() {
		db.close();
		db_inuse=false;
	}

	/**
	 * COUNT on id_row_name skips NULL ids, and the method returns 0 if the cursor has no row.
	 */
	public int getRowCount(){
		int result=0;
		String qry= "SELECT Count("+id_row_name+") FROM " + table_name;
		Cursor cursor = db.rawQuery(qry, null);
		if (cursor.moveToFirst()){
			result=cursor.getInt(0);
		}
		cursor.close();
		return result;
	} 

}
