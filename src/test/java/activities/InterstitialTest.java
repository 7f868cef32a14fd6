/*
 * Robolectric tests of the interstitial ad flow, run against a local test backend that records
 * each reported event as a map. Each test starts with a cleared event list and reset static ad
 * state, then opens an ad the way the app does. Building MainActivity triggers the interstitial
 * launch, and the captured intent builds the ad screen. The tests cover the texts and icon shown,
 * single impressions even across recreation, the theme's alternating background, hiding of empty
 * fields, the info, close and back controls, the install click, and the install-reporting service
 * with its timeout.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.adsplatform.R;
import com.obriria.updatesoftwarepro.MainActivity;
import com.obriria.updatesoftwarepro.SampleApps;

import java.time.Duration;
import java.util.Map;

import app.helpers.AdHelper;
import backend.AdsBackend;
import dialogs.InfoDialog;
import events.InstallAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // The backend is started before each test and its events cleared, so every count below
        // starts at zero.
        AdsBackend.start();
        AdsBackend.events.clear();
        // Static ad state lives on between tests in one process, so the active flag, status map,
        // bitmap cache and the service's stored strings are all reset here.
        AdHelper.adActive = false;
        AdHelper.adTypes = null;
        AdHelper.bitmapCache = null;
        InstallAppService.userId = InstallAppService.packageName = InstallAppService.countryCode = InstallAppService.adType = "";
    }

    /** Opens the next interstitial as MainActivity asks for it on its first creation. */
    private ActivityController<InterstitialActivity> showAd() {
        // setup runs the full lifecycle. With no saved state, MainActivity shows the user list and
        // asks for an interstitial.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), next.getComponent().getClassName());
        // Clearing the started list means later getNextStartedActivity calls see only what the ad
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(InterstitialActivity.class, next).setup();
    }

    private static String text(InterstitialActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(InterstitialActivity activity) {
        // The cast assumes the ad's root view has a plain colour background.
        return ((ColorDrawable) activity.findViewById(R.id.llAd).getBackground()).getColor();
    }

    private static Map<String, String> onlyEvent() throws InterruptedException {
        // Waits for the first event, then sleeps briefly so that a duplicate sent right after
        // would also arrive before the count is checked.
        SampleApps.waitUntil(() -> !AdsBackend.events.isEmpty());
        Thread.sleep(300);
        assertEquals(1, AdsBackend.events.size());
        return AdsBackend.events.get(0);
    }

    @Test
    public void interstitialShowsTheAdAndReportsOneImpression() throws Exception {
        ActivityController<InterstitialActivity> controller = showAd();
        InterstitialActivity activity = controller.get();
        // With fresh preferences the rotating index starts at 0, so the first ad shown is Notes.
        assertEquals("Notes", text(activity, R.id.tvAppTitle));
        assertEquals("Example Studio", text(activity, R.id.tvAppCompany));
        assertEquals("4.5", text(activity, R.id.tvRate));
        assertEquals("1M+", text(activity, R.id.tvDownloads));
        assertTrue(text(activity, R.id.tvDescription).startsWith("Write notes"));
        // The icon card becomes visible only after a delay, so the test polls for it instead of
        // asserting at once.
        assertTrue(SampleApps.waitUntil(() -> activity.findViewById(R.id.cvIcon).getVisibility() == View.VISIBLE));
        Map<String, String> event = onlyEvent();
        assertEquals("impression", event.get("event"));
        assertEquals("com.example.notes", event.get("packageName"));
        assertEquals("interstitial", event.get("type"));
        // The impression carries the same user id and country that loadAd placed in the ad.
        assertEquals(activity.ad.userId, event.get("userId"));
        assertEquals(activity.ad.countryCode, event.get("countryCode"));
    }

    @Test
    public void recreatedInterstitialKeepsItsAdAndReportsNoSecondImpression() throws Exception {
        ActivityController<InterstitialActivity> controller = showAd();
        // Waiting until the icon is in the shared cache lets the recreated screen show it right
        // away, as the visibility check below expects.
        SampleApps.waitUntil(() -> AdHelper.getBitmapCache().get("gap_icon_1.png") != null);
        onlyEvent();
        // recreate destroys and rebuilds the activity with saved state. The title must still be
        // Notes, so the ad has to come from that state and not from loadAd, which would move on to
        // the next ad.
        controller.recreate();
        InterstitialActivity activity = controller.get();
        assertEquals("Notes", text(activity, R.id.tvAppTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvIcon).getVisibility());
        // onlyEvent checks that the count is still one, so recreation sent no second impression.
        onlyEvent();
    }

    @Test
    public void themeZeroAlternatesBetweenImpressionsOfOnePackage() {
        // These are the two backgrounds that theme "0" alternates between.
        int dark = app.getColor(R.color.gap_black_light_1001);
        int light = app.getColor(R.color.gap_white_1001);
        for (int expected : new int[]{dark, light, dark, light}) {
            InterstitialActivity activity = showAd().get();
            assertEquals(expected, background(activity));
            // Each ad is closed before the next is requested, so every iteration opens a fresh
            // screen.
            activity.closeAd();
        }
        assertEquals("2", AdHelper.getPlayStatus("com.example.notes"));
    }

    @Test
    public void emptyCompanyRatingAndDownloadsAreHidden() {
        // The first ad is opened and closed only to advance the rotation. The second ad, Weather,
        // has empty company, rating and downloads in the bundled data.
        showAd().get().closeAd();
        InterstitialActivity activity = showAd().get();
        assertEquals("Weather", text(activity, R.id.tvAppTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.tvAppCompany).getVisibility());
        // With both rating and downloads empty, the whole bar holding them is expected to be
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llMidBar).getVisibility());
    }

    @Test
    public void infoShowsTheDialogAndCloseOrBackEndTheAd() {
        InterstitialActivity activity = showAd().get();
        activity.findViewById(R.id.ivInfo).performClick();
        // The dialog is added by a fragment transaction, which runs only when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof InfoDialog);
        activity.findViewById(R.id.ivClose).performClick();
        assertTrue(activity.isFinishing());

        // A second ad checks that the back key also ends the ad, and that neither path starts
        // another activity.
        InterstitialActivity second = showAd().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installOpensTheStoreStartsTheServiceAndReportsTheClick() throws Exception {
        // A store activity that handles https view intents is registered so the install click has
        // a target to resolve.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        InterstitialActivity activity = showAd().get();
        // The impression is consumed and cleared, so the single event left afterwards must be the
        // click.
        onlyEvent();
        AdsBackend.events.clear();

        activity.findViewById(R.id.tvInstall).performClick();
        assertEquals(store.getPackageName(), shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(SampleApps.waitUntil(activity::isFinishing));
        // After opening the store, the ad starts the install service with the ad's package and
        // user id as extras.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(InstallAppService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.example.notes", service.getStringExtra("package_name"));
        assertEquals(activity.ad.userId, service.getStringExtra("user_id"));
        assertEquals("click", onlyEvent().get("event"));
    }

    @Test
    public void installOfAnInstalledAppStartsNothingAndReportsNoClick() throws Exception {
        // With the advertised package already installed, install only ends the ad: no service is
        // started and no click is sent.
        SampleApps.install("com.example.notes", "Notes", "1", false, 0, 1);
        InterstitialActivity activity = showAd().get();
        onlyEvent();
        activity.findViewById(R.id.tvInstall).performClick();
        assertTrue(SampleApps.waitUntil(activity::isFinishing));
        // The sleep gives any stray click event time to reach the backend before the count is
        // checked.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, AdsBackend.events.size());
    }

    /**
     * Builds extras in the shape the service reads: user, package, country and ad type.
     */
    private static Intent serviceIntent() {
        return new Intent().putExtra("user_id", "user-1").putExtra("package_name", "com.example.weather")
                .putExtra("country_code", "DE").putExtra("ad_type", "interstitial");
    }

    @Test
    public void installServiceReportsTheInstallOnceAndStops() throws Exception {
        // Calling create and then startCommand runs the service as a started service with this
        // intent.
        ServiceController<InstallAppService> controller = Robolectric.buildService(InstallAppService.class, serviceIntent())
                .create().startCommand(0, 1);
        // The service stores the package it watches in the app preferences; this wait confirms it
        // has taken the request.
        assertTrue(SampleApps.waitUntil(() -> "com.example.weather".equals(app.getSharedPreferences(app.getPackageName(), 0)
                .getString("gap_package_name_service", ""))));
        // The static user id is emptied, yet the event below still carries user-1, so the report
        // must not depend on that field.
        InstallAppService.userId = "";
        // Five simulated seconds pass while the package is still not installed, and nothing may be
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AdsBackend.events.isEmpty());

        // Installing the package is what the service waits for. Within the next five seconds it
        // must report exactly once and stop itself.
        SampleApps.install("com.example.weather", "Weather", "1", false, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Map<String, String> event = onlyEvent();
        assertEquals("install", event.get("event"));
        assertEquals("user-1", event.get("userId"));
        assertEquals("DE", event.get("countryCode"));
        assertEquals("server.example:1337", event.get("host"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void installServiceStopsAfterFiveMinutesWithoutAnInstall() throws Exception {
        ServiceController<InstallAppService> controller = Robolectric.buildService(InstallAppService.class, serviceIntent())
                .create().startCommand(0, 1);
        // The service gives up after five minutes: at four it is still running, and at five it has
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(!shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The sleep lets any late event reach the backend before the test asserts that none came.
        Thread.sleep(300);
        assertTrue(AdsBackend.events.isEmpty());
    }
}
