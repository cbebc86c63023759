/*
 * Defines notification_tb: its name, each column key and the CREATE statement. It creates the
 * table for DatabaseHelper or, on an upgrade, drops and recreates it. NotificationDataSource
 * builds every insert, query and selection from these keys, so renaming a key changes the SQL
 * there too. Only username, notif_type and date are declared TEXT and the two flags INTEGER; the
 * other columns take whatever type is stored.
 */
package com.talsanor.naga303.storage.notification;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotificationDb {
    /**
     * SQLite fills this AUTOINCREMENT id, and it breaks ties between equal dates in the
     * newest-first order.
     */
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ROW_MESSAGE_ID = "message_id";
    /**
     * Every read and every count filters on this column.
     */
    public static final String KEY_ROW_USERNAME = "username";
    public static final String KEY_ROW_TITLE = "title";
    public static final String KEY_ROW_BODY = "body";
    public static final String KEY_ROW_WEB_BODY = "web_body";
    public static final String KEY_ROW_IS_LINK = "is_link";
    public static final String KEY_ROW_LINK_URI = "link_uri";
    public static final String KEY_ROW_NOTIF_MESSAGE = "notif_message";
    /**
     * Searched both by substring and by an exact IN match.
     */
    public static final String KEY_ROW_NOTIF_TYPE = "notif_type";
    public static final String KEY_ROW_NOTIF_IMAGE = "notif_image";
    public static final String KEY_ROW_DATE = "date";
    public static final String KEY_ROW_IS_READ = "is_read";
    private static final String TAG = NotificationDb.class.getSimpleName();
    public static final String TABLE_NAME = "notification_tb";
    /**
     * is_link and is_read hold 0 or 1. date is "yyyy/MM/dd HH:mm:ss", which sorts in time order.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "("
            + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_ROW_MESSAGE_ID + ","
            + KEY_ROW_USERNAME + " TEXT,"
            + KEY_ROW_TITLE + ","
            + KEY_ROW_BODY + ","
            + KEY_ROW_WEB_BODY + ","
            + KEY_ROW_IS_LINK + " INTEGER,"
            + KEY_ROW_LINK_URI + ","
            + KEY_ROW_NOTIF_MESSAGE + ","
            + KEY_ROW_NOTIF_TYPE + " TEXT,"
            + KEY_ROW_NOTIF_IMAGE + ","
            + KEY_ROW_DATE + " TEXT,"
            + KEY_ROW_IS_READ + " INTEGER)";

    public static void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: " + CREATE_TABLE);
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpdate(SQLiteDatabase db, int oldversion, int newversion) {
        Log.i(TAG,"onUpdate: Update Database version from " + oldversion + " to " + newversion);

        // Dropping the table removes every stored notification and read flag; nothing is carried
        // over to the new table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(CREATE_TABLE);
    }
}
