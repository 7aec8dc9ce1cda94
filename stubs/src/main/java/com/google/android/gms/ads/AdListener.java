// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), which no
// reachable registry serves at the version the app calls. The callbacks of an ad view, doing
// nothing unless overridden; with no ad network here only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
