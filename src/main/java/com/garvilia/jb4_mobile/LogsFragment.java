/*
 * Lists the .csv logs of dataDir newest first and opens a tapped one on the graph page or, as a
 * file URL, in the CSV preview page. logFiles is the one listing behind both the list and the
 * last-log queries, so they agree on order and on which log is newest.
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The data logs in dataDir, newest first. A log chosen here opens in the graph and in the CSV
 * preview.
 */
public class LogsFragment extends android.support.v4.app.Fragment {

    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logs, container, false);
        // The adapter is bound to names itself, so refresh updates the rows by refilling names and
        // notifying.
        adapter = new ArrayAdapter<>(DWMainActivity.instance, R.layout.list_item_white, names);
        ListView list = view.findViewById(R.id.logs_list);
        list.setAdapter(adapter);
        // position indexes names, which holds the rows in the order shown.
        list.setOnItemClickListener((parent, row, position, id) -> openLog(names.get(position)));
        refresh();
        return view;
    }

    void openLog(final String name) {
        final String path = DWMainActivity.dataDir + "/" + name;
        new AlertDialogBuilder(DWMainActivity.instance)
                .setTitle(name)
                .setMessage("Open this log as a graph or as a table?")
                .setPositiveButton("Graph", (dialog, which) -> {
                    DWMainActivity.instance.pagerAdapter.dataLogGraphFragment.loadCsv(path, true);
                    DWMainActivity.instance.pager.setCurrentItem(11, false);
                })
                .setNegativeButton("Table", (dialog, which) -> {
                    DWMainActivity.instance.pagerAdapter.csvPreviewFragment.webView.loadUrl("file://" + path);
                    DWMainActivity.instance.pager.setCurrentItem(14, false);
                })
                .show();
    }

    private File[] logFiles() {
        // listFiles gives null when dataDir is absent or unreadable; an empty array is returned
        // then, so callers need no null check.
        File[] files = new File(DWMainActivity.dataDir).listFiles((dir, name) -> name.endsWith(".csv"));
        if (files == null) return new File[0];
        // Comparing b before a sorts descending, so the log modified last comes first;
        // getLastLogDate and getLastLogName read index 0.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    /** When the newest log was written, or null when there is none. */
    public Date getLastLogDate() {
        File[] files = logFiles();
        return files.length == 0 ? null : new Date(files[0].lastModified());
    }

    public String getLastLogName() {
        File[] files = logFiles();
        return files.length == 0 ? null : files[0].getName();
    }

    /** A log was written: lists the logs again. */
    public void logsFragmentDone() {
        // Posted to the UI thread because it changes the adapter, so a writer on any thread may
        // call it.
        DWMainActivity.instance.runOnUiThread(this::refresh);
    }

    private void refresh() {
        // Before onCreateView there is no adapter and nothing to show; onCreateView lists the logs
        // itself.
        if (adapter == null) return;
        names.clear();
        for (File f : logFiles()) names.add(f.getName());
        adapter.notifyDataSetChanged();
    }
}
