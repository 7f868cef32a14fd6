package com.obriria.updatesoftwarepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.obriria.updatesoftwarepro.ui.UserAppsFragment;

import activities.InterstitialActivity;
import app.list.AppListAdapter;
import backend.AdsBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app in its host, Robolectric, for the README's start command (not part of the test run):
 * starts the ads backend stand-in, installs sample apps, launches MainActivity as the launcher does,
 * prints each row of the list once it has loaded, then starts the activity that MainActivity asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AdsBackend.start();
        SampleApps.installAll();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        AppListAdapter adapter = UserAppsFragment.userAdapter;
        // The result is ignored: if loading is still true after ten seconds, whatever rows exist
        // are printed anyway.
        SampleApps.waitUntil(() -> !adapter.loading);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder, with the rvApps list as parent and view type 0.
            AppListAdapter.ViewHolder row = adapter.onCreateViewHolder(activity.findViewById(R.id.rvApps), 0);
            adapter.onBindViewHolder(row, i);
            System.out.println("row " + i + ": " + row.name.getText() + " | " + row.packageName.getText() + " | "
                    + row.version.getText() + " | " + row.installedUpdated.getText());
        }
        // Robolectric records started activities instead of launching them; this takes the intent
        // that MainActivity passed.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("MainActivity asked to start: " + next.getComponent().getClassName());
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, next).setup().get();
        System.out.println("interstitial shows: " + ((TextView) ad.findViewById(com.adsplatform.R.id.tvAppTitle)).getText());
        // Keeps the run alive until the backend has stored at least one posted event, for up to
        // ten seconds.
        SampleApps.waitUntil(() -> !AdsBackend.events.isEmpty());
    }
}
