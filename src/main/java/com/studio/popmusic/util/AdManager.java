package com.studio.popmusic.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.Callable;

/**
 * Loads the banners and the one interstitial. When the interstitial closes, the Callable set for
 * it (a navigation deferred behind the ad) runs once, and the next ad is loaded.
 */
public class AdManager {
    private static AdManager instance;

    private InterstitialAd interstitialAd;
    private Callable callable;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Creates and loads the interstitial; later calls keep the first one.
     */
    public void init(Context context) {
        if (interstitialAd != null) {
            return;
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Callable pending = callable;
                callable = null;
                if (pending != null) {
                    try {
                        pending.call();
                    } catch (Exception e) {
                        Log.e("AdManager", "deferred action failed", e);
                    }
                }
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void loadBanner(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void setCallable(Callable callable) {
        this.callable = callable;
    }
}
