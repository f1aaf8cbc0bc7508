/*
 * Process-wide holder for the app's AdMob units: a fullscreen interstitial and a full-width native
 * home ad. Callers get the single instance, call an init method to create and load an ad, and then
 * read it back through the getters.
 */
package ru.solvetor;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

class AdMobManager {

    private static AdMobManager sInstance = null;

    private final String mIdFullscreen;
    private final String mIdHome;
    private InterstitialAd mFullscreen;
    private NativeExpressAdView mHomeNativeMedium;

    /**
     * Created on the first call; the constructor only reads the two ad unit ids from resources and
     * keeps no context.
     */
    static AdMobManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance =  new AdMobManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private AdMobManager(Context context) {
        mIdFullscreen = context.getString(R.string.ad_fullscreen);
        mIdHome = context.getString(R.string.ad_home);
    }

    void initFullscreen(Context context) {
        // The pro application id skips the interstitial, so getFullscreen returns null there and
        // callers must check for that.
        if (!BuildConfig.APPLICATION_ID.equals("ru.chinapricespro")) {
            mFullscreen = new InterstitialAd(context);
            mFullscreen.setAdUnitId(mIdFullscreen);
            mFullscreen.loadAd(getDefaultAdRequestBuilder().build());
        }
    }

    public void initHomeNativeMedium(Context context) {
        mHomeNativeMedium = new NativeExpressAdView(context);
        mHomeNativeMedium.setAdUnitId(mIdHome);
        // Full screen width and a height of 150 dp.
        mHomeNativeMedium.setAdSize(new AdSize(AdSize.FULL_WIDTH, 150));

        mHomeNativeMedium.loadAd(getDefaultAdRequestBuilder().build());
    }

    /**
     * Each request built here registers three fixed test devices, which are served test ads
     * instead of live ones.
     */
    AdRequest.Builder getDefaultAdRequestBuilder() {
        return new AdRequest.Builder().
                addTestDevice("2FE1B1E06B2D2461BA4D217B2B9152D3").
                addTestDevice("90EB3C555F6C8A9F1EEE21F75F77577A").
                addTestDevice("C7879BEAAB68406CF2BAF53A3BC90CA2");

    }

    InterstitialAd getFullscreen() {
        return mFullscreen;
    }

    /**
     * Replaces the stored view; initHomeNativeMedium also overwrites it with a newly created one.
     */
    public void setHomeNativeMedium(NativeExpressAdView homeNativeMedium) {
        this.mHomeNativeMedium = homeNativeMedium;
    }

    public NativeExpressAdView getHomeNativeMedium() {
        return mHomeNativeMedium;
    }
}
