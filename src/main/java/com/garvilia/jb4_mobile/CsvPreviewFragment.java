package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class CsvPreviewFragment extends android.support.v4.app.Fragment {

    private View rootView;
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Re-points pagerAdapter.csvPreviewFragment to this instance whenever they differ. Code that
        // reaches the fragment through the adapter then gets the one whose webView is set below.
        if(this != DWMainActivity.instance.pagerAdapter.csvPreviewFragment)
        {
            Log.d(DWMainActivity.activityTag, "WTF mate? CPF is wrong");
            DWMainActivity.instance.pagerAdapter.csvPreviewFragment = this;
        }
        rootView = inflater.inflate(R.layout.fragment_csvpreview, container, false);

        webView = (WebView) rootView.findViewById(R.id.csvWebView);
        // LogsFragment loads the log as a file:// page, which API 30 and up refuse by default.
        webView.getSettings().setAllowFileAccess(true);

        return rootView;
    }
}
