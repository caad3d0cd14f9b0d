/*
 * Robolectric tests for the list screen: the scan and refresh, search filtering, tapping a row
 * into the player, permission denial, the menu intents, and the file picker opened from the
 * floating button. Files are placed with TestStorage.put before launch, so each test starts from a
 * known tree on emulated storage. WithSdCard adds a second storage volume by overriding
 * getExternalFilesDirs, which ContextCompat.getExternalFilesDirs calls on newer platforms.
 */
package grant.opus.file.player;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import grant.opus.file.player.utility.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import static grant.opus.file.player.TestStorage.idle;
import static grant.opus.file.player.TestStorage.put;
import static grant.opus.file.player.TestStorage.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpusListActivityTest {

    /**
     * Gives the visibility of the no-media text, checked against VISIBLE or GONE.
     */
    private static int noMedia(OpusListActivity activity) {
        return activity.findViewById(R.id.no_media).getVisibility();
    }

    @Test
    public void listsOpusFilesInAnyCaseAndRefreshFindsNewOnes() throws Exception {
        // The mp3 is skipped, and the upper-case extension under sub/ is still found.
        put("three_seconds.opus", "Voice.opus");
        put("two_seconds.opus", "Song.opus");
        put("one_second.opus", "notes.mp3");
        put("one_second.opus", "sub/C.OPUS");
        OpusListActivity activity = TestStorage.launchList();

        // Rows show names only; C.OPUS comes last because "sub" sorts after "Voice" by path.
        assertEquals(Arrays.asList("Song.opus", "Voice.opus", "C.OPUS"), rows(activity));
        assertEquals(View.GONE, noMedia(activity));
        // The cache holds absolute paths in the same order as the rows.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "sub/C.OPUS").getPath(), FileUtility.getCachedFiles(activity).get(2));

        // Added after launch, so only a refresh can find it, and it sorts first.
        put("one_second.opus", "New.opus");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestStorage.waitForScan(activity);
        assertEquals(Arrays.asList("New.opus", "Song.opus", "Voice.opus", "C.OPUS"), rows(activity));
    }

    @Test
    public void searchFiltersByFileNameAndRowOpensPlayerAtCachedIndex() throws Exception {
        put("three_seconds.opus", "Voice.opus");
        // The folder name contains "voi", but the filter matches file names only, so Song is
        // hidden.
        put("two_seconds.opus", "Avoices/Song.opus");
        OpusListActivity activity = TestStorage.launchList();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("voi", false);
        assertEquals(Arrays.asList("Voice.opus"), rows(activity));

        ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OldOpusPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Voice.opus").getPath(), started.getStringExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH));
        // 1 is Voice's place in the cache, where Avoices/Song sorts first, not its row 0 in the
        // filtered list; the default of -5 would expose a missing extra.
        assertEquals(1, started.getIntExtra(OldOpusPlayerActivity.KEY_AUDIO_TRACK_POSITION, -5));

        searchView.setQuery("zzz", false);
        // A query with no match shows the no-media text over an empty list.
        assertEquals(View.VISIBLE, noMedia(activity));

        View close = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        // With a query set, the first close click clears it and the second collapses the search,
        // after which the full list returns.
        close.performClick();
        close.performClick();
        assertEquals(Arrays.asList("Song.opus", "Voice.opus"), rows(activity));
        assertEquals(View.GONE, noMedia(activity));
    }

    @Test
    public void emptyStorageShowsNoMediaText() throws Exception {
        // Nothing is placed, so the scan finds no files.
        OpusListActivity activity = TestStorage.launchList();
        assertEquals(View.VISIBLE, noMedia(activity));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void deniedPermissionFinishesTheScreen() {
        OpusListActivity activity = Robolectric.setupActivity(OpusListActivity.class);
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // -1 equals PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, permissions, new int[]{-1});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemsStartTheirIntentsAndExitFinishes() throws Exception {
        OpusListActivity activity = TestStorage.launchList();
        // The expected store page ends with this app's package name.
        String store_page = "https://play.google.com/store/apps/details?id=grant.opus.file.player";

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store_page));

        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store_page, rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        // The encoded publisher-name resource is appended to the developer page.
        assertEquals("https://play.google.com/store/apps/developer?id=Grant", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Exit finishes the screen.
        assertTrue(activity.isFinishing());
    }

    private static ListView chooser(OpusListActivity activity) {
        // The floating button opens the picker dialog, and idling lets it show.
        activity.findViewById(R.id.fab).performClick();
        idle(50);
        // The picker's content is a ListView of entry names, where folders end with a slash.
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void choose(ListView list, String entry) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(entry)) {
                // Clicks the first entry whose text equals the entry exactly.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test, naming the entry that is not listed.
        throw new AssertionError(entry + " is not listed");
    }

    @Test
    public void pickedOpusFileOpensPlayerOutsideTheList() throws Exception {
        File talk = put("one_second.opus", "talks/Talk.OPUS");
        OpusListActivity activity = TestStorage.launchList();
        ListView list = chooser(activity);
        // Opens the folder first, then picks the file inside it.
        choose(list, "talks/");
        choose(list, "Talk.OPUS");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(talk.getPath(), started.getStringExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH));
        // A file picked outside the list gets position -1; the default of 0 would expose a missing
        // extra.
        assertEquals(-1, started.getIntExtra(OldOpusPlayerActivity.KEY_AUDIO_TRACK_POSITION, 0));
    }

    @Test
    public void pickedOtherFileShowsError() throws Exception {
        // A non-Opus file picked here must show the error and start nothing.
        put("one_second.opus", "notes.txt");
        OpusListActivity activity = TestStorage.launchList();
        choose(chooser(activity), "notes.txt");

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.prompt_wrong_file), message.getText().toString());
        // Null means no activity was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The list screen on a device with an SD card.
     */
    public static class WithSdCard extends OpusListActivity {
        /**
         * Set by the test before the activity is created, because the override reads it during the
         * scan.
         */
        static File sd_card;

        @Override
        public File[] getExternalFilesDirs(String type) {
            // Keeps the real primary entry and adds a second one in the
            // Android/data/<package>/files layout, which SdCardUtility cuts back to the card root.
            return new File[]{super.getExternalFilesDirs(type)[0], new File(sd_card, "Android/data/grant.opus.file.player/files")};
        }
    }

    @Test
    public void sdCardAsksForTheStorageToBrowse() throws Exception {
        // Creates the card folder that WithSdCard reports as a second volume.
        WithSdCard.sd_card = ShadowEnvironment.addExternalDir("sdcard1");
        new File(WithSdCard.sd_card, "Card.opus").createNewFile();
        WithSdCard activity = Robolectric.setupActivity(WithSdCard.class);
        activity.findViewById(R.id.fab).performClick();
        idle(50);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a card present, the button first asks which storage to browse, and entry 1 is the
        // card.
        assertEquals(activity.getResources().getStringArray(R.array.storage)[1], choice.getListView().getItemAtPosition(1));
        choice.getListView().performItemClick(null, 1, 1);
        choose((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Card.opus");

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The played path lies on the card, which shows that the picker browsed the card root.
        assertEquals(new File(WithSdCard.sd_card, "Card.opus").getPath(), started.getStringExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH));
    }
}
