/*
 * Drives the battery broadcast path end to end under Robolectric. A real MainActivity is set up so
 * that its receiver is registered, and ACTION_BATTERY_CHANGED intents are sent to the application.
 * The main looper is then idled so the receiver runs before the test asks which activity start, if
 * any, it produced. Each started intent is handed back to an activity, either as a new intent or
 * as a launch intent, to check that the saver turns on.
 */
package com.s6102.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.useDeviceCopies(app, tmp);
        // The open screen registers the receiver.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The threshold of 30 is stored after the screen is set up, yet level 29 still triggers a
        // start. With the default of 20 it would not, so the receiver must read the threshold when
        // a broadcast arrives.
        app.getSharedPreferences("energy", Context.MODE_PRIVATE).edit().putInt("threshold", 30).commit();
    }

    /** Broadcasts a battery change and returns the activity start it led to, or null. */
    private Intent broadcast(Intent battery) {
        app.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the start it returns, so each start is seen once.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent level(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void lowBatteryTurnsSaverOn() throws Exception {
        screen.newIntent(broadcast(level(29)));

        assertEquals("Энергосбережение: ВКЛ", MainActivityTest.text(screen.get(), R.id.status));
        assertEquals(25, MainActivityTest.setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void startIntentCreatesScreenWithSaverOn() {
        MainActivity started = Robolectric.buildActivity(MainActivity.class, broadcast(level(29))).setup().get();
        assertEquals("Энергосбережение: ВКЛ", MainActivityTest.text(started, R.id.status));
    }

    @Test
    public void secondScreenDoesNotRegisterAgain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        broadcast(level(29));
        // The broadcast helper already took the one expected start, so a second start here would
        // mean a second receiver answered.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingStartsAboveThresholdWithoutLevelOrWhenOn() {
        assertNull(broadcast(level(80)));
        // An intent without a level extra must not count as low battery.
        assertNull(broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)));

        // The saver is now on, so a low level must not start the screen again.
        screen.get().findViewById(R.id.toggle).performClick();
        assertNull(broadcast(level(29)));
    }
}
