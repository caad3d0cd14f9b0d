/*
 * Helpers that put fixture files in emulated external storage, open the list screen and wait for
 * its scan, read its rows and advance the main looper.
 */
package grant.opus.file.player;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: files in the emulated storage, the list screen after its scan and its rows, the main
 * looper.
 */
final class TestStorage {

    /**
     * Files.copy refuses an existing target, so each path is put once; a missing resource gives a
     * null stream and the copy throws.
     */
    static File put(String resource, String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = TestStorage.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    static OpusListActivity launchList() throws InterruptedException {
        // The permission is granted before setup, so the list can scan storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OpusListActivity activity = Robolectric.setupActivity(OpusListActivity.class);
        waitForScan(activity);
        return activity;
    }

    /**
     * The scan finishes off the main thread; real 5 ms sleeps alternate with draining the looper
     * until the loading view hides, and this never returns if it stays visible.
     */
    static void waitForScan(OpusListActivity activity) throws InterruptedException {
        idle(0);
        while (activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE) {
            Thread.sleep(5);
            idle(0);
        }
    }

    static List<String> rows(OpusListActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Measure with unspecified specs and a 1000 by 2000 layout make the RecyclerView attach
        // its rows; only rows that fit are read.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(((TextView) rv.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Runs main-looper tasks that fall due within millis of simulated time; 0 runs only those
     * already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
