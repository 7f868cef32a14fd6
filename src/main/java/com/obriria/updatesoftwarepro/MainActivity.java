/*
 * Runs the main screen of the app list. It starts the ad library, switches between the user-apps
 * and system-apps fragments, and sends search text, the sort choice and compact mode to whichever
 * list adapter is showing. The shown adapter is found through static flags and fields kept by the
 * two fragments, so this screen holds no reference to the list itself. The sort and compact
 * settings persist in the app's private preferences. On first creation it shows the user list and
 * asks for an interstitial.
 */
package com.obriria.updatesoftwarepro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.adsplatform.AdsPlatform;
import com.obriria.updatesoftwarepro.ui.SystemAppsFragment;
import com.obriria.updatesoftwarepro.ui.UserAppsFragment;

import app.list.AppListAdapter;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so other classes can reach the progress bar of the most recently created screen.
     */
    public static ProgressBar progressBar;

    public EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first so the showInterstitial call below has a context to start from.
        AdsPlatform.init(this);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        findViewById(R.id.btnUserApps).setOnClickListener(view -> showList(new UserAppsFragment()));
        findViewById(R.id.btnSystemApps).setOnClickListener(view -> showList(new SystemAppsFragment()));

        etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterShownList();
            }
        });

        // The sort choice is stored as the checked button's id; the filter re-sorts what it shows.
        RadioGroup rgSort = findViewById(R.id.rgSort);
        // On first run there is no stored id, so the update-available button is checked.
        rgSort.check(prefs.getInt("get_app_sort", R.id.rbUpdateAvailable));
        rgSort.setOnCheckedChangeListener((group, checkedId) -> {
            prefs.edit().putInt("get_app_sort", checkedId).apply();
            filterShownList();
        });

        CheckBox cbCompact = findViewById(R.id.cbCompact);
        cbCompact.setChecked(prefs.getBoolean("compact_mode", false));
        cbCompact.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("compact_mode", checked).apply();
            AppListAdapter adapter = shownAdapter();
            // Compact mode changes the row layout, so the adapter reloads its data. The argument
            // picks user (0) or system (1) apps according to which fragment is flagged as showing.
            if (adapter != null) adapter.refreshData(UserAppsFragment.showingUserApps ? 0 : 1);
        });

        // This runs only on a fresh start; after recreation the fragment manager restores the list
        // and no second ad is requested.
        if (savedInstanceState == null) {
            showList(new UserAppsFragment());
            AdsPlatform.showInterstitial("main");
        }
    }

    public AppListAdapter shownAdapter() {
        if (UserAppsFragment.showingUserApps) return UserAppsFragment.userAdapter;
        // Null when neither fragment is flagged as showing; search and settings changes then do
        // nothing.
        return SystemAppsFragment.showingSystemApps ? SystemAppsFragment.systemAdapter : null;
    }

    public void filterShownList() {
        AppListAdapter adapter = shownAdapter();
        if (adapter != null) adapter.getFilter().filter(etSearch.getText());
    }

    public void showList(Fragment fragment) {
        // replace removes the previous list fragment, so the container holds only one list.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }
}
