/*
 * Wraps the pool table defined by PoolDb in three operations on one SQLite handle: insert, wipe
 * and read-all. open must be called before any data method, because each of them uses the database
 * it sets, and close releases the helper's connection. getPool turns each row into a Pool in the
 * order the query returns them, reading columns by position.
 */
package com.talsanor.naga303.storage.pool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talsanor.naga303.storage.DatabaseHelper;

import java.util.ArrayList;

public class PoolDataSource {
    private static final String TAG = "PoolDataSource";

    private DatabaseHelper dbHelper;
    /**
     * Null until open runs, so every data method below depends on open having been called first.
     */
    private SQLiteDatabase mDatabase;

    public PoolDataSource(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    public void insertPool (Pool pool) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(PoolDb.KEY_ROW_NAME, pool.getName());
        contentValues.put(PoolDb.KEY_ROW_SLUG, pool.getSlug());
        contentValues.put(PoolDb.KEY_ROW_ICON_URL, pool.getIconUrl());

        // The insert result is discarded. A pool whose name already exists is not added, because
        // the name column is UNIQUE, and insert then returns -1 unseen.
        mDatabase.insert(PoolDb.TABLE_NAME, null, contentValues);
    }

    public void deleteAllPool () {
        mDatabase.delete(PoolDb.TABLE_NAME, null, null);
        // Clearing this table's row in sqlite_sequence resets the AUTOINCREMENT counter, so the
        // next inserted row gets id 1 again.
        mDatabase.delete("sqlite_sequence", "name = ?", new String[]{PoolDb.TABLE_NAME});
    }

    public ArrayList<Pool> getPool () {
        ArrayList<Pool> pools = new ArrayList<Pool>();

        String query = "SELECT * FROM " + PoolDb.TABLE_NAME;
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Pool p = new Pool();
                // Columns are read by index, so this relies on the CREATE_TABLE order of id, name,
                // slug, icon_url.
                p.setId(Integer.valueOf(cursor.getString(0)));
                p.setName(cursor.getString(1));
                p.setSlug(cursor.getString(2));
                p.setIconUrl(cursor.getString(3));
                pools.add(p);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return pools;
    }
}
