/*
 * Tests BatteryUtils' helpers against Robolectric's preferences and resources: a current can be
 * computed only once both calibration values are stored, and remaining time and battery status
 * become English display text.
 */
package app.battery.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

    public Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that Device.calibrated writes; these tests rely on it starting with
     * neither calibration key.
     */
    public SharedPreferences preferences = context.getSharedPreferences("sharedpreffilebattery", 0);

    @Test
    public void currentNeedsBothCalibrationValues() {

        assertTrue(BatteryUtils.needsCalibration(preferences));
        // Without calibration the current is NaN, not a number built from partial values.
        assertTrue(Double.isNaN(BatteryUtils.computeCurrent(preferences, -350000)));

        preferences.edit().putInt("polarity", -1).commit();
        assertTrue(BatteryUtils.needsCalibration(preferences));
        // Polarity alone is not enough; currentmultiple must be stored as well.
        assertTrue(Double.isNaN(BatteryUtils.computeCurrent(preferences, -350000)));

        preferences.edit().putInt("currentmultiple", 1000).commit();
        assertFalse(BatteryUtils.needsCalibration(preferences));
        // Worked: -350500 times polarity -1, divided by 1000, gives 350.5 mA, with the fraction
        // kept.
        assertEquals(350.5, BatteryUtils.computeCurrent(preferences, -350500), 1e-9);
    }

    @Test
    public void remainingTimeShowsHoursAndWholeMinutes() {

        // 3725 s is 1 h, 2 min and 5 s; the seconds are dropped.
        assertEquals("1h 2min", BatteryUtils.formatRemainingTime(3725, context));
        // Under a minute still shows 1min, never 0min.
        assertEquals("1min", BatteryUtils.formatRemainingTime(45, context));
        // With no whole hour, the hours part is left out.
        assertEquals("42min", BatteryUtils.formatRemainingTime(42 * 60, context));
    }

    @Test
    public void statusTextFallsBackToNotAvailable() {

        assertEquals("Charging", BatteryUtils.getStatusText(BatteryManager.BATTERY_STATUS_CHARGING, context));
        assertEquals("Discharging", BatteryUtils.getStatusText(BatteryManager.BATTERY_STATUS_DISCHARGING, context));
        assertEquals("Full", BatteryUtils.getStatusText(BatteryManager.BATTERY_STATUS_FULL, context));
        assertEquals("Not charging", BatteryUtils.getStatusText(BatteryManager.BATTERY_STATUS_NOT_CHARGING, context));
        assertEquals("Unknown", BatteryUtils.getStatusText(BatteryManager.BATTERY_STATUS_UNKNOWN, context));
        // Any status outside BatteryManager's constants falls back to this text.
        assertEquals("Not available", BatteryUtils.getStatusText(-1, context));
    }
}
