/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms:play-services-ads, not served): the
 * reward of a watched video; the app reads nothing from it.
 */
package com.google.android.gms.ads.reward;

/**
 * Lacks the real getType and getAmount.
 */
public interface RewardItem {
}
