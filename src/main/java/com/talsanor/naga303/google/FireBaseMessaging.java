/*
 * Processes incoming Firebase data messages. handleNotif saves each message to
 * NotificationDataSource and may post a filtered popup. saveDataToDb then writes a second copy to
 * N303DB and bumps the stored unread count and launcher badge. An empty target copies the message
 * to every known user; a targeted message may also get a popup from newBuildNotif while the static
 * status is "OFF". The fields context, count and data are overwritten per message before the
 * helpers run, and every call ends with a local "NewNotif" broadcast.
 */
package com.talsanor.naga303.google;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsanor.naga303.MainActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.enumCol.NotificationType;
import com.talsanor.naga303.mime.CursorUtils;
import com.talsanor.naga303.mime.FunctionJava;
import com.talsanor.naga303.storage.N303DB;
import com.talsanor.naga303.storage.notification.Notification;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FireBaseMessaging extends FirebaseMessagingService {
    private static final String TAG = FireBaseMessaging.class.getSimpleName();
    /**
     * Set in onMessageReceived before any helper runs; the preference reads and N303DB access go
     * through it.
     */
    Context context;
    /**
     * Shared cursor, used for the user list and the count query; each use closes it before closing
     * the database.
     */
    Cursor c;
    int count;

    public static final String MESSAGING_ACTION = "MESSAGING_ACTION";
    private LocalBroadcastManager broadcaster;
    /**
     * Payload of the message being processed; handleNotif reads it through this field rather than
     * through a parameter.
     */
    private Map<String, String> data;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channel "1" has to exist before buildNotif(Notification, ...) posts on it on API 26+, so
        // it is registered when the service starts.
        createNotificationChannel();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());
        data = remoteMessage.getData();
        context = FireBaseMessaging.this;
        count = 0;

        // A message without data entries skips storage and popups but still triggers the NewNotif
        // broadcast below.
        if (data.size() > 0) {
            // Example: type "abc_prediction" gives filter "prediction", which fromString turns
            // into PREDICTION; "bonus" gives "promotion"; an unrecognized type gives "" and EMPTY.
            String filter = getFilterType(data.get("type"));
            boolean filterActive = isFilterActive(NotificationType.fromString(filter));
            // handleNotif stores its own copy and may post a popup; the branch below writes the
            // N303DB copy independently of that.
            handleNotif(filter, filterActive);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String target = data.get("target").toLowerCase();
            String imgntf = data.get("imgntf");
            String notifMessage = data.get("NotifMessage");

            // A status never set through notifStatus counts as "OFF", which allows the popup for
            // targeted messages.
            if (status == null) {
                status = "OFF";
            }

            // An empty target means the message goes to all users. Column 1 of each N303DB user
            // row is taken as a username, each gets its own saved copy, and this branch posts no
            // popup.
            if ("".equals(target)) {
                ArrayList<String> listUser = new ArrayList<>();
                //get data from sqlite
                N303DB n303DB = new N303DB(context);
                n303DB.openDatabase();
                c = n303DB.getAllUser();
                if (c.getCount() > 0) {
                    for (Cursor row : CursorUtils.iterate(c)) {
                        listUser.add(row.getString(1));
                    }
                }
                Log.e("userr", String.valueOf(listUser));
                c.close();
                n303DB.close();

                for (String username : listUser) {
                    saveDataToDb(data, username, imgntf, notifMessage);
                }

            } else {
                Log.i(TAG, "onMessageReceived: target : " + target);

                // Any status other than exactly "OFF" skips the popup, sound and screen wake, but
                // the message is still saved.
                if (status.equals("OFF")) {
                    newBuildNotif(data, pIntent);
                    Log.d(TAG, "data notif: " + data);
                    FunctionJava.playNotificationSound(FireBaseMessaging.this, "asnotif");
                    FunctionJava.turnOnScreen(context);
                }

                saveDataToDb(data, target, imgntf, notifMessage);
            }
        }
        // Sent for every message, with or without a payload, with isNew set to true.
        Intent intent = new Intent("NewNotif");
        intent.putExtra("isNew", true);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Posts a popup built straight from the payload on channel "naga303". On API 26+ that channel
     * is recreated each time with maximum importance and the message title as its description.
     */
    private void newBuildNotif(Map<String, String> message, PendingIntent pIntent) {
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        long[] vibrationPattern = {0, 100, 200, 300};
        // Random id in 0..59999, so a new popup replaces an earlier one only when the ids happen
        // to match.
        int notifId = new Random().nextInt(60000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel("naga303", "My Notifications", NotificationManager.IMPORTANCE_MAX);
            notifChannel.setDescription(message.get("title"));
            notifChannel.enableLights(true);
            notifChannel.setLightColor(Color.RED);
            notifChannel.setVibrationPattern(vibrationPattern);
            notifChannel.enableVibration(true);
            notifyMgr.createNotificationChannel(notifChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(FireBaseMessaging.this, "naga303")
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.app_notif)
                .setContentTitle(message.get("title"))
                .setContentText(message.get("NotifMessage"))
                .setColor(0xFF264361)
                .setVibrate(vibrationPattern)
                .setNumber(1)
                .setSound(Uri.parse("android.resource://com.talsanor.naga303/" + R.raw.asnotif))
                .setContentIntent(pIntent);

        notifyMgr.notify(notifId, builder.build());
    }

    /**
     * Writes one N303DB row for target, then updates the unread counter. Here a missing webbody
     * becomes the text "null", whereas setNotificationData uses "".
     */
    private void saveDataToDb(Map<String, String> data, String target, String imgntf, String notifMessage) {
        String title = data.get("title");
        String body = data.get("body");
        String webbody;
        if (data.containsKey("webbody")) {
            webbody = data.get("webbody");
        } else {
            webbody = "null";
        }
        Log.e("web", webbody);
        String isLink = data.get("isLink");
        String linkUri = data.get("LinkUri");
        String messageId = data.get("messageID");
        String type = data.get("type").toLowerCase();

        N303DB n303DB = new N303DB(context);
        n303DB.openDatabase();
        // isRead is stored as the text "false". The date comes from getCurrentDate.
        n303DB.insertData(messageId, target, title, body, webbody, isLink, linkUri, type, imgntf, notifMessage, "false", getCurrentDate());
        // getCount takes no user. With no row, a count of 1 is inserted for target and the badge
        // is not touched. Otherwise column 1 of the first row is incremented (for example 4
        // becomes 5), written back under the id in column 0, and shown as the badge.
        c = n303DB.getCount();
        if (c.getCount() == 0) {
            n303DB.insertCount(1, target);
        } else if (c.moveToFirst()) {
            int currentCount = c.getInt(1);
            count = currentCount + 1;
            Log.e("count", String.valueOf(count));
            n303DB.updateCount(c.getInt(0), count, target);
            ShortcutBadger.applyCount(getApplicationContext(), count);
        }
        c.close();
        n303DB.close();
    }

    /**
     * "prediction" or "result" anywhere in the text wins, checked in that order and
     * case-sensitively. bonus, info and promotion must match exactly and all map to "promotion";
     * anything else returns "".
     */
    private String getFilterType(String notif) {
        if (notif.contains(NotificationType.PREDICTION.toString())) {
            return NotificationType.PREDICTION.toString();
        } else if (notif.contains(NotificationType.RESULT.toString())) {
            return NotificationType.RESULT.toString();
        } else if (notif.equals(NotificationType.BONUS.toString()) || notif.equals(NotificationType.INFO.toString()) || notif.equals(NotificationType.PROMOTION.toString())) {
            return NotificationType.PROMOTION.toString();
        } else {
            return NotificationType.EMPTY.toString();
        }
    }

    /**
     * Only PROMOTION reads a preference, FILTER_PROMO, which defaults to false; every other type
     * returns false.
     */
    private boolean isFilterActive(NotificationType notificationType) {
        switch (notificationType) {
            case PROMOTION:
                return PreferenceConnector.readBoolean(context, "FILTER_PROMO", false);
        }
        return false;
    }

    /**
     * An empty target inserts the same Notification once per user from getAllUser, changing only
     * its username, and posts nothing. Otherwise a promotion pops up only while its filter is
     * inactive. A prediction or result pops up only when isActive is true and its pool is not in
     * the saved list. The message is stored in every targeted case.
     */
    private void handleNotif(String filter, boolean isActive) {
        Notification mNotif = setNotificationData(data);

        int notifId = new Random().nextInt(60000);

        NotificationDataSource notificationDataSource = new NotificationDataSource(this);
        notificationDataSource.open();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity with IsCliked set to "true", clearing any activities above it
        // if it is already in the stack.
        intent.putExtra("IsCliked", "true");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if ("".equalsIgnoreCase(mNotif.getUsername())) {
            List<String> users = notificationDataSource.getAllUser();
            for (String username : users) {
                mNotif.setUsername(username);
                notificationDataSource.insertNotification(mNotif);
            }
            notificationDataSource.close();
        } else {

            if (!isActive && filter.equals(NotificationType.PROMOTION.toString())) {
                NotificationCompat.Builder builder = buildNotif(mNotif, pIntent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notifId, builder.build());
            } else if (isActive && filter.equals(NotificationType.PREDICTION.toString())) {
                ArrayList<String> filteredPools = getFilter("FILTER_PREDICT");
                // Strips the suffix to get the pool, so "abc_prediction" gives "abc"; the type has
                // to end with that suffix for the cut to be correct.
                String pool = mNotif.getNotifType().substring(0, mNotif.getNotifType().length() - "_prediction".length());
                if (!filteredPools.contains(pool)) {
                    NotificationCompat.Builder builder = buildNotif(mNotif, pIntent);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notifId, builder.build());
                }
            } else if (isActive && filter.equals(NotificationType.RESULT.toString())) {
                // FILTER_RESULT holds a list of pools to silence: "abc_result" gives pool "abc",
                // and the popup shows only if "abc" is not in that list.
                ArrayList<String> filteredPools = getFilter("FILTER_RESULT");
                String pool = mNotif.getNotifType().substring(0, mNotif.getNotifType().length() - "_result".length());
                if (!filteredPools.contains(pool)) {
                    NotificationCompat.Builder builder = buildNotif(mNotif, pIntent);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notifId, builder.build());
                }
            }

            notificationDataSource.insertNotification(mNotif);
            notificationDataSource.close();
        }
    }

    /**
     * Variant fed by the raw payload; it posts on a channel named after the package and sets no
     * sound, unlike the Notification variant.
     */
    private NotificationCompat.Builder buildNotif(Map<String, String> message, PendingIntent pIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getApplicationContext().getPackageName());
        // Downloads the image on the current thread; a null result leaves the large icon empty and
        // skips the big-picture style.
        Bitmap remote_picture = getBitmapfromUrl(message.get("imgntf"));

        builder.setSmallIcon(R.drawable.app_notif);
        builder.setLargeIcon(remote_picture);
        builder.setContentTitle(message.get("title"));
        builder.setContentText(message.get("NotifMessage"));
        builder.setAutoCancel(true);
        builder.setColor(0xFF264361);
        builder.setVibrate(new long[]{0, 100, 200, 300});
        builder.setNumber(1);
        builder.setContentIntent(pIntent);

        if (remote_picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message.get("NotifMessage")).bigPicture(remote_picture));
        }

        return builder;
    }

    /**
     * Builds handleNotif's popup on channel "1" with the asnotif sound. When getNotifImage
     * downloads, it adds a big-picture style summarized by the message text.
     */
    private NotificationCompat.Builder buildNotif(Notification message, PendingIntent pIntent) {
        String CHANNEL_ID = "1";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Bitmap remote_picture = getBitmapfromUrl(message.getNotifImage());

        builder.setSmallIcon(R.drawable.app_notif);
        builder.setLargeIcon(remote_picture);
        builder.setContentTitle(message.getTitle());
        builder.setContentText(message.getNotifMessage());
        builder.setAutoCancel(true);
        builder.setColor(0xFF264361);
        builder.setVibrate(new long[]{0, 100, 200, 300});
        builder.setNumber(1);
        builder.setSound(Uri.parse("android.resource://com.talsanor.naga303/" + R.raw.asnotif));
        builder.setContentIntent(pIntent);

        if (remote_picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message.getNotifMessage()).bigPicture(remote_picture));
        }

        return builder;
    }

    /**
     * Reads the preference text stored at key, expected to be a JSON array of strings such as
     * ["abc","def"], and parses it into a list with Gson.
     */
    private ArrayList<String> getFilter(String key) {
        String filterJson = PreferenceConnector.readString(context, key, "");
        Gson gson = new Gson();
        return gson.fromJson(filterJson, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * Channel "1" uses default importance, while newBuildNotif's channel "naga303" uses maximum
     * importance.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Fetches and decodes an image over HTTP on the calling thread. try-with-resources closes the
     * stream and finally disconnects. Any exception, including a null or malformed URL, returns
     * null, as does a body that does not decode as an image.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static, so these are shared by every instance in the process and set from outside through
     * the setters below; status gates the popup in onMessageReceived.
     */
    static String status, user, lastuser;

    public static void notifStatus(String ntfStat) {
        status = ntfStat;
    }

    public static void setUser(String username) {
        user = username;
    }

    public static void setLastUser(String lastuser) {
        FireBaseMessaging.lastuser = lastuser;
    }

    /**
     * Local time in year/month/day order followed by 24-hour time; both stores receive this text
     * as the date.
     */
    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Copies payload fields into a Notification. target and type are lowercased, a missing webbody
     * becomes "", isLink is true only for "true" in any case, and isRead starts false.
     */
    private Notification setNotificationData(Map<String, String> data) {
        Notification notif = new Notification();
        notif.setUsername(data.get("target").toLowerCase());
        notif.setTitle(data.get("title"));
        notif.setBody(data.get("body"));
        notif.setWebBody(data.containsKey("webbody") ? data.get("webbody") : "");
        notif.setIsLink(Boolean.valueOf(data.get("isLink")));
        notif.setLinkUri(data.get("LinkUri"));
        notif.setMessageId(data.get("messageID"));
        notif.setNotifMessage(data.get("NotifMessage"));
        notif.setNotifType(data.get("type").toLowerCase());
        notif.setNotifImage(data.get("imgntf"));
        notif.setDate(getCurrentDate());
        notif.setIsRead(false);
        return notif;
    }

}
