/*
 * Stand-in for Play services ads, which no reachable registry serves and which are not rebuilt: a
 * full-screen ad whose loads never fill, so there is never anything to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // This only logs, and no listener hears of the load, unlike the Play services ad.
        Log.i("InterstitialAd", "No ad to load for " + mAdUnitId);
    }

    public void show() {
        Log.i("InterstitialAd", "No ad loaded for " + mAdUnitId);
    }
}
