/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads with these classes is not
 * served here): the ad events that InterstitialAd reports.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
