/*
 * Creates and versions the app's SQLite file. It holds a povesti table with one JSON row per story
 * and an orders table, and it records in the clearStories preference whether an upgrade wiped the
 * stories.
 */
package ro.daldalio.clopotel.povesti.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ro.daldalio.clopotel.util.NSLog;

public class OpenHelper extends SQLiteOpenHelper {
	Context context;
	private static final String DATABASE_NAME = "ro_daldalio_povesti.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that have an older stored
	 * version.
	 */
	private static final int DATABASE_VERSION = 8 ;

	public OpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context= context;
		NSLog.l("OpenHelperCalled");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		NSLog.l("OpenHelperCalled");

		db.execSQL("CREATE TABLE IF NOT EXISTS povesti ('id' integer not null primary key, 'data' text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS orders ('id' text not null primary key, status integer default 1, 'data' text, 'token' text);");

		// A fresh create writes false; onUpgrade overwrites it with true when it drops the stories
		// table.
		SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("clearStories", false);
        editor.commit();

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("upgradeDb", "oldVersion:"+oldVersion+" newVersion:"+newVersion);
		// Stores at version 7 or earlier lose every row of povesti while orders is kept. Later
		// versions only rerun onCreate, whose IF NOT EXISTS leaves the tables intact.
		if (oldVersion!=newVersion && oldVersion<=7){
			db.execSQL("drop table povesti;");
			onCreate(db);

			SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("clearStories", true);
	        editor.commit();
	        // onCreate already ran above; running it again would reset clearStories
	        return;
		}
		onCreate(db);
	}

}
