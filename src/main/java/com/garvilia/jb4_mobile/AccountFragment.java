/*
 * Runs the account page. It inflates the layout, wires the register, log-in, unlink, cancel and
 * log-out buttons, and uses updateViews to switch between a signed-in and a signed-out layout
 * depending on whether a username is stored in the activity's preferences. Calls that may block,
 * unregistering the kit and checking the session, run on new threads and post their view changes
 * back with runOnUiThread. The created flag guards setUserVisibleHint, which can be called before
 * onCreateView has looked up the views.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class AccountFragment extends android.support.v4.app.Fragment {

    /**
     * These are looked up in onCreateView and stay null until then, so updateViews must not run
     * before the view exists.
     */
    ImageButton loginButton, logoutButton, registerButton, cancelButton, unlinkButton;
    TextView userHeader, userText, noteText;
    /**
     * Set true only at the end of onCreateView; setUserVisibleHint checks it so it never touches
     * the view fields while they are still null.
     */
    boolean created = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the pager adapter holds another instance, it is pointed at this one, so calls made
        // through pagerAdapter.accountFragment reach the fragment whose views are being built
        // here.
        if (this != DWMainActivity.instance.pagerAdapter.accountFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? FUF is wrong");
            DWMainActivity.instance.pagerAdapter.accountFragment = this;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        loginButton = (ImageButton) view.findViewById(R.id.account_login);
        logoutButton = (ImageButton) view.findViewById(R.id.account_logout);
        registerButton = (ImageButton) view.findViewById(R.id.account_register);
        cancelButton = (ImageButton) view.findViewById(R.id.account_cancel);
        unlinkButton = (ImageButton) view.findViewById(R.id.account_unlink);
        userHeader = (TextView) view.findViewById(R.id.account_user_header);
        userText = (TextView) view.findViewById(R.id.account_user_text);
        noteText = (TextView) view.findViewById(R.id.account_note);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DWMainActivity.instance.showPage19();

            }

        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DWMainActivity.instance.showPage20();

            }

        });

        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogBuilder(DWMainActivity.instance)
                        .setTitle("Alert!")
                        .setMessage("Would you like to unlink this connect kit from your account?")
                        .setPositiveButton("Yes, unlink", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no stored device address there is nothing to unlink, so the
                                // dialog just closes and no thread is started.
                                if (DWMainActivity.instance.engine.deviceAddress == null || DWMainActivity.instance.engine.deviceAddress
                                        .equals(""))
                                    return;
                                // Run on background thread
                                Thread th = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountApi accountApi = AccountApi.getInstance();
                                        // unregisterKit gets the current device address and
                                        // revision; on a false result nothing changes and no
                                        // message is shown.
                                        if (accountApi.unregisterKit(DWMainActivity.instance.engine.deviceAddress, DWMainActivity.instance
                                                .getRevision())) {
                                            // The device is disconnected and the unlink button
                                            // hidden only after a successful unregister; the hide
                                            // is posted to the UI thread because views may only be
                                            // changed there.
                                            DWMainActivity.instance.engine.disconnect();
                                            DWMainActivity.instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    unlinkButton.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                        }
                                    }
                                });
                                th.start();
                            }
                        })
                        .setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the pager straight to page index 3 with smooth scrolling off.
                DWMainActivity.instance.pager.setCurrentItem(3, false);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are cleared before updateViews re-reads the stored username; stored
                // registration attempts are then dropped, and the device connection is closed only
                // in Bluetooth mode.
                AccountApi.getInstance().clearCredentials();
                updateViews();
                RegistrationAttempts.getInstance().clearRegistrations();
                if (DWMainActivity.instance.engine.bluetoothMode) {
                    DWMainActivity.instance.engine.disconnect();
                }
            }
        });

        created = true;
        return view;

    }

    /**
     * Picks one of two layouts from the username stored under AccountApi.keyUsername, and must run
     * on the UI thread after onCreateView. For example, a stored name with bluetoothMode false
     * shows the header, the name and log-out, and hides log-in, register, the note and unlink.
     * Unlink appears only when a name is stored and bluetoothMode is true. With no name, the text
     * is emptied and log-in, register and the note show instead.
     */
    public void updateViews() {

        String userName = DWMainActivity.instance.getPrefs().
                getString(AccountApi.keyUsername, null);

        if (userName != null) {
            userText.setText(userName);
            userText.setVisibility(View.VISIBLE);
            userHeader.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            noteText.setVisibility(View.INVISIBLE);
            if (DWMainActivity.instance.engine.bluetoothMode) {
                unlinkButton.setVisibility(View.VISIBLE);
            } else {
                unlinkButton.setVisibility(View.INVISIBLE);
            }

        } else {
            userText.setText("");
            userText.setVisibility(View.INVISIBLE);
            userHeader.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            unlinkButton.setVisibility(View.INVISIBLE);
            noteText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // visible
            if (created) {
                // Each time the page becomes visible after its view exists, the stored state is
                // shown at once by the updateViews call after start(), and again when this thread
                // finishes. The thread logs out only when checkConnection is true, the user is
                // logged in and isAuthorized returns false.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (AccountApi.getInstance().checkConnection()) {
                            if (AccountApi.getInstance().isLoggedIn()) {
                                if (!AccountApi.getInstance().isAuthorized()) {
                                    AccountApi.getInstance().logout();
                                }
                            }
                        }
                        // Inside this lambda, this is the anonymous Runnable, not the fragment,
                        // which is why the call goes through refreshViews to reach updateViews.
                        DWMainActivity.instance.runOnUiThread(() -> this.refreshViews());
                    }

                    private void refreshViews() {
                        updateViews();
                    }
                }).start();

                updateViews();
            }
        } else {
            // not visible
            if (created) {
            }
        }
    }

}
