/*
 * Robolectric tests for the player screen using three real Opus files of known length, cached as
 * A, B and C so that files holds them in scan order. Each test opens the player by index or by a
 * VIEW intent, and click drives its buttons and then idles the main thread. The tests check the
 * title, the duration texts and the state of the OpusPlayer instance. Releasing the player after
 * each test keeps one test's playback from running into the next.
 */
package grant.opus.file.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import grant.opus.file.player.utility.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import top.oply.opuslib.OpusPlayer;

import static grant.opus.file.player.TestStorage.idle;
import static grant.opus.file.player.TestStorage.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OldOpusPlayerActivityTest {

    /**
     * The assertions rely on this being the same instance the activity drives.
     */
    private final OpusPlayer player = OpusPlayer.getInstance();
    private ArrayList<String> files;

    @Before
    public void cacheThreeFiles() throws Exception {
        // The names set the scan order, so index 0 is A (two seconds), 1 is B (three seconds) and
        // 2 is C (one second).
        put("two_seconds.opus", "A.opus");
        put("three_seconds.opus", "B.opus");
        put("one_second.opus", "C.opus");
        // Launching the list runs the scan, which writes the cache the player uses for next and
        // previous.
        TestStorage.launchList();
        files = FileUtility.getCachedFiles(RuntimeEnvironment.getApplication());
    }

    @After
    public void releasePlayer() {
        player.release();
    }

    private static OldOpusPlayerActivity open(Intent intent) {
        return Robolectric.buildActivity(OldOpusPlayerActivity.class, intent).setup().get();
    }

    private OldOpusPlayerActivity open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OldOpusPlayerActivity.class);
        // A negative index sends a path that does not exist, with -1 as the position.
        intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH, index < 0 ? "/missing/Gone.opus" : files.get(index));
        intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_TRACK_POSITION, index);
        return open(intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs pending main-thread work before the test reads the views.
        idle(50);
    }

    @Test
    public void playsShowingNameLengthAndPlayedTime() throws Exception {
        final AtomicInteger pcm_bytes = new AtomicInteger();
        // Counts the PCM bytes written to any AudioTrack, to show that audio is actually decoded
        // and played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm_bytes.addAndGet(data.length));
        OldOpusPlayerActivity activity = open(1);

        assertEquals("B.opus", text(activity, R.id.title));
        assertEquals("00:03", text(activity, R.id.audio_duration));
        assertTrue(player.isWorking());
        // The real sleep lets decoding pass one second; the idle then lets the posted text updates
        // run.
        Thread.sleep(1300);
        idle(1000);
        assertEquals("00:01", text(activity, R.id.audio_play_duration));
        assertTrue(pcm_bytes.get() >= 48000 * 2);
    }

    @Test
    public void playButtonPausesAndResumesAndStopEnds() throws Exception {
        OldOpusPlayerActivity activity = open(1);
        // Playback starts when the screen opens, so the first play click pauses it.
        click(activity, R.id.play);
        assertFalse(player.isWorking());
        long paused_at = player.getPosition();
        Thread.sleep(1200);
        // The position stays fixed through a real 1.2-second sleep, which shows the pause held.
        assertEquals(paused_at, player.getPosition());

        click(activity, R.id.play);
        assertTrue(player.isWorking());

        click(activity, R.id.stop);
        assertFalse(player.isWorking());
        idle(1000);
        // After stop, the played time shows the full three seconds of B.
        assertEquals("00:03", text(activity, R.id.audio_play_duration));
    }

    @Test
    public void nextWrapsAndPreviousStopsAtTheFirstFile() {
        OldOpusPlayerActivity activity = open(0);
        // At index 0, previous keeps A instead of wrapping around.
        click(activity, R.id.previous);
        assertEquals("A.opus", text(activity, R.id.title));
        click(activity, R.id.next);
        assertEquals("B.opus", text(activity, R.id.title));
        assertEquals("00:03", text(activity, R.id.audio_duration));
        // From B, two nexts reach C and then wrap to A.
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("A.opus", text(activity, R.id.title));
        click(activity, R.id.previous);
        assertEquals("A.opus", text(activity, R.id.title));
        // Playback keeps running across track changes.
        assertTrue(player.isWorking());
    }

    @Test
    public void upStopsPlaybackAndShowsTheInterstitial() {
        OldOpusPlayerActivity activity = open(0);
        // Up finishes the screen, stops playback and logs one interstitial.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertFalse(player.isWorking());
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
    }

    @Test
    public void fileFromAnotherAppPlaysAndNextStartsTheListWithoutInterstitial() throws Exception {
        // A file URI for C, the third cached file; the manifest must route this ACTION_VIEW to the
        // player.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + files.get(2)));
        assertEquals(OldOpusPlayerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        OldOpusPlayerActivity activity = open(view);
        assertEquals("C.opus", text(activity, R.id.title));
        assertTrue(player.isWorking());

        // Next lands on A, the first cached file.
        click(activity, R.id.next);
        assertEquals("A.opus", text(activity, R.id.title));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // No interstitial is logged for a screen opened from another app.
        assertEquals(0, ShadowLog.getLogsForTag("StartAppAd").size());

        // Uri.fromFile encodes the space as %20, and the title and duration must still come out
        // right.
        OldOpusPlayerActivity spaced = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(put("three_seconds.opus", "My Song.opus"))));
        assertEquals("My Song.opus", text(spaced, R.id.title));
        assertEquals("00:03", text(spaced, R.id.audio_duration));
    }

    @Test
    public void missingFilePlaysNothing() {
        OldOpusPlayerActivity activity = open(-1);
        assertEquals("Gone.opus", text(activity, R.id.title));
        // A missing file shows its name from the path, a length of zero and no playback.
        assertEquals("00:00", text(activity, R.id.audio_duration));
        assertFalse(player.isWorking());
    }
}
