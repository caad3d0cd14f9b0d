package com.startapp.android.publish.adsCommon;

/**
 * Stand-in for the StartApp ad SDK (see StartAppSDK): an ad, which never loads.
 */
public class Ad {
}
