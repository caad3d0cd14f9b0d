package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the StartApp ad SDK's banner view (see StartAppSDK): an empty view whose load
 * reports that no ad was received.
 */
public class Banner extends FrameLayout {

    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void loadAd() {
        listener.onFailedToReceiveAd(this);
    }
}
