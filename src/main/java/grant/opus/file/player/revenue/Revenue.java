/*
 * Gives each screen one StartApp AdHandler. The activity builds a Revenue, optionally sets the ad
 * space and the SDK flag, calls initialize once, and then forwards its lifecycle events; events
 * sent before initialize are dropped. Both billing classes decide whether the ad space shows and
 * whether the remove-ads menu item stays visible.
 */
package grant.opus.file.player.revenue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import grant.opus.file.player.R;

/**
 * A screen's ads: the banner in adLayout, the interstitial and the space kept for them, handed on
 * to the ad handler while both billing checks allow ads.
 */
public class Revenue {

    public interface AdHandler {
        void onStart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void onShowInterstitial();

        void onBackPressed();
    }

    private final Activity activity;
    private final LinearLayout adLayout;
    private LinearLayout adSpace = null;
    /**
     * True by default; false skips StartApp.initialize and only builds the banner and the
     * interstitial.
     */
    private boolean initializeAdmobSDK = true;
    private AdHandler adHandler = null;

    public Revenue(Activity activity, LinearLayout adLayout) {
        this.activity = activity;
        this.adLayout = adLayout;
    }

    public void setAdSpace(LinearLayout adSpace) {
        this.adSpace = adSpace;
    }

    public void initializeAdmobSDK(boolean initializeAdmobSDK) {
        this.initializeAdmobSDK = initializeAdmobSDK;
    }

    /**
     * True whenever a layout was passed in, whatever the billing state.
     */
    public boolean getShowBannerAds() {
        return adLayout != null;
    }

    public void initialize() {
        StartApp startApp = new StartApp(activity, adLayout);
        // Handed over before initialize or any ad creation runs.
        startApp.setRevenue(this);
        adHandler = startApp;

        if (initializeAdmobSDK) {
            startApp.initialize();
        } else {
            startApp.createBannerAd();
            startApp.createInterstitialAds();
        }

        // The space shows only when neither billing check finds remove-ads owned, and it must be
        // set before initialize to take effect.
        if (adSpace != null) {
            adSpace.setVisibility(showAds(activity) ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean showAds(Context context) {
        // Both checks must allow ads, so owning the product in either store hides them.
        return AdMobInAppBillingActivity.showAd(context) && AmazonInAppBillingActivity.showAd(context);
    }

    public void removeAds() {
        activity.startActivity(new Intent(activity, AdMobInAppBillingActivity.class));
    }

    public static void manageMenuList(Activity activity, Menu menu) {
        MenuItem remove_ads = menu.findItem(R.id.remove_ads);
        // A menu without the remove_ads item is left unchanged.
        if (remove_ads != null) {
            remove_ads.setVisible(showAds(activity));
        }
    }

    public void onStart() {
        // Null until initialize runs, so lifecycle calls made earlier do nothing.
        if (adHandler != null) {
            adHandler.onStart();
        }
    }

    public void onResume() {
        if (adHandler != null) {
            adHandler.onResume();
        }
    }

    public void onPause() {
        if (adHandler != null) {
            adHandler.onPause();
        }
    }

    public void onStop() {
        if (adHandler != null) {
            adHandler.onStop();
        }
    }

    public void onDestroy() {
        if (adHandler != null) {
            adHandler.onDestroy();
        }
    }

    public void onShowInterstitial() {
        if (adHandler != null) {
            adHandler.onShowInterstitial();
        }
    }
}
