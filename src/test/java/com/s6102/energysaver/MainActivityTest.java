/*
 * Checks MainActivity's screen, options menu and saver toggle against a copied set of cpufreq
 * files and the emulated system settings, Wi-Fi and Bluetooth. Setup copies stubs/cpufreq/ into a
 * temporary folder and points the static MainActivity.cpuDir at it, so each test's CPU reads and
 * writes touch only that copy. CPU writes run on the static MainActivity.CPU_STEPS executor, so
 * file reads wait for it first. The static helpers are shared with BatteryReceiverTest.
 */
package com.s6102.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File cpu;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cpu = useDeviceCopies(app, tmp);
    }

    /** Points the CPU steps at a copy of stubs/cpufreq/ and sets the settings the saver changes. */
    static File useDeviceCopies(Application app, TemporaryFolder tmp) throws Exception {
        // Steps queued by an earlier test must finish before cpuDir moves to the new folder, or
        // they could write into the wrong copy.
        cpuStepsDone();
        File dir = tmp.newFolder("cpufreq");
        for (File f : new File("stubs/cpufreq").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        MainActivity.cpuDir = dir.getPath();
        // These starting values are the ones assertRestored expects back after the saver is turned
        // off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        return dir;
    }

    /** Waits until the CPU steps queued so far have run. */
    static void cpuStepsDone() throws Exception {
        // The empty task can only finish after the tasks queued before it, as long as the executor
        // runs tasks in order. get() blocks until then and rethrows any failure.
        MainActivity.CPU_STEPS.submit(() -> { }).get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int setting(String name) throws Exception {
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), name);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks the item with this title from the screen's own options menu. */
    private static void menu(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        // The menu is filled through the activity's own onCreateOptionsMenu, so the titles looked
        // up are the ones the app defines.
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findMenuItem(title));
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private String read(String name) throws Exception {
        cpuStepsDone();
        return new String(Files.readAllBytes(new File(cpu, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private void write(String name, String value) throws IOException {
        // Values end with a newline as sysfs files do; read() trims it off again.
        Files.write(new File(cpu, name).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private boolean wifiOn() {
        return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    @Test
    public void launcherStartShowsBatteryState() {
        // The broadcast is sticky so the activity can read it on creation. A level of 45 on a
        // scale of 50 gives 90%, and a temperature of 285 in tenths of a degree gives 28.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3912));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Энергосбережение: ВЫКЛ", text(a, R.id.status));
        assertEquals("Батарея: 90%", text(a, R.id.battery));
        assertEquals("Температура: 28.5 °C", text(a, R.id.temp));
        assertEquals("Напряжение: 3912 mV", text(a, R.id.voltage));
        // With nothing stored yet, the threshold shows its default of 20%.
        assertEquals("Порог: 20%", text(a, R.id.threshold));
        assertEquals("Включить энергосбережение", text(a, R.id.toggle));
    }

    @Test
    public void thresholdMenuStoresChoice() {
        MainActivity a = start();
        menu(a, "Порог энергосбережения");
        // Item 5 corresponds to 30%. The choice is shown at once and stored under "threshold" in
        // the "energy" preferences.
        dialog().clickOnItem(5);

        assertEquals("Порог: 30%", text(a, R.id.threshold));
        assertEquals(30, app.getSharedPreferences("energy", Context.MODE_PRIVATE).getInt("threshold", 0));
    }

    @Test
    public void enableLowersEverything() throws Exception {
        MainActivity a = start();
        // A pending su answer holds the CPU steps, but not the screen.
        CountDownLatch su = new CountDownLatch(1);
        MainActivity.CPU_STEPS.execute(() -> {
            try {
                su.await();
            } catch (InterruptedException e) {
            }
        });
        a.findViewById(R.id.toggle).performClick();
        // The file is read directly rather than through read(), because cpuStepsDone would wait
        // behind the held task and never return. The unchanged 832000 shows that the click
        // returned before any CPU write.
        String maxWhileHeld = new String(Files.readAllBytes(new File(cpu, "scaling_max_freq").toPath())).trim();
        // The latch is released before asserting, so a failure cannot leave CPU_STEPS blocked for
        // later tests.
        su.countDown();
        assertEquals("832000", maxWhileHeld);

        assertEquals(25, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(wifiOn());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // 60% of 832000 is 499200; 480000 is the nearest listed frequency.
        assertEquals("480000", read("scaling_max_freq"));
        assertEquals("conservative", read("scaling_governor"));
        assertEquals("Энергосбережение: ВКЛ", text(a, R.id.status));
    }

    private void assertRestored(MainActivity a) throws Exception {
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(wifiOn());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // 122880, 832000 and ondemand are the values in the copied cpufreq files.
        assertEquals("122880", read("scaling_min_freq"));
        assertEquals("832000", read("scaling_max_freq"));
        assertEquals("ondemand", read("scaling_governor"));
        assertEquals("Энергосбережение: ВЫКЛ", text(a, R.id.status));
    }

    @Test
    public void disableRestoresEverything() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.toggle).performClick();
        a.findViewById(R.id.toggle).performClick();
        assertRestored(a);
    }

    @Test
    public void restoreMenu() throws Exception {
        MainActivity a = start();
        menu(a, "Восстановить настройки");
        // Before the saver has ever been enabled, no settings are saved, so restoring only reports
        // that.
        assertEquals("Сохранённых настроек нет.", dialog().getMessage().toString());

        a.findViewById(R.id.toggle).performClick();
        menu(a, "Восстановить настройки");
        assertRestored(a);
    }

    @Test
    public void cpuDialogShowsDevice() {
        MainActivity a = start();
        menu(a, "CPU");
        String message = dialog().getMessage().toString();

        // Each figure comes from the copied cpufreq files; 60% is the profile in use when none has
        // been chosen.
        assertTrue(message, message.contains("Текущая: 604800\nМинимум: 122880\nМаксимум: 832000\n"
                + "Governor: ondemand\nЧастоты: 122880 245760 320000 480000 604800 832000\n"
                + "Governor'ы: ondemand userspace conservative performance\n\nПрофиль: 60%\n"));
    }

    @Test
    public void cpuProfileAppliesNowOnlyWhileOn() throws Exception {
        MainActivity a = start();
        // Item 1 is 40%: 332800 wanted, 320000 listed.
        menu(a, "Профиль CPU");
        dialog().clickOnItem(1);
        // While the saver is off, choosing a profile only stores it and leaves the limit
        // unchanged.
        assertEquals("832000", read("scaling_max_freq"));
        a.findViewById(R.id.toggle).performClick();
        assertEquals("320000", read("scaling_max_freq"));

        menu(a, "Профиль CPU");
        // Item 3 is 60%. While the saver is on, the new profile is written at once: 499200 is
        // wanted and 480000 is the listed frequency used.
        dialog().clickOnItem(3);
        assertEquals("480000", read("scaling_max_freq"));
        assertEquals("Профиль CPU: 60% от максимальной частоты.", dialog().getMessage().toString());
    }

    @Test
    public void minimumAboveNewMaximumIsLowered() throws Exception {
        write("scaling_min_freq", "604800");
        start().findViewById(R.id.toggle).performClick();
        // The old minimum of 604800 lies above the new maximum of 480000, so it is lowered to
        // match.
        assertEquals("480000", read("scaling_min_freq"));
        assertEquals("480000", read("scaling_max_freq"));
    }

    @Test
    public void fullProfileWritesHardwareMaximum() throws Exception {
        write("scaling_max_freq", "480000");
        MainActivity a = start();
        menu(a, "Профиль CPU");
        // Item 5 is the full profile. The limit had already been lowered to 480000, yet the result
        // is 832000, so the target is not taken from the lowered current value.
        dialog().clickOnItem(5);
        a.findViewById(R.id.toggle).performClick();
        assertEquals("832000", read("scaling_max_freq"));
    }

    @Test
    public void governorFallsBackToOndemandOrStays() throws Exception {
        write("scaling_governor", "performance");
        write("scaling_available_governors", "ondemand performance");
        MainActivity a = start();
        // conservative is not in the available list, so ondemand is chosen.
        a.findViewById(R.id.toggle).performClick();
        assertEquals("ondemand", read("scaling_governor"));

        // Turning the saver off puts performance back before the next try.
        a.findViewById(R.id.toggle).performClick();
        write("scaling_available_governors", "userspace performance");
        // With neither conservative nor ondemand available, the governor is left as it was.
        a.findViewById(R.id.toggle).performClick();
        assertEquals("performance", read("scaling_governor"));
    }

    @Test
    public void unparsableFrequencyListUsesCurrentMaximum() throws Exception {
        write("scaling_available_frequencies", "n/a");
        start().findViewById(R.id.toggle).performClick();
        // No list: exactly 60% of the current 832000.
        assertEquals("499200", read("scaling_max_freq"));
    }
}
