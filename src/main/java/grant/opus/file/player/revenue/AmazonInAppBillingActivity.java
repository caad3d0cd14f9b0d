package grant.opus.file.player.revenue;

import android.content.Context;

import store.billing.StoreBilling;

/**
 * Tells whether the Amazon store allows ads, that is, the remove-ads product is not owned there.
 */
public class AmazonInAppBillingActivity {

    private static final StoreBilling store = new StoreBilling(StoreBilling.AMAZON);

    public static boolean showAd(Context context) {
        return !store.isOwned(AdMobInAppBillingActivity.PRODUCT_REMOVE_ADS);
    }
}
