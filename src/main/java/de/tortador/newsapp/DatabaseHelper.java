/*
 * Opens the SQLite database "pnp.db" at schema version 2. Creating it makes one ARTICLES table,
 * with a unique index on link and a descending index on datum2. On any version change, onUpgrade
 * drops every table listed in TABLES and calls onCreate again, so stored articles are lost.
 */
package de.tortador.newsapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper implements Constants, IDebugSwitch {

	/** The Constant DbName. */
	public static final String DbName = "pnp.db";

	/** The Constant DbVersion. */
	public static final int DbVersion = 2;

	/**
	 * dropAllTables drops only the names listed here, so any table added in onCreate must also be
	 * added to this list.
	 */
	final static String[] TABLES = new String[] { "ARTICLES" };	

	public DatabaseHelper(Context context) {
		super(context, DbName, null, DbVersion);
	}

	public void onCreate(SQLiteDatabase db) {
		try {
			// Table ARTICLES
			db.execSQL("CREATE TABLE ARTICLES (link TEXT, titel TEXT, ressort TEXT, picture TEXT, datum TEXT, data TEXT, datum2 INTEGER);");
			// Because of the unique index, inserting a second row with the same link fails.
			db.execSQL("CREATE UNIQUE INDEX I_LINKS ON ARTICLES(link ASC);");
			db.execSQL("CREATE INDEX I_DATES ON ARTICLES(datum2 DESC);");

		} catch (Exception ex) {

		}


	}	

	public void dropAllTables(SQLiteDatabase db) {
		for (String t : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + t);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Strategy selected for DB upgrade - drop tables and create new ones
			dropAllTables(db);
			MainActivity.info("Tables dropped, calling onCreate()");
			onCreate(db);
		} catch (Exception ex) {
			MainActivity.error("DatabaseHelper onUpgrade()", ex);
		}

	}
}
