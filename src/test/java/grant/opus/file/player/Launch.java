package grant.opus.file.player;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in starting the app under Robolectric: copies the files of -Dopus.dir into the
 * emulated primary storage, grants storage access, launches the launcher activity, lets the scan
 * finish and prints the list's rows, or the no-media text.
 * Run: mvn -q test -Dtest=Launch -Dopus.dir=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        File[] files = new File(System.getProperty("opus.dir", ".")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath());
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("grant.opus.file.player");
        OpusListActivity activity = (OpusListActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(OpusListActivity.class), launcher).setup().get();
        TestStorage.waitForScan(activity);
        for (String row : TestStorage.rows(activity)) {
            System.out.println(row);
        }
        TextView no_media = activity.findViewById(R.id.no_media);
        if (no_media.getVisibility() == View.VISIBLE) {
            System.out.println(no_media.getText());
        }
    }
}
