/*
 * Serves as the entry point of the ad library. init stores the application context.
 * showInterstitial either launches the interstitial screen from that context or, while an ad is
 * active, only clears the active flag.
 */
package com.adsplatform;

import android.content.Context;
import android.content.Intent;

import activities.InterstitialActivity;
import app.helpers.AdHelper;

public class AdsPlatform {

    public static Context context;

    public static void init(Context context) {
        // The application context is kept instead of the caller's, so the static field never holds
        // on to an activity.
        AdsPlatform.context = context.getApplicationContext();
    }

    /**
     * Opens the next interstitial. Called while an ad is on screen, the call comes from that ad as
     * it closes: it only marks the ad as gone.
     */
    public static void showInterstitial(String interstitialId) {
        AdHelper.interstitialId = interstitialId;
        if (AdHelper.adActive) {
            AdHelper.adActive = false;
            return;
        }
        Intent intent = new Intent(context, InterstitialActivity.class);
        // Starting an activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
