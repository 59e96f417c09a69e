/*
 * Login page of the main activity's view pager: it inflates the form, wires its buttons and
 * fields, and hands credentials to AccountApi on a worker thread. Views are bound in onCreateView,
 * and viewCreated then lets setUserVisibleHint fill the email field from preferences each time the
 * page is shown. A successful login moves the activity to page 18 and replots the log graph on the
 * UI thread. The progress indicator is shown before the worker starts and hidden when the worker's
 * call returns, true or false.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class LoginFragment extends Fragment {

    ImageButton loginButton;
    ImageButton cancelButton;
    Button forgotButton;
    EditText emailField;
    EditText passwordField;

    /**
     * Set at the end of onCreateView. Until then the view fields are null, so setUserVisibleHint,
     * which the pager can call before the view exists, must not touch them.
     */
    boolean viewCreated = false;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // The adapter keeps its own reference to this page. When the system builds a new instance,
        // repointing the adapter makes later calls through it reach the fragment that owns these
        // views.
        if (this != DWMainActivity.instance.pagerAdapter.loginFragment) {
            // Ensure that the adapter holds this instance.
            Log.d(DWMainActivity.activityTag, "WTF mate? FUF is wrong");
            DWMainActivity.instance.pagerAdapter.loginFragment = this;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(com.garvilia.jb4_mobile.R.layout.fragment_login, container, false);

        loginButton = (ImageButton) rootView.findViewById(com.garvilia.jb4_mobile.R.id.login_login);
        cancelButton = (ImageButton) rootView.findViewById(com.garvilia.jb4_mobile.R.id.login_cancel);

        emailField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.login_email);
        passwordField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.login_password);

        forgotButton = (Button) rootView.findViewById(com.garvilia.jb4_mobile.R.id.login_forgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String email = emailField.getText().toString();
                        if (email.length() > 4) {
                            AccountApi.getInstance().forgotPassword(email);
                        } else {
                            DWMainActivity.instance.showError("Please input your email address.");
                        }
                    }
                }).start();
            }
        });

        // Tints the field's background drawable white, and starts the field unfocusable so it does
        // not take focus when the page appears.
        emailField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        emailField.setFocusable(false);
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first touch makes the field focusable. Returning false lets the field's own
                // touch handling go on, so the same tap can focus it.
                emailField.setFocusableInTouchMode(true);
                return false;
            }
        });

        passwordField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        passwordField.setFocusable(false);
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                passwordField.setFocusableInTouchMode(true);
                return false;
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DWMainActivity.instance.showPage18();
            }
        });

        viewCreated = true;
        return rootView;
    }
    private void login() {

        DWMainActivity.instance.showProgress("Logging in...");

        // Both fields are read here on the UI thread and captured as finals before the worker
        // starts.
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The AccountApi call runs off the UI thread. Only on success are the page switch
                // and graph replot posted back to the UI thread.
                if (AccountApi.getInstance().login(email, password)) {
                    // Worked, charge on.
                    DWMainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DWMainActivity.instance.showPage18();
                            DWMainActivity.instance.pagerAdapter.dataLogGraphFragment.plotLogGraph();
                        }
                    });
                }
                // Reached whether login returned true or false, so the indicator shown at the
                // start of login is cleared in both cases.
                DWMainActivity.instance.hideProgress();
            }
        }).start();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (viewCreated) {
                // Let's see if we stored the most recent email..
                final String email = DWMainActivity.instance.getPrefs().getString(AccountApi.keyEmail, null);
                if (email != null) {
                    emailField.setText(email);
                }
            }
        }

    }
}
