/*
 * Shows a full-screen ad for another app and fills the layout's views from one AdInfo. On first
 * creation the ad comes from AdHelper.loadAd and an impression is posted; after recreation it
 * comes back from the saved bundle. With no ad, the activity closes at once. Tapping install opens
 * the store page and runs AdClickTask on the thread pool, which may start or bind
 * InstallAppService, posts a click event when the app is not installed, and then finishes the
 * activity. Each close path calls AdsPlatform.showInterstitial with AdHelper.interstitialId before
 * finish, and the code writes static state on AdHelper.
 */
package activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.adsplatform.AdsPlatform;
import com.adsplatform.R;
import com.android.volley.Request;

import models.AdInfo;

import events.InstallAppService;

import app.helpers.AdHelper;

import connections.InstallServiceConnection;

import dialogs.InfoDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.network.AnalyticsRequest;
import app.network.ImageLoader;
import network.NetworkManager;

public class InterstitialActivity extends AppCompatActivity {

    /**
     * Ad being shown; onSaveInstanceState writes it under "ad_object" so a recreated activity
     * reuses it instead of loading again. It is null only when nothing could be loaded, and then
     * the activity closes.
     */
    public AdInfo ad;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Any Throwable in setup is swallowed, so a failure leaves the screen as far as it got
        // instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            // Set before the ad check, so it is true even on the path that finds no ad and closes.
            AdHelper.adActive = true;

            // Whether this came from the bundle also decides, further down, if an impression is
            // sent.
            ad = savedInstanceState != null ? savedInstanceState.getParcelable("ad_object") : AdHelper.loadAd(this);

            if (ad != null) {

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                setContentView(R.layout.gap_ai);

                if (getSupportActionBar() != null) getSupportActionBar().hide();
                if (getActionBar() != null) getActionBar().hide();

                ImageView ivClose = findViewById(R.id.ivClose);
                ImageView ivInfo = findViewById(R.id.ivInfo);
                TextView tvAppTitle = findViewById(R.id.tvAppTitle);
                TextView tvAppCompany = findViewById(R.id.tvAppCompany);
                TextView tvDescription = findViewById(R.id.tvDescription);
                TextView tvRate = findViewById(R.id.tvRate);
                TextView tvDownloads = findViewById(R.id.tvDownloads);
                TextView tvInstall = findViewById(R.id.tvInstall);
                LinearLayout llStars = findViewById(R.id.llStars);
                LinearLayout llMidBar = findViewById(R.id.llMidBar);
                LinearLayout llDownloads = findViewById(R.id.llDownloads);
                CardView cvIcon = findViewById(R.id.cvIcon);

                // Initialised before the image load and analytics request below.
                NetworkManager.init();

                AdHelper.adMissing = false;
                ImageView ivIconHd = findViewById(R.id.ivIconHd);
                // The cache key is ad.icon; showIcon stores the downloaded bitmap under the same
                // key, so the next showing of this ad skips the download.
                Bitmap iconLd = AdHelper.getBitmapCache().get(ad.icon);

                if (ivIconHd != null) {
                    if (iconLd == null) {
                        // Hidden while the icon loads; showIcon shows it again, and since the
                        // error callback does nothing, a failed load leaves the card invisible.
                        if (cvIcon != null) cvIcon.setVisibility(View.INVISIBLE);
                        String iconUrlHd = AdHelper.getImagePrefix(this) + ad.icon;
                        // On success the bitmap goes to showIcon; errors are ignored.
                        new ImageLoader(this, iconUrlHd, bitmapHd -> showIcon(ivIconHd, cvIcon, bitmapHd), 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, error -> {});
                    }
                    else {
                        ivIconHd.setImageBitmap(iconLd);
                    }
                }

                if (ivClose != null) ivClose.setOnClickListener(view -> closeAd());
                if (tvAppTitle != null) tvAppTitle.setText(ad.title);
                if (tvAppCompany != null) {
                    // The ad's text fields must be non-null; a null throws here and the outer
                    // catch skips all remaining setup, including the impression and theme.
                    if (!ad.company.isEmpty()) tvAppCompany.setText(ad.company);
                    else tvAppCompany.setVisibility(View.GONE);
                }
                if (tvDescription != null) tvDescription.setText(ad.description);
                // Either empty rating or empty downloads hides the shared middle bar. Example:
                // rating "4.5" with empty downloads sets the rating text, but the bar still goes
                // at the downloads branch.
                if (tvRate != null && llMidBar != null) {
                    if (!ad.rating.isEmpty()) tvRate.setText(ad.rating);
                    else {
                        llStars.setVisibility(View.GONE);
                        llMidBar.setVisibility(View.GONE);
                    }
                }
                if (tvDownloads != null && llMidBar != null) {
                    if (!ad.downloads.isEmpty()) tvDownloads.setText(ad.downloads);
                    else {
                        llDownloads.setVisibility(View.GONE);
                        llMidBar.setVisibility(View.GONE);
                    }
                }
                if (tvInstall != null) tvInstall.setOnClickListener(this::openStore);
                if (ivInfo != null) ivInfo.setOnClickListener(this::showInfo);

                // Skipped on recreation, so rotating the screen does not count a second
                // impression; response and errors are ignored.
                if (savedInstanceState == null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("event", "impression");
                    params.put("userId", ad.userId);
                    params.put("packageName", ad.packageName);
                    params.put("countryCode", ad.countryCode);
                    params.put("type", ad.type);

                    new AnalyticsRequest(this, Request.Method.POST, "https://ads-backend.example:1337/putAnalytics", params, response -> {}, error -> {});
                }

                // Theme "0" picks light or dark from the stored status of this package
                if (ad.theme.equalsIgnoreCase("0")) {

                    // Only "1" selects light; any other value, empty included, gives dark.
                    String status = AdHelper.getPlayStatus(ad.packageName);

                    if (status.equalsIgnoreCase("1")) applyLightTheme(this);
                    else applyDarkTheme(this);
                }
                else if (ad.theme.equalsIgnoreCase("1")) applyLightTheme(this);
                else if (ad.theme.equalsIgnoreCase("2")) applyDarkTheme(this);

                // Alternate the stored status so the next impression uses the other theme
                if (ad.theme.equalsIgnoreCase("0")) {

                    String status = AdHelper.getPlayStatus(ad.packageName);
                    // "1" becomes "2" and anything else becomes "1". Example: status "1" gives
                    // light now and stores "2" for this package.
                    String playStatus = status.equalsIgnoreCase("1") ? "2" : "1";

                    // The map is created lazily on first use.
                    if (AdHelper.adTypes == null) AdHelper.adTypes = new HashMap<>();
                    AdHelper.adTypes.put(ad.packageName, playStatus);
                }
            }
            else {
                // Flags that no ad was shown; closeAd still calls showInterstitial.
                AdHelper.adMissing = true;
                closeAd();
            }
        } catch (Throwable ignored) {}
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ad_object", ad);
    }

    /**
     * Routed through closeAd so back behaves like the close button instead of a plain finish.
     */
    @Override public void onBackPressed() {
        closeAd();
    }

    private void showInfo(View view) {
        new InfoDialog().show(getSupportFragmentManager(), "");
    }

    /**
     * showInterstitial runs before finish on every close path here, including back and the no-ad
     * case.
     */
    public final void closeAd() {
        AdsPlatform.showInterstitial(AdHelper.interstitialId);
        finish();
    }

    private void openStore(View view) {
        String packageName = ad.packageName;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent is tied to the Play Store package and only started if something resolves
            // it; otherwise nothing opens.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage("com.android.vending");

            if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);

        } catch (Throwable ignored) {}

        try {
            // Runs in its own try, so the click task starts even when opening the store failed.
            // The thread pool keeps it from waiting behind other AsyncTasks on the serial
            // executor.
            new AdClickTask(this, ad).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Throwable ignored) {}
    }

    /**
     * Called from the ImageLoader success callback. The icon is saved as Base64 PNG in the app's
     * own SharedPreferences and in the memory cache, both keyed by ad.icon. PNG is lossless, so
     * the quality argument of 100 does not change the output.
     */
    private void showIcon(ImageView ivIconHd, CardView cvIcon, Bitmap bitmap) {
        ivIconHd.setImageBitmap(bitmap);

        if (cvIcon != null) cvIcon.setVisibility(View.VISIBLE);

        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String adIcon = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ad.icon, adIcon);
        editor.apply();

        AdHelper.getBitmapCache().put(ad.icon, bitmap);
    }

    /**
     * Static, so it holds no hidden reference to the outer activity, only the explicit one passed
     * in.
     */
    public static class AdClickTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("StaticFieldLeak") public AppCompatActivity activity;
        public AdInfo ad;

        public AdClickTask(AppCompatActivity activity, AdInfo ad) {
            this.activity = activity;
            this.ad = ad;
        }

        @Override public Void doInBackground(Void... voids) {

            try {
                if (activity != null && ad != null) {
                    // Checked first; when the app is installed no service is touched and no click
                    // is posted, but onPostExecute still closes the ad.
                    boolean isAppInstalled = AdHelper.isAppInstalled(activity, ad.packageName);

                    ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    boolean isServiceRunning = false;

                    if (manager != null) {
                        // Looks for InstallAppService among running services by class name,
                        // ignoring case, and stops at the first match.
                        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if (InstallAppService.class.getName().equalsIgnoreCase(serviceInfo.service.getClassName())) {
                                isServiceRunning = true;
                                break;
                            }
                        }
                    }

                    Intent service = new Intent(activity, InstallAppService.class);
                    service.putExtra("user_id", ad.userId);
                    service.putExtra("package_name", ad.packageName);
                    service.putExtra("country_code", ad.countryCode);
                    service.putExtra("ad_type", ad.type);
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Running service gets bound with BIND_IMPORTANT, otherwise it is started;
                    // both only when the app is not installed.
                    if (isServiceRunning && !isAppInstalled) activity.bindService(service, new InstallServiceConnection(), Context.BIND_IMPORTANT);
                    if (!isServiceRunning && !isAppInstalled && service.resolveActivity(activity.getPackageManager()) != null) activity.startService(service);

                    // Clicks are counted only for apps not yet installed, with the same fields as
                    // the impression.
                    if (!isAppInstalled) {
                        NetworkManager.init();

                        Map<String, String> params = new HashMap<>();
                        params.put("event", "click");
                        params.put("userId", ad.userId);
                        params.put("packageName", ad.packageName);
                        params.put("countryCode", ad.countryCode);
                        params.put("type", ad.type);

                        new AnalyticsRequest(activity, Request.Method.POST, "https://ads-backend.example:1337/putAnalytics", params, response -> {}, error -> {});
                    }
                }
            } catch (Throwable ignored) {}

            return null;
        }

        /**
         * Runs on the main thread after doInBackground, even when that swallowed an error, so a
         * tap on install always ends the ad.
         */
        @Override public void onPostExecute(Void result) {
            super.onPostExecute(result);

            AdsPlatform.showInterstitial(AdHelper.interstitialId);
            activity.finish();
        }
    }

    /**
     * Static, unlike applyLightTheme. The navigation bar is coloured from API 21; below that only
     * the views change.
     */
    public static void applyDarkTheme(AppCompatActivity activity) {
        if (activity != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setNavigationBarColor(AdHelper.getColor(activity, R.color.gap_black_light_1001));
            }

            ImageView ivClose = activity.findViewById(R.id.ivClose);
            TextView tvAppTitle = activity.findViewById(R.id.tvAppTitle);
            LinearLayout llAd = activity.findViewById(R.id.llAd);

            if (llAd != null) llAd.setBackgroundColor(AdHelper.getColor(activity, R.color.gap_black_light_1001));
            if (tvAppTitle != null) tvAppTitle.setTextColor(AdHelper.getColor(activity, R.color.gap_white_1001));

            if (ivClose != null) {
                ivClose.setBackgroundResource(R.drawable.gap_scb);
                ivClose.setImageResource(R.drawable.gap_ic_close_black);
            }
        }
    }

    /**
     * Gated at API 26 because the light navigation bar flag starts there; setSystemUiVisibility
     * replaces all other UI flags with this single one.
     */
    public final void applyLightTheme(AppCompatActivity activity) {
        if (activity != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.getWindow().setNavigationBarColor(AdHelper.getColor(activity, R.color.gap_white_1001));
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            ImageView ivClose = activity.findViewById(R.id.ivClose);
            TextView tvAppTitle = activity.findViewById(R.id.tvAppTitle);
            LinearLayout llAd = activity.findViewById(R.id.llAd);

            if (llAd != null) llAd.setBackgroundColor(AdHelper.getColor(activity, R.color.gap_white_1001));
            if (tvAppTitle != null) tvAppTitle.setTextColor(AdHelper.getColor(activity, R.color.gap_black_light_1001));

            if (ivClose != null) {
                ivClose.setBackgroundResource(R.drawable.gap_scw);
                ivClose.setImageResource(R.drawable.gap_ic_close_white);
            }
        }
    }
}
