/*
 * Finds audio files on every storage volume and keeps the result where other code reads it: the
 * FileList singleton, a cache file with one path per line, and a new RecyclerView adapter.
 * scanStorage walks the folders off the main thread, then returns to the main thread for all view
 * and shared-state updates, so the list and the cache change together. getCachedFiles rereads that
 * cache, which lets list rows and the player agree on each file's index across screens.
 */
package grant.opus.file.player.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import grant.opus.file.player.adapter.OpusListAdapter;
import grant.opus.file.player.cache.FileList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FileUtility {

    /**
     * The paths of the last scan, one a line, in the app's cache folder.
     */
    private static final String CACHE_FILE = "opus_files.txt";

    /**
     * Walks primary external storage and every SD card on a background thread for files whose name
     * ends in "." + extension in any case, then shows them in rv and keeps them in FileList and in
     * the file cache.
     */
    public static void scanStorage(final Activity activity, final RecyclerView rv, final ProgressBar loading, final TextView no_media, final String extension) {
        // Runs on the calling thread, so scanStorage must be called from the UI thread.
        loading.setVisibility(View.VISIBLE);
        no_media.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locale.US keeps lowercasing stable in locales such as Turkish; e.g. "OPUS" gives
                // ".opus".
                String suffix = "." + extension.toLowerCase(Locale.US);
                final ArrayList<String> files = new ArrayList<>();
                findFiles(Environment.getExternalStorageDirectory(), suffix, files);
                // SD card roots are walked after primary storage, so their files follow in the
                // list and in the cache.
                for (String sd_card_path : SdCardUtility.getSdCardPaths(activity)) {
                    findFiles(new File(sd_card_path), suffix, files);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the UI thread, so readers there never see a half-filled
                        // list.
                        FileList.instance().file_list = files;
                        saveCachedFiles(activity, files);
                        // A fresh adapter for each scan replaces any earlier one, including a
                        // filtered one.
                        rv.setAdapter(new OpusListAdapter(activity, files));
                        loading.setVisibility(View.GONE);
                        no_media.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    private static void findFiles(File folder, String suffix, ArrayList<String> files) {
        File[] children = folder.listFiles();
        // listFiles gives null for unreadable folders and for non-folders; both are skipped.
        if (children == null) {
            return;
        }

        // Children are ordered by path, and each subfolder's files are inserted where that folder
        // sorts, so "Song.opus" comes before "Voice.opus", and "sub/C.OPUS" comes after both
        // because "s" sorts after "V".
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                findFiles(child, suffix, files);
            } else if (child.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                files.add(child.getAbsolutePath());
            }
        }
    }

    private static void saveCachedFiles(Context context, ArrayList<String> files) {
        // Each scan overwrites the whole cache; an empty scan leaves an empty file, which
        // getCachedFiles reports as null.
        try (FileWriter writer = new FileWriter(new File(context.getCacheDir(), CACHE_FILE))) {
            for (String path : files) {
                writer.write(path + "\n");
            }
        } catch (IOException e) {
            // After a failed write the cache may be stale or partial while the screen still shows
            // the new list.
            Log.e("FileUtility", "can't write the file cache", e);
        }
    }

    /**
     * The paths of the last scan, or null when nothing is cached.
     */
    public static ArrayList<String> getCachedFiles(Context context) {
        File cache = new File(context.getCacheDir(), CACHE_FILE);
        if (!cache.exists()) {
            return null;
        }

        ArrayList<String> files = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(cache))) {
            String path;
            while ((path = reader.readLine()) != null) {
                files.add(path);
            }
        } catch (IOException e) {
            // On a read error the lines read so far are kept.
            Log.e("FileUtility", "can't read the file cache", e);
        }

        // An empty file and a missing file both give null, so callers check only for null.
        return files.isEmpty() ? null : files;
    }
}
