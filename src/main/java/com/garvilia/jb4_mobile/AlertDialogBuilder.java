/*
 * Dialog builder that defaults to the AlertDialogCustom style and, once the dialog is shown,
 * enlarges its message text to 20 sp.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.widget.TextView;

public class AlertDialogBuilder extends android.support.v7.app.AlertDialog.Builder {

    private Context context;

    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public AlertDialogBuilder(Context context) {
        super(context, R.style.AlertDialogCustom);
        this.context = context;
    }

    @Override
    public android.support.v7.app.AlertDialog show() {
        android.support.v7.app.AlertDialog alert = super.show();

        // The message view can only be looked up after show() has built the dialog, and the null
        // check skips resizing when it isn't found.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(20);
        }

        return alert;
    }

}
