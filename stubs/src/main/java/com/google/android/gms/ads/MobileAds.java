// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads), which no
// reachable registry serves at the version the app calls. There is no ad network here:
// initialising sets nothing up, and every ad load fails (see AdView).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
