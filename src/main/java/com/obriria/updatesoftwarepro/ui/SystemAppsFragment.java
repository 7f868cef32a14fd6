/*
 * Shows the system app list. On view creation it inflates the shared list layout and builds an
 * AppListAdapter with argument 1, then attaches it to the RecyclerView with a vertical linear
 * layout. The adapter and the showing flag are static so other code can reach the current list.
 * Because the flag is paired with UserAppsFragment's, whichever of the two fragments built its
 * view last is the one that reads as showing.
 */
package com.obriria.updatesoftwarepro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.AppListAdapter;

import com.obriria.updatesoftwarepro.R;

public class SystemAppsFragment extends Fragment {
    public static AppListAdapter systemAdapter;
    public static boolean showingSystemApps = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_global, viewGroup, false);
        // With no attached activity nothing is set up and the bare inflated view is returned,
        // leaving both flags and the adapter unchanged.
        if (inflate != null && getActivity() != null) {
            UserAppsFragment.showingUserApps = false;
            showingSystemApps = true;
            RecyclerView recyclerView = inflate.findViewById(R.id.rvApps);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            systemAdapter = new AppListAdapter(activity, 1);
            recyclerView.setAdapter(systemAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        return inflate;
    }
}
