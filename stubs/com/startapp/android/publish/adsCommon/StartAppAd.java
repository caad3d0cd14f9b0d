package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Stand-in for the StartApp ad SDK's interstitial (see StartAppSDK): with no ad server, loading
 * reports that no ad was received, and there is never an ad to show.
 */
public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(this);
    }

    public boolean showAd() {
        Log.d("StartAppAd", "showAd: no ad received");
        return false;
    }
}
