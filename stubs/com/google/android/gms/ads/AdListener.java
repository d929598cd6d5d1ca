// Stand-in for Google Mobile Ads' AdListener, which no package registry serves. The stand-in
// InterstitialAd never has an ad, so it never tells its listener anything.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
