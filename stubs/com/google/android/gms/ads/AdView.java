/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms:play-services-ads, not served): a
 * banner's place, which stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real one loads a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
