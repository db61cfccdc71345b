/*
 * Stand-in for the ad service's AdRequest (Google Mobile Ads), which no registry here serves.
 * It carries no targeting: a request is only something to hand to AdView.loadAd.
 */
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
