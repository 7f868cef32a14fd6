/*
 * Holds the ad library's shared state in static fields, along with helpers for picking the next
 * bundled ad, looking up a package's stored play status, a lazily built bitmap cache and install
 * checks. loadAd reads a JSON array from a raw resource and keeps a rotating index and a generated
 * user id in the app's private preferences. As a result, successive calls cycle through the ads
 * and every ad carries the same user id. The status map and the flags are read here but written
 * elsewhere.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.adsplatform.R;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import models.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdHelper {

    public static boolean adActive;
    public static boolean adMissing;
    public static String interstitialId;
    /**
     * The stored status of each advertised package, read by theme "0".
     */
    public static Map<String, String> adTypes;
    public static LruCache<String, Bitmap> bitmapCache;

    /**
     * The next of the ads that ship with the library, taken in turn; null when there is none.
     */
    public static AdInfo loadAd(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.gap_ads)) {
            // The \\A delimiter makes the scanner return the whole stream as one token.
            JSONArray ads = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (ads.length() == 0) return null;
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // The modulo keeps the index in range even if the ad count has shrunk. With 3 ads and
            // a stored 4, ad 1 is shown and 2 is stored for next time.
            int index = prefs.getInt("gap_ad_index", 0) % ads.length();
            String userId = prefs.getString("gap_user_id", "");
            // The user id is made once and then reused by every later ad.
            if (userId.isEmpty()) userId = UUID.randomUUID().toString();
            // The index is saved before the chosen entry is parsed, so it advances even if that
            // entry later fails to parse.
            prefs.edit().putInt("gap_ad_index", index + 1).putString("gap_user_id", userId).apply();

            JSONObject json = ads.getJSONObject(index);
            AdInfo ad = new AdInfo();
            ad.title = json.optString("title");
            ad.company = json.optString("company");
            ad.description = json.optString("description");
            ad.rating = json.optString("rating");
            ad.downloads = json.optString("downloads");
            ad.icon = json.optString("icon");
            ad.packageName = json.optString("packageName");
            ad.theme = json.optString("theme");
            ad.userId = userId;
            ad.countryCode = Locale.getDefault().getCountry();
            ad.type = "interstitial";
            return ad;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getImagePrefix(Context context) {
        return context.getString(R.string.gap_image_prefix);
    }

    public static String getPlayStatus(String packageName) {
        String status = adTypes != null ? adTypes.get(packageName) : null;
        // Packages with no stored entry, or no map at all, report "0".
        return status != null ? status : "0";
    }

    public static synchronized LruCache<String, Bitmap> getBitmapCache() {
        // Since sizeOf is not overridden, the cache holds up to 20 bitmaps counted by entries, not
        // by bytes.
        if (bitmapCache == null) bitmapCache = new LruCache<>(20);
        return bitmapCache;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
