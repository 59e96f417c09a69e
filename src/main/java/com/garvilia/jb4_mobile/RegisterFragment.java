/*
 * Registration page of the main activity's pager: it collects an email and a password, each
 * entered twice, plus a username, checks them locally and sends them to AccountApi on a worker
 * thread. The register button shows a progress indicator before calling register. Each path out of
 * register hides it again, either directly on a failed check or from the worker once the call
 * returns. On success the activity moves to page 18 and the email is saved under
 * AccountApi.keyEmail, where LoginFragment reads it to prefill its field. Leaving the page hides
 * the soft keyboard once the view exists.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

public class RegisterFragment extends Fragment {

    ImageButton registerButton;
    ImageButton cancelButton;

    EditText passwordField;
    EditText passwordConfirmField;
    EditText emailField;
    EditText emailConfirmField;
    EditText usernameField;

    /**
     * Set at the end of onCreateView. setUserVisibleHint checks it because getView returns null
     * before then.
     */
    boolean viewCreated = false;

    public RegisterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // If the system built a different instance, repointing the adapter keeps its reference on
        // the fragment whose views are shown.
        if (this != DWMainActivity.instance.pagerAdapter.registerFragment) {
            // Ensure that the adapter holds this instance.
            Log.d(DWMainActivity.activityTag, "WTF mate? Reg fragment is wrong");
            DWMainActivity.instance.pagerAdapter.registerFragment = this;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(com.garvilia.jb4_mobile.R.layout.fragment_register, container, false);

        registerButton = (ImageButton) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_register);
        cancelButton = (ImageButton) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_cancel);

        emailField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_email);
        emailConfirmField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_email2);
        usernameField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_username);
        passwordField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_password);
        passwordConfirmField = (EditText) rootView.findViewById(com.garvilia.jb4_mobile.R.id.register_password2);

        // All five fields get the same treatment: background tinted white, not focusable until
        // first touched. The touch listener returns false, so the field still handles that touch
        // itself and can take focus on it.
        emailField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        emailField.setFocusable(false);
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                emailField.setFocusableInTouchMode(true);
                return false;
            }
        });

        emailConfirmField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        emailConfirmField.setFocusable(false);
        emailConfirmField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                emailConfirmField.setFocusableInTouchMode(true);
                return false;
            }
        });

        usernameField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        usernameField.setFocusable(false);
        usernameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                usernameField.setFocusableInTouchMode(true);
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

        passwordConfirmField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        passwordConfirmField.setFocusable(false);
        passwordConfirmField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                passwordConfirmField.setFocusableInTouchMode(true);
                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator goes up before validation, so register must hide it on each
                // failing check as well as after the network call.
                DWMainActivity.instance.showProgress("Registering...");
                register();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to pager page 3; false turns off the scroll animation.
                DWMainActivity.instance.pager.setCurrentItem(3, false);
            }
        });

        viewCreated = true;
        return rootView;
    }

    /**
     * Runs on the UI thread and checks in a fixed order, reporting only the first failure:
     * passwords equal, then password length, then emails equal. The username is passed through
     * with no check.
     */
    void register() {
        final String pass1 = passwordField.getText().toString();
        final String pass2 = passwordConfirmField.getText().toString();
        final String email1 = emailField.getText().toString();
        final String email2 = emailConfirmField.getText().toString();
        final String username = usernameField.getText().toString();
        if (pass1.equals(pass2)) { // Passwords match.
            // See if it's a correct length.
            if (pass1.length() >= 7 && pass1.length() <= 32) { // Good length
                if (email1.equals(email2)) {
                    // Only the AccountApi call runs on the worker. The captured finals were read
                    // from the fields above on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AccountApi.getInstance().register(email1, username, pass1)) {

                                // The page switch and the preference write are posted back to the
                                // UI thread, and commit writes the email synchronously there.
                                DWMainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DWMainActivity.instance.showPage18();
                                        // Also save the email
                                        DWMainActivity.instance.getPrefs().edit().putString(AccountApi.keyEmail, email1).commit();
                                    }
                                });
                            }
                            // Runs from the worker thread after the registration call returns,
                            // whether it returned true or false.
                            DWMainActivity.instance.hideProgress();
                        }
                    }).start();

                } else { // Doesn't match @ some point.
                    DWMainActivity.instance.showError("Emails don't match.");
                    DWMainActivity.instance.hideProgress();
                }

            } else { // Bad length
                DWMainActivity.instance.showError("Passwords is an invalid length.");
                DWMainActivity.instance.hideProgress();
            }
        } else {
            DWMainActivity.instance.showError("Passwords not the same.");
            DWMainActivity.instance.hideProgress();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fires when the pager moves away from this page. viewCreated guards getView, whose window
        // token the input method manager needs in order to hide the keyboard.
        if (!isVisibleToUser) {
            if (viewCreated) {
                // Hide the keyboard when the page is left.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
            }
        }

    }

}
