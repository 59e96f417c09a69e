/*
 * Inflates the tools page and keeps the flash-timeout field public so other code can read it. The
 * firmware button goes to pager page 13, and the bootloader button calls the engine's
 * promptBootloader. Each setter posts its change with runOnUiThread, so the views are only touched
 * on the UI thread, whichever thread calls it.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The firmware flash panel: the per-write timeout the flash uses and its progress. DataLogger
 * calls the setters from the task thread, so they post to the UI thread.
 */
public class ToolsFragment extends android.support.v4.app.Fragment {

    public EditText timeoutField;
    private TextView statusText;
    private ProgressBar blockProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        timeoutField = view.findViewById(R.id.flash_timeout);
        statusText = view.findViewById(R.id.flash_status);
        blockProgress = view.findViewById(R.id.flash_progress);
        view.findViewById(R.id.tools_firmware).setOnClickListener(
                v -> DWMainActivity.instance.pager.setCurrentItem(13, false));
        view.findViewById(R.id.tools_bootloader).setOnClickListener(
                v -> DWMainActivity.instance.engine.promptBootloader());
        return view;
    }

    public void setStatus(final String status) {
        // The views are assigned in onCreateView, so the setters need it to have run before the
        // posted change executes.
        DWMainActivity.instance.runOnUiThread(() -> statusText.setText(status));
    }

    public void setBlockCount(final int count) {
        // Sets the bar's maximum, while setBlockIndex sets its position; a flash of 40 blocks at
        // block 10 shows a quarter full.
        DWMainActivity.instance.runOnUiThread(() -> blockProgress.setMax(count));
    }

    public void setBlockIndex(final int index) {
        DWMainActivity.instance.runOnUiThread(() -> blockProgress.setProgress(index));
    }
}
