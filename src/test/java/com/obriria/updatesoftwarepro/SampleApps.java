/*
 * Creates an apk file of a chosen size for each sample app and registers a matching PackageInfo
 * with Robolectric's shadow package manager, so the app sees installed packages with known labels,
 * versions, update times and sizes. install needs Robolectric's application, so it works only
 * inside a Robolectric test. waitUntil lets such a test drive the main looper until background
 * work has finished.
 */
package com.obriria.updatesoftwarepro;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Installs sample apps, each with an apk file of known size, into Robolectric's package manager.
 */
public class SampleApps {

    /** Four user apps, updated 2, 1, 4 and 5 months ago, and one system app. */
    public static void installAll() throws Exception {
        install("com.sample.zip", "Alpha", "2.0", false, 2, 1_500_000);
        install("com.sample.mail", "Beta", "1.0", false, 1, 2048);
        install("com.sample.game", "Gamma", "3.1", false, 4, 0);
        install("com.sample.chat", "Delta", "0.9", false, 5, 3_000_000);
        // The only sample with FLAG_SYSTEM set; every other sample gets flags 0.
        install("android.sample.clock", "Clock", "10", true, 3, 4_000_000);
    }

    public static void install(String packageName, String label, String version, boolean system, int monthsAgo,
                               long apkBytes) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // Extends the new, empty temp file to exactly apkBytes without writing data, so its
            // length matches the requested size; 0 leaves it empty.
            file.setLength(apkBytes);
        }
        Calendar updated = Calendar.getInstance();
        // Steps back monthsAgo calendar months from the current time; monthsAgo 2 gives a time two
        // months before the run.
        updated.add(Calendar.MONTH, -monthsAgo);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.lastUpdateTime = updated.getTimeInMillis();
        // Install time is one day (86,400,000 ms) before the last update, so it always comes
        // first.
        info.firstInstallTime = info.lastUpdateTime - 86_400_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds; a condition that
        // already holds skips the loop entirely.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks again so the caller learns the final state; a timeout gives false rather than an
        // exception.
        return condition.getAsBoolean();
    }
}
