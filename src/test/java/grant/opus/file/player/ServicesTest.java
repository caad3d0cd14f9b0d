/*
 * Robolectric tests that drive the player, conversion and reminder services through their
 * controllers and check what each leaves behind: foreground notifications, broadcast intents,
 * toasts, started activities and the player's state. Each test starts a service, moves the paused
 * main looper forward with idle and then asserts. The player tests share one OpusPlayer with the
 * service, so the test reads playback state directly from it. That player is released after every
 * test.
 */
package grant.opus.file.player;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import grant.opus.file.player.service.ConversionService;
import grant.opus.file.player.service.PlayerService;
import grant.opus.file.player.service.ReminderService;
import grant.opus.file.player.utility.FileUtility;
import grant.opus.file.player.utility.PreferenceUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import top.oply.opuslib.OpusPlayer;

import static grant.opus.file.player.TestStorage.idle;
import static grant.opus.file.player.TestStorage.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands out one process-wide object, so this is the same player the service
     * drives.
     */
    private final OpusPlayer player = OpusPlayer.getInstance();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @After
    public void releasePlayer() {
        // Stops any decode thread and frees the AudioTrack, so the next test's service starts from
        // an idle player.
        player.release();
    }

    /**
     * The notification with this id must already be posted, or the extras lookup has nothing to
     * read.
     */
    private String title(int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Recorded broadcasts are never cleared during a test, so the list only grows; callers compare
     * its size or read its last path.
     */
    private List<String> progress() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_RECEIVE_SONG".equals(intent.getAction())) {
                paths.add(intent.getStringExtra("ACTION_SONG_PATH"));
            }
        }
        return paths;
    }

    /**
     * Delivery to the service's receiver is queued on the main looper, so idle(0) runs it before
     * the caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    /**
     * A.opus and B.opus come from two- and three-second fixtures; the list scan must finish before
     * getCachedFiles can return them.
     */
    private ServiceController<PlayerService> startPlayer() throws Exception {
        put("two_seconds.opus", "A.opus");
        put("three_seconds.opus", "B.opus");
        TestStorage.launchList();
        // The tests expect the cached file at index 0 to be A.opus.
        Intent start = new Intent(app, PlayerService.class)
                .putExtra(PlayerService.INTENT_SONG_PATH, FileUtility.getCachedFiles(app).get(0))
                .putExtra(PlayerService.INTENT_SONG_INDEX, 0);
        // onCreate and onStartCommand run here synchronously, with flags 0 and start id 1.
        return Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void playerServicePlaysInForegroundAndFollowsBroadcasts() throws Exception {
        ServiceController<PlayerService> service = startPlayer();
        assertTrue(player.isWorking());
        assertEquals("A.opus", title(shadowOf(service.get()).getLastForegroundNotificationId()));
        // Advancing one second of looper time must add exactly one progress broadcast.
        service.startCommand(0, 2);
        int reports = progress().size();
        idle(1000);
        assertEquals(reports + 1, progress().size());

        // isWorking is false while paused, so two toggles return to playing.
        broadcast(PlayerService.ACTION_PLAY_PAUSE);
        assertFalse(player.isWorking());
        broadcast(PlayerService.ACTION_PLAY_PAUSE);
        assertTrue(player.isWorking());

        // Next moves to B: its duration is 3 s, and notification 1 is retitled.
        broadcast(PlayerService.ACTION_NEXT);
        assertTrue(player.isWorking());
        assertEquals(3, player.getDuration());
        assertEquals("B.opus", title(1));
        assertTrue(progress().get(progress().size() - 1).endsWith("/B.opus"));

        broadcast(PlayerService.ACTION_PREVIOUS);
        assertEquals(2, player.getDuration());
        assertEquals("A.opus", title(1));

        // The player is stopped directly so that PLAY_NEW_SONG itself has to restart it.
        player.stop();
        broadcast(PlayerService.ACTION_PLAY_NEW_SONG);
        assertTrue(player.isWorking());

        // After onDestroy no task may remain on the main looper; an empty queue reports
        // Duration.ZERO.
        broadcast(PlayerService.ACTION_STOP);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(player.isWorking());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void playerServiceErrorPaths() throws Exception {
        // A start intent without a song path must only raise the can't-play toast.
        Robolectric.buildService(PlayerService.class, new Intent(app, PlayerService.class)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.prompt_cant_play_song), ShadowToast.getTextOfLatestToast());

        startPlayer();
        // Robolectric passes the ringing state to registered call listeners on the looper, and the
        // player must then stop playing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(0);
        assertFalse(player.isWorking());
    }

    @Test
    public void conversionServiceNotificationOpensPlayerUntilDestroyed() throws Exception {
        ServiceController<ConversionService> service = Robolectric.buildService(ConversionService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(OldOpusPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the content intent twice must neither repost nor replace notification 1.
        notification.contentIntent.send();
        notification.contentIntent.send();
        assertEquals(notification, notifications.getNotification(1));

        service.destroy();
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void reminderServiceFromTestActivityRemindsAboutEveryTwoMinutesUntilStopped() throws Exception {
        // TestActivity starts ReminderService on setup; the intent it used is popped here and
        // replayed into the controller.
        Robolectric.setupActivity(TestActivity.class);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop", foreground.actions[0].title);
        // Each send records one activity start, so the two sends are popped in order below.
        foreground.contentIntent.send();
        foreground.contentIntent.send();
        assertEquals(TestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        List<Notification> posted = notifications.getAllNotifications();
        // The reminder is whichever of the first two posted notifications is not the foreground
        // one, compared by reference.
        Notification reminder = posted.get(posted.get(0) == foreground ? 1 : 0);
        assertTrue(reminder.extras.getString(Notification.EXTRA_TITLE).matches("\\d{1,2}-\\d\\d-\\d{4}___\\d\\d-\\d\\d-\\d\\d_\\p{L}+"));
        // Right after a reminder, ten seconds pass with no new one, since LAST_UPDATE_TIME is
        // recent.
        manager.cancelAll();
        idle(10000);
        assertEquals(0, notifications.size());

        // Backdating the last update by 121 s, just over two minutes, must post one reminder
        // within ten seconds; cancelAll had cleared the foreground one, so the count is 1.
        PreferenceUtility.saveLongPrefrence(app, "LAST_UPDATE_TIME", System.currentTimeMillis() - 121000);
        idle(10000);
        assertEquals(1, notifications.size());

        // The Stop action's saved intent, given as a new start command, makes the service stop
        // itself.
        service.withIntent(shadowOf(foreground.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        manager.cancelAll();
        // The same backdating after destroy must post nothing, so no timer outlives the service.
        PreferenceUtility.saveLongPrefrence(app, "LAST_UPDATE_TIME", System.currentTimeMillis() - 121000);
        idle(10000);
        assertEquals(0, notifications.size());
    }
}
