/*
 * Opens or creates naga303.db and leaves each table's DDL to its table class, so the pool,
 * navigation and notification tables share one database. On an upgrade, NavigationDb and
 * NotificationDb drop and recreate their tables, so their rows are discarded rather than migrated.
 */
package com.talsanor.naga303.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsanor.naga303.storage.navigation.NavigationDb;
import com.talsanor.naga303.storage.notification.NotificationDb;
import com.talsanor.naga303.storage.pool.PoolDb;

/**
 * The app's one database. Each table class creates and rebuilds its own table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "naga303.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PoolDb.onCreate(db);
        NavigationDb.onCreate(db);
        NotificationDb.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PoolDb.onUpdate(db, oldVersion, newVersion);
        NavigationDb.onUpdate(db, oldVersion, newVersion);
        NotificationDb.onUpdate(db, oldVersion, newVersion);
    }
}
