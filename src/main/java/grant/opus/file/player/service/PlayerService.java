/*
 * Plays Opus files in a foreground service and reports playback state through a notification and
 * through broadcasts. A start intent carrying a path and a list index plays that file and starts a
 * one-second poll. Later control arrives as broadcasts to playerEventReceiver, which plays,
 * toggles or steps through the list from FileUtility.getCachedFiles. It then calls updatePlayer to
 * broadcast the current path and retitle the notification. The receiver and a call-state listener
 * that pauses on ringing are registered once, on the first start. onDestroy removes them together
 * with the poll and the player, and every handler shares the AUDIO_* fields and is_playing.
 */
package grant.opus.file.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import grant.opus.file.player.OldOpusPlayerActivity;
import grant.opus.file.player.R;
import grant.opus.file.player.utility.FileUtility;

import java.util.ArrayList;

import top.oply.opuslib.OpusPlayer;

public class PlayerService extends Service {
    /**
     * Actions that playerEventReceiver handles; senders must use exactly these strings.
     */
    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE", ACTION_STOP = "ACTION_STOP",
            ACTION_NEXT = "ACTION_NEXT", ACTION_PREVIOUS = "ACTION_PREVIOUS",
            ACTION_FAST_FORWARD = "ACTION_FAST_FORWARD", ACTION_REWIND = "ACTION_REWIND",
            ACTION_PLAY_NEW_SONG = "ACTION_PLAY_NEW_SONG";
    /**
     * A start intent needs both extras, or the service only shows a toast.
     */
    public static final String INTENT_SONG_PATH = "INTENT_SONG_PATH", INTENT_SONG_INDEX = "INTENT_SONG_INDEX";

    String FOREGROUND_SERVICE_CHANNEL = "foreground_service_channel";
    /**
     * startForeground and updateNotificationPlayer share this id, so each update replaces the
     * foreground notification instead of adding one.
     */
    int notification_id = 1;
    /**
     * One shared instance from OpusPlayer.getInstance, stopped and released in onDestroy.
     */
    private OpusPlayer opusPlayer = null;
    /**
     * Non-null after the first start, and that is what keeps the receiver from being registered
     * twice.
     */
    private PhoneStateListener phoneStateListener = null;

    /**
     * Index into the getCachedFiles list; it stays -1 until a start intent sets it.
     */
    private int AUDIO_TRACK_POSITION = -1;
    private String AUDIO_PATH = "", AUDIO_NAME = "";
    /**
     * Read from opusPlayer.getDuration on each playNewSong; the poll pins the position to it once
     * playback ends.
     */
    private long AUDIO_DURATION = 0l;
    private int AUDIO_POSITION = 0;
    private boolean is_playing = false;
    /**
     * Kept after the first start so updateNotificationPlayer can change only the title and rebuild
     * with the same channel, icon and tap intent.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that constructs
     * the service.
     */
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
        // CREATE CHANNEL (ONLY FOR API>=26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW keeps the ongoing playback notification from making a sound.
                NotificationChannel serviceChannel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            }
        }

        // intent to be triggered when notification is tapped
        Intent returnIntent = new Intent(this, OldOpusPlayerActivity.class);
        returnIntent.putExtra("CONVERTER", "CONVERTER");
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent result = PendingIntent.getActivity(this, 1, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_SERVICE_CHANNEL)
                .setContentText(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(result);
        Notification notification = notificationBuilder.build();

        startForeground(notification_id, notification);

            // Only the first start fetches the instance; later starts reuse it.
            if (opusPlayer == null) {
                opusPlayer = OpusPlayer.getInstance();
            }
        // EVENT LISTENER FOR NOTIFICATION BUTTONS
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_NEW_SONG);
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_FAST_FORWARD);
        filter.addAction(ACTION_REWIND);
        filter.addAction(ACTION_STOP);
        // Registered on the first start only; unregistered in onDestroy.
        if (phoneStateListener == null) {
            registerReceiver(playerEventReceiver, filter);

            initiatePhoneStateListener();
        }
        // A missing intent or a missing extra plays nothing, but the service has already entered
        // the foreground above.
        if(null != intent) {
            if (intent.hasExtra(INTENT_SONG_PATH) && intent.hasExtra(INTENT_SONG_INDEX)) {
                AUDIO_PATH = intent.getStringExtra(INTENT_SONG_PATH);
                // The default 0 never applies, because hasExtra was checked first.
                AUDIO_TRACK_POSITION = intent.getIntExtra(INTENT_SONG_INDEX, 0);
                playNewSong();
                startPlayerThread();
            }else{
                Toast.makeText(this, R.string.prompt_cant_play_song, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, R.string.prompt_cant_play_song, Toast.LENGTH_SHORT).show();
        }

        return Service.START_NOT_STICKY;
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
        // Cancelling the poll before the player is released keeps a queued poll from calling into
        // a released player.
        handler.removeCallbacksAndMessages(null);
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The player is stopped only while it is working, and released whenever it exists.
        if(opusPlayer != null){
            if(opusPlayer.isWorking()){
                opusPlayer.stop();
            }
            opusPlayer.release();
        }

        // Matches the registerReceiver call made on the first start.
        unregisterReceiver(playerEventReceiver);
    }
    // RECEIVER FOR NOTIFICATION BUTTON EVENT LISTENER
    private BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Receive the intent and do the understand the intent action
            try {
                // A switch on a null String throws NullPointerException, so an intent with no
                // action ends up in the catch and its toast.
                switch (intent.getAction()) {
                    case ACTION_PLAY_NEW_SONG:
                        // Replays AUDIO_PATH as stored. This broadcast's extras are not read, so
                        // the path must already come from a start intent.
                        playNewSong();
                        updatePlayer();
                        break;
                    case ACTION_PLAY_PAUSE:
                        playPauseSong();
                        updatePlayer();
                        break;
                    case ACTION_PREVIOUS:
                        previousSong();
                        updatePlayer();
                        break;
                    case ACTION_NEXT:
                        nextSong();
                        updatePlayer();
                        break;
                    case ACTION_REWIND:
                        updatePlayer();
                        break;
                    case ACTION_FAST_FORWARD:
                        break;
                    case ACTION_STOP:
                        // stopSelf leads to onDestroy, which unregisters this receiver and
                        // releases the player.
                        stopService();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A failure in any handler is logged and shown as a toast instead of escaping
                // onReceive.
                e.printStackTrace();
                Toast.makeText(PlayerService.this, R.string.prompt_cant_play_song, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void playNewSong() {
        // Nothing plays until onStartCommand has fetched the player.
        if (opusPlayer == null) {
            return;
        }

        opusPlayer.play(AUDIO_PATH);
        // The display name is the text after the last slash. For example, "/music/a.opus" gives
        // "a.opus", and a path without a slash gives the whole path because -1 + 1 is 0.
        AUDIO_NAME = AUDIO_PATH.substring(AUDIO_PATH.lastIndexOf("/") + 1);
        AUDIO_DURATION = opusPlayer.getDuration();
        // Set directly rather than read from the player; the next poll corrects it through
        // isWorking.
        is_playing = true;
    }

    // Event listener for playerEventReceiver
    private void playPauseSong() {
        opusPlayer.toggle(AUDIO_PATH);
        // After the toggle, is_playing follows the player, so a pause also stops the poll's
        // position reads and broadcasts.
        is_playing = opusPlayer.isWorking();
    }

    private void nextSong() {
        ArrayList<String> files = FileUtility.getCachedFiles(this);
        // A null list leaves both the track and playback unchanged.
        if (files == null) {
            return;
        }

        AUDIO_TRACK_POSITION++;
        // Wraps around to the first file: with 3 files, index 2 becomes 3 and then 0.
        if (AUDIO_TRACK_POSITION >= files.size()) {
            AUDIO_TRACK_POSITION = 0;
        }

        // Stops current playback and plays the new path.
        if (opusPlayer.isWorking()) {
            opusPlayer.stop();
        }
        // With an empty list the index becomes 0, and get throws after playback has already
        // stopped. The receiver's catch reports this with its toast.
        AUDIO_PATH = files.get(AUDIO_TRACK_POSITION);
        playNewSong();
    }

    private void previousSong() {
        ArrayList<String> files = FileUtility.getCachedFiles(this);
        if (files == null) {
            return;
        }
        AUDIO_TRACK_POSITION--;
        // Unlike nextSong there is no wrap. At index 0 the index stays 0, and the current song
        // keeps playing.
        if (AUDIO_TRACK_POSITION < 0) {
            AUDIO_TRACK_POSITION = 0;
            return;
        }
        // Uses the same stop-then-play order as nextSong.
        if (opusPlayer.isWorking()) {
            opusPlayer.stop();
        }
        AUDIO_PATH = files.get(AUDIO_TRACK_POSITION);
        playNewSong();
    }

    // Shows the current file's name in the foreground notification.
    private void updateNotificationPlayer() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the foreground notification's id, so this retitles it with AUDIO_NAME; the shared
        // builder keeps that title for later builds.
        manager.notify(notification_id, notificationBuilder.setContentTitle(AUDIO_NAME).build());
    }

    public void updatePlayer() {
        Intent intent = new Intent();
        // Listeners receive only the current path under ACTION_SONG_PATH, with no position or
        // playing flag.
        intent.setAction("ACTION_RECEIVE_SONG");
        intent.putExtra("ACTION_SONG_PATH", AUDIO_PATH);
        sendBroadcast(intent);
        updateNotificationPlayer();
    }

    /**
     * Re-posts itself every 1000 ms on the service's Handler, replacing an earlier poll; onDestroy
     * ends it. After playback ends, position is pinned to the duration and broadcasts stop, but the
     * poll keeps running.
     */
    private void startPlayerThread() {
        if(is_playing){
            // The position is sampled only while playing, so after a pause it keeps its last
            // value.
            AUDIO_POSITION = (int) opusPlayer.getPosition();
        }

        if(!opusPlayer.isWorking()){
            is_playing = false;
            AUDIO_POSITION = (int) AUDIO_DURATION;
        }

        if(is_playing) {
            updatePlayer();
        }

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlayerThread();
            }
        }, 1000);
    }

    private void initiatePhoneStateListener() {
        try {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Only the ringing state pauses; the other call states leave playback alone.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (opusPlayer != null) {
                            opusPlayer.pause();
                        }
                    }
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

    private void stopService() {
        // On API 26+ the foreground notification is removed explicitly; both branches end the
        // service with stopSelf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }
}
