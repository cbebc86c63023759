/*
 * Robolectric tests of the shared screen frame, run through SettingsActivity and BrowseActivity:
 * the right-hand drawer, the header buttons, the arrow-toggled bottom bar and the unread badge.
 * Each test starts with a fresh launch and a stored user, then builds a screen with setup(). Page
 * choices are checked through the CURRENT_PAGE preference and the started BrowseActivity intent.
 * On BrowseActivity itself they are checked through the WebView's last loaded URL. settle, and a
 * bounded polling loop, advance the main looper so that drawer movement and icon loading finish
 * before assertions.
 */
package com.talsanor.naga303;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.livechatinc.inappchat.ChatWindowActivity;
import com.talsanor.naga303.storage.notification.Notification;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseActivity, the frame of every screen: drawer, header buttons, bottom bar and unread badge. */
@RunWith(RobolectricTestRunner.class)
public class BaseFrameTest {
    /**
     * The Robolectric application shared by preferences, the notification store and local
     * broadcasts in each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend serves the whole class, because Backend.start returns early while a process
        // is recorded.
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Backend.stop();
    }

    /** The launcher stores the backend's pages; budi is the stored user. */
    @Before
    public void launch() {
        StartApp.launch();
        PreferenceConnector.writeString(app, "USERNAME", "budi");
    }

    private static SettingsActivity settings() {
        // setup() creates, starts, resumes and shows the screen, so its views have listeners and
        // are laid out.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Lets the drawer's slide run its course: time passes and a frame is drawn. */
    private static void settle(Activity activity) {
        // One second of looper time lets the drawer's timed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's own size, so the whole frame is drawn before
        // isDrawerOpen is checked.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs anything that drawing the frame posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean drawerOpen(Activity activity) {
        // The drawer is attached at the END edge, so that is the edge checked.
        return ((DrawerLayout) activity.findViewById(R.id.layout_drawer)).isDrawerOpen(GravityCompat.END);
    }

    /** Asserts the screen asked for BrowseActivity, brought back to the top, to show the page. */
    private void assertBrowseOpens(Activity from, String page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly these two, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        // The page path is checked in the CURRENT_PAGE preference, not in the intent.
        assertEquals(page, PreferenceConnector.readString(app, "CURRENT_PAGE", ""));
    }

    @Test
    public void drawerListsPagesAndOpensOneThroughBrowse() {
        SettingsActivity screen = settings();
        ListView list = screen.findViewById(R.id.right_drawer);
        screen.findViewById(R.id.menu_hamburg).performClick();
        settle(screen);
        assertTrue(drawerOpen(screen));
        // The expected drawer titles in order, in upper case; these eight match the eight stored
        // navigation entries.
        String[] titles = {"HOME", "DEPOSIT", "WITHDRAW", "PROMOTION", "HISTORY", "REFERRAL", "MEMO", "SUPPORT"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            // Only the first row shows the close button.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_nav_close).getVisibility());
        }
        // That close button must shut the drawer.
        list.getChildAt(0).findViewById(R.id.btn_nav_close).performClick();
        settle(screen);
        assertFalse(drawerOpen(screen));

        screen.findViewById(R.id.menu_hamburg).performClick();
        settle(screen);
        // Row 6 is MEMO; position and id are both passed as 6.
        list.performItemClick(list.getChildAt(6), 6, 6);
        settle(screen);
        assertBrowseOpens(screen, "/memo");
        assertFalse(drawerOpen(screen));
    }

    @Test
    public void pagesLoadInPlaceOnBrowse() {
        // BOTTOM_ONE chooses the page of the first bottom slot, used below through bottom_navi_1.
        PreferenceConnector.writeString(app, "BOTTOM_ONE", "referral");
        Intent login = new Intent().putExtra("Username", "budi").putExtra("loginprompt", "https://api.webhost.example/p");
        // BrowseActivity is built with the user id and login prompt extras.
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, login).setup().get();
        WebView web = browse.findViewById(R.id.webView);
        // A page on the site's host is loaded first; the expected URLs below all share that host.
        web.loadUrl("https://www.naga303.example/lobby");
        ListView list = browse.findViewById(R.id.right_drawer);
        list.performItemClick(list.getChildAt(6), 6, 6);
        assertEquals("https://www.naga303.example/memo", shadowOf(web).getLastLoadedUrl());
        browse.findViewById(R.id.menu_deposit).performClick();
        assertEquals("https://www.naga303.example/deposit", shadowOf(web).getLastLoadedUrl());
        browse.findViewById(R.id.bottom_navi_1).performClick();
        assertEquals("https://www.naga303.example/referral", shadowOf(web).getLastLoadedUrl());
        // On BrowseActivity the pages load in place: no activity starts and the screen stays open.
        assertNull(shadowOf(browse).getNextStartedActivity());
        assertFalse(browse.isFinishing());
    }

    @Test
    public void headerButtonsShowTheirWordsAndOpenTheirScreens() {
        SettingsActivity screen = settings();
        int[] buttons = {R.id.menu_deposit, R.id.menu_chat, R.id.menu_notif, R.id.menu_setting};
        // The expected words, in the same order as the buttons.
        String[] words = {"Deposit", "Chat", "Notif", "Setelan"};
        for (int i = 0; i < buttons.length; i++) {
            ArrayList<View> shown = new ArrayList<>();
            // The search runs within each button only, so the word must appear exactly once inside
            // it.
            screen.findViewById(buttons[i]).findViewsWithText(shown, words[i], View.FIND_VIEWS_WITH_TEXT);
            assertEquals(words[i], 1, shown.size());
            // isShown also requires every ancestor to be visible.
            assertTrue(words[i], shown.get(0).isShown());
        }
        screen.findViewById(R.id.menu_deposit).performClick();
        assertBrowseOpens(screen, "/deposit");

        screen.findViewById(R.id.menu_chat).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("8812345", chat.getStringExtra("KEY_LICENCE_NUMBER"));
        assertEquals("budi", chat.getStringExtra("KEY_VISITOR_NAME"));
        // Opening chat is expected to finish the screen as well.
        assertTrue(screen.isFinishing());

        // The finished screen still takes clicks here, so the last two buttons are checked on it.
        screen.findViewById(R.id.menu_notif).performClick();
        assertEquals(NotifActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.menu_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void arrowAndHamburgerShowAndHideBottomBarAndDrawer() {
        SettingsActivity screen = settings();
        View bar = screen.findViewById(R.id.layout_bottom_menu);
        // The bottom bar starts hidden, and each arrow click flips it.
        assertEquals(View.GONE, bar.getVisibility());
        screen.findViewById(R.id.img_arrow).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        screen.findViewById(R.id.img_arrow).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // The bar is shown again here, so the drawer check below also proves that opening the
        // drawer hides it.
        screen.findViewById(R.id.img_arrow).performClick();
        screen.findViewById(R.id.menu_hamburg).performClick();
        settle(screen);
        assertTrue(drawerOpen(screen));
        assertEquals(View.GONE, bar.getVisibility());
        screen.findViewById(R.id.menu_hamburg).performClick();
        settle(screen);
        assertFalse(drawerOpen(screen));
    }

    @Test
    public void bottomSlotsShowTheirPagesAndOpenThem() throws Exception {
        // Slots one and three are filled, while slots two and four are left unset and must be
        // hidden.
        PreferenceConnector.writeString(app, "BOTTOM_ONE", "deposit");
        PreferenceConnector.writeString(app, "BOTTOM_THREE", "memo");
        SettingsActivity screen = settings();
        ImageView icon = screen.findViewById(R.id.bottom_navi_3);
        assertEquals("Memo", ((TextView) screen.findViewById(R.id.txt_navi_3)).getText().toString());
        assertEquals("Deposit", ((TextView) screen.findViewById(R.id.txt_navi_1)).getText().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());
        for (int id : new int[]{R.id.bottom_navi_2, R.id.txt_navi_2, R.id.bottom_navi_4, R.id.txt_navi_4}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        // Polls up to 100 times, 50 ms apart, idling the looper each time so that a finished icon
        // load is applied, until the drawable is a PictureDrawable.
        for (int i = 0; !(icon.getDrawable() instanceof PictureDrawable); i++) {
            assertTrue(i < 100);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The bar is opened first, because picking a slot is expected to close it.
        screen.findViewById(R.id.img_arrow).performClick();
        icon.performClick();
        assertBrowseOpens(screen, "/memo");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_bottom_menu).getVisibility());
    }

    @Test
    public void badgeShowsUnreadCountAndRefreshesOnNewNotif() {
        SettingsActivity screen = settings();
        TextView badge = screen.findViewById(R.id.txt_badge);
        // There are no unread messages yet, so the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());

        NotificationDataSource notifications = new NotificationDataSource(app);
        notifications.open();
        // Two unread messages for the stored user, one read message, and one unread message for
        // another user, so the expected count is 2.
        notifications.insertNotification(notification("m1", "budi", false));
        notifications.insertNotification(notification("m2", "budi", false));
        notifications.insertNotification(notification("m3", "budi", true));
        notifications.insertNotification(notification("m4", "sari", false));
        notifications.close();
        // A NewNotif broadcast with isNew false must leave the badge as it was.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NewNotif").putExtra("isNew", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        // Only isNew true makes the screen recount.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NewNotif").putExtra("isNew", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // A stopped screen no longer listens, and reads the count again when it starts.
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView leftBadge = left.get().findViewById(R.id.txt_badge);
        // Pausing and stopping the second screen means the next broadcast updates only the first.
        left.pause().stop();
        notifications.open();
        notifications.insertNotification(notification("m5", "budi", false));
        notifications.close();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NewNotif").putExtra("isNew", true));
        shadowOf(Looper.getMainLooper()).idle();
        // 3 is the two earlier unread messages plus m5.
        assertEquals("3", badge.getText().toString());
        assertEquals("2", leftBadge.getText().toString());
        // restart runs the screen's restart and start again, where the count is expected to be
        // reread.
        left.restart();
        assertEquals("3", leftBadge.getText().toString());
    }

    /** A message as FireBaseMessaging.setNotificationData stores it. */
    private static Notification notification(String id, String user, boolean read) {
        // Only the id, user and read flag differ between calls; every other field is fixed.
        Notification n = new Notification();
        n.setMessageId(id);
        n.setUsername(user);
        n.setTitle("Result");
        n.setBody("Sydney 1234");
        n.setWebBody("");
        n.setIsLink(false);
        n.setNotifType("sydney_result");
        n.setDate("2024-01-01 10:00:00");
        n.setIsRead(read);
        return n;
    }
}
