/*
 * Runs the app as a phone would under Robolectric. The battery comes from -D system properties,
 * and a daemon thread cycles current_now through the given readings every 2 s. launch walks the
 * chain of activities that the app starts until a live MainActivity is up. The first reading is
 * then printed, and the screen is drawn to a PNG.
 */
package garteno.app.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part of a phone. It gives the device a battery from -D properties,
 * starts the launcher activity and each activity the app asks for, then prints the main screen
 * and writes target/main-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** As Android starts an activity: one that finishes in onCreate goes no further. */
    public static Activity launch(Intent intent) throws Exception {

        // Loads the class that the intent names; asSubclass fails if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // MainActivity finishes in onCreate when it hands over to calibration, and an activity
        // that has finished is not started or shown.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    @Test
    public void start() throws Exception {

        // Integer.getInteger reads a system property and falls back to the given default;
        // temperature 300 is 30 °C.
        Device.battery(Integer.getInteger("level", 80), Integer.getInteger("scale", 100),
                Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING),
                Integer.getInteger("plugged", 0), Integer.getInteger("voltage", 3900),
                Integer.getInteger("temperature", 300), Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD));
        // Comma-separated current_now readings in µA.
        String[] readings = System.getProperty("current_now", "-350000,-420000,-380000,-410000").split(",");
        Thread battery = new Thread(() -> {
            for (int i = 0; ; i++) {
                // i modulo the length cycles through the list, so with four readings the fifth
                // call gives the first one again.
                Device.current(Integer.parseInt(readings[i % readings.length].trim()));
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the test ends without interrupting it.
        battery.setDaemon(true);
        battery.start();

        Context context = RuntimeEnvironment.getApplication();
        Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Follows each started activity in turn, for example MainActivity handing over to
        // calibration and calibration returning to MainActivity.
        while (!(activity instanceof MainActivity) || activity.isFinishing()) {
            Activity current = activity;
            // The next activity may be asked for later, after background work, so the loop waits
            // for it.
            Device.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null);
            activity = launch(shadowOf(current).getNextStartedActivity());
        }

        MainActivity main = (MainActivity) activity;
        Device.waitFor(() -> main.adapter.getCount() > 0 && main.currentText.length() > 0);
        // The Timer is stopped so that the printed text and the picture show the same reading.
        main.timer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(main.currentText.getText());
        System.out.println(main.chargeTimeText.getText());
        for (MainActivity.ListItem row : main.rows) System.out.println(row.key + ": " + row.value);

        View screen = main.getWindow().getDecorView();
        // NATIVE graphics mode lets this draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Interrupting makes the sleep throw, and the thread returns.
        battery.interrupt();
    }
}
