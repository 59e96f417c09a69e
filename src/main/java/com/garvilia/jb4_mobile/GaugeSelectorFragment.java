/*
 * Lists the parameter choices from the gauge_choice string array. On a tap, it assigns the chosen
 * one to the gauge numbered gaugeIndex on the display fragment and returns to the display page.
 * The caller sets gaugeIndex, counted from 1, and setUserVisibleHint uses it for the heading once
 * the view exists.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaugeSelectorFragment extends android.support.v4.app.Fragment {

    TextView numberText;
    ListView listView;
    String[] gaugeChoices;
    private View view;
    private SimpleAdapter adapter;
    private DWMainActivity mainActivity;
    public boolean created = false;

    /**
     * Owned by the fragment rather than the view and read directly by the adapter, so items added
     * after setAdapter still show.
     */
    List<Map<String, String>> params = new ArrayList<>();

    public int gaugeIndex = -1;
    boolean pendingSelection = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_gauge_selector, container, false);

        // If the adapter holds another instance, it is pointed at this one, so calls through
        // pagerAdapter.gaugeSelectorFragment reach the fragment with this view.
        if (this != DWMainActivity.instance.pagerAdapter.gaugeSelectorFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? GSF is wrong");
            DWMainActivity.instance.pagerAdapter.gaugeSelectorFragment = this;
        }

        numberText = (TextView) view.findViewById(R.id.gauge_number);

        gaugeChoices = getResources().getStringArray(R.array.gauge_choice);
        listView = (ListView) view.findViewById(R.id.gaugeselector_listview);
        adapter = new SimpleAdapter(DWMainActivity.instance, params, R.layout.list_item_white, new String[]{"params"}, new int[]{android.R
                .id.text1});
        listView.setAdapter(adapter);
        // A view made again lists the choices once, not twice.
        params.clear();
        for (String choice : gaugeChoices) {
            params.add(createParamMap("params", choice));

        }

        // List positions match gaugeChoices because the list was filled from that array in order.
        // gaugeIndex counts from 1: with gaugeIndex 2 the choice goes to gauges.get(1). It must be
        // set before a tap, since its default -1 would look up index -2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Assign the chosen parameter to the gauge being edited
                DWMainActivity.instance.pagerAdapter.displayFragment.gauges.get(gaugeIndex-1).setType(gaugeChoices[position]);
                DWMainActivity.instance.showDisplayPage();
            }
        });

        mainActivity = DWMainActivity.instance;

        created = true;
        return view;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // visible
            if (created) {

                    // Shows the gauge number as set, for example "Select parameter for gauge #2".
                    numberText.setText("Select parameter for gauge #" + (gaugeIndex));

            }
        } else {
            // not visible
            if (created) {
            }
        }
    }

    /**
     * Needs the view to exist, as listView is null before onCreateView. A null choice scrolls to
     * position 0, and a choice missing from the array gives -1.
     */
    public void selectChoice(String choice) {
        pendingSelection = true;
        listView.setSelection(indexOfChoice(choice));
    }

    /**
     * Reads gauge_choice fresh from resources and returns the choice's position: 0 for null, -1
     * when it is absent.
     */
    public int indexOfChoice(String choice) {

        int ret = 0;

        if (choice != null) {
            String[] choices = DWMainActivity.instance.getResources().getStringArray(R.array.gauge_choice);
            List<String> list =
                    Arrays.asList(choices);
            ret = list.indexOf(choice);
        }

        return ret;

    }

    private HashMap<String, String> createParamMap(String key, String name) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(key, name);

        return hashMap;
    }

}
