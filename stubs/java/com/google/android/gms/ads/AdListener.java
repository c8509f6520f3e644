/*
 * Stand-in for play-services-ads' AdListener (not served by any registry); see InterstitialAd.
 */
package com.google.android.gms.ads;

/**
 * The real class also has onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
