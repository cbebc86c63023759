/*
 * Holds the navigation table's name, its column keys and its CREATE statement, and creates the
 * table or drops and recreates it when DatabaseHelper asks. The name column is UNIQUE, while url
 * and icon_url carry no declared type. An upgrade discards every stored page, and MainActivity
 * refills the table on its next successful fetch.
 */
package com.talsanor.naga303.storage.navigation;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NavigationDb {
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ROW_NAME = "name";
    public static final String KEY_ROW_URL = "url";
    public static final String KEY_ROW_ICON_URL = "icon_url";
    private static final String TAG = NavigationDb.class.getSimpleName();
    public static final String TABLE_NAME = "navigation_tb";
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_ROW_NAME + " TEXT UNIQUE,"
            + KEY_ROW_URL + ","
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
