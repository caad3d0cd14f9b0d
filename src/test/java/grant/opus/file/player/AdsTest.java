/*
 * Robolectric tests for banners, the ad space and the remove-ads purchase, driven by
 * StoreBilling's test switch for the GOOGLE_PLAY product. showsBanner checks the banner and the ad
 * space together. buy clicks the menu item, runs the billing screen it started, and returns that
 * screen's toast.
 */
package grant.opus.file.player;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;

import grant.opus.file.player.revenue.AdMobInAppBillingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import store.billing.StoreBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void ownNothing() {
        // setOwnedForTest is a static switch, so it is reset here to keep ownership from leaking
        // into the next test.
        StoreBilling.setOwnedForTest(StoreBilling.GOOGLE_PLAY, "remove_ads", false);
    }

    private static boolean showsBanner(Activity activity) {
        LinearLayout ad_layout = activity.findViewById(R.id.ad_layout);
        // A banner means ad_layout has exactly one child and that child is a Banner; the space
        // must be VISIBLE in exactly that case and GONE otherwise.
        boolean banner = ad_layout.getChildCount() == 1 && ad_layout.getChildAt(0) instanceof Banner;
        assertEquals(banner ? View.VISIBLE : View.GONE, activity.findViewById(R.id.ad_space).getVisibility());
        return banner;
    }

    private static boolean removeAdsShown(OpusListActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.remove_ads).isVisible();
    }

    private static String buy(OpusListActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.remove_ads);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup runs onCreate, where the purchase and finish happen, so the activity is already
        // finishing.
        AdMobInAppBillingActivity billing = Robolectric.buildActivity(AdMobInAppBillingActivity.class, intent).setup().get();
        assertTrue(billing.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsAdsAndRemoveAdsEndsUnpaid() throws Exception {
        OpusListActivity activity = TestStorage.launchList();
        assertTrue(showsBanner(activity));
        // One log entry under the SDK tag shows that the list screen initialised the SDK once.
        assertEquals(1, ShadowLog.getLogsForTag("StartAppSDK").size());

        // An unpaid purchase leaves the menu item in place, and a freshly launched list still
        // shows its banner.
        assertEquals(activity.getString(R.string.prompt_purchase_not_completed), buy(activity));
        assertTrue(removeAdsShown(activity));
        assertTrue(showsBanner(TestStorage.launchList()));
    }

    @Test
    public void ownedProductTurnsAdsOff() throws Exception {
        StoreBilling.setOwnedForTest(StoreBilling.GOOGLE_PLAY, "remove_ads", true);
        OpusListActivity activity = TestStorage.launchList();
        assertFalse(showsBanner(activity));
        assertFalse(removeAdsShown(activity));
        // Buying a product already owned still reports the ads as removed.
        assertEquals(activity.getString(R.string.prompt_ads_removed), buy(activity));
    }

    @Test
    public void playerShowsBannerWithoutInitialisingTheSdk() {
        assertTrue(showsBanner(Robolectric.setupActivity(OldOpusPlayerActivity.class)));
        // No SDK log means the player builds its banner without initialising the SDK.
        assertEquals(0, ShadowLog.getLogsForTag("StartAppSDK").size());
    }
}
