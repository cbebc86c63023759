/*
 * Keeps two tables in n303.db: message_tb with one row per received message and its target user,
 * and count_tb with counter rows addressed by their own _id. openDatabase() stores the writable
 * handle that every insert, query and update uses. Messages are only ever added. Counters are
 * added with insertCount and changed by id with updateCount. An upgrade drops both tables and
 * recreates them empty.
 */
package com.talsanor.naga303.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A second store, apart from DatabaseHelper's, with every received message per target user and
 * the counter behind the launcher badge. Call openDatabase() before any other call.
 */
public class N303DB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "n303.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MESSAGE = "message_tb";
    private static final String TABLE_COUNT = "count_tb";
    /**
     * Apart from _id and target, the message columns have no declared type, so they keep whatever
     * the caller gives; insertData passes them all as strings.
     */
    private static final String CREATE_MESSAGE = "CREATE TABLE " + TABLE_MESSAGE + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id, target TEXT, title, body, webbody,"
            + " is_link, link_uri, type, imgntf, notif_message, is_read, date)";
    private static final String CREATE_COUNT = "CREATE TABLE " + TABLE_COUNT + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, target TEXT)";

    /**
     * Null until openDatabase() runs.
     */
    private SQLiteDatabase mDatabase;

    public N303DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MESSAGE);
        db.execSQL(CREATE_COUNT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNT);
        onCreate(db);
    }

    public void openDatabase() {
        mDatabase = getWritableDatabase();
    }

    public void insertData(String messageId, String target, String title, String body, String webbody,
                           String isLink, String linkUri, String type, String imgntf,
                           String notifMessage, String isRead, String date) {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("target", target);
        values.put("title", title);
        values.put("body", body);
        values.put("webbody", webbody);
        values.put("is_link", isLink);
        values.put("link_uri", linkUri);
        values.put("type", type);
        values.put("imgntf", imgntf);
        values.put("notif_message", notifMessage);
        values.put("is_read", isRead);
        values.put("date", date);
        // Every call adds a new row, so the same message_id can be stored more than once.
        mDatabase.insert(TABLE_MESSAGE, null, values);
    }

    /**
     * One row per distinct target: column 0 its first row id, column 1 the username.
     */
    public Cursor getAllUser() {
        // Grouping by target with MIN(_id) lists each user once, ordered by the arrival of their
        // first message; e.g. rows 1:u1, 2:u2, 3:u1 yield (1,u1) and (2,u2).
        return mDatabase.rawQuery("SELECT MIN(_id), target FROM " + TABLE_MESSAGE
                + " GROUP BY target ORDER BY MIN(_id)", null);
    }

    /**
     * The counter rows: column 0 id, column 1 count, column 2 target.
     */
    public Cursor getCount() {
        // Nothing keeps target unique here, so a caller that inserts twice for one user gets two
        // counter rows.
        return mDatabase.rawQuery("SELECT _id, count, target FROM " + TABLE_COUNT + " ORDER BY _id", null);
    }

    public void insertCount(int count, String target) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("target", target);
        mDatabase.insert(TABLE_COUNT, null, values);
    }

    public void updateCount(int id, int count, String target) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("target", target);
        // Targets the row by the _id read from getCount(). target is rewritten too, so the row can
        // be reassigned to another user.
        mDatabase.update(TABLE_COUNT, values, "_id = ?", new String[]{String.valueOf(id)});
    }
}
