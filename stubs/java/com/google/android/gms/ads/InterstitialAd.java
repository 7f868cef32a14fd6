// Stand-in for Google's ads SDK, which no registry here serves: an interstitial that loads no ad.
package com.google.android.gms.ads;

public class InterstitialAd {

    /**
     * Empty here, so nothing loads and no listener fires, unlike the SDK.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
