/*
 * Stand-in for the ads SDK's InterstitialAd (com.google.ads), which is not served and not rebuilt.
 * No ad is ever loaded, so isReady() stays false and the app shows no ad.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
    public InterstitialAd(Activity activity, String adUnitId) {
    }

    /**
     * loadAd and show do nothing in this stub, while in the SDK loadAd fetches an ad and show
     * displays it once isReady is true.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
