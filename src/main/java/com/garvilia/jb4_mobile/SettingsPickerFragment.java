/*
 * Lists the names of the files in userSettingsDir that end in .jbus, sorted by name. A tap hands
 * the full path to the User Adjust page's loadSettingsFile and turns the pager to page 4; cancel
 * turns to page 4 without loading. The folder is read again whenever the page becomes visible, so
 * files saved meanwhile show up.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved User Adjust configurations (userSettingsDir/*.jbus). One chosen is loaded into the
 * User Adjust page, which is shown again.
 */
public class SettingsPickerFragment extends android.support.v4.app.Fragment {

    /**
     * The adapter is built directly on this list. refresh changes it in place and then notifies
     * the adapter, so this same object must stay in use.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_picker, container, false);
        adapter = new ArrayAdapter<>(DWMainActivity.instance, R.layout.list_item_white, names);
        ListView list = view.findViewById(R.id.settings_picker_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            DWMainActivity.instance.pagerAdapter.userAdjustFragment.loadSettingsFile(
                    DWMainActivity.userSettingsDir + "/" + names.get(position));
            // User Adjust's refresh would read the JB4 over the loaded fields.
            DWMainActivity.instance.pagerAdapter.userAdjustFragment.autoRefresh = false;
            DWMainActivity.instance.pager.setCurrentItem(4, false);
        });
        view.findViewById(R.id.settings_picker_cancel).setOnClickListener(
                v -> DWMainActivity.instance.pager.setCurrentItem(4, false));
        refresh();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // adapter is null until onCreateView has run, and refresh needs it.
        if (isVisibleToUser && adapter != null) refresh();
    }

    void refresh() {
        names.clear();
        File[] files = new File(DWMainActivity.userSettingsDir).listFiles((dir, name) -> name.endsWith(".jbus"));
        // listFiles returns null when the folder is missing or can't be read; the list then stays
        // empty.
        if (files != null) {
            for (File f : files) names.add(f.getName());
        }
        java.util.Collections.sort(names);
        adapter.notifyDataSetChanged();
    }
}
