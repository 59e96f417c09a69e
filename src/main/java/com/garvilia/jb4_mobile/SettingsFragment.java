/*
 * Shows every name in SERIES as a checkable list and ticks the ones isEnabled reports. Each tap is
 * written at once to the shared preferences under "graph_" plus the name. RPM, Boost and Target
 * count as on until a preference exists for them. The done button rebuilds the data-log graph,
 * which then reads these preferences, and turns the pager to page 11.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The graph's series picker: the series with check marks. Each choice is kept as the preference
 * "graph_" + name, which isEnabled reads.
 */
public class SettingsFragment extends android.support.v4.app.Fragment {

    static final String[] SERIES = {"WOT Only", "RPM", "Boost", "Target", "Ign Adv", "Ign 1",
            "Ign 2", "Ign 3", "Ign 4", "Ign 5", "Ign 6", "Ign Combined", "AFR", "AFR2", "Trims",
            "Trims 2", "Pedal", "IAT", "WGDC", "Fuel En", "Throttle", "Duty Cycle", "ECU PSI",
            "Gear", "DME BT", "Meth", "FF", "Load", "FP_L", "FP_H", "Avg Ign", "Clock",
            "Oil Temp", "Water Temp", "Trans Temp", "E85", "Boost 2", "MPH"};
    /**
     * isEnabled uses this as its default, so a series with no stored preference is on only if it
     * is listed here.
     */
    static final List<String> ON_BY_DEFAULT = Arrays.asList("RPM", "Boost", "Target");

    public boolean isEnabled(String name) {
        return DWMainActivity.instance.getPrefs().getBoolean("graph_" + name, ON_BY_DEFAULT.contains(name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph_picker, container, false);
        final CheckableListAdapter adapter = new CheckableListAdapter(DWMainActivity.instance,
                R.layout.listview_item, new ArrayList<>(Arrays.asList(SERIES)));
        adapter.setCheckMode(true);
        for (int i = 0; i < SERIES.length; i++) {
            // Row i is SERIES[i] because the adapter was given a copy of SERIES in the same order;
            // the click handler relies on the same match.
            if (isEnabled(SERIES[i])) adapter.setItemChecked(i, true);
        }
        adapter.clearSelection();
        ListView list = view.findViewById(R.id.graph_picker_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            adapter.toggleItem(position);
            DWMainActivity.instance.getPrefs().edit()
                    .putBoolean("graph_" + SERIES[position], adapter.getCheckedItems().get(position)).apply();
        });
        view.findViewById(R.id.graph_picker_done).setOnClickListener(v -> {
            DWMainActivity.instance.pagerAdapter.dataLogGraphFragment.buildGraph(0);
            DWMainActivity.instance.pager.setCurrentItem(11, false);
        });
        return view;
    }
}
