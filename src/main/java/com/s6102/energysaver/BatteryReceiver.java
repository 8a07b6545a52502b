/*
 * Receives battery-change broadcasts and, while the saver is off and the charge has fallen to the
 * stored threshold or below, launches MainActivity with the auto-start extra. It reads the same
 * "energy" preferences that MainActivity writes.
 */
package com.s6102.energysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("energy", Context.MODE_PRIVATE);
        // While the saver is already on, nothing is launched, so repeated battery broadcasts don't
        // restart the activity.
        if (prefs.getBoolean("active", false)) {
            return;
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int threshold = prefs.getInt("threshold", 20);

        // A missing level reads as -1, and a zero scale would divide by zero, so neither gives a
        // percentage.
        if (level < 0 || scale <= 0) {
            return;
        }

        // Integer division truncates: level 15 of scale 100 gives 15, and level 31 of scale 200
        // gives 15.
        int percent = level * 100 / scale;

        if (percent <= threshold) {
            // MainActivity switches the saver on through its own enableSaver().
            Intent start = new Intent(context, MainActivity.class);
            start.putExtra(MainActivity.AUTO_START, true);
            // NEW_TASK is required to start an activity from a receiver's context, and SINGLE_TOP
            // sends the intent to onNewIntent of an instance already on top.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(start);
        }
    }
}
