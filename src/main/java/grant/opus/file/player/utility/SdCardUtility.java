package grant.opus.file.player.utility;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class SdCardUtility {

    /**
     * The root folder of each removable storage volume. The first of getExternalFilesDirs is primary
     * storage; each further one is "<root>/Android/data/<package>/files" on a volume.
     */
    public static ArrayList<String> getSdCardPaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int android_folder = path.indexOf("/Android/data/");
                paths.add(android_folder > 0 ? path.substring(0, android_folder) : path);
            }
        }

        return paths;
    }
}
