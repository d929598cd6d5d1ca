// Stand-in for Google Mobile Ads' InterstitialAd, which no package registry serves. Mobile Ads is
// an ad service; this stand-in never has an ad loaded: isLoaded is false, loadAd and show do
// nothing, so between hands the game shows its own LocalFullScreenAd.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad service here, so the request is never filled. */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing loaded, nothing shown. */
    public void show() {
    }
}
