/*
 * Robolectric tests of the customize screen. Before each test the navigation table is emptied and
 * refilled with five pages, and open() writes up to four slot preferences, BOTTOM_ONE to
 * BOTTOM_FOUR, before building the activity. Each page's switch has view id 400 plus its 1-based
 * row number. The asserts read the slot preferences after clicks, and one test goes through the
 * settings screen to see the chosen page in its bottom bar.
 */
package com.talsanor.naga303.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.talsanor.naga303.R;
import com.talsanor.naga303.SettingsActivity;
import com.talsanor.naga303.storage.navigation.Navigation;
import com.talsanor.naga303.storage.navigation.NavigationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customize screen: one switch per stored page, each page on goes into a bottom slot. */
@RunWith(RobolectricTestRunner.class)
public class SettingCustomizeActivityTest {
    /**
     * The n-th name is stored n-th and is reached as switch 400 + n; for example, "deposit" is
     * switch 402.
     */
    private static final String[] PAGES = {"home", "deposit", "withdraw", "promo", "contact"};
    private static final String[] SLOTS = {"BOTTOM_ONE", "BOTTOM_TWO", "BOTTOM_THREE", "BOTTOM_FOUR"};
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<SettingCustomizeActivity> screen;

    @Before
    public void storePages() {
        NavigationDataSource ds = new NavigationDataSource(ctx);
        ds.open();
        // Emptied first so only these five pages are stored, in this order.
        ds.deleteAllNavigation();
        for (String name : PAGES) {
            Navigation n = new Navigation();
            n.setName(name);
            n.setUrl("/" + name);
            n.setIconUrl("https://api.cloud.example/icon/" + name + ".svg");
            ds.insertNavigation(n);
        }
        ds.close();
    }

    /** The switch of the page with id (1-based). */
    private static Switch page(SettingCustomizeActivity a, int id) {
        // Page 5, for example, is view 405.
        return a.findViewById(id + 400);
    }

    private SettingCustomizeActivity open(String... slots) {
        // Only the first slots.length slot keys are written; the rest are left untouched.
        for (int i = 0; i < slots.length; i++) PreferenceConnector.writeString(ctx, SLOTS[i], slots[i]);
        screen = Robolectric.buildActivity(SettingCustomizeActivity.class).setup();
        return screen.get();
    }

    private String slot(int i) {
        return PreferenceConnector.readString(ctx, SLOTS[i], "");
    }

    @Test
    public void pageTurnedOnTakesFirstFreeSlotAndShowsInNextScreensBar() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.layout_row_customize).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        // Pausing and stopping the settings screen here, then restarting and resuming it after the
        // customize screen closes, lets the test check that its bar shows the slot just saved.
        settings.pause().stop();
        SettingCustomizeActivity a = Robolectric.buildActivity(SettingCustomizeActivity.class, next).setup().get();
        page(a, 2).performClick();
        assertTrue(page(a, 2).isChecked());
        assertEquals("deposit", slot(0));
        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());

        settings.restart().resume();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.bottom_navi_1).getVisibility());
        TextView label = settings.get().findViewById(R.id.txt_navi_1);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label is expected capitalised from the stored name "deposit", and the second label
        // stays hidden while only one slot is filled.
        assertEquals("Deposit", label.getText().toString());
        assertEquals(View.GONE, settings.get().findViewById(R.id.txt_navi_2).getVisibility());
    }

    @Test
    public void storedSlotsShowOnAndTurningOffFreesTheSlot() {
        SettingCustomizeActivity a = open("home", "deposit");
        assertTrue(page(a, 1).isChecked());
        assertTrue(page(a, 2).isChecked());
        assertFalse(page(a, 3).isChecked());
        page(a, 2).performClick();
        // Turning page 2 off empties BOTTOM_TWO without moving "home", and the next page turned
        // on, page 5, fills that freed slot.
        assertEquals("home", slot(0));
        assertEquals("", slot(1));
        page(a, 5).performClick();
        assertEquals("contact", slot(1));
    }

    @Test
    public void fourSlotsFullTurnsSwitchBackOff() {
        SettingCustomizeActivity a = open("home", "deposit", "withdraw", "promo");
        // All four slots are taken, so page 5 is refused: its switch flips back off and
        // BOTTOM_FOUR still holds "promo".
        page(a, 5).performClick();
        assertFalse(page(a, 5).isChecked());
        assertEquals("promo", slot(3));
        // Also after the screen was paused and resumed.
        screen.pause().resume();
        page(a, 5).performClick();
        assertFalse(page(a, 5).isChecked());
    }

    @Test
    public void pageAlreadyInASlotTurnsSwitchBackOff() {
        SettingCustomizeActivity a = open("home");
        // Written after the screen opened, so the withdraw switch shows off although the page
        // already sits in BOTTOM_THREE; turning it on is refused and BOTTOM_TWO stays empty rather
        // than getting a duplicate.
        PreferenceConnector.writeString(ctx, "BOTTOM_THREE", "withdraw");
        page(a, 3).performClick();
        assertFalse(page(a, 3).isChecked());
        assertEquals("", slot(1));
    }
}
