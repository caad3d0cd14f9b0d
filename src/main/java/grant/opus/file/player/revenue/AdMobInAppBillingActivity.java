/*
 * Runs the purchase of the remove-ads product in onCreate, shows a toast saying whether the
 * product is owned afterwards, and finishes at once, so the screen never stays up. showAd reports
 * the opposite of ownership.
 */
package grant.opus.file.player.revenue;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import grant.opus.file.player.R;

import store.billing.StoreBilling;

/**
 * Buys the product that removes ads from the store, and tells whether ads are still shown.
 */
public class AdMobInAppBillingActivity extends AppCompatActivity {

    static final String PRODUCT_REMOVE_ADS = "remove_ads";
    private static final StoreBilling store = new StoreBilling(StoreBilling.GOOGLE_PLAY);

    public static boolean showAd(Context context) {
        return !store.isOwned(PRODUCT_REMOVE_ADS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned value is treated as ownership after the flow, so buying a product already
        // owned also reports the ads as removed.
        boolean owned = store.purchase(PRODUCT_REMOVE_ADS);
        Toast.makeText(this, owned ? R.string.prompt_ads_removed : R.string.prompt_purchase_not_completed, Toast.LENGTH_LONG).show();
        finish();
    }
}
