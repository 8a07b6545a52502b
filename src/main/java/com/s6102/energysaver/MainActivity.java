/*
 * Runs a battery-saver screen whose button either applies the saver or restores what it changed.
 * Enabling first snapshots brightness, screen timeout and the CPU frequency settings once, then
 * dims the screen, shortens the timeout, turns Wi-Fi and Bluetooth off and caps the CPU's maximum
 * frequency. Disabling writes the snapshot back and clears the flags. All state lives in the
 * "energy" SharedPreferences, which BatteryReceiver also reads to decide when to launch this
 * activity for auto-start. CPU reads and writes go to the cpufreq files and run on one background
 * thread in submission order, so a snapshot is stored before the profile that reads it and a
 * restore runs after any pending apply.
 */
package com.s6102.energysaver;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * The preferences name and the "active" and "threshold" keys must match the literals
     * BatteryReceiver uses.
     */
    private static final String PREFS = "energy";
    private static final String ACTIVE = "active";
    private static final String THRESHOLD = "threshold";
    private static final String CPU_PROFILE = "cpu_profile";
    private static final String HAS_SNAPSHOT = "has_snapshot";
    /** BatteryReceiver sets this extra when the battery falls to the threshold. */
    static final String AUTO_START = "auto_start";

    /** The cpufreq folder of cpu0. A test or a run points it at a copy of stubs/cpufreq/. */
    static String cpuDir = "/sys/devices/system/cpu/cpu0/cpufreq/";
    /** Runs the CPU steps in order off the main thread, as a write may wait for su's answer. */
    static final ExecutorService CPU_STEPS = Executors.newSingleThreadExecutor();
    /** The application context that BatteryReceiver is registered on, so it is registered once. */
    private static Context receiverContext;

    private static final int MENU_CPU = Menu.FIRST;
    private static final int MENU_PROFILE = Menu.FIRST + 1;
    private static final int MENU_SETTINGS = Menu.FIRST + 2;
    private static final int MENU_RESTORE = Menu.FIRST + 3;

    private SharedPreferences prefs;
    private Button toggle;
    private TextView status;
    private TextView battery;
    private TextView temp;
    private TextView voltage;
    private TextView threshold;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        status = (TextView) findViewById(R.id.status);
        battery = (TextView) findViewById(R.id.battery);
        temp = (TextView) findViewById(R.id.temp);
        voltage = (TextView) findViewById(R.id.voltage);
        threshold = (TextView) findViewById(R.id.threshold);
        toggle = (Button) findViewById(R.id.toggle);

        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefs.getBoolean(ACTIVE, false)) {
                    disableSaver();
                } else {
                    enableSaver();
                }
            }
        });

        // The application context is the same on each recreation of this activity, so only the
        // first onCreate in a process registers the receiver; it stays registered beyond this
        // activity's life.
        if (receiverContext != getApplicationContext()) {
            receiverContext = getApplicationContext();
            receiverContext.registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        updateUi();
        // getIntent() keeps its extras across recreation, so autoStart relies on its own ACTIVE
        // check not to enable twice.
        autoStart(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, a launch from BatteryReceiver reaches a running instance here instead
        // of through onCreate.
        autoStart(intent);
    }

    private void autoStart(Intent intent) {
        // Enables only when the extra is present and the saver is off.
        if (intent.getBooleanExtra(AUTO_START, false) && !prefs.getBoolean(ACTIVE, false)) {
            enableSaver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CPU, 0, "CPU");
        menu.add(0, MENU_PROFILE, 1, "Профиль CPU");
        menu.add(0, MENU_SETTINGS, 2, "Порог энергосбережения");
        menu.add(0, MENU_RESTORE, 3, "Восстановить настройки");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CPU:
                showCpuDialog();
                return true;
            case MENU_PROFILE:
                showCpuProfileDialog();
                return true;
            case MENU_SETTINGS:
                showThresholdDialog();
                return true;
            case MENU_RESTORE:
                restoreSnapshot();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUi() {
        boolean active = prefs.getBoolean(ACTIVE, false);
        status.setText(active ? "Энергосбережение: ВКЛ" : "Энергосбережение: ВЫКЛ");
        toggle.setText(active ? "Выключить и восстановить" : "Включить энергосбережение");
        threshold.setText("Порог: " + prefs.getInt(THRESHOLD, 20) + "%");

        // A null receiver registers nothing and only returns the last sticky battery intent, which
        // may be null.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

            // A zero scale shows 0%; temperature comes in tenths of a degree, so 315 shows as 31.5
            // °C.
            int percent = scale > 0 ? level * 100 / scale : 0;
            battery.setText("Батарея: " + percent + "%");
            temp.setText("Температура: " + (temperature / 10.0) + " °C");
            voltage.setText("Напряжение: " + volt + " mV");
        }
    }

    private void showThresholdDialog() {
        String[] values = new String[10];
        for (int i = 0; i < values.length; i++) {
            // Ten choices from 5% to 50% in steps of 5.
            values[i] = String.valueOf(5 + i * 5) + "%";
        }

        new AlertDialog.Builder(this)
                .setTitle("Порог автозапуска")
                .setItems(values, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same formula as the labels, so index 0 stores 5 and index 9 stores 50.
                        int value = 5 + which * 5;
                        prefs.edit().putInt(THRESHOLD, value).commit();
                        updateUi();
                    }
                })
                .show();
    }

    private void showCpuProfileDialog() {
        String[] names = new String[] {
                "25% от максимума",
                "40% от максимума",
                "50% от максимума",
                "60% от максимума",
                "75% от максимума",
                "100% (без ограничения)"
        };

        new AlertDialog.Builder(this)
                .setTitle("Предел CPU")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes match the names above, so choosing the fourth entry (which = 3)
                        // stores 60.
                        int[] values = new int[] { 25, 40, 50, 60, 75, 100 };
                        prefs.edit().putInt(CPU_PROFILE, values[which]).commit();
                        // While the saver is off, the profile is only stored and takes effect at
                        // the next enable.
                        if (prefs.getBoolean(ACTIVE, false)) {
                            CPU_STEPS.execute(new Runnable() {
                                public void run() {
                                    applyCpuProfile();
                                }
                            });
                        }
                        showMessage("Профиль CPU: " + values[which] + "% от максимальной частоты.");
                    }
                })
                .show();
    }

    private void enableSaver() {
        // The snapshot is taken only when none exists; it is cleared by restoreSnapshot, so the
        // saver's own values never overwrite the originals.
        if (!prefs.getBoolean(HAS_SNAPSHOT, false)) {
            saveSnapshot();
        }

        try {
            // Brightness 25 on the 0 to 255 scale and a 15000 ms timeout; any failure is swallowed
            // so the later steps still run.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 25);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        } catch (Exception e) {
        }

        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // The current Wi-Fi state is recorded on every enable so restoreSnapshot can return to
            // it.
            prefs.edit().putBoolean("runtime_wifi", wm.isWifiEnabled()).commit();
            if (wm.isWifiEnabled()) {
                wm.setWifiEnabled(false);
            }
        } catch (Exception e) {
        }

        try {
            // getDefaultAdapter returns null on a device without Bluetooth, and then no state is
            // recorded.
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                prefs.edit().putBoolean("runtime_bt", bt.isEnabled()).commit();
                if (bt.isEnabled()) {
                    bt.disable();
                }
            }
        } catch (Exception e) {
        }

        // Queued behind the snapshot's CPU task on the same thread, so cpu_base_max is stored
        // before the profile reads it.
        CPU_STEPS.execute(new Runnable() {
            public void run() {
                applyCpuProfile();
            }
        });

        // The flag is set only after every change has been attempted or, for the CPU, queued.
        prefs.edit().putBoolean(ACTIVE, true).commit();
        updateUi();
    }

    private void disableSaver() {
        restoreSnapshot();
    }

    private void saveSnapshot() {
        try {
            // getInt without a default throws when a setting is missing; then neither value is
            // stored and restore falls back to 100 and 30000.
            int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            int timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

            prefs.edit()
                    .putInt("old_brightness", brightness)
                    .putInt("old_timeout", timeout)
                    .commit();
        } catch (Exception e) {
        }

        // The CPU part runs later on CPU_STEPS, while HAS_SNAPSHOT below is set at once.
        CPU_STEPS.execute(new Runnable() {
            public void run() {
                saveCpuSnapshot();
            }
        });
        prefs.edit().putBoolean(HAS_SNAPSHOT, true).commit();
    }

    private void restoreSnapshot() {
        // Without a snapshot nothing is written and the flags are left as they are.
        if (!prefs.getBoolean(HAS_SNAPSHOT, false)) {
            showMessage("Сохранённых настроек нет.");
            return;
        }

        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, prefs.getInt("old_brightness", 100));
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, prefs.getInt("old_timeout", 30000));
        } catch (Exception e) {
        }

        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Only a Wi-Fi state recorded by enableSaver is acted on; both directions are handled
            // so the radio ends as recorded.
            if (prefs.contains("runtime_wifi")) {
                boolean oldWifi = prefs.getBoolean("runtime_wifi", false);
                if (oldWifi && !wm.isWifiEnabled()) {
                    wm.setWifiEnabled(true);
                }
                if (!oldWifi && wm.isWifiEnabled()) {
                    wm.setWifiEnabled(false);
                }
            }
        } catch (Exception e) {
        }

        try {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                if (prefs.contains("runtime_bt")) {
                    boolean oldBt = prefs.getBoolean("runtime_bt", false);
                    if (oldBt && !bt.isEnabled()) {
                        bt.enable();
                    }
                    if (!oldBt && bt.isEnabled()) {
                        bt.disable();
                    }
                }
            }
        } catch (Exception e) {
        }

        // Queued after any pending profile apply, so the restored values are the last ones
        // written.
        CPU_STEPS.execute(new Runnable() {
            public void run() {
                restoreCpuSnapshot();
            }
        });

        // Clearing both flags together makes the next enable take a fresh snapshot.
        prefs.edit()
                .putBoolean(HAS_SNAPSHOT, false)
                .putBoolean(ACTIVE, false)
                .commit();

        updateUi();
    }

    /**
     * Returns cpuDir only when that folder exists; callers read null as no cpufreq support.
     */
    private String cpuPath() {
        File dir = new File(cpuDir);
        if (dir.exists()) {
            return cpuDir;
        }
        return null;
    }

    /**
     * Returns the first line trimmed, or one of four fixed failure texts, which showCpuDialog
     * displays and validCpuValue rejects.
     */
    private String readCpu(String name) {
        String dir = cpuPath();
        if (dir == null) {
            return "CPUFreq не найден";
        }

        try {
            File file = new File(dir, name);
            if (!file.exists()) {
                return "недоступно";
            }

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            br.close();
            return line == null ? "пусто" : line.trim();
        } catch (Exception e) {
            return "ошибка";
        }
    }

    /**
     * A direct write is tried first; any exception, such as a file the app may not write, falls
     * back to su. The file is not checked for existence.
     */
    private boolean writeCpu(String name, String value) {
        String dir = cpuPath();
        if (dir == null) {
            return false;
        }

        File file = new File(dir, name);

        try {
            FileWriter fw = new FileWriter(file);
            fw.write(value);
            fw.close();
            return true;
        } catch (Exception e) {
            return writeCpuViaSu(file.getAbsolutePath(), value);
        }
    }

    private boolean writeCpuViaSu(String path, String value) {
        try {
            // Each ' becomes '\'' (close quote, escaped quote, reopen), so path and value stay one
            // single-quoted shell word: it's becomes 'it'\''s'.
            String safePath = path.replace("'", "'\\''");
            String safeValue = value.replace("'", "'\\''");
            String cmd = "echo '" + safeValue + "' > '" + safePath + "'";

            Process p = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
            // waitFor blocks until su exits, which is why CPU work runs on CPU_STEPS; only exit
            // code 0 counts as success.
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rejects null and the four failure texts from readCpu; any other string passes, numeric or
     * not.
     */
    private boolean validCpuValue(String value) {
        return value != null
                && !value.equals("ошибка")
                && !value.equals("недоступно")
                && !value.equals("CPUFreq не найден")
                && !value.equals("пусто");
    }

    private void saveCpuSnapshot() {
        String dir = cpuPath();
        if (dir == null) {
            return;
        }

        String currentMax = readCpu("scaling_max_freq");
        // The current max is the fallback base when no frequency list can be parsed.
        String baseMax = currentMax;

        // The base becomes the highest listed frequency, so profile percentages are of the
        // hardware maximum rather than an already lowered cap: "200000 800000 400000" gives
        // 800000.
        int[] freqs = getAvailableFrequencies();
        if (freqs != null && freqs.length > 0) {
            int max = freqs[0];
            for (int i = 1; i < freqs.length; i++) {
                if (freqs[i] > max) {
                    max = freqs[i];
                }
            }
            baseMax = String.valueOf(max);
        }

        // Failure texts are stored as they are; restoreCpuSnapshot filters them out.
        prefs.edit()
                .putString("cpu_min", readCpu("scaling_min_freq"))
                .putString("cpu_max", readCpu("scaling_max_freq"))
                .putString("cpu_base_max", baseMax)
                .putString("cpu_gov", readCpu("scaling_governor"))
                .commit();
    }

    private void restoreCpuSnapshot() {
        String dir = cpuPath();
        if (dir == null) {
            return;
        }

        String oldMin = prefs.getString("cpu_min", null);
        String oldMax = prefs.getString("cpu_max", null);
        String oldGov = prefs.getString("cpu_gov", null);

        // Stored values that are missing or error text are skipped, so failed reads are never
        // written back. The maximum goes back first, so the old minimum is never above it.
        if (validCpuValue(oldMax)) {
            writeCpu("scaling_max_freq", oldMax);
        }

        if (validCpuValue(oldMin)) {
            writeCpu("scaling_min_freq", oldMin);
        }

        if (validCpuValue(oldGov)) {
            writeCpu("scaling_governor", oldGov);
        }
    }

    /**
     * Parses whitespace-separated numbers, skipping tokens that aren't integers: "x 100 200" gives
     * [100, 200]; null when the read fails or nothing parses.
     */
    private int[] getAvailableFrequencies() {
        String text = readCpu("scaling_available_frequencies");
        if (!validCpuValue(text)) {
            return null;
        }

        StringTokenizer st = new StringTokenizer(text);
        int[] temp = new int[st.countTokens()];
        int count = 0;

        while (st.hasMoreTokens()) {
            try {
                temp[count] = Integer.parseInt(st.nextToken());
                count++;
            } catch (Exception e) {
            }
        }

        if (count == 0) {
            return null;
        }

        int[] result = new int[count];
        System.arraycopy(temp, 0, result, 0, count);
        return result;
    }

    private int chooseFrequency(int maxFreq, int percent, int[] freqs) {
        // The product is taken in long so it can't overflow int; 1000000 at 60% wants 600000.
        long wanted = ((long) maxFreq * percent) / 100L;

        // Without a frequency list the exact percentage is written.
        if (freqs == null || freqs.length == 0) {
            return (int) wanted;
        }

        int best = freqs[0];
        long bestDiff = Math.abs(freqs[0] - wanted);

        for (int i = 1; i < freqs.length; i++) {
            // An int minus a long is computed in long. Only a strictly smaller gap replaces the
            // best, so on a tie the earlier entry wins: wanted 600000 with {400000, 800000} picks
            // 400000.
            long diff = Math.abs(freqs[i] - wanted);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = freqs[i];
            }
        }

        return best;
    }

    /**
     * Case-insensitive substring match that prefers conservative over ondemand; null leaves the
     * governor unchanged.
     */
    private String chooseGovernor() {
        String text = readCpu("scaling_available_governors");
        if (!validCpuValue(text)) {
            return null;
        }

        text = text.toLowerCase();

        if (text.indexOf("conservative") >= 0) {
            return "conservative";
        }
        if (text.indexOf("ondemand") >= 0) {
            return "ondemand";
        }

        return null;
    }

    private void applyCpuProfile() {
        String dir = cpuPath();
        if (dir == null) {
            return;
        }

        // Profile 60 applies until one is chosen in the dialog.
        int profile = prefs.getInt(CPU_PROFILE, 60);
        // The snapshot's base max is used; without one the current max is read instead.
        String currentMax = prefs.getString("cpu_base_max", readCpu("scaling_max_freq"));

        if (!validCpuValue(currentMax)) {
            return;
        }

        try {
            int max = Integer.parseInt(currentMax);
            int[] freqs = getAvailableFrequencies();
            int allowed = chooseFrequency(max, profile, freqs);

            // At 100% the base max is written as it is, bypassing the nearest-frequency match.
            if (profile >= 100) {
                allowed = max;
            }

            String oldMin = readCpu("scaling_min_freq");
            // The minimum is lowered to the cap first when it is above it, so min never exceeds
            // max: min 800000 and cap 600000 write min 600000, then max 600000.
            if (validCpuValue(oldMin)) {
                int oldMinInt = Integer.parseInt(oldMin);
                if (oldMinInt > allowed) {
                    writeCpu("scaling_min_freq", String.valueOf(allowed));
                }
            }

            writeCpu("scaling_max_freq", String.valueOf(allowed));

            String gov = chooseGovernor();
            if (gov != null) {
                writeCpu("scaling_governor", gov);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports true whenever a su process can be started; it is destroyed at once without waiting
     * for a grant.
     */
    private boolean hasRoot() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            p.destroy();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showCpuDialog() {
        // Every value is read live and failure texts are shown as they are.
        StringBuilder sb = new StringBuilder();
        sb.append("CPUFreq\n\n");
        sb.append("Текущая: ").append(readCpu("scaling_cur_freq")).append("\n");
        sb.append("Минимум: ").append(readCpu("scaling_min_freq")).append("\n");
        sb.append("Максимум: ").append(readCpu("scaling_max_freq")).append("\n");
        sb.append("Governor: ").append(readCpu("scaling_governor")).append("\n");
        sb.append("Частоты: ").append(readCpu("scaling_available_frequencies")).append("\n");
        sb.append("Governor'ы: ").append(readCpu("scaling_available_governors")).append("\n\n");
        sb.append("Профиль: ").append(prefs.getInt(CPU_PROFILE, 60)).append("%\n");
        sb.append("Root: ").append(hasRoot() ? "ДА" : "НЕТ");

        new AlertDialog.Builder(this)
                .setTitle("CPU S6102 V2")
                .setMessage(sb.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    private void showMessage(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }
}
