/*
 * Tests MainActivity's readings under Robolectric. start lets the screen's Timer take one reading
 * and then cancels it. tick runs the same BatteryUpdateTask on the test thread and delivers what
 * it posts to the UI, so each check follows a reading the test caused. Device sets the battery
 * before each reading.
 */
package garteno.app.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public MainActivity main;

    @Before
    public void calibrated() {

        // Every test starts calibrated, unplugged at 50% and at -350 mA.
        Device.calibrated();
    }

    @After
    public void stopTimer() {

        // A Timer left running would go on taking readings on its own thread after the test.
        if (main != null && main.timer != null) main.timer.cancel();
    }

    /** Starts the main screen and waits for the Timer's first reading. */
    public void start() throws Exception {

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven rows and a time text mean that the first reading has reached the screen.
        Device.waitFor(() -> main.chargeTimeText.length() > 0 && main.adapter.getCount() == 7);
        // From here on, readings come only from tick.
        main.timer.cancel();
    }

    /** One more reading, as the Timer takes it. */
    public void tick() {

        // Runs the task body on the calling thread; the idle then runs what it posted to the UI
        // thread.
        main.new BatteryUpdateTask().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the options menu, as a tap on it does. */
    public void select(int itemId) {

        // A fresh menu each call, filled by the screen's own onCreateOptionsMenu so that the item
        // ids exist.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void showsCurrentEstimateAndRows() throws Exception {

        // 2450000 µAh shows as 2,450 mAh.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2450000);
        start();
        // -350000 with multiple 1000 is -350 mA, drawn in the negative colour.
        assertEquals("-350 mA", main.currentText.getText().toString());
        assertEquals(main.getColor(R.color.negativecurrent), main.currentText.getCurrentTextColor());
        // Only one level has been seen, so there is no time per percent yet.
        assertEquals("Discharge time\nCalculating…", main.chargeTimeText.getText().toString());
        // The 25 °C comes from Device's 250 tenths of a degree; numbers are grouped by thousands.
        String[] rows = {"Plugged", "Not plugged", "Status", "Discharging", "Voltage (mV)", "3,800",
                "Temperature", "25 °C", "Health", "Good", "Design capacity", "1,000 mAh", "Charge counter", "2,450 mAh"};
        for (int i = 0; i < 7; i++) {
            assertEquals(rows[2 * i], main.rows.get(i).key);
            assertEquals(rows[2 * i + 1], main.rows.get(i).value);
        }

        // Two more level changes: the second only starts the clock, the third gives 60 s per percent.
        Device.battery(49, BATTERY_STATUS_DISCHARGING, 0);
        tick();
        // No sample yet: a single step gives no duration.
        assertEquals(0, main.stats.secondsPerPercentAverage.getN());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.battery(48, BATTERY_STATUS_DISCHARGING, 0);
        tick();
        // Worked: 48% down to 15% is 33 steps at 60 s each, 1980 s, shown as 33min.
        assertEquals("Discharge time\n33min till 15%", main.chargeTimeText.getText().toString());
    }

    @Test
    public void samplesResetOnlyWhenChargingOrDischargingStarts() throws Exception {

        start();
        // From the unknown first status, and into full, the readings are kept.
        Device.current(-330000);
        Device.battery(50, BATTERY_STATUS_FULL, BATTERY_PLUGGED_USB);
        // Taken on the Timer's own thread, the rows reach the list only on the UI thread.
        Thread timer = new Thread(main.new BatteryUpdateTask());
        timer.start();
        timer.join();
        // The task has run, but its rows wait in the UI thread's queue until the looper is idled.
        assertEquals("Not plugged", main.adapter.getItem(0).value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB", main.adapter.getItem(0).value);
        // Both readings are kept: (-350 + -330) / 2 = -340 mA.
        assertEquals(2, main.stats.currentAverage.getN());
        assertEquals("-340 mA", main.currentText.getText().toString());

        Device.current(200000);
        Device.battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        tick();
        // Charging began, so the window was emptied and holds only the new 200 mA.
        assertEquals(1, main.stats.currentAverage.getN());
        assertEquals("200 mA", main.currentText.getText().toString());
        assertEquals(main.getColor(R.color.positivecurrent), main.currentText.getCurrentTextColor());
    }

    @Test
    public void batteryButtonOpensBatteryUsage() throws Exception {

        start();
        main.findViewById(R.id.fab_launch_batterysettings).performClick();
        // The battery usage screen is opened through this system action.
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateOpensTheMarketPageOrNothing() throws Exception {

        start();
        select(R.id.menu_item_rateapp);
        assertEquals("market://details?id=garteno.app.battery", shadowOf(main).getNextStartedActivity().getDataString());

        // From now on, an intent with no activity to handle it is not started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(R.id.menu_item_rateapp);
        // With no market app to handle it, rating starts nothing and throws nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void infoOpensInfoActivity() throws Exception {

        start();
        select(R.id.menu_item_perminfo);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        ViewGroup content = info.findViewById(android.R.id.content);
        // The content's first child shows the info string.
        assertEquals(info.getString(R.string.info), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
