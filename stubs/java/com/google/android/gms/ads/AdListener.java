/*
 * Stand-in for Play services ads, which no reachable registry serves and which are not rebuilt:
 * the listener of an ad load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
