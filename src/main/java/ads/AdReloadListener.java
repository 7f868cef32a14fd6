/*
 * Reloads the interstitial ad held by AdManager with the stored request each time the shown ad is
 * closed, so the next one is ready.
 */
package ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class AdReloadListener extends AdListener {
    public final AdRequest adRequest;

    public AdReloadListener(AdManager.Listener listener, AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    @Override
    public void onAdClosed() {
        AdManager.interstitialAd.loadAd(this.adRequest);
    }
}
