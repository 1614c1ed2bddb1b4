/*
 * Static helpers that read calibration values from preferences and turn a raw current reading into
 * a calibrated one. They also format numbers, status names and remaining times for display, and
 * provide small UI and timing helpers. The methods keep no state between calls, and the
 * progress-bar helpers post to the view's queue so worker threads can call them.
 */
package app.battery.measure;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import garteno.app.battery.R;

public class BatteryUtils {

    /**
     * Shows its message as a long toast when run, so a toast can be handed to another thread as a
     * Runnable.
     */
    public static class ToastRunnable implements Runnable {

        public String message = "";
        public Context context;

        public ToastRunnable(Context context, String message) {

            this.message = message;
            this.context = context;
        }

        @Override
        public void run() {

            Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
        }
    }


    public static final AtomicBoolean busy = new AtomicBoolean(false);

    public static boolean needsCalibration(SharedPreferences preferences) {

        int polarity = preferences.getInt("polarity", 0);
        int currentMultiple = preferences.getInt("currentmultiple", 0);

        // Calibration writes both values, and a missing key reads as 0, so either one being absent
        // means calibration is still needed.
        if (polarity == 0 || currentMultiple == 0) {

            return true;
        }

        return false;
    }

    public static String concat(String ... args) {

        StringBuilder builder = new StringBuilder();

        for (String arg: args) {

            builder.append(arg);
        }

        return builder.toString();
    }

    /**
     * Spins on the wall clock until at least duration milliseconds have passed, keeping the
     * calling thread busy instead of sleeping; the shown callers run it on a worker thread.
     */
    public static void busyWait(int duration) {

        final long start = System.currentTimeMillis();

        long elapsed = 0;

        while (elapsed < duration) {

            elapsed = System.currentTimeMillis() - start;
        }
    }

    /**
     * Uses the default locale's grouping and rounding, so 1234.56 with zero fraction digits gives
     * 1,235 in a US locale.
     */
    public static String formatNumber(Number number, int maxFractionDigits) {

        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(number);
    }

    public static String getStatusText(int status, Context context) {

        // Any status outside the five handled constants keeps the not-available text.
        int statusStringId = R.string.notavailable;

        switch (status) {

            case BatteryManager.BATTERY_STATUS_CHARGING: {

                statusStringId = R.string.charging;
                break;
            }
            case BatteryManager.BATTERY_STATUS_DISCHARGING: {

                statusStringId = R.string.discharging;
                break;
            }
            case BatteryManager.BATTERY_STATUS_FULL: {

                statusStringId = R.string.full;
                break;
            }
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {

                statusStringId = R.string.notcharging;
                break;
            }
            case BatteryManager.BATTERY_STATUS_UNKNOWN: {

                statusStringId = R.string.unknown;
                break;
            }
        }

        String statusString = context.getString(statusStringId);

        return statusString;
    }

    public static String formatRemainingTime(final long remaining, Context context) {

        // formatElapsedTime gives MM:SS below an hour and H:MM:SS from an hour up, so the split
        // yields two or three parts, and the seconds are dropped either way.
        final String elapsedTime = DateUtils.formatElapsedTime(remaining);

        final StringBuilder builder = new StringBuilder();

        final String[] elapsedTimeParts = elapsedTime.split(":");

        // E.g. 5400 s becomes 1:30:00 and is built as 1, the hours text, a space, 30 and the
        // minutes text.
        if (elapsedTimeParts.length == 3) {

            builder.append(Integer.parseInt(elapsedTimeParts[0]));
            builder.append(context.getString(R.string.hours));
            builder.append(" ");
            builder.append(Integer.parseInt(elapsedTimeParts[1]));
            builder.append(context.getString(R.string.minutes));
        } else if (elapsedTimeParts.length == 2) {

            int minute = 0;
            // Both branches parse the minutes the same way, and only a value below 1 is raised, so
            // 45 s (00:45) shows as 1 minute rather than 0.
            if (Integer.parseInt(elapsedTimeParts[0]) <= 9) {

                minute = Integer.parseInt(elapsedTimeParts[0]);
                if (minute < 1) {

                    ++minute;
                }
            } else {

                minute = Integer.parseInt(elapsedTimeParts[0]);
            }

            builder.append(minute);
            builder.append(context.getString(R.string.minutes));
        }

        return builder.toString();
    }

    public static double computeCurrent(SharedPreferences preferences, int currentNow) {

        int polarity = preferences.getInt("polarity", 0);
        double currentMultiple = preferences.getInt("currentmultiple", 0);

        // Stays NaN until calibration has stored both values, and the receiver treats NaN as a
        // reason to stop the service. E.g. a reading of -1500000 with polarity -1 and multiple
        // 1000 gives 1500.0; the multiple is held as a double so the division keeps fractions.
        double current = Double.NaN;
        if (polarity != 0 && currentMultiple != 0) {

            current = polarity * (currentNow / currentMultiple);
        }

        return current;
    }

    public static long elapsedSeconds() {

        // elapsedRealtime keeps counting through deep sleep, so differences between these values
        // measure real time between level changes.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static boolean hasNotification(NotificationManager notificationManager, int id) {

        // getActiveNotifications lists only the notifications this app has posted.
        for (StatusBarNotification notification: notificationManager.getActiveNotifications()) {

            if (notification.getId() == id) return true;
        }

        return false;
    }

    public static void showProgress(final ProgressBar progressBar) {

        progressBar.post(new Runnable() {
            @Override
            public void run() {

                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void hideProgress(final ProgressBar progressBar) {

        progressBar.post(new Runnable() {
            @Override
            public void run() {

                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            }
        });
    }

    public static void startActivityAndFinish(AppCompatActivity currentActivity, Class<?> newActivityClass) {

        Intent newActivity = new Intent(currentActivity, newActivityClass);
        currentActivity.startActivity(newActivity);
        currentActivity.finish();
    }
}
