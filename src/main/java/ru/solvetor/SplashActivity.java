/*
 * Shows the splash layout and then opens SearchActivity, finishing itself. When the opening check
 * does not return early, it first loads a native ad. Once the ad loads, the view is stored in the
 * AdMobManager singleton before moving on; if the ad fails, it moves on without it.
 */
package ru.solvetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if("ru.chinapricespro".equals( "ru.chinapricespro" )) {
            // pro version without ads
            startMainActivity();
            return;
        }

        // Splash ad
        final NativeExpressAdView homeAd = new NativeExpressAdView(this);
        homeAd.setAdUnitId(getString(R.string.ad_home));
        // A full-width ad 150 dp tall.
        homeAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, 150));
        homeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                AdMobManager.getInstance(getApplicationContext()).setHomeNativeMedium(homeAd);
                // Start home activity
                startMainActivity();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                // Start home activity
                startMainActivity();
            }
        });
        homeAd.loadAd(AdMobManager.getInstance(getApplicationContext()).getDefaultAdRequestBuilder().build());
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back on the search screen
        // does not return here.
        finish();
    }
}
