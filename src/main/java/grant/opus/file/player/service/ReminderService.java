/*
 * Keeps a foreground notification with a Stop action and, while running, posts a separate
 * timestamped notification roughly every two minutes. Each start command either stops the service
 * or sets up the foreground notification and starts StartTracking. It stops only when the intent
 * carries the STOP_SERVICE_COMMAND flag that the Stop action sends. StartTracking reads the last
 * posting time saved in preferences under LAST_UPDATE_TIME. It posts through triggerNotification
 * once more than two minutes have passed, saves the new time and reschedules itself every ten
 * seconds on the handler, which onDestroy clears. Because the time lives in preferences, the
 * spacing carries over when the service restarts.
 */
package grant.opus.file.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import grant.opus.file.player.R;
import grant.opus.file.player.TestActivity;
import grant.opus.file.player.utility.PreferenceUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class ReminderService extends Service {
    String FOREGROUND_SERVICE_CHANNEL = "reminder_foreground_service_channel";
    int NOTIFICATION_ID = 1;
    /**
     * The extra key that onStartCommand checks; only the Stop action's PendingIntent sets it.
     */
    String STOP_SERVICE_COMMAND = "STOP_SERVICE_COMMAND";
    /**
     * Preference key that holds the wall-clock milliseconds of the last posted reminder.
     */
    String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
    /**
     * 1 × 60 × 1000 = 60000 ms.
     */
    long ONE_MINUTE = 1 * 60 * 1000;
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CHECK IF SERVICE IS STOPPED BY PRESSING THE STOP BUTTON
        if (intent.hasExtra(STOP_SERVICE_COMMAND) && intent.getBooleanExtra(STOP_SERVICE_COMMAND, false)) {
            stopService();
            return Service.START_NOT_STICKY;
        }

        // CREATE CHANNEL (ONLY FOR API>=26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This service's own channel id, separate from the one the player services use.
                NotificationChannel serviceChannel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            }
        }

        // intent to be triggered when notification is tapped
        Intent returnIntent = new Intent(this, TestActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent result = PendingIntent.getActivity(this, 1, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for stop button
        Intent stopIntent = new Intent(this, ReminderService.class);
        stopIntent.putExtra(STOP_SERVICE_COMMAND, true);
        // Targets this same service, so pressing Stop delivers a start command with the flag set,
        // and the first check above handles it.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_SERVICE_CHANNEL)
                .setContentText("Lottery Programmer Notification Is Running")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(result)
                .addAction(android.R.drawable.ic_media_play, "Stop", pendingIntent)
                .build();

        startForeground(NOTIFICATION_ID, notification);

        // Each start restarts the check loop; StartTracking clears any pending run first, so only
        // one loop exists.
        StartTracking();

        return Service.START_NOT_STICKY;
    }

    private void StartTracking() {

        // 60000 × 2 = 120000 ms.
        long difference = ONE_MINUTE * 2;

        long currentTime = Calendar.getInstance().getTimeInMillis();

        // The value -5 marks that no time has been saved yet.
        long previousUpdateTime = PreferenceUtility.getLongPrefrence(this, LAST_UPDATE_TIME, -5);

        if (previousUpdateTime == -5) {
            // On the first run the current time is saved, but previousUpdateTime stays -5.
            // secondDifference therefore equals the current time plus 5, so a reminder is posted
            // at once and overwrites the saved value.
            PreferenceUtility.saveLongPrefrence(this, LAST_UPDATE_TIME, System.currentTimeMillis());
        }

        long secondDifference = currentTime - previousUpdateTime;

        Log.d("ReminderService", previousUpdateTime + "  " + currentTime + "  " + difference + "  " + secondDifference);

        // The test is strictly greater. With the last post at t and checks every 10000 ms, the
        // check at t+120000 does not fire (120000 is not > 120000), and the one at t+130000 does.
        if (secondDifference > difference) {
            triggerNotification();
            PreferenceUtility.saveLongPrefrence(this, LAST_UPDATE_TIME, System.currentTimeMillis());
        }

        // Clearing first keeps a single pending check even when onStartCommand runs again.
        handler.removeCallbacksAndMessages(null);
        // 10,000 ms between checks; onDestroy ends them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StartTracking();
            }
        }, 10000);
    }

    private void triggerNotification() {
        // nextInt(61) returns 0 to 60, so ids run from 2 to 62 and never equal the foreground id
        // 1. Two reminders that draw the same id replace one another.
        int NOTIFICATION_ID = new Random().nextInt(61) + 2;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notificationTitle = getTimeStamp();

        // The id doubles as the channel id, so on API 26+ this notification uses the channel
        // created just below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID));
        notificationBuilder.setContentTitle(notificationTitle)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(null);


        // FOR OREO NOTIFICATION CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The channel is created before notify, so it exists by the time the notification is
            // posted.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public static String getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        // Month without a leading zero, a 12-hour clock with an AM/PM marker, and the default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M-dd-yyyy___hh-mm-ss_a");
        return simpleDateFormat.format(calendar.getTime());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the ten-second loop; without this, the posted runnable would keep calling
        // StartTracking.
        handler.removeCallbacksAndMessages(null);
    }

    private void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
        // The toast uses the service's own context and appears after stopSelf has been requested.
        Toast.makeText(this, "Service Stopped", Toast.LENGTH_SHORT).show();
    }
}
