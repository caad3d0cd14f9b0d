/*
 * Reads and writes long values in the default SharedPreferences; apply updates memory at once and
 * writes to disk in the background.
 */
package grant.opus.file.player.utility;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtility {

    public static long getLongPrefrence(Context context, String key, long default_value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, default_value);
    }

    public static void saveLongPrefrence(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
}
