/*
 * Feeds a RecyclerView with installed apps, which are loaded in two background passes and can be
 * searched and re-sorted. The constructor calls refreshData, which reads the compact_mode
 * preference and starts AppLoadTask unless a load is already running. That task gets the list from
 * AppInfoHelper, fills each app's name, version, source path and update flag, and copies the
 * result into both apps and originalApps. It then starts AppDetailsTask, which adds icon, size and
 * dates, sorts both lists and hides the shared progress bar. apps holds the rows on screen, while
 * originalApps keeps the full set that the search filter reads.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obriria.updatesoftwarepro.AppActivity;
import com.obriria.updatesoftwarepro.MainActivity;
import com.obriria.updatesoftwarepro.R;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import object.AppObject;

import app.apps.AppInfoHelper;

/**
 * Rows are bound by position from apps; loading, filtering and sorting all refill that list in
 * place and then notify the RecyclerView.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> implements Filterable {

    public AppCompatActivity activity;
    /**
     * Rows currently shown; cleared and refilled by the load and by search results, so it may be a
     * filtered subset of originalApps.
     */
    public List<AppObject> apps = new ArrayList<>();
    /**
     * Unfiltered list that searches start from; both lists hold the same AppObject instances after
     * a load.
     */
    public List<AppObject> originalApps = new ArrayList<>();
    /**
     * Set when a load starts and cleared only by hideLoading, so refreshData calls made in between
     * start no second task.
     */
    public boolean loading;
    /**
     * Read from preferences on every refreshData call, even one skipped because a load is running;
     * onBindViewHolder uses it to pick icon and text sizes.
     */
    public boolean compactMode;

    /**
     * activity must be non-null, because refreshData reads preferences through it right away.
     */
    public AppListAdapter(AppCompatActivity activity, int type) {
        this.activity = activity;
        this.loading = false;
        refreshData(type);
    }

    @Override
    public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate layout
        return new ViewHolder(LayoutInflater.from(this.activity)
                .inflate(R.layout.custom_rv_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppListAdapter.ViewHolder holder, int position) {
        //Check we are not in an invalid state
        if (this.activity != null && this.apps != null && position >= 0) {
            // The position guard has no upper check, so it relies on position being below
            // getItemCount.
            final AppObject appObject = this.apps.get(position);
            if (appObject != null) {
                if (appObject.getIcon() != null)
                    holder.icon.setImageDrawable(appObject.getIcon());
                else
                    holder.icon.setImageResource(R.drawable.ic_default_icon);
                holder.name.setText(appObject.name);
                holder.packageName.setText(appObject.packageName);
                // Version text is tied to sizeText; when the size lookup failed and left it empty,
                // the text is cleared so a recycled holder does not keep another app's line.
                if (!appObject.sizeText.isEmpty())
					holder.version.setText(appObject.sizeText + " " + activity.getString(R.string.version) + " " + appObject.versionName);
                else
                    holder.version.setText("");
                // Both dates must be present even though only the update date is shown.
                if (!appObject.installDate.isEmpty() && !appObject.updateDate.isEmpty()) {
                    holder.installedUpdated.setText(activity.getString(R.string.updated) + ": " + appObject.updateDate);
                    holder.installedUpdated.setVisibility(View.VISIBLE);
                } else
                    holder.installedUpdated.setVisibility(View.GONE);
                // The AppObject is passed whole as an intent extra, and any failure to build or
                // start the activity is swallowed, so a tap can silently do nothing.
                holder.itemView.setOnClickListener(view -> {
                    try {
                        Intent intentActivity = new Intent(activity, AppActivity.class);
                        intentActivity.putExtra("app_object", appObject);
              
                        // Starting only when an activity resolves avoids an exception if the
                        // target cannot be found.
                        if (intentActivity.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(intentActivity);
                    } catch (Throwable e) { }
                });
                // updateAvailable is set by AppLoadTask from the last update time.
                if (appObject.updateAvailable)
                    holder.dot.setVisibility(View.VISIBLE);
                else
                    holder.dot.setVisibility(View.GONE);

                // Both branches set every size, because a recycled holder keeps whatever the
                // previous row applied.
                if (compactMode) {
                    // Compact rows always hide the installed/updated line, overriding the
                    // visibility set above.
                    holder.installedUpdated.setVisibility(View.GONE);
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    // Compact icons are 32dp square against 42dp in the normal layout, with the dp
                    // value turned into pixels first.
                    layoutParams.width = DisplayUtils.dpToPx(32);
                    layoutParams.height = DisplayUtils.dpToPx(32);
                    holder.icon.setLayoutParams(layoutParams);
					holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
					holder.packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
					holder.version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                } else {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.width = DisplayUtils.dpToPx(42);
                    layoutParams.height = DisplayUtils.dpToPx(42);
                    holder.icon.setLayoutParams(layoutParams);
					holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
					holder.packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
					holder.version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    /**
     * Counts the full unfiltered list, so it can differ from getItemCount while a search is
     * active.
     */
    public int getItemOriginalCount() {
        return originalApps == null ? 0 : originalApps.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView dot, icon;
        public TextView name, packageName, version, installedUpdated;
    
        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            name = itemView.findViewById(R.id.tvName);
            packageName = itemView.findViewById(R.id.tvPackage);
            version = itemView.findViewById(R.id.tvVersion);
            installedUpdated = itemView.findViewById(R.id.tvInstalledUpdated);
            dot = itemView.findViewById(R.id.ivDot);
        }
    }

    /**
     * type is passed unchanged to AppInfoHelper.getApps through AppLoadTask.
     */
    public void refreshData(int type) {
        compactMode = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean("compact_mode", false);
        if (!loading) {
            loading = true;
            //Load asynchronous apps
            try {
                // If execute throws, the error is swallowed and loading keeps its true value.
                new AppLoadTask(type).execute();
            } catch (Throwable e) { }
        }
    }
    
    /**
     * Inner non-static task, so it works directly on the adapter's fields and activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class AppLoadTask extends AsyncTask<Integer, Void, List<AppObject>> {

        public int type;

        public AppLoadTask(int type) {
            this.type = type;
        }

        @Override
        public List<AppObject> doInBackground(Integer... params) {
            AppInfoHelper helper = new AppInfoHelper(activity);
            List<AppObject> apps = helper.getApps(type, true);
            PackageManager packageManager = activity.getPackageManager();
            for (int i = 0; i < apps.size(); i++) {
                AppObject appObject = apps.get(i);
                String packageName = appObject.packageName;
                try {
                    // Each field gets its own getPackageInfo call and try block, so a failed
                    // lookup blanks only that field and the rest are still filled.
                    appObject.name = packageManager.getPackageInfo(packageName, 0).applicationInfo.loadLabel(packageManager).toString();
                } catch (Throwable e) {
                    appObject.name = "";
                }
                try {
                    appObject.versionName = packageManager.getPackageInfo(packageName, 0).versionName;
                } catch (Throwable e) {
                    appObject.versionName = "";
                }
                long lastUpdateTime;
                try {
                    lastUpdateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime;
                } catch (Throwable e) {
                    // A zero time stands for the epoch, which puts the month difference far above
                    // four, so the app is not flagged.
                    lastUpdateTime = 0L;
                }
                Calendar calendar = new GregorianCalendar();
                Calendar calendarNow = new GregorianCalendar();
                calendar.setTime(new Date(lastUpdateTime));
                calendarNow.setTime(new Date());
                // Flag apps whose last update was two to four months ago
                int diffInMonth = (calendarNow.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12 + calendarNow.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
                appObject.updateAvailable = diffInMonth >= 2 && diffInMonth <= 4;
                try {
                    appObject.sourceDir = packageManager.getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
                } catch (Throwable e) {
                    appObject.sourceDir = "";
                }
                apps.set(i, appObject);
            }
            return apps;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress bar is a static field on MainActivity and may be null, hence the check.
            if (MainActivity.progressBar != null)
                MainActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(List<AppObject> apps) {
            // Runs on the UI thread; both lists receive the same objects, so details written later
            // into originalApps also show up in the rows of apps.
            if (apps != null) {
                if (AppListAdapter.this.apps != null) {
                    AppListAdapter.this.apps.clear();
                    AppListAdapter.this.apps.addAll(apps);
                    notifyDataSetChanged();
                }
                if (AppListAdapter.this.originalApps != null) {
                    AppListAdapter.this.originalApps.clear();
                    AppListAdapter.this.originalApps.addAll(apps);
                }
            }
            // With no rows the details pass is skipped, and hideProgress clears loading at once so
            // a later refresh can run.
            if (getItemCount() > 0)
                new AppDetailsTask().execute();
            else
                hideProgress(AppListAdapter.this);
        }
    }
    
    /**
     * Fills the fields that are slower to compute, then sorts and redraws; the sort has to run
     * after this pass because size and date orders compare fields set here.
     */
    @SuppressLint("StaticFieldLeak")
    public class AppDetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            if (activity != null && apps != null) {
                AppInfoHelper helper = new AppInfoHelper(activity);
                // originalApps is walked, since a search may rebuild apps while this pass runs.
                for (int i = 0; i < originalApps.size(); i++) {
                    AppObject appObject = originalApps.get(i);
                    String packageName = appObject.packageName;
                    // The icon replaces whatever icon the object had before.
                    appObject.icon = helper.getIcon(packageName);
                    String sizeApp;
                    try {
                        ApplicationInfo applicationInfo = helper.packageManager.getApplicationInfo(packageName, 0);
                        long size = new File(applicationInfo.publicSourceDir).length();
                        if (size > 0) {
                            // Example: 1,572,864 bytes gives log10 ratio 2.06, cut to 2, and
                            // 1572864 / 1024^2 = 1.5, shown as "1.5 Mb"; 500 bytes gives group 0
                            // and "500 B".
                            final String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
                            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
                            sizeApp = new DecimalFormat("#,##0.#")
                                    .format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
                        } else
                            sizeApp = "0";
                    } catch (Throwable e) {
                        sizeApp = "";
                    }
                    appObject.sizeText = sizeApp;
                    // The raw byte count is read again separately for the size sort, which needs a
                    // number rather than the formatted text.
                    long sizeBytes;
                    try {
                        ApplicationInfo applicationInfo = helper.packageManager.getApplicationInfo(packageName, 0);
                        sizeBytes = new File(applicationInfo.publicSourceDir).length();
                    } catch (Throwable e) {
                        // An unreadable path gives size 0, which puts the app last in the
                        // size-descending sort.
                        sizeBytes = 0L;
                    }
                    appObject.size = sizeBytes;
                    long firstInstall;
                    try {
                        firstInstall = helper.packageManager.getPackageInfo(packageName, 0).firstInstallTime;
                    } catch (Throwable e) {
                        firstInstall = 0L;
                    }
                    appObject.installTime = firstInstall;
                    // The date-newest sort reads this helper value, not the package manager's
                    // lastUpdateTime.
                    long longUpdatedApp = helper.getLongUpdatedApp(packageName);
                    appObject.updateTime = longUpdatedApp;
                    String installDate;
                    try {
                        // Empty install or update text hides the installed/updated line in
                        // onBindViewHolder.
                        installDate = helper.formatDate(helper.packageManager.getPackageInfo(packageName, 0).firstInstallTime);
                    } catch (Throwable e) {
                        installDate = "";
                    }
                    appObject.installDate = installDate;
                    String lastUpdate;
                    try {
                        lastUpdate = helper.formatDate(helper.packageManager.getPackageInfo(packageName, 0).lastUpdateTime);
                    } catch (Throwable e) {
                        lastUpdate = "";
                    }
                    appObject.updateDate = lastUpdate;
                    originalApps.set(i, appObject);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Sorting waits until size and updateTime are filled, because the size and
            // newest-date orders compare those fields. It runs here, on the UI thread that binds
            // the rows and publishes search results.
            sortBy(apps);
            sortBy(originalApps);
            // Every current row is redrawn, because sorting may have moved any row and the new
            // icons and sizes need binding.
            notifyItemRangeChanged(0, getItemCount());
            hideProgress(AppListAdapter.this);
        }
    }

    /**
     * Static wrapper so either task can clear the loading state through the adapter.
     */
    public static void hideProgress(AppListAdapter appListAdapter) {
        appListAdapter.hideLoading();
    }

    public final void hideLoading() {
        //Hide loading bar
        if (MainActivity.progressBar != null)
            MainActivity.progressBar.setVisibility(View.GONE);
        // Clearing the flag lets the next refreshData start a new load.
        loading = false;
    }

    // Filter app list by user search
    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                List<AppObject> filteredApps = new ArrayList<>();
                String predicate = charSequence.toString().toLowerCase();
                // An empty query restores the full list.
                if (predicate.isEmpty()) {
                    filteredApps.addAll(originalApps);
                } else {
                    for (AppObject appObject : originalApps) {
                        String nameLower = appObject.name.toLowerCase();
                        String packageNameLower = appObject.packageName.toLowerCase();
                        String versionLower = appObject.versionName.toLowerCase();
                        String sizeLower = appObject.sizeText.toLowerCase();
                        // Case-insensitive substring match on four fields. Example: the query "mb"
                        // matches every app whose size text contains "Mb", whatever its name.
                        if (nameLower.contains(predicate)
                                || packageNameLower.contains(predicate)
                                || versionLower.contains(predicate)
                                || sizeLower.contains(predicate)) {
                            filteredApps.add(appObject);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredApps;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Results are sorted with the saved order before they replace apps, so a search
                // keeps the chosen sort.
                ArrayList<AppObject> filtered = (ArrayList) filterResults.values;
                if (apps != null && filtered != null) {
                    sortBy(filtered);
                    apps.clear();
                    apps.addAll(filtered);
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * The saved choice is a radio-button id; unknown ids fall back to name order, and anything
     * thrown while sorting is swallowed, leaving the list in whatever order it is in.
     */
    public void sortBy(List<AppObject> apps) {
        try {
            if (apps != null && apps.size() > 1) {
                int id = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                        .getInt("get_app_sort", R.id.rbUpdateAvailable);
                Collections.sort(apps, (o1, o2) -> {
                    int result;
                    // Update-available, newest date, size and version sort descending, with
                    // flagged apps first. Versions compare as text, so "9.1" comes before "10.0"
                    // in that descending order.
                    if (id == R.id.rbUpdateAvailable)
                        result = Boolean.compare(o2.updateAvailable, o1.updateAvailable);
                    else if (id == R.id.rbDateNewest)
                        result = Long.compare(o2.updateTime, o1.updateTime);
                    else if (id == R.id.rbAppName)
                        result = o1.name.compareToIgnoreCase(o2.name);
                    else if (id == R.id.rbAppSize)
                        result = Long.compare(o2.size, o1.size);
                    else if (id == R.id.rbAppPackage)
                        result = o1.packageName.compareToIgnoreCase(o2.packageName);
                    else if (id == R.id.rbAppVersion)
                        result = o2.versionName.compareToIgnoreCase(o1.versionName);
                    else
                        result = o1.name.compareToIgnoreCase(o2.name);
                    return result;
                });
            }
        } catch (Throwable e) { }
    }
}
