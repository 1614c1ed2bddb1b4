/*
 * Tests ForegroundService under Robolectric. The main screen's button sends StartService and
 * StopService, battery broadcasts rewrite the ongoing notification's current and time estimate,
 * and losing the stored calibration makes the service ask to be stopped. Broadcasts are handled on
 * the receiver's executor, so every check first goes through settle.
 */
package garteno.app.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    public SharedPreferences preferences;
    public NotificationManager notificationManager;

    @Before
    public void calibrated() {

        // Each test begins calibrated, unplugged and at -350 mA, with fresh stats.
        preferences = Device.calibrated();
        notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Delivers the broadcasts and waits for the receiver's thread to handle them. */
    public static void settle(ForegroundService service) throws Exception {

        shadowOf(Looper.getMainLooper()).idle();
        // Awaits an empty task on the receiver's executor so that the work queued before it has
        // run before the notification is read.
        service.batteryReceiver.executor.submit(() -> { }).get();
    }

    public String notificationText() {

        // The notification is looked up under 58125, which must match the id the service posts
        // with.
        return shadowOf(notificationManager).getNotification(58125).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void monitorButtonStartsAndStopsTheService() throws Exception {

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stops the screen's own readings so that only the service is at work.
        main.timer.cancel();
        main.findViewById(R.id.fab_launch_foreground).performClick();
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals("StartService", start.getAction());
        // Robolectric records the start but does not run the service, so the test builds the
        // service with the recorded intent.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        settle(controller.get());
        assertNotNull(shadowOf(notificationManager).getNotification(58125));

        main.findViewById(R.id.fab_launch_foreground).performClick();
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals("StopService", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping removes the notification and shows the Stopped toast.
        assertNull(shadowOf(notificationManager).getNotification(58125));
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());

        // A second stop, as from a double tap, reaches a new instance that has nothing to stop.
        Robolectric.buildService(ForegroundService.class, stop).create().startCommand(0, 3);
    }

    @Test
    public void broadcastsUpdateTheNotificationUntilCalibrationIsMissing() throws Exception {

        // 30 min in ms, shown as 30min till 100% while charging.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class)).setChargeTimeRemaining(30 * 60 * 1000);
        Device.battery(80, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        // 200000 with multiple 1000 shows as 200 mA.
        Device.current(200000);
        ForegroundService service = Robolectric.buildService(ForegroundService.class, new Intent("StartService"))
                .create().startCommand(0, 1).get();
        // Robolectric hands the sticky broadcast over inside registerReceiver, before the
        // notification is posted, so only the next broadcast is sure to update it.
        Device.battery(80, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        settle(service);
        assertEquals("200 mA\n30min till 100%", notificationText());

        // Unplugged, the estimate comes from the seconds between level steps: 60 s per percent.
        Device.current(-350000);
        for (int level = 79; level >= 77; level--) {
            // Advances Robolectric's clock by 60 s before each level step, so the steps come 60 s
            // apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Device.battery(level, BATTERY_STATUS_DISCHARGING, 0);
            settle(service);
        }
        // Worked: 77% down to 15% is 62 steps at 60 s each, 3720 s, shown as 1h 2min.
        assertEquals("-350 mA\n1h 2min till 15%", notificationText());

        // Without calibration values, the next broadcast can no longer compute a current.
        preferences.edit().clear().commit();
        Device.battery(77, BATTERY_STATUS_DISCHARGING, 0);
        settle(service);
        // The service then starts itself with StopService.
        assertEquals("StopService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
