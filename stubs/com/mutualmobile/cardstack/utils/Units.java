/*
 * Replacement for the CardStack library (com.mutualmobile.android:cardstack, not served).
 */
package com.mutualmobile.cardstack.utils;

import android.content.Context;

public class Units {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
