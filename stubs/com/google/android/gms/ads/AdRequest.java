// Stand-in for Google Mobile Ads' AdRequest and its Builder, which no package registry serves: a
// request for an ad, which the stand-in InterstitialAd never fills.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
