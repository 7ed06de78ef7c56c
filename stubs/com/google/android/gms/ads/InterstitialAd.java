// Stand-in for the Google Mobile Ads SDK's interstitial ad, which no registry here serves.
// It fetches nothing: loadAd marks the ad loaded, and show only logs that the ad is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "ad shown");
    }
}
