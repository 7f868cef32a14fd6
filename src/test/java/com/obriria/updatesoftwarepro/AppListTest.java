/*
 * Robolectric tests of the app list screens over a fixed set of sample packages: four user apps
 * and one system app. Background loading runs on a paused executor swapped in for AsyncTask, so
 * each test decides when the list work runs. load drives that executor and the main looper until
 * the shown adapter stops loading. Rows are created and bound by hand, and filter results, which
 * arrive asynchronously, are checked by polling the adapter's current list.
 */
package com.obriria.updatesoftwarepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obriria.updatesoftwarepro.ui.SystemAppsFragment;
import com.obriria.updatesoftwarepro.ui.UserAppsFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import app.list.AppListAdapter;
import object.AppObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    /**
     * Holds AsyncTask work until runAll is called, so a test can inspect the list in the middle of
     * loading.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        SampleApps.installAll();
        // Must be installed before the activity is built, so the first list load goes to this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Runs the list's background tasks until the list shown has loaded. */
    private AppListAdapter load() {
        AppListAdapter adapter = activity.shownAdapter();
        // Each round runs the queued tasks and then their main-thread results, which may queue
        // further work. The loop therefore repeats until the adapter reports it is no longer
        // loading.
        while (adapter.loading) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adapter;
    }

    private AppListAdapter.ViewHolder row(AppListAdapter adapter, String name) {
        // The RecyclerView only serves as the parent for inflation; the holder is bound directly,
        // without any layout pass.
        AppListAdapter.ViewHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.rvApps), 0);
        // The position is found by name in the adapter's current list, so the named app must be
        // among those shown.
        adapter.onBindViewHolder(holder, names(adapter).indexOf(name));
        return holder;
    }

    private static List<String> names(AppListAdapter adapter) {
        return adapter.apps.stream().map(app -> app.name).collect(Collectors.toList());
    }

    private void showsAfterFilter(AppListAdapter adapter, String... names) throws InterruptedException {
        List<String> expected = Arrays.asList(names);
        // Filter results arrive asynchronously, so the helper waits for the expected order first.
        // The assert then gives a readable failure if that order never came.
        SampleApps.waitUntil(() -> names(adapter).equals(expected));
        assertEquals(expected, names(adapter));
    }

    private void showsAllAfterClearing(AppListAdapter adapter, EditText search) throws InterruptedException {
        search.setText("");
        // Clearing the text brings back all four user apps. Only the set of names is compared,
        // because the order depends on the sort.
        SampleApps.waitUntil(() -> adapter.apps.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma", "Delta")), new HashSet<>(names(adapter)));
    }

    @Test
    public void startShowsUserAppsThenSystemAppsOnTap() {
        // The executor is paused, so loading has not run yet and the progress bar is still
        // showing.
        assertEquals(View.VISIBLE, MainActivity.progressBar.getVisibility());
        AppListAdapter user = load();
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());
        assertSame(UserAppsFragment.userAdapter, user);
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma", "Delta")), new HashSet<>(names(user)));

        activity.findViewById(R.id.btnSystemApps).performClick();
        // The click replaces the fragment, and idling the looper commits that transaction so the
        // system list starts loading.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemAppsFragment.showingSystemApps && !UserAppsFragment.showingUserApps);
        assertEquals(View.VISIBLE, MainActivity.progressBar.getVisibility());
        AppListAdapter system = load();
        assertSame(SystemAppsFragment.systemAdapter, system);
        // The sample set installs only one system app.
        assertEquals(Arrays.asList("Clock"), names(system));
        assertSame(system, ((RecyclerView) activity.findViewById(R.id.rvApps)).getAdapter());
    }

    @Test
    public void rowShowsTheAppsTexts() throws Exception {
        AppListAdapter.ViewHolder row = row(load(), "Alpha");
        // The expected date is the package manager's own update time, formatted the same way as in
        // the row.
        long updated = activity.getPackageManager().getPackageInfo("com.sample.zip", 0).lastUpdateTime;
        assertEquals("Alpha", row.name.getText().toString());
        assertEquals("com.sample.zip", row.packageName.getText().toString());
        // Size and version share one text view, here 1.4 Mb followed by the version.
        assertEquals("1.4 Mb Version 2.0", row.version.getText().toString());
        assertEquals("Updated: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(updated),
                row.installedUpdated.getText().toString());
        assertEquals(View.VISIBLE, row.installedUpdated.getVisibility());
        // The sample packages have no icon, so the row falls back to the default icon resource.
        assertEquals(R.drawable.ic_default_icon, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dotMarksAppsUpdatedTwoToFourMonthsAgo() {
        AppListAdapter adapter = load();
        assertEquals(View.GONE, row(adapter, "Beta").dot.getVisibility());
        assertEquals(View.VISIBLE, row(adapter, "Alpha").dot.getVisibility());
        assertEquals(View.VISIBLE, row(adapter, "Gamma").dot.getVisibility());
        assertEquals(View.GONE, row(adapter, "Delta").dot.getVisibility());
    }

    @Test
    public void sizeTextTakesTheLargestWholeUnit() {
        AppListAdapter adapter = load();
        assertEquals("1.4 Mb Version 2.0", row(adapter, "Alpha").version.getText().toString());
        assertEquals("2 Kb Version 1.0", row(adapter, "Beta").version.getText().toString());
        // Alpha's size shows as 1.4 Mb and Beta's as 2 Kb, while Gamma's zero size shows as a bare
        // 0 with no unit.
        assertEquals("0 Version 3.1", row(adapter, "Gamma").version.getText().toString());
    }

    @Test
    public void searchFiltersTheListShownAndEmptyTextRestoresIt() throws Exception {
        AppListAdapter adapter = load();
        EditText search = activity.findViewById(R.id.etSearch);
        // Matching ignores case, so ALP finds Alpha.
        search.setText("ALP");
        showsAfterFilter(adapter, "Alpha");
        showsAllAfterClearing(adapter, search);
    }

    @Test
    public void searchDuringTheDetailsPassKeepsEveryApp() throws Exception {
        AppListAdapter adapter = activity.shownAdapter();
        // A single executor round fills the list but leaves the later details pass queued, so the
        // search below runs while loading is still going on.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        String second = adapter.originalApps.get(1).name;
        EditText search = activity.findViewById(R.id.etSearch);
        search.setText(second);
        showsAfterFilter(adapter, second);
        // Finishing the load must not lose the apps the filter hid, and the details it fills in
        // must reach them.
        load();
        showsAllAfterClearing(adapter, search);
        assertEquals("1.4 Mb Version 2.0", row(adapter, "Alpha").version.getText().toString());
    }

    @Test
    public void filterMatchesPackageVersionAndSizeTextOrNothing() throws Exception {
        AppListAdapter adapter = load();
        EditText search = activity.findViewById(R.id.etSearch);
        // Search also matches package names, version names and size text, and a query that matches
        // nothing leaves the list empty.
        search.setText("sample.mail");
        showsAfterFilter(adapter, "Beta");
        search.setText("3.1");
        showsAfterFilter(adapter, "Gamma");
        // The lower-case query still matches Delta's size text, so size matching also ignores
        // case.
        search.setText("2.9 mb");
        showsAfterFilter(adapter, "Delta");
        search.setText("nothing like it");
        showsAfterFilter(adapter);
    }

    @Test
    public void sortButtonsStoreTheChoiceAndOrderTheList() throws Exception {
        AppListAdapter adapter = load();
        // The default sort puts the two apps marked by the update dot first, in either order.
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Gamma")), new HashSet<>(names(adapter).subList(0, 2)));
        // Each row pairs a sort button with the full order expected after clicking it.
        Object[][] orders = {
                {R.id.rbDateNewest, new String[]{"Beta", "Alpha", "Gamma", "Delta"}},
                {R.id.rbAppName, new String[]{"Alpha", "Beta", "Delta", "Gamma"}},
                {R.id.rbAppSize, new String[]{"Delta", "Alpha", "Beta", "Gamma"}},
                {R.id.rbAppPackage, new String[]{"Delta", "Gamma", "Beta", "Alpha"}},
                {R.id.rbAppVersion, new String[]{"Gamma", "Alpha", "Beta", "Delta"}}};
        for (Object[] order : orders) {
            activity.findViewById((int) order[0]).performClick();
            showsAfterFilter(adapter, (String[]) order[1]);
        }
        // Only the last choice remains in preferences, stored as the id of the checked button.
        assertEquals(R.id.rbAppVersion, activity.getSharedPreferences(activity.getPackageName(), 0).getInt("get_app_sort", 0));
    }

    @Test
    public void compactModeShrinksTheRows() {
        load();
        // Clicking the box stores compact mode and makes the shown adapter reload, which is why
        // load is called again.
        activity.findViewById(R.id.cbCompact).performClick();
        assertTrue(activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("compact_mode", false));
        AppListAdapter.ViewHolder row = row(load(), "Alpha");
        // Compact rows use a 32 px icon width and 12 px text, and hide the installed/updated line.
        assertEquals(32, row.icon.getLayoutParams().width);
        assertEquals(12f, row.name.getTextSize(), 0.01f);
        assertEquals(12f, row.version.getTextSize(), 0.01f);
        assertEquals(View.GONE, row.installedUpdated.getVisibility());
    }

    @Test
    public void tapOpensTheAppsDetails() {
        AppListAdapter adapter = load();
        AppObject app = adapter.apps.get(0);
        // Leftover starts are cleared so that the next started activity is the one opened by the
        // row tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        row(adapter, app.name).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());

        // The details screen is built from the captured intent, so the AppObject must come through
        // serialization intact.
        AppActivity details = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.tvName, R.id.tvPackage, R.id.tvVersion, R.id.tvSize, R.id.tvInstalled, R.id.tvUpdated})
            texts.add(((TextView) details.findViewById(id)).getText().toString());
        // The labels come from the app's English string resources.
        assertEquals(Arrays.asList(app.name, app.packageName, "Version " + app.versionName, "Size: " + app.sizeText,
                "Installed: " + app.installDate, "Updated: " + app.updateDate), texts);
    }
}
