/*
 * Robolectric tests that the settings and notification menus send each row to its screen and close
 * on back, and that the promo switch shows and saves FILTER_PROMO. rows() clicks each row id and
 * checks the class named in the started intent. It then sets up that screen from the same intent,
 * so the target at least launches.
 */
package com.talsanor.naga303.setting;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.talsanor.naga303.R;
import com.talsanor.naga303.SettingsActivity;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu, the notification menu under it, and the promo switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /** Clicks each row and starts the screen it asks for, then back. */
    @SuppressWarnings("unchecked")
    private static void rows(Class<? extends Activity> screen, int[] rows, Class<?>[] opens) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < rows.length; i++) {
            // Rows are clicked in array order, and opens[i] must be the screen expected for
            // rows[i].
            a.findViewById(rows[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            // Matches by the class name in the intent's component; the account and security rows
            // are both expected to open SettingAccActivity.
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            // Building the target with the intent this row sent checks that the screen sets up
            // from it.
            Robolectric.buildActivity((Class<? extends Activity>) opens[i], next).setup();
        }
        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        rows(SettingsActivity.class,
                new int[]{R.id.layout_row_account, R.id.layout_row_security, R.id.layout_row_notification, R.id.layout_row_customize},
                new Class<?>[]{SettingAccActivity.class, SettingAccActivity.class, SettingNotifActivity.class, SettingCustomizeActivity.class});
    }

    @Test
    public void notificationRowsOpenTheirScreens() {
        rows(SettingNotifActivity.class,
                new int[]{R.id.layout_row_predict, R.id.layout_row_result, R.id.layout_row_promo},
                new Class<?>[]{SettingPredictActivity.class, SettingResultActivity.class, SettingPromoActivity.class});
    }

    @Test
    public void promoSwitchShowsAndSavesFilterPromo() {
        SettingPromoActivity a = Robolectric.buildActivity(SettingPromoActivity.class).setup().get();
        Switch promo = a.findViewById(R.id.swtch_promo);
        assertFalse(promo.isChecked());
        promo.performClick();
        assertTrue(PreferenceConnector.readBoolean(a, "FILTER_PROMO", false));
        // A fresh activity reads the saved value back, so its switch has to start checked.
        a = Robolectric.buildActivity(SettingPromoActivity.class).setup().get();
        promo = a.findViewById(R.id.swtch_promo);
        assertTrue(promo.isChecked());
        promo.performClick();
        // The default true makes this read prove that false was written.
        assertFalse(PreferenceConnector.readBoolean(a, "FILTER_PROMO", true));
        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }
}
