/*
 * Robolectric tests of the sound and screen wake-up that follow an incoming message. Before each
 * test the raw sound resource is registered with the shadow media player, every player the shadow
 * creates is recorded, and the ring stream volume is set. Each test then drives either the
 * messaging service or FunctionJava directly. The asserts inspect the recorded shadow players and
 * the latest wake lock.
 */
package com.talsanor.naga303.mime;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.talsanor.naga303.google.FireBaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.talsanor.naga303.google.PushMessageTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sound and the screen wake-up a user's push message brings. */
@RunWith(RobolectricTestRunner.class)
public class FunctionJavaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same resource URI the code under test has to open; the first test compares the started
     * player's data source against it, so a different package or raw name fails there.
     */
    private final DataSource asnotif = DataSource.toDataSource(app,
            Uri.parse("android.resource://com.talsanor.naga303/raw/asnotif"));
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void device() {
        // Without registered media info the shadow player rejects this source; MediaInfo(500, 0)
        // gives it a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(asnotif, new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects every player created during the test, so the asserts can reach players the code
        // under test keeps to itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private void setScreenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void userMessagePlaysTheSoundAndWakesTheScreenForThreeSeconds() {
        setScreenOn(false);
        // Runs the service through its Robolectric lifecycle and hands it a user message built by
        // PushMessageTest.message.
        Robolectric.setupService(FireBaseMessaging.class).onMessageReceived(message("alice", "info", "m1"));

        assertEquals(1, players.size());
        assertEquals(asnotif, shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // 2999 ms keeps the lock held and 2 ms more (3001 in total) releases it, which pins the
        // timeout at 3000 ms on the shadow clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2999));
        assertTrue(lock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        assertFalse(lock.isHeld());
    }

    @Test
    public void screenAlreadyOnIsLeftAlone() {
        setScreenOn(true);
        FunctionJava.turnOnScreen(app);
        // No wake lock is created at all when the screen is already interactive.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void soundThatCannotOpenIsOnlyLogged() {
        // "missing" has no registered media info, so the shadow player refuses it; the test passes
        // as long as no exception escapes and no recorded player is playing.
        FunctionJava.playNotificationSound(app, "missing");
        for (MediaPlayer player : players) {
            assertFalse(player.isPlaying());
        }
    }
}
