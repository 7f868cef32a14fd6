/*
 * Waits for one package to become installed and reports that install once. Start or bind intents
 * copy user id, package name, country code and ad type into static fields, and SavePrefsTask
 * writes them to shared preferences. onCreate schedules installCheckRunnable every five seconds
 * and timeoutRunnable after five minutes. Each check refills empty fields from preferences, and
 * when it detects the install it builds a POST analytics request and sets done. The shared done
 * flag ends the check loop, and both the install path and the timeout path end with stopSelf.
 */
package events;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import app.helpers.AdHelper;

import com.android.volley.Request;

import java.util.HashMap;

import listeners.Listeners;
import listeners.ResponseListeners;

import app.network.AnalyticsRequest;
import network.NetworkManager;

public class InstallAppService extends Service {
    /**
     * Static so that values set by onStartCommand or onBind are seen by the check loop. They stay
     * empty until an intent supplies them or the loop reads them back from preferences.
     */
    public static String userId = "";
    public static String packageName = "";
    public static String countryCode = "";
    public static String adType = "";

    /**
     * Set by the timeout or after reporting an install. Once it is true the check loop stops
     * rescheduling itself.
     */
    public boolean done;

    /**
     * Created without a looper argument, both handlers post to the thread that creates them.
     * handler carries the five-second checks and timeoutHandler the five-minute stop.
     */
    public Handler handler;
    public Handler timeoutHandler;

    // Stops the service once the waiting time is over.
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                done = true;
                // Removing the pending check keeps it from reporting or rescheduling once the
                // service is stopping.
                if (handler != null && installCheckRunnable != null) {
                    handler.removeCallbacks(installCheckRunnable);
                }
                stopSelf();
            }catch (Throwable ignored){
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Without extras the bind changes neither the fields nor the timeout, and no binder is
        // returned.
        if (intent != null && intent.getExtras() != null){
            Bundle bundle = intent.getExtras();

            userId = bundle.getString("user_id");
            packageName = bundle.getString("package_name");
            countryCode = bundle.getString("country_code");
            adType = bundle.getString("ad_type");

            new SavePrefsTask(getApplicationContext(),
                    userId,
                    packageName,
                    countryCode,
                    adType)
                    .execute();

            // Cancels the timeout queued on the old handler before a new one is made, so a bind
            // restarts the 300000 ms (5 * 60 * 1000) window rather than adding a second timeout.
            if (timeoutHandler != null){
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }

            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 5 * 60 * 1000);
        }
        return null;
    }

    @Override
    public void onCreate() {
        try {
            // Both timers start here, once per service instance, so the instance times out after
            // five minutes even if no intent ever carries extras.
            done = false;

            handler = new Handler();

            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 5 * 60 * 1000);

            handler.postDelayed(installCheckRunnable, 5 * 1000);
        }catch (Throwable ignored){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After a process restart the static fields are empty again, and a sticky restart
            // brings no extras, so the check loop then refills them from preferences.
            if (intent != null && intent.getExtras() != null){
                Bundle bundle = intent.getExtras();

                userId = bundle.getString("user_id");
                packageName = bundle.getString("package_name");
                countryCode = bundle.getString("country_code");
                adType = bundle.getString("ad_type");

                new SavePrefsTask(getApplicationContext(),
                        userId,
                        packageName,
                        countryCode,
                        adType)
                        .execute();
            }
        }catch (Throwable ignored){
        }
        // START_STICKY asks the system to recreate the service if its process is killed, and that
        // recreation delivers a null intent.
        return START_STICKY;
    }

    // Checks every five seconds whether the package is installed and reports the install once it is.
    public Runnable installCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Each field is read from preferences only when it is null or empty, so values set
                // by an intent take precedence over stored ones.
                if (TextUtils.isEmpty(userId)){
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    userId = prefs.getString("gap_user_id_service", "");
                }

                if (TextUtils.isEmpty(packageName)){
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    packageName = prefs.getString("gap_package_name_service", "");
                }

                if (TextUtils.isEmpty(countryCode)){
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    countryCode = prefs.getString("gap_country_code_service", "");
                }

                if (TextUtils.isEmpty(adType)){
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    adType = prefs.getString("gap_ad_type_service", "");
                }

                if (AdHelper.isAppInstalled(getApplicationContext(),
                            packageName
                )){
                    // On a detected install the request carries event "install" plus the four
                    // current field values.
                    NetworkManager.init();
                    new AnalyticsRequest(
                            InstallAppService.this,
                            Request.Method.POST,
                            "https://server.example:1337/putAnalytics",
                            new HashMap<String, String>() {
                                {
                                    put("event", "install");
                                    put("userId", userId);
                                    put("packageName", packageName);
                                    put("countryCode", countryCode);
                                    put("type", adType);
                                }
                            },
                            ResponseListeners.successListener,
                            Listeners.errorListener);

                    // Marks the work finished, so the branch below cancels both timers and stops
                    // the service instead of checking again.
                    done = true;
                }

                // Each run schedules at most one successor, so only one check is pending at a
                // time. A Throwable thrown earlier skips this step and ends the loop for this
                // instance.
                if (!done){
                    if (handler != null){
                        handler.postDelayed(installCheckRunnable, 5 * 1000);
                    }
                }else{
                    if (handler != null){
                        handler.removeCallbacks(installCheckRunnable);
                    }
                    if (timeoutHandler != null){
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                    }

                    stopSelf();
                }
            }catch (Throwable ignored){
            }
        }
    };

    /**
     * Persists the four values under the keys the check loop reads back. It is static, holds no
     * reference to the service, and is given the application context.
     */
    public static class SavePrefsTask extends AsyncTask<Void, Void, Void> {
        public String userId;
        public String packageName;
        public String countryCode;
        public String adType;
        @SuppressLint("StaticFieldLeak")
        public Context context;

        public SavePrefsTask(Context context, String userId, String packageName, String countryCode, String adType){
            this.context = context;
            this.packageName = packageName;
            this.countryCode = countryCode;
            this.adType = adType;
            this.userId = userId;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The file is named after the app's package, the same file the check loop reads.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            {
                // Each key gets its own editor and apply, which updates the in-memory preferences
                // at once and writes to disk later. A null value, from a missing extra, removes
                // the key, so the loop's read falls back to "".
                String key = "gap_user_id_service";
                String value = this.userId;

                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, value);
                    editor.apply();
                }
            }
            {
                String key = "gap_package_name_service";
                String value = this.packageName;

                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, value);
                    editor.apply();
                }
            }
            {
                String key = "gap_country_code_service";
                String value = this.countryCode;

                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, value);
                    editor.apply();
                }
            }
            {
                String key = "gap_ad_type_service";
                String value = this.adType;

                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, value);
                    editor.apply();
                }
            }

            return null;
        }
    }
}
