// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), which no
// reachable registry serves at the version the app calls. A view inflated from a layout that shows
// no ad: with no ad network here every loadAd fails, reported to the listener on the main thread
// as ERROR_CODE_NETWORK_ERROR.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
