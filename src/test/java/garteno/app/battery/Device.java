/*
 * Sets the battery that the Robolectric device reports: a sticky ACTION_BATTERY_CHANGED for level,
 * status and plug state, and the current_now property of the system BatteryManager. calibrated
 * gives a test a known calibrated start. waitFor lets tests wait for work that ends on other
 * threads by turning the main looper until a condition holds.
 */
package garteno.app.battery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.battery.measure.BatteryStats;

/**
 * The Robolectric device's battery for the tests and the start: the sticky ACTION_BATTERY_CHANGED
 * and BatteryManager's current_now.
 */
public class Device {

    /**
     * Level is a fraction of scale, voltage is in mV and temperature is in tenths of a degree, so
     * 250 shows as 25 °C.
     */
    public static void battery(int level, int scale, int status, int plugged, int voltage, int temperature, int health) {

        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        // The broadcast is sticky, so it replaces the previous one and a later registration for
        // this action receives it at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    public static void battery(int level, int status, int plugged) {

        // Scale 100 makes level a percentage.
        battery(level, 100, status, plugged, 3800, 250, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    public static void current(int microAmps) {

        Context context = RuntimeEnvironment.getApplication();
        // Only code that gets BatteryManager from the system service sees this value; a
        // BatteryManager set directly on a screen does not.
        shadowOf(context.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microAmps);
    }

    /** Fresh stats, stored calibration values and an unplugged battery at -350 mA. */
    public static SharedPreferences calibrated() {

        // Drops the shared stats so that readings from an earlier test do not enter the averages.
        BatteryStats.instance = null;
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("sharedpreffilebattery", 0);
        // With polarity 1 and multiple 1000, the -350000 reading below shows as -350 mA.
        preferences.edit().putInt("polarity", 1).putInt("currentmultiple", 1000).commit();
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        current(-350000);
        return preferences;
    }

    /** Runs the main looper until done holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {

        // A wall-clock deadline, since the awaited work runs on real threads outside the looper.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The pause lets those threads run before the looper is turned again.
            Thread.sleep(20);
        }
    }
}
