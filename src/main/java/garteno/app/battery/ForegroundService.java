/*
 * Runs a foreground service driven by the intent actions "StartService" and "StopService". On
 * start it sets up a silent notification channel and an ongoing notification. The notification
 * shows the charging status and the averaged current from the BatteryStats singleton that
 * MainActivity also updates, opens MainActivity when tapped, and has a stop action. If
 * notification 58125 is not already shown, it sets BatteryUtils.busy, registers the battery
 * receiver and enters the foreground; otherwise it only reposts the notification. Stop and
 * onDestroy unregister the receiver only when busy was still set, so one registration leads to at
 * most one unregister.
 */
package garteno.app.battery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.battery.measure.BatteryStats;
import app.battery.measure.BatteryUtils;

public class ForegroundService extends Service {

    /**
     * Set to this in onCreate and used as the Context for the receiver, the notification builder,
     * the activity PendingIntent and the stop toast.
     */
    public Service service;
    public NotificationManager notificationManager;
    public BatteryBroadcastReceiver batteryReceiver;
    public BatteryManager batteryManager;
    public Notification notification;
    /**
     * Bound to the main looper so the "Stopped" toast runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same singleton MainActivity's timer task writes into; read here only for the
     * notification's title and text.
     */
    public BatteryStats stats = BatteryStats.getInstance();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null && intent.getAction() != null) {

        if (intent.getAction().equalsIgnoreCase("StartService")) {

            String channelName = getString(R.string.notificationchannelname);
            String channelDescription = getString(R.string.notificationchanneldescription);
            // The same channel id is passed to the builder and to setChannelId, so the
            // notification is posted on this channel.
            NotificationChannel channel = new NotificationChannel("54263715", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            // Sound, lights and vibration are switched off, and setDefaults(0) does the same on
            // the builder, so reposting with notify on a second start stays silent.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            // A snapshot of the stats when the start intent arrives; the text is not refreshed
            // anywhere in this method.
            String statustext = BatteryUtils.getStatusText(stats.getStatus(), service);
            String currenttext = BatteryUtils.concat(BatteryUtils.formatNumber(stats.getCurrent(), 0)," ",getString(R.string.mA));

            Intent intentHost = new Intent(service,MainActivity.class);
            intentHost.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification brings MainActivity forward and clears any activities
            // stacked above it.
            PendingIntent appIntent = PendingIntent.getActivity(service,0,intentHost,PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentStopService = new Intent(this,ForegroundService.class);
            intentStopService.setAction("StopService");
            // The stop action sends a "StopService" intent back to onStartCommand of this same
            // service.
            PendingIntent stopServiceIntent = PendingIntent.getService(this,0,intentStopService,0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "54263715");
            builder.setSmallIcon(R.drawable.ic_action_power);
            builder.setContentTitle(statustext);
            builder.setContentText(currenttext);
            builder.setChannelId("54263715");
            builder.setDefaults(0);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Ongoing, so the user cannot swipe it away; it goes only through stopForeground in
            // the stop branch.
            builder.setOngoing(true);
            builder.setContentIntent(appIntent);
            builder.addAction(R.drawable.ic_action_stop,getString(R.string.stop),stopServiceIntent);

            notification = builder.build();

             // A shown notification with this id serves as the "already running" flag, so a second
             // start neither registers the receiver twice nor calls startForeground again.
             if (!BatteryUtils.hasNotification(this.notificationManager, 58125)) {

                 // Set before registering, so the stop path and onDestroy know a registration
                 // exists to undo.
                 BatteryUtils.busy.set(true);
                 service.registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                 startForeground(58125, notification);

            } else {

               // Same id, so the shown notification is replaced in place.
               notificationManager.notify(58125, notification);

            }

        }
        else if (intent.getAction().equalsIgnoreCase("StopService")) {

            // busy is set only while this service's receiver is registered.
            if (BatteryUtils.busy.getAndSet(false)) unregisterReceiver(batteryReceiver);
            handler.post(new BatteryUtils.ToastRunnable(service,"Stopped"));
            // Removing the notification also clears the running flag that MainActivity's button
            // checks, so the next press sends "StartService" again.
            stopForeground(true);
            stopSelf();

        }
    }
    // START_STICKY lets the system recreate the service with a null intent, which the null check
    // above ignores.
    return START_STICKY;
}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through startService intents.
        throw new UnsupportedOperationException(getString(R.string.restart));
    }

    @Override
    public void onCreate() {
        // onCreate runs before the first onStartCommand, so every field used there is set by then.
        service = this;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        batteryManager = (BatteryManager)getSystemService(Context.BATTERY_SERVICE);
        batteryReceiver = new BatteryBroadcastReceiver(service,notificationManager,batteryManager);
        getSharedPreferences("sharedpreffilebattery",MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getAndSet(false) makes this a no-op when the stop action already unregistered the
        // receiver.
        if (BatteryUtils.busy.getAndSet(false)) unregisterReceiver(batteryReceiver);
    }
}
