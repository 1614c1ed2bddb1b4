/*
 * Shows live battery details on the main screen and controls the foreground service. When
 * BatteryUtils.needsCalibration reports true, onCreate and onStart hand over to
 * CalibrationActivity and stop there. Otherwise onCreate wires the list adapter, reads a design
 * capacity and sets up two buttons: one opens the system power usage screen, the other toggles
 * ForegroundService. onStart schedules BatteryUpdateTask every 3 seconds and onStop cancels it.
 * Each tick reads the sticky battery intent and updates the shared BatteryStats: status, the
 * averaged current and seconds-per-percent samples. It then derives a remaining charge or
 * discharge time, builds key/value rows and posts all view changes to the UI thread, where
 * RowAdapter renders them.
 */
package garteno.app.battery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.battery.measure.BatteryStats;
import app.battery.measure.BatteryUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Both are null while no updates are scheduled; onStart uses timer == null to avoid creating a
     * second Timer.
     */
    public Timer timer = null;
    public TimerTask timerTask = null;

    public ListView listView;
    public RowAdapter adapter;
    /**
     * The exact list object handed to RowAdapter; it is changed only by the Runnable that the
     * timer task posts to the UI thread.
     */
    public ArrayList<ListItem> rows = new ArrayList<>();

    public TextView currentText;
    public TextView chargeTimeText;
    public NotificationManager notificationManager;
    public AppCompatActivity activity;
    public BatteryManager batteryManager;
    public SharedPreferences prefs;
    public BatteryStats stats;
    /**
     * Written once in onCreate and then only read by the timer task; 0 when the capacity lookup
     * failed.
     */
    public double maxCapacity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen stays on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity = this;
        currentText = findViewById(R.id.textviewbatterycurrent);
        chargeTimeText = findViewById(R.id.textviewchargetime);
        prefs = getSharedPreferences("sharedpreffilebattery", MODE_PRIVATE);

        // The early return leaves listView, the adapter and both buttons unset, because this
        // activity is finished and replaced by CalibrationActivity.
        boolean needscalibration = BatteryUtils.needsCalibration(prefs);
        if (needscalibration) {
            BatteryUtils.startActivityAndFinish(activity,CalibrationActivity.class);
            return;
        }

        listView = findViewById(R.id.listviewbatteryintent);
        adapter = new RowAdapter(activity,R.layout.listviewrow,rows);
        listView.setAdapter(adapter);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        stats = BatteryStats.getInstance();
        batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);

        // Design capacity is read from the hidden PowerProfile class; stays 0 when unavailable
        double capacity = 0.0;
        try {
            // Any failure of the reflective calls, such as a missing class or method, falls into
            // the empty catch and leaves capacity at 0, which the list then shows as 0 mAh.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class)
                    .newInstance(activity);
            capacity = (Double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class).invoke(powerProfile, "battery.capacity");
        } catch (Exception e) {
        }
        maxCapacity = capacity;


        FloatingActionButton batteryreadings = findViewById(R.id.fab_launch_batterysettings);
        batteryreadings.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // Opens the system screen for this action; no check is made that an activity
                // handles it.
                intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
                startActivity(intent);

            }
        });

        FloatingActionButton startForegroundService = findViewById(R.id.fab_launch_foreground);
        startForegroundService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Whether notification 58125 is shown decides the action: absent sends
                // "StartService", present sends "StopService". ForegroundService posts and removes
                // that same id.
                boolean hasNotification = BatteryUtils.hasNotification(notificationManager, 58125);

                if (hasNotification == false) {

                    Intent startService = new Intent(activity, ForegroundService.class);
                    startService.setAction("StartService");
                    startService(startService);

                } else {

                   Intent startService = new Intent(activity, ForegroundService.class);
                   startService.setAction("StopService");
                   startService(startService);

                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_rateapp) {
            // Any exception from startActivity, such as having no handler for the market URI, is
            // swallowed, so the tap does nothing.
            try {
                 Intent intent = new Intent(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse("market://details?id=garteno.app.battery"));
                 startActivity(intent);
            }
            catch (Exception e) {
            }

        }
        else if (itemId == R.id.menu_item_perminfo) {
             startActivity(new Intent(activity,InfoActivity.class));
        }

        // Both menu items fall through to the superclass result, so neither reports the event as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked again because onStart also runs each time the activity returns from being
        // stopped, not only right after onCreate.
        boolean needscalibration = BatteryUtils.needsCalibration(prefs);

        if (needscalibration) {
            BatteryUtils.startActivityAndFinish(activity,CalibrationActivity.class);
            return;
        }

        if (timer == null) {

           timerTask = new BatteryUpdateTask();
           timer = new Timer();
           // Initial delay 0 gives a tick right away, followed by one every 3000 ms at a fixed
           // rate.
           timer.scheduleAtFixedRate(timerTask, 0, 3000);

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Both are nulled after cancel because a cancelled java.util.Timer cannot schedule again;
        // the next onStart builds fresh ones.
        if (timer != null || timerTask != null) {

            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread. It builds its own row list and posts every view change, and the
     * copy into the adapter's list, to the UI thread.
     */
    public class BatteryUpdateTask extends TimerTask  {

        /**
         * The task's own list, filled off the UI thread and copied before it reaches the adapter.
         */
        public ArrayList<ListItem> rows = new ArrayList<>();
        public IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        public Intent batteryIntent;

        @Override
        public void run() {

            // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without subscribing; on null the tick ends with the rows empty.
            batteryIntent = registerReceiver(null,filter);

            rows.clear();
            if (batteryIntent == null) return;

            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);

            StringBuilder currenttextbuffer = new StringBuilder();
            String chargetime = "";
            String chargetimetext = "";

            // A stored status of -1 means none has been recorded yet. Stats are reset only when a
            // known status changes to charging or discharging; for example, discharging to
            // charging resets them, while charging to full keeps them.
            if (stats.getStatus() != -1) {

                if (stats.getStatus() != status) {

                    if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                        stats.reset();

                    }

                }

            }

            // Writes to the shared stats lock on the stats object itself.
            synchronized (stats) {

                stats.status = status;

            }

            int current_now = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // The raw reading is converted through values in prefs; a NaN result sends the user
            // back to calibration and drops the rest of the tick.
            double current = BatteryUtils.computeCurrent(prefs, current_now);

            if (Double.isNaN(current)) {
                BatteryUtils.startActivityAndFinish(activity, CalibrationActivity.class);
                return;
            }

            synchronized (stats) {

                stats.currentAverage.addValue(current);

            }

            // The average of all values added so far, not the single reading; its sign picks the
            // text color.
            double currentavg = stats.getCurrent();

            boolean positive = false;

            if (currentavg >= 0) {

                positive = true;

            }
            currenttextbuffer.append(BatteryUtils.formatNumber(currentavg, 0)).append(" ").append(getString(R.string.mA));

            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percentage; for example level 120 on scale 200 gives 60.
            int percentage = level * 100 / scale;

            // Level changes are counted. The first change is ignored because the moment that
            // percent started is unknown, and the second only starts the clock. Each later change
            // adds the seconds since the previous change as a sample; changes at 100 s and 460 s
            // give one sample of 360 s per percent.
            if (stats.getLevel() != percentage) {

                synchronized (stats) {

                    stats.changeCount++;

                }

                if (stats.getChangeCount() != 2) {

                    if (stats.getChangeCount() > 2) {

                        long diff = BatteryUtils.elapsedSeconds() - stats.getLastChangeTime();
                        stats.addSecondsPerPercentSample(diff);
                        stats.setLastChangeTime(BatteryUtils.elapsedSeconds());
                    }

                } else {

                    stats.setLastChangeTime(BatteryUtils.elapsedSeconds());

                }

                stats.setLevel(percentage);
            }

            int statusstate = stats.getStatus();
            // Stays -1 unless the platform estimate is fetched; later branches test for -1 to
            // decide whether to use their own estimate.
            long chargeTimeRemaining = -1;

            if (statusstate == BatteryManager.BATTERY_STATUS_CHARGING) {

                chargetime = getString(R.string.ChargeTime);
                if (stats.getLevel() == 100) {

                    chargetimetext = getString(R.string.Full);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // Returns milliseconds, or -1 when no estimate exists; for example 5,400,000
                    // ms becomes 5400 s.
                    chargeTimeRemaining = batteryManager.computeChargeTimeRemaining();
                    if (chargeTimeRemaining != -1) {

                        chargeTimeRemaining = chargeTimeRemaining / 1000;

                    }
                    // A result of 0 falls into "Calculating" as well as -1.
                    if (chargeTimeRemaining > 0) {

                        chargetimetext = BatteryUtils.concat(BatteryUtils.formatRemainingTime(chargeTimeRemaining, activity),
                                " ", getString(R.string.till), " ",
                                BatteryUtils.formatNumber(100, 0),
                                getString(R.string.percentage));

                    } else chargetimetext = getString(R.string.Calculating);

                }

            }

            long sampleCount = -1;
            synchronized (stats) {

                sampleCount = stats.secondsPerPercentAverage.getN();

            }

            // With at least one seconds-per-percent sample, the estimate comes from this app's own
            // measurements.
            if (sampleCount > 0) {

                double secondsPerPercent = stats.getSecondsPerPercent();

                if (stats.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {

                    chargetime = getString(R.string.ChargeTime);
                    // The system estimate computed above is kept when it is available
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || chargeTimeRemaining == -1) {

                        if (stats.getLevel() == 100) {

                            chargetimetext = getString(R.string.Full);
                        } else {

                            // Seconds to reach 100 percent; for example level 80 at 60 s per
                            // percent gives 20 × 60 = 1200 s.
                            long time = (long) ((100 - stats.getLevel()) * secondsPerPercent);

                            chargetimetext = BatteryUtils.concat(BatteryUtils.formatRemainingTime(time, activity),
                                    " ", getString(R.string.till), " ",
                                    BatteryUtils.formatNumber(100, 0),
                                    getString(R.string.percentage));
                        }
                    }
                } else if (stats.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                    chargetime = getString(R.string.DisChargeTime);

                    // Discharge time is measured down to 15 percent; level 40 at 90 s per percent
                    // gives 25 × 90 = 2250 s, and 15 or below shows the discharged text.
                    if (stats.getLevel() > 15) {

                        long time = (long) ((stats.getLevel() - 15) * secondsPerPercent);
                        chargetimetext = BatteryUtils.concat(BatteryUtils.formatRemainingTime(time, activity),
                                " ", getString(R.string.till), " ",
                                BatteryUtils.formatNumber(15, 0),
                                getString(R.string.percentage));
                    } else

                        chargetimetext = BatteryUtils.concat(getString(R.string.discharged), " ", getString(R.string.till), " ",
                                BatteryUtils.formatNumber(15, 0),
                                getString(R.string.percentage));

                } else {

                    // Any other status, such as full or not charging, shows the not-charging text.
                    chargetime = getString(R.string.ChargeTime);
                    chargetimetext = getString(R.string.notcharging);
                }
            } else {

                // No samples yet, so only placeholder texts are set, apart from the system
                // estimate kept while charging.
                if (stats.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING) {

                    chargetime = getString(R.string.DisChargeTime);
                    if (stats.getLevel() > 15) {

                        chargetimetext = getString(R.string.Calculating);

                    } else

                        chargetimetext = BatteryUtils.concat(getString(R.string.discharged), " ", getString(R.string.till), " ",
                                BatteryUtils.formatNumber(15, 0),
                                getString(R.string.percentage));

                } else if (stats.getStatus() != BatteryManager.BATTERY_STATUS_CHARGING || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                    // While charging on API 28+ the system estimate from above is kept
                    chargetime = getString(R.string.ChargeTime);
                    chargetimetext = getString(R.string.Calculating);
                }
            }

            // Label and value are joined on two lines using the platform line separator.
            StringBuilder strbuffertotal = new StringBuilder(chargetime).append(System.getProperty("line.separator")).append(chargetimetext);

            String key_str = getString(R.string.plugged);
            String value_str;
            ListItem listItem;

            switch (plugged) {

                case BatteryManager.BATTERY_PLUGGED_AC:

                    value_str = activity.getString(R.string.AC);
                    break;

                case BatteryManager.BATTERY_PLUGGED_USB:

                    value_str = activity.getString(R.string.USB);
                    break;

                case BatteryManager.BATTERY_PLUGGED_WIRELESS:

                    value_str = activity.getString(R.string.Wireless);
                    break;

                // Covers a missing extra (-1) and 0, which is what the extra holds when the device
                // is on battery.
                default:

                    value_str = activity.getString(R.string.notplugged);
                    break;

            }

            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            key_str = getString(R.string.chargingstatus);
            value_str = BatteryUtils.getStatusText(status, activity);
            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            key_str = getString(R.string.mvolts);
            value_str = BatteryUtils.formatNumber(voltage, 0);
            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            key_str = getString(R.string.temperature);
            // The extra is in tenths of a degree, so 315 becomes 31.5 before formatting with 0
            // decimals.
            value_str = BatteryUtils.formatNumber(temperature / 10.0, 0);
            value_str = BatteryUtils.concat(value_str, " ", getString(R.string.celsius));
            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            key_str = getString(R.string.health);

            switch (health) {

                case BatteryManager.BATTERY_HEALTH_COLD:
                    value_str = activity.getString(R.string.cold);
                    break;

                case BatteryManager.BATTERY_HEALTH_DEAD:
                    value_str = activity.getString(R.string.dead);
                    break;

                case BatteryManager.BATTERY_HEALTH_GOOD:
                    value_str = activity.getString(R.string.good);
                    break;

                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    value_str = activity.getString(R.string.overheat);
                    break;

                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    value_str = activity.getString(R.string.overvoltage);
                    break;

                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    value_str = activity.getString(R.string.unknown);
                    break;

                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    value_str = activity.getString(R.string.unspecified);
                    break;

                // Also reached when the health extra is missing and getIntExtra returns -1.
                default:
                    value_str = activity.getString(R.string.notavailable);
                    break;
            }

            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            key_str = getString(R.string.maxcapacity);
            value_str = BatteryUtils.formatNumber(maxCapacity, 0);
            value_str = BatteryUtils.concat(value_str, " ", getString(R.string.mAh));
            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            double chargecapacity = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The charge counter is in microampere-hours, so dividing by 1000 gives mAh;
                // 2,500,000 becomes 2500. Before Lollipop -1 is shown.
                chargecapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) / 1000.0;

            }
            key_str = getString(R.string.chargecapacity);
            value_str = BatteryUtils.formatNumber(chargecapacity, 0);
            value_str = BatteryUtils.concat(value_str, " ", getString(R.string.mAh));
            listItem = new ListItem(key_str, value_str);
            rows.add(listItem);

            // An effectively final copy, so the anonymous Runnable below can capture it.
            boolean finalPositive = positive;
            
            // Views may only be changed on the UI thread, so each update is posted from the timer
            // thread.
            currentText.post(new Runnable() {
                @Override
                public void run() {
                    if (finalPositive==true) currentText.setTextColor(activity.getColor(R.color.positivecurrent));
                    else currentText.setTextColor(activity.getColor(R.color.negativecurrent));
                    currentText.setText(currenttextbuffer.toString());
                }
            });

            chargeTimeText.post(new Runnable() {
                @Override
                public void run() {
                    chargeTimeText.setText(strbuffertotal.toString());
                }
            });

            // The adapter holds this same list object, so it is refilled in place rather than
            // replaced, on the UI thread from a copy, since the next tick clears rows.
            ArrayList<ListItem> finalRows = new ArrayList<>(rows);

            listView.post(new Runnable() {

                @Override
                public void run() {
                    MainActivity.this.rows.clear();
                    MainActivity.this.rows.addAll(finalRows);
                    adapter.notifyDataSetChanged();
                }
            });

        }

    }

    /**
     * Renders each ListItem as a key and a value TextView, reading from the list passed to the
     * constructor, which is the activity's rows list.
     */
    public static class RowAdapter extends ArrayAdapter<ListItem> {

        public ArrayList<ListItem> rows;
        public int layoutResId;
        public AppCompatActivity activity;
        public static class ViewHolder {
            public TextView keyView;
            public TextView valueView;
        }

        public RowAdapter(AppCompatActivity activity, int textViewResourceId, ArrayList rows) {

            super(activity, textViewResourceId, rows);
            this.activity = activity;
            this.rows = rows;
            this.layoutResId = textViewResourceId;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

           View view = convertView;
           // A fresh holder is created on every call; for a recycled view it is replaced by the
           // holder stored in the view's tag.
           ViewHolder viewHolder = new ViewHolder();
           if (view == null) {

                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated without a parent, so the row is created with no parent-supplied layout
                // params.
                view = inflater.inflate(layoutResId, null);
                viewHolder.keyView = view.findViewById(R.id.TextViewitemrowkey);
                viewHolder.valueView = view.findViewById(R.id.TextViewitemrowvalue);
                view.setTag(viewHolder);

            } else viewHolder = (ViewHolder)view.getTag();
            viewHolder.keyView.setText(rows.get(position).key);
            viewHolder.valueView.setText(rows.get(position).value);
            return view;
       }
       
    }

    /**
     * A plain key/value pair forming one row of the list.
     */
    public static class ListItem {

        public String key;
        public String value;

        public ListItem(String key,String value) {

            this.key = key;
            this.value = value;

        }

    }

}
