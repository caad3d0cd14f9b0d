/*
 * Shows StartApp banner and interstitial ads for an Activity through the Revenue.AdHandler
 * callbacks. initialize starts the SDK, builds the banner and loads an interstitial, but only when
 * AdMobInAppBillingActivity.showAd allows it. Each build or show step then checks again that both
 * the AdMob and the Amazon showAd checks pass. setRevenue must run before initialize, because
 * createBannerAd reads revenue's banner setting. Of the lifecycle callbacks, only
 * onShowInterstitial does any work.
 */
package grant.opus.file.player.revenue;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartApp implements Revenue.AdHandler{
    Activity context = null;
    LinearLayout adLayout = null;
    Revenue revenue = null;
    /**
     * Set only by createInterstitialAds; displayInterstitial shows whatever ad this field holds.
     */
    private StartAppAd interstitialAd = null;


    public StartApp(Activity context, LinearLayout adLayout){
        this.context = context;
        this.adLayout = adLayout;
    }

    public Revenue.AdHandler initialize() {
        // When ads are off, the handler comes back without SDK setup, so neither ad is created.
        if (! AdMobInAppBillingActivity.showAd(context)) {
            return this;
        }
        StartAppSDK.init(context, "YOUR_STARTAPP_APP_ID", false);
        createBannerAd();
        createInterstitialAds();

        return this;
    }

    public void setRevenue(Revenue revenue){
        this.revenue = revenue;
    }

    public void createBannerAd() {
        // Reading revenue here needs setRevenue to have run first. When banners are disabled,
        // adLayout is left as it is.
        if(! this.revenue.getShowBannerAds()){
            return;
        }
        boolean showAdMobAd = AdMobInAppBillingActivity.showAd(context);
        boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);
        if(showAdMobAd && showAmazonAd){
            // Create banner with an ad listener
            Banner startAppBanner = new Banner(context, new BannerListener() {
                @Override
                public void onReceiveAd(View banner) {
                    Log.d("StartApp", "banner - onReceiveAd");
                }

                @Override
                public void onFailedToReceiveAd(View banner) {
                    Log.d("StartApp", "banner - onFailedToReceiveAd");
                }

                @Override
                public void onClick(View banner) {
                    Log.d("StartApp", "banner - onClick");
                }
            });

            //Initialize Layout and add banner ad
            adLayout.removeAllViews();
            adLayout.addView(startAppBanner);
            startAppBanner.loadAd();
        }
    }

    public void createInterstitialAds() {
        boolean showAdMobAd = AdMobInAppBillingActivity.showAd(context);
        boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);
        if(showAdMobAd && showAmazonAd) {
            //Create interstitial with an ad listener
            interstitialAd = new StartAppAd(context);
            // Loading starts here so the ad can be ready before onShowInterstitial asks for it;
            // the listener only logs the outcome.
            interstitialAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    Log.d("StartApp", "interstitial - onReceiveAd");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    Log.d("StartApp", "interstitial - onFailedToReceiveAd");
                }
            });
        }
    }

    public void displayInterstitial() {
        boolean showAdMobAd = AdMobInAppBillingActivity.showAd(context);
        boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);
        // Repeats the same two checks that createInterstitialAds made when it loaded the ad.
        if(showAdMobAd && showAmazonAd) {
            // Show the interstitial ad
            interstitialAd.showAd();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
    /**
     * Forwards to displayInterstitial, which makes its own ad checks.
     */
    @Override
    public void onShowInterstitial() {
        displayInterstitial();
    }

    @Override
    public void onBackPressed() {
    }
}
