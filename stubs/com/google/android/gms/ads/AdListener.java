/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms:play-services-ads, not served).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
