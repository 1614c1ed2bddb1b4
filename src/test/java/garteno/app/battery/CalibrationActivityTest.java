/*
 * Drives CalibrationActivity under Robolectric with a BatteryManager whose current_now readings
 * the test chooses. The tests check the hand-over from MainActivity, the wait for unplugging, the
 * stored polarity and currentmultiple, and the failure text. start swaps in the readings between
 * create and start, and calibrate waits for the screen to finish and go back to MainActivity. Each
 * test sets the sticky battery state through Device before the screen runs.
 */
package garteno.app.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    /** A battery whose current_now gives its next reading at each call, as it varies between polls. */
    public static class Readings extends BatteryManager {

        /**
         * Readings are given in call order; next indexes the one to give.
         */
        public final int[] values;
        public int next = 0;

        public Readings(int... values) {

            this.values = values;
        }

        @Override
        public int getIntProperty(int id) {

            // Math.min pins the index at the end, so once the list runs out every further call
            // repeats the last reading instead of throwing. The property id is ignored, so any
            // property asked for gets the same sequence.
            return values[Math.min(next++, values.length - 1)];
        }
    }

    public static String countdown(CalibrationActivity activity) {

        // The countdown view also carries the unplug and restart messages, so the tests wait on
        // its text.
        return activity.countdownView.getText().toString();
    }

    /** Starts the calibration screen on a battery that gives these readings. */
    public static ActivityController<CalibrationActivity> start(Intent intent, BatteryManager readings) {

        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class, intent).create();
        // Set after create and before start, so whatever the screen does from start on reads these
        // values instead of the device's.
        controller.get().batteryManager = readings;
        return controller.start();
    }

    public static SharedPreferences calibrate(BatteryManager readings) throws Exception {

        CalibrationActivity activity = start(null, readings).get();
        // Runs the main looper until the screen has finished.
        Device.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity.preferences;
    }

    @Test
    public void mainScreenHandsOverAndCalibrationWaitsForUnplugging() throws Exception {

        // Plugged in and charging before MainActivity is created, so MainActivity finishes in
        // onCreate and starts calibration.
        Device.battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), next.getComponent().getClassName());

        // Passing on MainActivity's intent starts calibration as the app would.
        ActivityController<CalibrationActivity> controller = start(next, new Readings(-350000, -420000, -380000));
        CalibrationActivity activity = controller.get();
        String unplug = activity.getString(R.string.PleaseUnPlugtheDevicetoCalibrate);
        Device.waitFor(() -> countdown(activity).equals(unplug));

        // Plugged in again before the new task looks: one receiver still waits, till the screen stops.
        Intent disconnected = new Intent(Intent.ACTION_POWER_DISCONNECTED);
        activity.sendBroadcast(disconnected);
        shadowOf(Looper.getMainLooper()).idle();
        // Awaiting an empty task on the activity's executor gives the work that the broadcast set
        // off time to run before the receivers are counted.
        activity.executor.submit(() -> { }).get();
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(disconnected).size());
        controller.stop();
        // Stopping the screen unregisters the receiver that was left waiting.
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(disconnected).size());

        // Back on the screen, still plugged: it waits again and calibrates once unplugged.
        activity.countdownView.setText("");
        controller.start();
        Device.waitFor(() -> countdown(activity).equals(unplug));
        // The sticky state is now discharging and unplugged, so the next disconnect broadcast lets
        // calibration go ahead.
        Device.battery(50, BATTERY_STATUS_DISCHARGING, 0);
        activity.sendBroadcast(disconnected);
        Device.waitFor(activity::isFinishing);
        controller.stop();

        // All-negative readings in the hundreds of thousands are stored as polarity 1 and multiple
        // 1000, so -350000 becomes -350 mA.
        assertEquals(1, activity.preferences.getInt("polarity", 0));
        assertEquals(1000, activity.preferences.getInt("currentmultiple", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void polarityFollowsTheReadingsAndMultipleTheirSize() throws Exception {

        Device.battery(50, BATTERY_STATUS_DISCHARGING, 0);

        // Positive mA readings: polarity -1 makes discharge negative, and no scaling is needed.
        SharedPreferences preferences = calibrate(new Readings(350, 360, 340));
        assertEquals(-1, preferences.getInt("polarity", 0));
        assertEquals(1, preferences.getInt("currentmultiple", 0));

        // Readings of both signs: the direction from first to last decides, not the positive mean.
        preferences.edit().clear().commit();
        // Cleared so that the second run starts with no stored values, as the first did.
        preferences = calibrate(new Readings(500, 400, -100));
        assertEquals(1, preferences.getInt("polarity", 0));
    }

    @Test
    public void failureAsksForRestart() throws Exception {

        Device.battery(50, BATTERY_STATUS_DISCHARGING, 0);
        // With no BatteryManager, no reading can be taken.
        CalibrationActivity activity = start(null, null).get();

        String restart = activity.getString(R.string.PleaseRestartAppandCalibrateAgain);
        Device.waitFor(() -> countdown(activity).equals(restart));
        assertFalse(activity.isFinishing());
        // Nothing is stored on failure, so the app still counts as needing calibration.
        assertTrue(activity.preferences.getAll().isEmpty());
    }
}
