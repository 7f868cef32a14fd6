/*
 * Plain JUnit tests of two small helpers. In the first, a closed interstitial reloads through the
 * shared AdManager ad with the same request object. In the second, removing a back-press callback
 * cancels every registered cancellable in the order they were added.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import backpress.BackPressCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OtherVersionsTest {

    @Test
    public void closedInterstitialLoadsAgainWithTheStoredRequest() {
        List<AdRequest> loaded = new ArrayList<>();
        // A stub ad records load calls without touching the network, and it is placed in the
        // shared static field that the listener reloads through.
        AdManager.interstitialAd = new InterstitialAd() {
            @Override
            public void loadAd(AdRequest adRequest) {
                loaded.add(adRequest);
            }
        };
        AdRequest request = new AdRequest();
        new AdReloadListener(null, request).onAdClosed();
        assertEquals(1, loaded.size());
        // assertSame checks that it is the stored request object itself, not an equal copy, that
        // is passed again.
        assertSame(request, loaded.get(0));
    }

    @Test
    public void removeCancelsEveryCallbackAdded() {
        List<String> cancelled = new ArrayList<>();
        BackPressCallback callback = new BackPressCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        callback.addCallback(() -> cancelled.add("first"));
        callback.addCallback(() -> cancelled.add("second"));
        callback.remove();
        // Comparing lists checks the order of the cancellations as well as their number.
        assertEquals(List.of("first", "second"), cancelled);
    }
}
