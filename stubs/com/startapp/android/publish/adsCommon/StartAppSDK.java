package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the StartApp ad SDK, which can't be had here: there is no ad server, so every ad
 * load reports that no ad was received.
 */
public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
        Log.d("StartAppSDK", "init " + appId + " (stand-in, no ad server)");
    }
}
