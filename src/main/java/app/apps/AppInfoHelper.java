/*
 * Reads installed-app data from the package manager, which is obtained once in the constructor. It
 * lists user or system packages, loads an icon, reads a package's last update time and formats a
 * time as a medium date. A lookup for a missing package gives null or zero instead of throwing.
 */
package app.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.AppObject;

public class AppInfoHelper {

    public Context context;
    public PackageManager packageManager;

    public AppInfoHelper(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Type 0 lists the user apps and 1 the system apps; only the package name is set.
     */
    public List<AppObject> getApps(int type, boolean excludeSelf) {
        List<AppObject> apps = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // A package is kept only when its system flag matches the request, so any type other
            // than 1 yields user apps. For example, type 0 keeps only packages whose FLAG_SYSTEM
            // bit is clear.
            boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (system != (type == 1) || (excludeSelf && info.packageName.equals(context.getPackageName())))
                continue;
            AppObject appObject = new AppObject();
            appObject.packageName = info.packageName;
            apps.add(appObject);
        }
        return apps;
    }

    public Drawable getIcon(String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // An icon resource of 0 means the package set no icon, so null is returned rather than
            // loading one.
            return info.icon != 0 ? info.loadIcon(packageManager) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public long getLongUpdatedApp(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Throwable e) {
            // 0 also stands for a failed lookup, so callers cannot tell it apart from a real time
            // of zero.
            return 0L;
        }
    }

    public String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }
}
