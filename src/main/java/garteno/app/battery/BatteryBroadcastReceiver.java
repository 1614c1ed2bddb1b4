/*
 * Turns each battery-changed broadcast into an update of the ongoing notification, showing the
 * averaged current and an estimate of the time to full or to 15%. onReceive hands the intent to a
 * single-thread executor, so updates run one at a time, in arrival order, off the receiver's
 * thread. Each task updates the shared BatteryStats singleton: it clears the windows on a switch
 * into charging or discharging, adds a current reading, and times level changes to build a
 * seconds-per-percent average. Missing calibration stops ForegroundService, and the notification
 * is refreshed only while one with id 58125 is already showing.
 */
package garteno.app.battery;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.battery.measure.BatteryStats;
import app.battery.measure.BatteryUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    /**
     * With one thread, no two StatusUpdateTasks change the stats at the same time.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public Service service;
    public NotificationManager notificationManager;
    public BatteryManager batteryManager;
    public SharedPreferences preferences;
    public BatteryStats stats = BatteryStats.getInstance();

    public BatteryBroadcastReceiver() {
    }

    /**
     * The tasks read service, notificationManager, batteryManager and preferences, and only this
     * constructor sets them.
     */
    public BatteryBroadcastReceiver(Service service,
                                    NotificationManager notificationManager,
                                    BatteryManager batteryManager) {

        super();

        this.service = service;
        this.notificationManager = notificationManager;
        this.batteryManager = batteryManager;
        // The same preference file that CalibrationActivity writes polarity and currentmultiple
        // into.
        this.preferences = this.service.getSharedPreferences("sharedpreffilebattery",Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

       this.executor.submit(new StatusUpdateTask(context, intent));
    }

    public class StatusUpdateTask implements Runnable {

        public Intent intent;

        public StatusUpdateTask(Context context, Intent intent) {

            this.intent = intent;
        }

        @Override
        public void run() {

            int status = this.intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A reset needs a previously known status that differs from the new one, and only a
            // switch into charging or discharging triggers it; e.g. charging to full keeps the
            // samples, while discharging to charging clears them.
            if (stats.getStatus() != -1
                    && stats.getStatus() != status
                    && (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_DISCHARGING)) {

                stats.reset();
            }

            // There is no status setter, so the field is written under the same lock the accessors
            // use.
            synchronized (stats) {

                stats.status = status;
            }

            int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

            double current = BatteryUtils.computeCurrent(preferences, currentNow);

            // NaN means the calibration values are missing, so the service is asked to stop and no
            // notification is updated.
            if (Double.isNaN(current)) {

                Intent serviceIntent = new Intent(service, ForegroundService.class);
                serviceIntent.setAction("StopService");
                service.startService(serviceIntent);

                return;
            }

            synchronized (stats) {

                // The floored average of the current readings becomes the mA line below.
                stats.currentAverage.addValue(current);
            }

            String currentText = BatteryUtils.concat(BatteryUtils.formatNumber(stats.getCurrent(), 0), " ", service.getString(R.string.mA));

            //Count battery level changes to calculate an average
            int level = this.intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = this.intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percentage, e.g. level 87 on scale 100 gives 87, and level 174 on scale 200
            // also gives 87.
            int percentage = (level * 100) / scale;
            // The first counted change is from the initial -1, or from a level seen before a
            // reset, so it starts no timing. The second change starts the clock at a real level
            // boundary. Each later change adds the seconds since the previous one as a sample,
            // e.g. changes at 1000 s and 1090 s add 90.
            if (stats.getLevel() != percentage) {

                synchronized (stats) {

                    stats.changeCount++;
                }

                if (stats.getChangeCount() == 2) {

                    stats.setLastChangeTime(BatteryUtils.elapsedSeconds());
                } else if (stats.getChangeCount() > 2) {

                    //Seconds since the previous level change
                    long duration = BatteryUtils.elapsedSeconds() - stats.getLastChangeTime();
                    stats.addSecondsPerPercentSample(duration);
                    stats.setLastChangeTime(BatteryUtils.elapsedSeconds());
                }

                stats.setLevel(percentage);
            }

            String remainingText = "";
            long chargeTimeRemaining = -1;

            if (stats.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {

                if (stats.getLevel() == 100) {

                    remainingText = service.getResources().getString(R.string.full);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                        // computeChargeTimeRemaining returns milliseconds, or -1 when no estimate
                        // exists. The value is converted to seconds. chargeTimeRemaining stays -1
                        // when unknown or on older versions, which selects the fallback estimate
                        // below.
                        chargeTimeRemaining = batteryManager.computeChargeTimeRemaining();
                        if (chargeTimeRemaining != -1) {

                            chargeTimeRemaining /= 1000;
                        }

                        // A zero estimate leaves the text empty, and because chargeTimeRemaining
                        // is then not -1, the sample-based estimate below is skipped as well.
                        if (chargeTimeRemaining > 0) {

                            String remainingTime = BatteryUtils.formatRemainingTime(chargeTimeRemaining, service);

                            remainingText = BatteryUtils.concat(remainingTime,
                                    " ",
                                    service.getString(R.string.till),
                                    " ",
                                    BatteryUtils.formatNumber(100, 0),
                                    service.getString(R.string.percentage));
                        }
                    }
                }

            }

            long sampleCount;

            synchronized (stats) {

                sampleCount = stats.secondsPerPercentAverage.getN();
            }

            // Without any seconds-per-percent sample no estimate is made here, so remainingText
            // keeps whatever the system estimate set.
            if (sampleCount > 0) {

                double secondsPerPercent = stats.getSecondsPerPercent();

                if (stats.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {

                    if (stats.getLevel() == 100) {

                        remainingText = service.getString(R.string.full);
                    } else {

                        // Used only when there is no system estimate. E.g. level 80 at 90 s per
                        // percent gives 1800 s, shown as 30 minutes till 100%.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || chargeTimeRemaining == -1) {

                            double remainingSeconds = (100 - stats.getLevel()) * secondsPerPercent;

                            String remainingTime = BatteryUtils.formatRemainingTime((long) remainingSeconds, service);

                            remainingText = BatteryUtils.concat(remainingTime,
                                    " ",
                                    service.getString(R.string.till),
                                    " ",
                                    BatteryUtils.formatNumber(100, 0),
                                    service.getString(R.string.percentage));
                        }
                    }

                } else if (stats.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                    // Discharge estimates count down to 15%, e.g. level 40 at 120 s per percent
                    // gives 3000 s, shown as 50 minutes till 15%.
                    if (stats.getLevel() > 15) {

                        double remainingSeconds = (stats.getLevel() - 15) * secondsPerPercent;

                        String remainingTime = BatteryUtils.formatRemainingTime((long) remainingSeconds, service);

                        remainingText = BatteryUtils.concat(remainingTime,
                                " ",
                                service.getString(R.string.till),
                                " ",
                                BatteryUtils.formatNumber(15, 0),
                                service.getString(R.string.percentage));
                    } else {

                        // At or below 15% the discharged text takes the place of a time.
                        remainingText = BatteryUtils.concat(service.getString(R.string.discharged),
                                " ",
                                service.getString(R.string.till),
                                " ",
                                BatteryUtils.formatNumber(15, 0),
                                service.getString(R.string.percentage));
                    }
                }
            }

            // The notification is only replaced here and never created, so nothing is posted once
            // it has been removed.
            if (BatteryUtils.hasNotification(notificationManager, 58125)) {

                //Stat-Bar notification
                StringBuilder sb = new StringBuilder(currentText);

                if (remainingText.length() > 0) {

                    // The line break puts the estimate under the current in the expanded
                    // BigTextStyle view.
                    sb.append(System.getProperty("line.separator"));
                    sb.append(remainingText);
                }

                String statusText = BatteryUtils.getStatusText(stats.getStatus(), service);

                String text = sb.toString();

                Intent notificationIntent = new Intent(service, MainActivity.class);
                // Tapping opens MainActivity in a fresh task, clearing any existing one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The Stop action sends the same StopService action that missing calibration
                // triggers.
                Intent stopIntent = new Intent(service, ForegroundService.class);
                stopIntent.setAction("StopService");
                PendingIntent stopPendingIntent = PendingIntent.getService(service, 0,
                        stopIntent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "54263715");

                // Ongoing, so the user cannot swipe it away, with default priority and no default
                // sound, vibration or lights requested for each update.
                Notification notification = builder.setSmallIcon(R.drawable.ic_action_power)
                        .setContentTitle(statusText)
                        .setContentText(text)
                        .setChannelId("54263715")
                        .setDefaults(0)
                        .setStyle(new NotificationCompat.BigTextStyle(builder).bigText(text))
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .addAction(R.drawable.ic_action_stop, service.getResources().getString(R.string.stop), stopPendingIntent)
                        .build();

                // Uses the same id as the check above, so this replaces the existing notification.
                notificationManager.notify(58125, notification);
            }
        }
    }
}
