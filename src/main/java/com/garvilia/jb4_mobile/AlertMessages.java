/*
 * Holds the user-facing error texts and shows them as dialogs. Each show method pairs a message
 * with a title and hands both to showAlert. showAlert posts the dialog to the UI thread, so the
 * show methods can be called from background threads.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;

import java.util.Locale;

public class AlertMessages {

    public static String kitNotOwnedMessage(String kitName) {
        return String.format(Locale.US, "Kit not owned (%s).  Please screenshot this error and " +
                "contact support@vendor.example.", kitName);
    }

    /**
     * Wraps the revision's numeric value: a revision whose getValue() is 3 gives "Alert (3)".
     */
    public static String alertMessage(RevisionType revIndex) {
        return String.format(Locale.US, "Alert (%d)", revIndex.getValue());
    }

    public static String connectionCycleMessage() {
        return String.format(Locale.US, "JB4 Mobile is unable to complete the connection cycle to your " +
                "JB4.  Try connecting again, check the install to ensure the JB4 Mobile adapter is " +
                "properly installed and that the vehicle is running, restart your phone, or if all " +
                "else fails contact us for technical support at support@vendor.example.");
    }

    public static String cableFaultMessage() {
        return String.format(Locale.US, "Data cable or JB4 serial chip is faulty.  " +
                "Screenshot this error and send it to support@vendor.example.");
    }

    public static String serialErrorTitle() {
        return String.format(Locale.US, "Serial Comms Error");
    }

    public static void showConnectionError() {
        String message = connectionCycleMessage();
        String title = "Connection Error";
        showAlert(message, title);
    }

    public static void showSerialError() {
        String message = cableFaultMessage();
        String title = serialErrorTitle();
        showAlert(message, title);
    }

    public static void showAlert(String message, String title) {
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an OK button is offered; its empty listener leaves the dialog's standard
                // dismiss-on-click as the only effect.
                new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

}
