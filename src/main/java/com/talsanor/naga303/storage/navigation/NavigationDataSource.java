/*
 * Reads and writes navigation_tb through a DatabaseHelper it owns. open() fetches a writable
 * handle, the insert and delete calls change rows, and the getters return Navigation objects, a
 * name list or a single column value. Both name lookups go through one private helper. close()
 * closes the helper and, with it, the handle.
 */
package com.talsanor.naga303.storage.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talsanor.naga303.storage.DatabaseHelper;

import java.util.ArrayList;

/**
 * Call open() before any other call. A navigation's url is a path such as "/deposit", and its name
 * is the lowercase page name.
 */
public class NavigationDataSource {
    private static final String TAG = "NavigationDataSource";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase mDatabase;

    public NavigationDataSource(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    public void insertNavigation (Navigation navigation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NavigationDb.KEY_ROW_NAME, navigation.getName());
        contentValues.put(NavigationDb.KEY_ROW_URL, navigation.getUrl());
        contentValues.put(NavigationDb.KEY_ROW_ICON_URL, navigation.getIconUrl());

        // The name column is UNIQUE, so a second row with the same name is rejected: insert
        // returns -1 without throwing.
        mDatabase.insert(NavigationDb.TABLE_NAME, null, contentValues);
    }

    /**
     * Also restarts the ids at 1, since the settings screens chain their rows by consecutive ids.
     */
    public void deleteAllNavigation () {
        mDatabase.delete(NavigationDb.TABLE_NAME, null, null);
        // AUTOINCREMENT keeps its counter in sqlite_sequence; deleting this table's entry there is
        // what makes the next insert get id 1.
        mDatabase.delete("sqlite_sequence", "name = ?", new String[]{NavigationDb.TABLE_NAME});
    }

    /**
     * Rows in id order; an empty list when the table has none.
     */
    public ArrayList<Navigation> getNavigation () {
        ArrayList<Navigation> navigations = new ArrayList<Navigation>();

        // Ordered by _id, which after a reset follows insert order.
        Cursor cursor = mDatabase.query(NavigationDb.TABLE_NAME, null, null, null, null, null,
                NavigationDb.KEY_ROW_ID);
        while (cursor.moveToNext()) {
            Navigation n = new Navigation();
            n.setId(cursor.getInt(cursor.getColumnIndexOrThrow(NavigationDb.KEY_ROW_ID)));
            n.setName(cursor.getString(cursor.getColumnIndexOrThrow(NavigationDb.KEY_ROW_NAME)));
            n.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(NavigationDb.KEY_ROW_URL)));
            n.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow(NavigationDb.KEY_ROW_ICON_URL)));
            navigations.add(n);
        }
        cursor.close();
        return navigations;
    }

    public ArrayList<String> getNavigationName () {
        ArrayList<String> names = new ArrayList<String>();
        // Names come back in the same id order as getNavigation().
        for (Navigation navigation : getNavigation()) {
            names.add(navigation.getName());
        }
        return names;
    }

    public String getUrlByName (String name) {
        return getColumnByName(NavigationDb.KEY_ROW_URL, name);
    }

    public String getIconUrlByName (String name) {
        return getColumnByName(NavigationDb.KEY_ROW_ICON_URL, name);
    }

    /**
     * "" when no navigation has that name.
     */
    private String getColumnByName (String column, String name) {
        String value = "";
        // Matches the name exactly and case-sensitively; with the UNIQUE name column, at most one
        // row can match.
        Cursor cursor = mDatabase.query(NavigationDb.TABLE_NAME, new String[]{column},
                NavigationDb.KEY_ROW_NAME + " = ?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }
}
