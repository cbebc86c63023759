/*
 * Wraps notification_tb for per-user views: inserting, marking read, listing users, counting
 * unread rows and listing rows by type. The three static SQL fragments are combined into
 * selections, and their ? placeholders must line up with the argument arrays built beside them,
 * with the username always first. Every list comes from one private reader that turns each cursor
 * row into a Notification. The DatabaseHelper is owned here, and close() closes it.
 */
package com.talsanor.naga303.storage.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talsanor.naga303.storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Call open() before any other call. Stored types are the payload's type lowercased, e.g.
 * "sydney_prediction": the ...ByType calls match the given type as a part of it, the promo calls
 * match one of the given types exactly. Lists come newest first.
 */
public class NotificationDataSource {
    private static final String TAG = "NotificationDataSource";
    /**
     * Unread means is_read is 0, the value a false flag is stored as.
     */
    private static final String UNREAD = NotificationDb.KEY_ROW_USERNAME + " = ? AND "
            + NotificationDb.KEY_ROW_IS_READ + " = 0";
    /**
     * instr gives the 1-based position of the argument inside notif_type, or 0 if it is absent, so
     * "sydney" matches "sydney_prediction"; an exact match also passes.
     */
    private static final String BY_TYPE = NotificationDb.KEY_ROW_USERNAME + " = ? AND instr("
            + NotificationDb.KEY_ROW_NOTIF_TYPE + ", ?) > 0";
    /**
     * Rows with the same date string fall back to the higher _id, the later insert, first.
     */
    private static final String NEWEST_FIRST = NotificationDb.KEY_ROW_DATE + " DESC, "
            + NotificationDb.KEY_ROW_ID + " DESC";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase mDatabase;

    public NotificationDataSource(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        mDatabase = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    public void insertNotification (Notification notification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NotificationDb.KEY_ROW_MESSAGE_ID, notification.getMessageId());
        contentValues.put(NotificationDb.KEY_ROW_USERNAME, notification.getUsername());
        contentValues.put(NotificationDb.KEY_ROW_TITLE, notification.getTitle());
        contentValues.put(NotificationDb.KEY_ROW_BODY, notification.getBody());
        contentValues.put(NotificationDb.KEY_ROW_WEB_BODY, notification.getWebBody());
        // ContentValues stores the boolean as 1 or 0, which getNotif turns back into a boolean
        // with == 1.
        contentValues.put(NotificationDb.KEY_ROW_IS_LINK, notification.getIsLink());
        contentValues.put(NotificationDb.KEY_ROW_LINK_URI, notification.getLinkUri());
        contentValues.put(NotificationDb.KEY_ROW_NOTIF_MESSAGE, notification.getNotifMessage());
        contentValues.put(NotificationDb.KEY_ROW_NOTIF_TYPE, notification.getNotifType());
        contentValues.put(NotificationDb.KEY_ROW_NOTIF_IMAGE, notification.getNotifImage());
        contentValues.put(NotificationDb.KEY_ROW_DATE, notification.getDate());
        contentValues.put(NotificationDb.KEY_ROW_IS_READ, notification.getIsRead());

        mDatabase.insert(NotificationDb.TABLE_NAME, null, contentValues);
    }

    /**
     * Marks the user's copy of the message read.
     */
    public void updateNotifRead (String username, String messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NotificationDb.KEY_ROW_IS_READ, true);
        // Every row with that username and message id is marked, so all duplicates of one message
        // are cleared together.
        mDatabase.update(NotificationDb.TABLE_NAME, contentValues,
                NotificationDb.KEY_ROW_USERNAME + " = ? AND " + NotificationDb.KEY_ROW_MESSAGE_ID + " = ?",
                new String[]{username, messageId});
    }

    /**
     * The distinct usernames that have rows.
     */
    public List<String> getAllUser () {
        List<String> users = new ArrayList<>();
        // The first argument asks for DISTINCT, so each username appears once, in whatever order
        // SQLite returns.
        Cursor cursor = mDatabase.query(true, NotificationDb.TABLE_NAME,
                new String[]{NotificationDb.KEY_ROW_USERNAME}, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            users.add(cursor.getString(0));
        }
        cursor.close();
        return users;
    }

    public long countAllUnreadNotif (String username) {
        // queryNumEntries counts with a COUNT query instead of loading the rows.
        return DatabaseUtils.queryNumEntries(mDatabase, NotificationDb.TABLE_NAME, UNREAD,
                new String[]{username});
    }

    public long countAllUnreadNotifByType (String username, String type) {
        // UNREAD and BY_TYPE each open with "username = ?", so the username is passed twice:
        // {username, username, type}.
        return DatabaseUtils.queryNumEntries(mDatabase, NotificationDb.TABLE_NAME,
                UNREAD + " AND " + BY_TYPE, new String[]{username, username, type});
    }

    public long countAllUnreadNotifByPromo (String username, List<String> types) {
        // inTypes adds one ? per type and withUser puts the username first, so two types give
        // "username = ? AND is_read = 0 AND notif_type IN (?,?)" with {username, t1, t2}.
        return DatabaseUtils.queryNumEntries(mDatabase, NotificationDb.TABLE_NAME,
                UNREAD + " AND " + inTypes(types.size()), withUser(username, types));
    }

    public ArrayList<Notification> getNotifByType (String username, String type) {
        // Read and unread rows are both returned.
        return getNotif(BY_TYPE, new String[]{username, type});
    }

    public ArrayList<Notification> getNotifPromo (String username, String[] types) {
        // The array becomes a list so that the same inTypes and withUser helpers serve both promo
        // calls.
        List<String> typeList = Arrays.asList(types);
        return getNotif(NotificationDb.KEY_ROW_USERNAME + " = ? AND " + inTypes(typeList.size()),
                withUser(username, typeList));
    }

    private String inTypes (int count) {
        // nCopies repeats "?" count times and join separates the copies with commas, e.g. 3 gives
        // "notif_type IN (?,?,?)".
        return NotificationDb.KEY_ROW_NOTIF_TYPE + " IN ("
                + TextUtils.join(",", Collections.nCopies(count, "?")) + ")";
    }

    /**
     * The order must match the placeholders: the username first, then each type in the order
     * given.
     */
    private String[] withUser (String username, List<String> types) {
        List<String> args = new ArrayList<>();
        args.add(username);
        args.addAll(types);
        return args.toArray(new String[0]);
    }

    private ArrayList<Notification> getNotif (String selection, String[] args) {
        ArrayList<Notification> notifications = new ArrayList<>();
        // A null column list selects every column, which getColumnIndexOrThrow then finds by name.
        Cursor cursor = mDatabase.query(NotificationDb.TABLE_NAME, null, selection, args,
                null, null, NEWEST_FIRST);
        while (cursor.moveToNext()) {
            Notification n = new Notification();
            n.setMessageId(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_MESSAGE_ID)));
            n.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_USERNAME)));
            n.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_TITLE)));
            n.setBody(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_BODY)));
            n.setWebBody(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_WEB_BODY)));
            n.setIsLink(cursor.getInt(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_IS_LINK)) == 1);
            n.setLinkUri(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_LINK_URI)));
            n.setNotifMessage(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_NOTIF_MESSAGE)));
            n.setNotifType(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_NOTIF_TYPE)));
            n.setNotifImage(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_NOTIF_IMAGE)));
            n.setDate(cursor.getString(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_DATE)));
            n.setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow(NotificationDb.KEY_ROW_IS_READ)) == 1);
            notifications.add(n);
        }
        cursor.close();
        return notifications;
    }
}
