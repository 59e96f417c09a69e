/*
 * Shows a single-choice list for the scanner page, with each row's title taken from the
 * "csv_title" entry of a map in items. The items list is created with the fragment and bound to a
 * new SimpleAdapter on each view creation, so rows added to it survive view recreation.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScannerFragment extends android.support.v4.app.Fragment {
    /**
     * Each map supplies its "csv_title" value to the R.id.csv_title view of one row; entries
     * without that key show an empty title.
     */
    List<Map<String, String>> items;
    private SimpleAdapter adapter;
    boolean viewCreated = false;
    private ListView listView;

    public ScannerFragment() {
        items = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Registers this instance with the pager adapter when a different one built the view, as
        // the display page does.
        if (this != DWMainActivity.instance.pagerAdapter.scannerFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? dSF is wrong");
            DWMainActivity.instance.pagerAdapter.scannerFragment = this;
        }

        View v = inflater.inflate(R.layout.fragment_scanner, container, false);

        listView = v.findViewById(R.id.scanner_list);

        // The adapter is bound to the items list itself, so rows added later show after the
        // adapter is notified of the change.
        adapter = new SimpleAdapter(DWMainActivity.instance,
                items,
                R.layout.listview_item_no_side,
                new String[]{"csv_title"},
                new int[]{R.id.csv_title});


        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemClickListener);
        // Set only after the list and adapter exist; the visibility handler checks it before
        // touching the view.
        viewCreated = true;
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (viewCreated) {

            }
        } else {
            if (viewCreated) {

            }
        }
    }


}
