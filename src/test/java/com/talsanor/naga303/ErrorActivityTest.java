/*
 * Opens SingleBrowser with only a url extra while this class has started no Backend, expects it to
 * hand on to ErrorActivity, and checks that ErrorActivity, built from that intent, shows the
 * connection string in txt_error.
 */
package com.talsanor.naga303;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The error screen, as a page opened while the backend can't be reached leads to it. */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void showsTheMessageItIsGiven() {
        Intent page = new Intent().putExtra("url", "https://ext.partner.example/promo");
        SingleBrowser browser = Robolectric.buildActivity(SingleBrowser.class, page).setup().get();
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // Building ErrorActivity from the exact intent that was started tests that its ERROR extra
        // reaches the text view.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        assertEquals(error.getString(R.string.connection),
                ((TextView) error.findViewById(R.id.txt_error)).getText().toString());
    }
}
