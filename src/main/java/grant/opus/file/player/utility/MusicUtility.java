/*
 * Formats a second count as zero-padded minutes and seconds; minutes are not capped, so 3600 gives
 * "60:00".
 */
package grant.opus.file.player.utility;

import java.util.Locale;

public class MusicUtility {

    /**
     * "mm:ss", e.g. 75 gives "01:15".
     */
    public static String geTimeDisplay(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
