package grant.opus.file.player.cache;

import java.util.ArrayList;

/**
 * The paths of the last storage scan, kept in memory for the list screen's search.
 */
public class FileList {

    private static FileList instance = null;

    public ArrayList<String> file_list = new ArrayList<>();

    public static synchronized FileList instance() {
        if (instance == null) {
            instance = new FileList();
        }
        return instance;
    }
}
