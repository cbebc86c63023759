/*
 * Holds the schema of the pool table and the create and upgrade hooks that a database helper
 * calls. An upgrade drops the table and rebuilds it empty, so stored pools are lost on any version
 * change.
 */
package com.talsanor.naga303.storage.pool;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PoolDb {
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ROW_NAME = "name";
    public static final String KEY_ROW_SLUG = "slug";
    public static final String KEY_ROW_ICON_URL = "icon_url";
    private static final String TAG = PoolDb.class.getSimpleName();
    public static final String TABLE_NAME = "pool_tb";
    /**
     * slug and icon_url have no declared type, so SQLite keeps whatever type it is given.
     * AUTOINCREMENT stores its counter in sqlite_sequence, which deleteAllPool clears.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_ROW_NAME + " TEXT UNIQUE,"
            + KEY_ROW_SLUG + ","
            + KEY_ROW_ICON_URL + ")";

    public static void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: " + CREATE_TABLE);
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpdate(SQLiteDatabase db, int oldversion, int newversion) {
        Log.i(TAG,"onUpdate: Update Database version from " + oldversion + " to " + newversion);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(CREATE_TABLE);
    }
}
