/*
 * Fills storage by handing push messages to a live FireBaseMessaging service for the user stored
 * under USERNAME, then builds NotifActivity and reads its header badge, per-tab badges and list
 * rows. Each tab's list is reached by selecting its ViewPager page and finding the fragment under
 * the pager adapter's tag. A row's background colour tells read (grey) from unread (white).
 * Opening a row starts DetailNotifActivity, and the screen must be rebuilt to show the new read
 * state.
 */
package com.talsanor.naga303;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talsanor.naga303.google.FireBaseMessaging;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.talsanor.naga303.google.PushMessageTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** NotifActivity's tabs, badges and rows for the stored user, and DetailNotifActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotifScreenTest {
    /**
     * Grey marks a read row and white an unread one; rows asserts that no other colour appears.
     */
    private static final int GREY = 0xFFDDDDDD, WHITE = 0xFFFFFFFF;
    private final Application app = RuntimeEnvironment.getApplication();
    private FireBaseMessaging service;
    private NotifActivity screen;

    @Before
    public void logIn() {
        PreferenceConnector.writeString(app, "USERNAME", "alice");
        // setupService runs onCreate, so the service is ready for PushMessageTest.send before any
        // screen exists.
        service = Robolectric.setupService(FireBaseMessaging.class);
    }

    private void open() {
        // Rebuilt rather than refreshed, so each call reflects storage as it is now.
        screen = Robolectric.buildActivity(NotifActivity.class).setup().get();
    }

    private String badge(View holder) {
        TextView badge = holder.findViewById(R.id.txt_badge);
        // A hidden badge counts as "" so tests can compare plain strings.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private String tabBadge(int tab) {
        return badge(((TabLayout) screen.findViewById(R.id.layout_tabs)).getTabAt(tab).getCustomView());
    }

    private ListView list(int tab) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The pager creates a page's fragment only when it comes near the current item; idling
        // lets that finish before the lookup.
        pager.setCurrentItem(tab);
        shadowOf(getMainLooper()).idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments; a page that was never created throws a NullPointerException here.
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab)
                .getView().findViewById(R.id.listview);
    }

    /** The shown rows as "title" or, when grey, "title*". */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only the rows the ListView has laid out are its children, not every stored message.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Any background that is not a ColorDrawable fails here with a ClassCastException.
            int colour = ((ColorDrawable) row.getBackground()).getColor();
            rows.add(((TextView) row.findViewById(R.id.txt_title)).getText() + (colour == GREY ? "*" : ""));
            assertEquals(colour == GREY ? GREY : WHITE, colour);
        }
        return rows;
    }

    @Test
    public void typesLandInTheirTabsNewestFirstWithUnreadBadges() {
        send(service, "alice", "sydney_prediction", "p1");
        send(service, "alice", "hongkong_result", "r1");
        send(service, "alice", "promotion", "x1");
        send(service, "alice", "bonus", "x2");
        send(service, "alice", "info", "x3");
        // A message for another user, so the header expects 6 rather than 7.
        send(service, "bob", "info", "b1");
        send(service, "alice", "hongkong_prediction", "p2");

        open();

        assertEquals("6", badge(screen.getWindow().getDecorView()));
        // Tab 0 holds both prediction types, newest first, so p2, sent last, comes first.
        assertEquals(Arrays.asList("Title p2", "Title p1"), rows(list(0)));
        assertEquals(Arrays.asList("Title r1"), rows(list(1)));
        assertEquals(Arrays.asList("Title x3", "Title x2", "Title x1"), rows(list(2)));
        // Per-tab unread counts 2 + 1 + 3 add up to the header's 6.
        assertEquals(Arrays.asList("2", "1", "3"), Arrays.asList(tabBadge(0), tabBadge(1), tabBadge(2)));
    }

    @Test
    public void tappedRowOpensDetailAndCountsAsRead() {
        send(service, "alice", "sydney_prediction", "p1");
        send(service, "alice", "sydney_prediction", "p2");
        open();

        // Rows are newest first, so child 1 is p1, the older of the two.
        list(0).getChildAt(1).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        DetailNotifActivity shown = Robolectric.buildActivity(DetailNotifActivity.class, detail).setup().get();

        assertEquals("Title p1", ((TextView) shown.findViewById(R.id.txt_detail_title)).getText().toString());
        // The date shown is the one passed in the intent, so the test compares it with the extra
        // instead of a fixed value.
        assertEquals(detail.getStringExtra("date"), ((TextView) shown.findViewById(R.id.txt_detail_date)).getText().toString());
        assertEquals("Body p1", ((TextView) shown.findViewById(R.id.txt_detail_content)).getText().toString());
        open();
        // Only the opened row turns grey, and both badges drop from 2 to 1.
        assertEquals(Arrays.asList("Title p2", "Title p1*"), rows(list(0)));
        assertEquals("1", tabBadge(0));
        assertEquals("1", badge(screen.getWindow().getDecorView()));
    }

    @Test
    public void recycledRowsKeepTheirOwnShade() {
        // Twelve messages, p0 to p11; the newest first, so p11 heads the list.
        for (int i = 0; i < 12; i++) send(service, "alice", "sydney_prediction", "p" + i);
        open();
        ListView list = list(0);
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).performClick();
            // Building DetailNotifActivity is what marks the row read; the click only starts it.
            Robolectric.buildActivity(DetailNotifActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        }
        open();
        list = list(0);
        assertEquals(Arrays.asList("Title p11*", "Title p10*", "Title p9*"), rows(list));

        // Moving one row at a time lets the ListView recycle the read top rows into the views for
        // lower rows.
        for (int top = 1; top <= 9; top++) {  // scrolled down a row at a time
            list.setSelection(top);
            shadowOf(getMainLooper()).idle();
        }

        // With the top at position 9 the first row is p11 - 9 = p2; the three unread rows must
        // come out white even in recycled views.
        assertEquals(Arrays.asList("Title p2", "Title p1", "Title p0"), rows(list));
    }
}
