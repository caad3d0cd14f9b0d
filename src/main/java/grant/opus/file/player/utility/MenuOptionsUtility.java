/*
 * Builds intents for the menu's share, rate, more-apps and privacy-policy actions. Each method
 * only starts an activity and returns, leaving the rest to whatever app the system picks.
 */
package grant.opus.file.player.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import grant.opus.file.player.R;

public class MenuOptionsUtility {

    private static final String STORE_APP_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_PUBLISHER_PAGE = "https://play.google.com/store/apps/developer?id=";

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the app name, a colon, and the store page for this package.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + ": " + STORE_APP_PAGE + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
    }

    public static void rateUs(Activity activity) {
        openPage(activity, STORE_APP_PAGE + activity.getPackageName());
    }

    public static void moreApps(Activity activity) {
        // Uri.encode escapes spaces and other reserved characters so the publisher name stays one
        // query value.
        openPage(activity, STORE_PUBLISHER_PAGE + Uri.encode(activity.getString(R.string.publisher_name)));
    }

    public static void showPrivacyPolicy(Activity activity) {
        openPage(activity, activity.getString(R.string.privacy_policy_url));
    }

    private static void openPage(Activity activity, String url) {
        // Every link action goes through here as a plain ACTION_VIEW on the parsed URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
