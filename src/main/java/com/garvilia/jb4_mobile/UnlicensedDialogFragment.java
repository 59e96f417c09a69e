/*
 * Builds the blocking dialog shown for an unlicensed install, styled through AlertDialogBuilder.
 * Buy opens the store page for this package and finishes the activity, Exit only finishes it, and
 * Re-Check calls startLicenseCheck. Cancelling and tapping outside are turned off, so the dialog
 * leaves only through these buttons or the key listener.
 */
package com.garvilia.jb4_mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class UnlicensedDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog alert = new AlertDialogBuilder(DWMainActivity.instance).create();
        alert.setTitle("UNLICENSED APPLICATION");
        alert.setMessage("This application is not licensed, please buy it from the play store.");

        alert.setButton(android.app.Dialog.BUTTON_POSITIVE, "Buy", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + DWMainActivity.instance
                        .getPackageName()));
                UnlicensedDialogFragment.this.startActivity(marketIntent);
                DWMainActivity.instance.finish();
            }
        });

        alert.setButton(android.app.Dialog.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DWMainActivity.instance.finish(); // Exit Application
            }
        });

        alert.setButton(android.app.Dialog.BUTTON_NEUTRAL, "Re-Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DWMainActivity.instance.startLicenseCheck();
            }
        });

        alert.setCancelable(false);
        // Any key event, Back included, finishes the activity; returning true marks the key as
        // handled, so the dialog's own key handling does not run.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.i("License", "Key Listener");
                DWMainActivity.instance.finish(); // Exit Application
                return true;
            }
        });

        alert.setCanceledOnTouchOutside(false);

        return alert;
    }
}
