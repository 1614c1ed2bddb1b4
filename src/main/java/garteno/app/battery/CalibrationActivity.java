/*
 * Works out how this device reports battery current and stores the result for the rest of the app.
 * onStart goes straight to MainActivity when polarity and currentmultiple are already stored, and
 * otherwise submits a CalibrationTask to a single-thread executor. The task needs the device
 * unplugged: while it is charging, the task shows a prompt, registers DisconnectReceiver and ends,
 * and the disconnect broadcast submits a new task. While discharging, the task collects three
 * changing current readings, derives polarity and a divisor from them, commits both and moves to
 * MainActivity, posting its text changes to the main looper.
 */
package garteno.app.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.battery.measure.BatteryUtils;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalibrationActivity extends AppCompatActivity {

    /**
     * Views may only be changed on the main thread, so the worker task posts SetTextRunnable
     * through this handler.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public BatteryManager batteryManager;

    /**
     * Set to this activity in onCreate; the task passes it to startActivityAndFinish.
     */
    public AppCompatActivity activity;

    public SharedPreferences preferences;

    public TextView countdownView;
    public CalibrationActivity.DisconnectReceiver disconnectReceiver;

    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public static class SetTextRunnable implements Runnable {

        public SpannableStringBuilder text;
        public TextView view;

        public SetTextRunnable(TextView view, SpannableStringBuilder text) {

            this.text = text;
            this.view = view;
        }

        public void run() {

            this.view.setText(text);
        }
    }

    public class DisconnectReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {

                if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {

                    // Each disconnect submits a fresh task, and the single-thread executor runs
                    // the tasks one after another.
                    executor.submit(new CalibrationTask());
                }
            }
        }
    }

    public class CalibrationTask implements Runnable {

        public ProgressBar progressBar;
        public DescriptiveStatistics currentAverage;

        public CalibrationTask() {

            // Unbounded window, unlike the five-value windows in BatteryStats, so every accepted
            // reading stays available for the first and last checks.
            currentAverage = new DescriptiveStatistics();
            progressBar = findViewById(R.id.progressBar);
        }

        @Override
        public void run() {

            try {

                BatteryUtils.showProgress(progressBar);

                double current = 0;
                double prevCurrent = 0;

                // Counts down from 4 and the loop exits at 1, so exactly three readings are
                // accepted, and the screen shows 3, 2 and then 1.
                int samples = 4;

                while (samples > 1) {

                    // A null receiver registers nothing and returns the current sticky battery
                    // intent.
                    Intent batteryStatus = registerReceiver(null, batteryFilter);

                    // Starts true, so a missing battery intent or any status other than
                    // discharging counts as plugged in; only discharging with no USB, AC or
                    // wireless plug clears it.
                    boolean isCharging = true;

                    if (batteryStatus != null) {

                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                            boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                            isCharging = usbCharge || acCharge || wirelessCharge;
                        }
                    }

                    // Calibration only runs while the device is unplugged and discharging
                    if (isCharging) {

                        handler.post(new SetTextRunnable(countdownView, new SpannableStringBuilder(getString(R.string.PleaseUnPlugtheDevicetoCalibrate))));

                        // The task ends here. The registered receiver starts a new task on
                        // disconnect, and onStop unregisters it. One already registered is kept.
                        if (disconnectReceiver == null) {

                            disconnectReceiver = new DisconnectReceiver();
                            IntentFilter disconnectFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
                            registerReceiver(disconnectReceiver, disconnectFilter);
                        }

                        return;
                    }

                    current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

                    // A reading equal to the previous accepted one is skipped, and because
                    // prevCurrent starts at 0, a first reading of 0 is skipped too.
                    if (!Double.isNaN(current) && current != prevCurrent) {

                        currentAverage.addValue(current);

                        --samples;

                        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.thismaytakeafewminutes));
                        sb.append(System.getProperty("line.separator"));
                        sb.append(getString(R.string.calibrating), new AbsoluteSizeSpan(30, true), 0);
                        sb.append(BatteryUtils.formatNumber(samples, 0), new AbsoluteSizeSpan(30, true), 0);
                        handler.post(new SetTextRunnable(countdownView, sb));

                        prevCurrent = current;
                    }

                    // Polls every two seconds whether or not a reading was accepted, so the loop
                    // lasts at least six seconds.
                    BatteryUtils.busyWait(2000);
                }

                //Check polarity
                double avg = Math.floor(currentAverage.getMean());

                SharedPreferences.Editor editor = preferences.edit();

                int polarity = 1;

                double currentFirst = currentAverage.getElement(0);
                double currentLast = currentAverage.getElement((int)(currentAverage.getN() - 1));
                double currentAverageCurrent = Math.floor(currentAverage.getMean());

                // If the first and last readings share a sign, a negative mean gives polarity 1
                // and anything else -1, e.g. -300000, -310000 and -305000 give 1. If the sign
                // changes, a falling series gives 1, e.g. 200 then -150.
                if ((currentFirst < 0 && currentLast < 0)
                        || (currentFirst > 0 && currentLast > 0)
                        || (currentFirst == 0 && currentLast == 0)) {

                    polarity = currentAverageCurrent < 0 ? 1 : -1;
                } else {

                    polarity = currentLast < currentFirst ?  1 : -1;
                }

                if (polarity == 1) {

                    editor.putInt("polarity", 1);
                } else {

                    editor.putInt("polarity", -1);
                }

                // Committed on its own so that each write's success is known, and both must
                // succeed before the screen is left.
                boolean polarityStored = editor.commit();

                int divisor = 1;

                // Mean magnitudes above 10000 get divisor 1000 and smaller ones divisor 1; e.g. a
                // mean of -305000 gives 305, which is above 10, so 1000, while -450 gives 0.45, so
                // 1.
                if (Math.abs(avg / 1000) > 10) {

                    divisor = 1000;
                }

                editor.putInt("currentmultiple", divisor);

                boolean multipleStored = editor.commit();

                boolean result = polarityStored && multipleStored;

                if (result) {

                    // Keeps the calibrating text on screen for two more seconds before
                    // MainActivity starts.
                    BatteryUtils.busyWait(2000);

                    BatteryUtils.startActivityAndFinish(activity, MainActivity.class);
                } else {

                    handler.post(new SetTextRunnable(countdownView, new SpannableStringBuilder(getString(R.string.PleaseRestartAppandCalibrateAgain))));
                }
            } catch (Exception e) {

                // Any exception shows the same restart prompt as a failed commit.
                handler.post(new SetTextRunnable(countdownView, new SpannableStringBuilder(getString(R.string.PleaseRestartAppandCalibrateAgain))));

            } finally {

                // Runs on every exit, including the early return while charging.
                BatteryUtils.hideProgress(progressBar);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration);

        activity = this;

        countdownView = findViewById(R.id.textviewcalibrationcountdown);

        preferences = this.getSharedPreferences("sharedpreffilebattery",MODE_PRIVATE);

        batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
    }

    @Override
    public void onStart() {

        super.onStart();

        if (BatteryUtils.needsCalibration(this.preferences)) {

            executor.submit(new CalibrationTask());
        } else {

            BatteryUtils.startActivityAndFinish(this.activity, MainActivity.class);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Unregistering on stop means a disconnect while the activity is stopped submits no task,
        // and clearing the field stops a second unregister.
        if (this.disconnectReceiver != null) {

            unregisterReceiver(this.disconnectReceiver);
            this.disconnectReceiver = null;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Tasks already submitted still run, and later submissions are rejected.
        executor.shutdown();
    }
}
