/*
 * Hands FireBaseMessaging data-only RemoteMessages as FCM would, then checks what each one leaves
 * behind. The checks cover the NotificationDataSource rows, the message_tb and count_tb tables in
 * N303DB, system notifications, the badge broadcast, the local "NewNotif" broadcast, and the boot
 * receiver that starts the service. Before the service is set up, a launcher activity is
 * registered for the badge intent so that the badge broadcast has somewhere to resolve. message
 * and send are public static so that NotifScreenTest can fill storage the same way.
 */
package com.talsanor.naga303.google;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talsanor.naga303.NotifActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.storage.N303DB;
import com.talsanor.naga303.storage.notification.Notification;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FireBaseMessaging handed data messages as FCM would, and the boot receiver that starts it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * The broadcast action whose last instance carries the unread count in badge_count.
     */
    private static final String BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private FireBaseMessaging service;

    @Before
    public void startService() {
        // A launcher that takes ShortcutBadger's badge broadcast.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        // Without an activity resolving this intent, the badge broadcast has no launcher to reach.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
        service = Robolectric.setupService(FireBaseMessaging.class);
    }

    /** A message with the keys the code reads; an empty type gives an empty payload. */
    public static RemoteMessage message(String target, String type, String id) {
        Map<String, String> data = new HashMap<>();
        // An empty type yields an empty data map, which emptyPayloadStoresNothingButIsAnnounced
        // uses.
        if (!type.isEmpty()) {
            data.put("type", type);
            data.put("target", target);
            data.put("title", "Title " + id);
            data.put("body", "Body " + id);
            data.put("NotifMessage", "Message " + id);
            data.put("messageID", id);
            data.put("isLink", "false");
            data.put("LinkUri", "https://www.naga303.example/" + id);
        }
        // The id goes into the sender address as well as into every field, so each message can be
        // traced by its id.
        return new RemoteMessage.Builder(id + "@fcm.googleapis.com").setData(data).build();
    }

    public static void send(FireBaseMessaging service, String target, String type, String id) {
        service.onMessageReceived(message(target, type, id));
        // Idling runs work the service posted to the main looper, such as refreshing an open
        // screen, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void send(String target, String type, String id) {
        send(service, target, type, id);
    }

    private int popUps() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every notification posted so far in this test, not only those from the latest
        // send.
        return shadowOf(manager).getAllNotifications().size();
    }

    private List<String> stored(String user, String type) {
        NotificationDataSource ds = new NotificationDataSource(app);
        ds.open();
        List<String> ids = new ArrayList<>();
        // Only the given type is asked for, so each check sees one type's ids.
        for (Notification n : ds.getNotifPromo(user, new String[]{type})) ids.add(n.getMessageId());
        ds.close();
        return ids;
    }

    /** Column 0 of each row of the query on N303DB, as text. */
    private List<String> n303(String sql) {
        N303DB db = new N303DB(app);
        // openDatabase is called before getReadableDatabase, and both the cursor and the database
        // are closed so the next query starts fresh.
        db.openDatabase();
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void userMessageIsStoredShownCountedAndAnnounced() {
        PreferenceConnector.writeString(app, "USERNAME", "alice");
        NotifActivity screen = Robolectric.buildActivity(NotifActivity.class).setup().get();
        TextView headerBadge = screen.findViewById(R.id.txt_badge);

        // The target is capitalised here but stored under the lower-case username, as the
        // assertions below show.
        send("Alice", "promotion", "m1");
        send("Alice", "hongkong_result", "m2");

        assertEquals(Arrays.asList("m1"), stored("alice", "promotion"));
        assertEquals(Arrays.asList("m2"), stored("alice", "hongkong_result"));
        assertEquals(Arrays.asList("alice:m1", "alice:m2"), n303("SELECT target || ':' || message_id FROM message_tb"));
        assertEquals(Arrays.asList("https://www.naga303.example/m1", "https://www.naga303.example/m2"),
                n303("SELECT link_uri FROM message_tb"));
        // Two messages are expected to leave three notifications in all.
        assertEquals(2 + 1, popUps());
        // count_tb holds a single row counting the stored messages, here 2.
        assertEquals(Arrays.asList("2"), n303("SELECT count FROM count_tb"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BADGE, sent.get(sent.size() - 1).getAction());
        // The latest badge broadcast carries the same count as count_tb.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
        // "NewNotif" refreshed the open screen's header badge.
        assertEquals("2", headerBadge.getText().toString());
    }

    @Test
    public void emptyTargetGoesToEveryKnownUserWithoutPopUp() {
        send("alice", "info", "a");
        send("bob", "info", "b");
        // Notifications so far, so the broadcast below can be shown to add none.
        int shown = popUps();

        send("", "promotion", "all");

        // An empty target posts no notification.
        assertEquals(shown, popUps());
        assertEquals(Arrays.asList("all"), stored("alice", "promotion"));
        assertEquals(Arrays.asList("all"), stored("bob", "promotion"));
        // One copy is stored for each user already in message_tb, in order of first appearance.
        assertEquals(Arrays.asList("alice", "bob"), n303("SELECT target FROM message_tb WHERE message_id = 'all'"));
        // Two earlier messages plus two copies of the broadcast: 2 + 2 = 4.
        assertEquals(Arrays.asList("4"), n303("SELECT count FROM count_tb"));
    }

    @Test
    public void promoFilterAndOtherTypesLeaveOnlyTheUserPopUp() {
        PreferenceConnector.writeBoolean(app, "FILTER_PROMO", true);
        send("alice", "bonus", "x");
        // With FILTER_PROMO on, a bonus message for the user still gives one notification.
        assertEquals(1, popUps());
        send("alice", "weather", "w");
        // An unlisted type is still shown and stored under its own type.
        assertEquals(2, popUps());
        assertEquals(Arrays.asList("x"), stored("alice", "bonus"));
        assertEquals(Arrays.asList("w"), stored("alice", "weather"));
    }

    @Test
    public void emptyPayloadStoresNothingButIsAnnounced() {
        List<Intent> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("NewNotif"));

        // Empty type, so the data map is empty.
        send("", "", "none");

        assertEquals(1, announced.size());
        // Even with nothing stored, "NewNotif" is sent once, with isNew set to true.
        assertTrue(announced.get(0).getBooleanExtra("isNew", false));
        assertEquals(0, popUps());
        assertEquals(0, n303("SELECT _id FROM message_tb").size());
    }

    @Test
    public void bootStartsTheMessagingService() {
        // Sent through the application, so the receiver registered in the manifest gets the
        // broadcast once the looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FireBaseMessaging.class.getName(), started.getComponent().getClassName());
    }
}
