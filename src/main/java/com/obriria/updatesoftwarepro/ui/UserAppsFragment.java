/*
 * Shows the user app list. It follows the same steps as SystemAppsFragment but passes 0 to
 * AppListAdapter instead of 1. Creating this view sets showingUserApps and clears
 * showingSystemApps, so the flags track the fragment whose view was created last. The newly built
 * adapter replaces the static userAdapter each time.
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

public class UserAppsFragment extends Fragment {
    public static AppListAdapter userAdapter;
    public static boolean showingUserApps = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_global, viewGroup, false);
        // Without an activity the adapter cannot be built, so the view is returned empty and the
        // static state is left as it was.
        if (inflate != null && getActivity() != null) {
            SystemAppsFragment.showingSystemApps = false;
            showingUserApps = true;
            RecyclerView recyclerView = inflate.findViewById(R.id.rvApps);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            userAdapter = new AppListAdapter(activity, 0);
            recyclerView.setAdapter(userAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        return inflate;
    }
}
