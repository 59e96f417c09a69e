/*
 * Lists the .hex firmware files in the app's firmware directory, newest first, and lets the user
 * flash or delete one through a dialog. The directory is scanned into firmwareList, which is the
 * list object the adapter holds. The scan runs when the view is made and whenever
 * refreshFirmwareList runs. refreshFirmwareList is called after a successful delete, and each time
 * the page becomes visible once initialized is set. Flashing hands only the file name to
 * DWMainActivity.flashFirmware.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwarePickerFragment extends android.support.v4.app.Fragment {
    private View fragmentView;
    /**
     * Set true only at the end of onCreateView, and setUserVisibleHint refreshes only after that,
     * so a visibility hint that arrives before the view exists starts no scan.
     */
    public boolean initialized = false;
    /**
     * The adapter keeps this exact list, so it is cleared and refilled in place rather than
     * replaced; notifyDataSetChanged then shows the new rows.
     */
    List<Map<String, String>> firmwareList = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;
    private DWMainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.fragment_firmware_picker, container, false);
        // If the pager adapter holds another instance, it is pointed at this one, so refreshes
        // issued through it reach the list that is on screen.
        if (this != DWMainActivity.instance.pagerAdapter.firmwarePickerFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? FPF is wrong");
            DWMainActivity.instance.pagerAdapter.firmwarePickerFragment = this;
        }
        ListView lv = (ListView) fragmentView.findViewById(R.id.firmware_listview);
        // Each map's "firmware" value is shown in text1 of the list_item_white row.
        this.adapter = new SimpleAdapter(DWMainActivity.instance, firmwareList, R.layout.list_item_white, new String[]{"firmware"}, new int[]{android.R.id.text1});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
                new AlertDialogBuilder(DWMainActivity.instance).setTitle("Alert").setMessage("What would you like to do with this firmware file?")
                        .setPositiveButton("Flash", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The clicked row view is cast straight to TextView, so the root
                                // of list_item_white must be that TextView; its text is the bare
                                // file name.
                                TextView tv = (TextView) itemView;
                                String fileUri = DWMainActivity.firmwareDir + "/" + tv.getText();
                                // Only the file name is passed, not the full path built on the
                                // line above.
                                DWMainActivity.instance.flashFirmware(tv.getText().toString());
                                Log.v(getClass().getSimpleName(), "logUri=" + fileUri);

                            }
                        })
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView tv = (TextView) itemView;
                                String fileUri = DWMainActivity.firmwareDir + "/" + tv.getText();
                                File fileToDelete = new File(fileUri);
                                // The list is rebuilt only when delete returns true; after a
                                // failed delete the row stays as it was.
                                if (fileToDelete.delete()) {
                                    Log.d("Delete", "Deleted firmware file successfully.");
                                    refreshFirmwareList();
                                }
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        activity = DWMainActivity.instance;
        // A view made again lists each file once.
        firmwareList.clear();
        File fLogFile = new File(DWMainActivity.firmwareDir);
        File[] logList = fLogFile.listFiles();
        // listFiles returns null when the directory is missing or can't be read, and the list then
        // stays empty.
        if (logList != null) {
            // Sorts by lastModified in descending order: a file changed at time 200 comes before
            // one changed at 100. Equal times return 0, and Arrays.sort on objects is stable, so
            // those files keep their listing order.
            Arrays.sort(logList, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }

                }
            });
        }
        if (logList != null) {
            for (int i = 0; i < logList.length; i++) {
                // The extension is the text after the last dot in the whole path. "/fw/jb4.v2.hex"
                // gives "hex" and is listed, while "x.Hex" is not. A name with no dot leaves text
                // that still contains a slash, so it never matches.
                String[] extArray = logList[i].getAbsolutePath().split("\\.");
                String ext = extArray[extArray.length - 1];
                if (ext.equals("hex") || ext.equals("HEX")) {
                    firmwareList.add(createEntry("firmware", logList[i].getName()));
                }
            }
        }
        initialized = true;
        return fragmentView;
    }

    /**
     * Rescans on the calling thread, then posts notifyDataSetChanged to the UI thread. adapter is
     * null until onCreateView has run, and in that case only the list is refilled.
     */
    public void refreshFirmwareList() {
        firmwareList.clear();
        File fLogFile = new File(DWMainActivity.firmwareDir);
        File[] logList = fLogFile.listFiles();
        if (logList != null) {
            Arrays.sort(logList, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }

                }
            });
        }
        if (logList != null) {
            for (int i = 0; i < logList.length; i++) {
                String[] extArray = logList[i].getAbsolutePath().split("\\.");
                String ext = extArray[extArray.length - 1];
                if (ext.equals("hex") || ext.equals("HEX")) {
                    firmwareList.add(createEntry("firmware", logList[i].getName()));
                }
            }
        }
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** Files added since the page was made show when it is shown. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && initialized) refreshFirmwareList();
    }

    /**
     * Wraps one name in a single-key map; the key must match "firmware" in the adapter's from
     * array.
     */
    private HashMap<String, String> createEntry(String key, String name) {
        HashMap<String, String> entry = new HashMap<String, String>();
        entry.put(key, name);
        return entry;
    }
}
