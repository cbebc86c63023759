/*
 * Robolectric tests of the prediction and result filter screens, which share one script. Three
 * pools are stored, and a JSON array of slugs is written under the screen's own preference key.
 * The script clicks the pool switches, views 401 to 403 in stored order, and the all switch. After
 * each click it checks the stored array, and at the end it checks that the other screen's key
 * stays empty.
 */
package com.talsanor.naga303.setting;

import android.app.Activity;
import android.content.Context;
import android.widget.Switch;

import com.talsanor.naga303.R;
import com.talsanor.naga303.storage.pool.Pool;
import com.talsanor.naga303.storage.pool.PoolDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The prediction and result screens: one switch per stored pool, filtered by FILTER_PREDICT / FILTER_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class SettingPoolFilterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void storePools() {
        PoolDataSource ds = new PoolDataSource(ctx);
        ds.open();
        ds.deleteAllPool();
        for (String name : new String[]{"Sydney", "Hongkong", "Singapore"}) {
            Pool p = new Pool();
            p.setName(name + " Pools");
            // Lower-cased names (sydney, hongkong, singapore) are the values the filter arrays
            // hold.
            p.setSlug(name.toLowerCase());
            p.setIconUrl("https://api.cloud.example/icon/" + name.toLowerCase() + ".svg");
            ds.insertPool(p);
        }
        ds.close();
    }

    private static boolean on(Activity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    private String filter(String key) {
        return PreferenceConnector.readString(ctx, key, "");
    }

    /** Stored filter shown, a pool turned on and off again, then "all" off and on; then back. */
    private void switches(Class<? extends Activity> screen, int all, String key, String other) {
        PreferenceConnector.writeString(ctx, key, "[\"hongkong\"]");
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertFalse(on(a, all));
        assertFalse(on(a, 401));
        assertTrue(on(a, 402));
        assertFalse(on(a, 403));
        // Turning off the only selected pool leaves an empty array, and an empty array shows as
        // the all switch on.
        a.findViewById(402).performClick();
        assertTrue(on(a, all));
        assertEquals("[]", filter(key));

        a.findViewById(403).performClick();
        assertFalse(on(a, all));
        assertEquals("[\"singapore\"]", filter(key));
        a.findViewById(401).performClick();
        // New slugs are appended in click order, not stored order: singapore first, then sydney.
        assertEquals("[\"singapore\",\"sydney\"]", filter(key));
        a.findViewById(403).performClick();
        assertFalse(on(a, all));
        assertEquals("[\"sydney\"]", filter(key));

        // Turning all on clears every pool switch and stores []; turning it off again turns every
        // pool on and lists all three slugs in stored order.
        a.findViewById(all).performClick();
        assertTrue(on(a, all));
        assertFalse(on(a, 401));
        assertEquals("[]", filter(key));
        a.findViewById(all).performClick();
        assertTrue(on(a, 401) && on(a, 402) && on(a, 403));
        assertEquals("[\"sydney\",\"hongkong\",\"singapore\"]", filter(key));
        assertEquals("", filter(other));

        a.findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void predictSwitchesFollowFilterPredict() {
        switches(SettingPredictActivity.class, R.id.swtch_predict_all, "FILTER_PREDICT", "FILTER_RESULT");
    }

    @Test
    public void resultSwitchesFollowFilterResult() {
        switches(SettingResultActivity.class, R.id.swtch_result_all, "FILTER_RESULT", "FILTER_PREDICT");
    }
}
