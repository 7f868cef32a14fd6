/*
 * Holds the one interstitial ad object that the whole app shares.
 */
package ads;

import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    public static InterstitialAd interstitialAd;

    public interface Listener {
    }
}
