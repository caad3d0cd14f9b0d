/*
 * Holds a started service in the foreground with a single notification and does no other work of
 * its own. Each start command makes sure the notification channel exists on API 26+. It then
 * builds a notification whose tap reopens OldOpusPlayerActivity with a CONVERTER extra, and calls
 * startForeground under notification_id. onDestroy cancels that notification and detaches the
 * phone-state listener. onBind returns null, so clients cannot bind to it.
 */
package grant.opus.file.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import grant.opus.file.player.OldOpusPlayerActivity;
import grant.opus.file.player.R;

public class ConversionService extends Service {
    /**
     * The values of these action strings differ from PlayerService's constants of the same names,
     * so an action from one class never equals the other's.
     */
    public static final String BROADCAST_PLAYER = "broadcast.player", ACTION_PLAY_PAUSE = "PlayPause", ACTION_STOP = "Stop",
            ACTION_NEXT = "next", ACTION_PREVIOUS = "previous", ACTION_FAST_FORWARD = "forward", ACTION_REWIND = "rewind";

    String FOREGROUND_SERVICE_CHANNEL = "foreground_service_channel";
    /**
     * startForeground and cancelNotifications both use this id, so they address the same
     * notification.
     */
    int notification_id = 1;
    /**
     * Stays null unless initiatePhoneStateListener has run.
     */
    private PhoneStateListener phoneStateListener = null;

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
        // CREATE CHANNEL (ONLY FOR API>=26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling this on every start is harmless, because creating a channel whose id
                // already exists does not make a second channel.
                NotificationChannel serviceChannel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            }
        }

        // intent to be triggered when notification is tapped
        Intent returnIntent = new Intent(this, OldOpusPlayerActivity.class);
        returnIntent.putExtra("CONVERTER", "CONVERTER");
        // CLEAR_TOP reuses an existing OldOpusPlayerActivity in the task and finishes any activities
        // above it.
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps this PendingIntent usable for every tap on the notification.
        PendingIntent result = PendingIntent.getActivity(this, 1, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_SERVICE_CHANNEL)
                .setContentText(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(result)
                .build();

        // Calling this again with the same id replaces the earlier notification instead of adding
        // another.
        startForeground(notification_id, notification);
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent. This method never reads intent, so that case needs no handling.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // CANCEL NOTIFICATION
        cancelNotifications(this, notification_id);
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                // LISTEN_NONE detaches the listener. The try block keeps any failure here from
                // stopping onDestroy before it finishes.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initiatePhoneStateListener() {
        try {
            // Subscribes to call-state changes; the callback only passes them on to the
            // superclass.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast that carries only the BROADCAST_PLAYER action and no extras.
     */
    private void broadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYER);
        sendBroadcast(intent);
    }

    public static void cancelNotifications(Context context, final int notification_id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification this app posted with that id and no tag.
        notificationManager.cancel(notification_id);
    }

    private void stopService() {
        // On API 26+ the foreground notification is removed explicitly before stopping; both
        // branches end the service with stopSelf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }
}
