/*
 * Edits one byte as eight switches, bit0 to bit7, kept in step with a decimal field: typing a
 * value sets the switches, and toggling any switch rewrites the field from all eight. When the
 * page becomes visible while the engine is connected, the labels are chosen by the connected
 * firmware and the switches are loaded from the main activity's user_future_use_d field. Save
 * writes the byte back to that field and then moves the pager to page 4 with User Adjust's
 * autoRefresh cleared; Cancel does the same move without writing. setupFocusHandling lets edit
 * fields take focus only after a touch, and drops the keyboard when other views are touched or
 * Enter is pressed.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

public class FudFragment extends android.support.v4.app.Fragment {
    private View fragmentView;

    /**
     * Hold bits 0 to 7 of the value, least significant first: bit0Switch is worth 1 and bit7Switch
     * is worth 128.
     */
    private Switch bit0Switch;
    private Switch bit1Switch;
    private Switch bit2Switch;
    private Switch bit3Switch;
    private Switch bit4Switch;
    private Switch bit5Switch;
    private Switch bit6Switch;
    private Switch bit7Switch;

    /**
     * Text beside each switch; it is set per firmware in setUserVisibleHint.
     */
    private TextView bit0Label;
    private TextView bit1Label;
    private TextView bit2Label;
    private TextView bit3Label;
    private TextView bit4Label;
    private TextView bit5Label;
    private TextView bit6Label;
    private TextView bit7Label;

    /**
     * Shows the byte in decimal, 0 to 255.
     */
    private EditText valueField;

    private ImageButton saveButton;
    private ImageButton cancelButton;

    /**
     * False until onCreateView finishes. setUserVisibleHint and the outer touch handler check it,
     * because a pager can send a visibility hint before the view and these fields exist.
     */
    boolean viewCreated = false;
    /**
     * The edit field touched last; a touch on any other view makes it unfocusable again and clears
     * this reference.
     */
    private EditText focusedEditText = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // If the pager adapter holds another instance, it is repointed here so the activity's
        // calls reach the fragment on screen.
        if (this != DWMainActivity.instance.pagerAdapter.fudFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? FUF is wrong");
            DWMainActivity.instance.pagerAdapter.fudFragment = this;
        }
        fragmentView = inflater.inflate(R.layout.fragment_fud, container, false);

        bit0Switch = (Switch) fragmentView.findViewById(R.id.fSwitchA);
        bit1Switch = (Switch) fragmentView.findViewById(R.id.fSwitchB);
        bit2Switch = (Switch) fragmentView.findViewById(R.id.fSwitchC);
        bit3Switch = (Switch) fragmentView.findViewById(R.id.fSwitchD);
        bit4Switch = (Switch) fragmentView.findViewById(R.id.fSwitchE);
        bit5Switch = (Switch) fragmentView.findViewById(R.id.fSwitchF);
        bit6Switch = (Switch) fragmentView.findViewById(R.id.fSwitchG);
        bit7Switch = (Switch) fragmentView.findViewById(R.id.fSwitchH);

        bit0Label = (TextView) fragmentView.findViewById(R.id.fLabelA);
        bit1Label = (TextView) fragmentView.findViewById(R.id.fLabelB);
        bit2Label = (TextView) fragmentView.findViewById(R.id.fLabelC);
        bit3Label = (TextView) fragmentView.findViewById(R.id.fLabelD);
        bit4Label = (TextView) fragmentView.findViewById(R.id.fLabelE);
        bit5Label = (TextView) fragmentView.findViewById(R.id.fLabelF);
        bit6Label = (TextView) fragmentView.findViewById(R.id.fLabelG);
        bit7Label = (TextView) fragmentView.findViewById(R.id.fLabelH);

        valueField = (EditText) fragmentView.findViewById(R.id.fEditField);

        // All eight switches share one listener, which rebuilds the whole byte rather than
        // flipping a single bit.
        bit0Switch.setOnCheckedChangeListener(bitChangeListener);
        bit1Switch.setOnCheckedChangeListener(bitChangeListener);
        bit2Switch.setOnCheckedChangeListener(bitChangeListener);
        bit3Switch.setOnCheckedChangeListener(bitChangeListener);
        bit4Switch.setOnCheckedChangeListener(bitChangeListener);
        bit5Switch.setOnCheckedChangeListener(bitChangeListener);
        bit6Switch.setOnCheckedChangeListener(bitChangeListener);
        bit7Switch.setOnCheckedChangeListener(bitChangeListener);

        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText ef = valueField;
                try {
                    String text = ef.getText().toString();
                    if (text != null) {
                        if (!text.equals("")) {
                            double dValue = Double.parseDouble(text);
                            // The cast drops any fraction, so "9.7" is treated as 9.
                            short value = (short) dValue;
                            String oldText = valueField.getText().toString();
                            // An out-of-range entry loses its last character: typing 6 after "25"
                            // gives "256", which is cut back to "25". That setText re-enters this
                            // method with the shorter text.
                            if (value < 0 || value > 255) {
                                valueField.setText(oldText.substring(0, oldText.length() - 1));
                            } else {
                                bit0Switch.setChecked(((value & 1) > 0) ? true : false);
                                bit1Switch.setChecked(((value >> 1) & 1) > 0 ? true : false);
                                bit2Switch.setChecked(((value >> 2) & 1) > 0 ? true : false);
                                bit3Switch.setChecked(((value >> 3) & 1) > 0 ? true : false);
                                bit4Switch.setChecked(((value >> 4) & 1) > 0 ? true : false);
                                bit5Switch.setChecked(((value >> 5) & 1) > 0 ? true : false);
                                bit6Switch.setChecked(((value >> 6) & 1) > 0 ? true : false);
                                bit7Switch.setChecked(((value >> 7) & 1) > 0 ? true : false);
                            }
                            // Moves the cursor to the end of the text, so typing continues after
                            // the last digit.
                            ef.setSelection(valueField.getText().length());
                        }
                    }
                } catch (Exception ex) {
                    // Text that does not parse, such as "-" or "abc", turns every switch off. Each
                    // switch that was on fires bitChangeListener, so the field ends as "0"; if no
                    // switch was on, the text is left as typed.
                    ex.printStackTrace();
                    bit0Switch.setChecked(false);
                    bit1Switch.setChecked(false);
                    bit2Switch.setChecked(false);
                    bit3Switch.setChecked(false);
                    bit4Switch.setChecked(false);
                    bit5Switch.setChecked(false);
                    bit6Switch.setChecked(false);
                    bit7Switch.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        valueField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    int keyCode = event.getKeyCode();
                }
                // Focus is cleared 250 ms later on the UI thread, after the editor action has run.
                // Returning false leaves the action to its default handling.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(250);
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        DWMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                valueField.clearFocus();
                            }
                        });
                    }
                });
                thread.start();
                return false;
            }
        });

        valueField.clearFocus();

        saveButton = (ImageButton) fragmentView.findViewById(R.id.fud_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Writes the switch byte as decimal text into the main activity's field. For
                    // example, bits 0 and 3 on give 1 | 8 = 9, written as "9". Each term is masked
                    // to its own bit and &= 255 keeps the result in 0–255. If the field is not
                    // found, setText throws and the failure is only logged. User Adjust's
                    // autoRefresh is cleared before pager.setCurrentItem(4, false), so its refresh
                    // does not overwrite the field.
                    EditText fudField = (EditText) DWMainActivity.instance.findViewById(R.id.user_future_use_d);
                    short newVal = 0;
                    newVal |= (((bit0Switch.isChecked() ? 1 : 0) & 1) |
                            (((bit1Switch.isChecked() ? 1 : 0) << 1) & 2) |
                            (((bit2Switch.isChecked() ? 1 : 0) << 2) & 4) |
                            (((bit3Switch.isChecked() ? 1 : 0) << 3) & 8) |
                            (((bit4Switch.isChecked() ? 1 : 0) << 4) & 16) |
                            (((bit5Switch.isChecked() ? 1 : 0) << 5) & 32) |
                            (((bit6Switch.isChecked() ? 1 : 0) << 6) & 64) |
                            (((bit7Switch.isChecked() ? 1 : 0) << 7) & 128));
                    newVal &= 255;
                    fudField.setText("" + newVal);
                    DWMainActivity.instance.pagerAdapter.userAdjustFragment.autoRefresh = false;
                    DWMainActivity.instance.pager.setCurrentItem(4, false);
                } catch (Exception ex) {
                    Log.d("JB4_EXC_FUD", "Error saving FUD value.");
                }
            }
        });

        cancelButton = (ImageButton) fragmentView.findViewById(R.id.fud_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the main activity's field untouched and navigates exactly as Save
                // does.
                DWMainActivity.instance.pagerAdapter.userAdjustFragment.autoRefresh = false;
                DWMainActivity.instance.pager.setCurrentItem(4, false);
            }
        });

        // Walks the whole inflated view tree, including the value field.
        setupFocusHandling(fragmentView); //Setup edittext focus handling

        viewCreated = true;
        return fragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (viewCreated) {
                // Labels and switches are shown only while connected. Labels are rewritten only
                // when firmwareVersion has at least two characters; otherwise they keep whatever
                // text they had.
                if (DWMainActivity.instance.engine.isConnected()) {
                    String firmwareString = DWMainActivity.instance.engine.dataLogger.telemetry.firmwareVersion;
                    boolean usesThirty = false;
                    setControlsVisibility(View.VISIBLE);
                    if (firmwareString != null) {
                        if (firmwareString.length() >= 2) {
                            // The checks run in this order and the first match wins.
                            // isFirmwareThirty is checked first, then minor numbers 7, 4, 58, 10
                            // to 12, 5 and 16, and only then major 2. So a version with major 2
                            // and minor 7 gets the minor-7 labels.
                            if (DWMainActivity.instance.engine.dataLogger.isFirmwareThirty()) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Enable E85 cold start (extra fuel).");
                                bit3Label.setText("Not assigned.");
                                bit4Label.setText("Meth input (.5V - 4.5V = 0-100%).");
                                bit5Label.setText("Block anti-lag from engaging off brake pedal.");
                                bit6Label.setText("Disable o2 sensor pressure correction.");
                                bit7Label.setText("Disable o2 sensor adaption reset each startup.");
                            }else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 7) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Reconfigure BC button for X5/X6 (under development).");
                                bit3Label.setText("Enable boost gauge on fuel display.");
                                bit4Label.setText("Slow down CANbus sample rate.");
                                bit5Label.setText("Enable logging of LFP, trims2, and AFR2.");
                                bit6Label.setText("Vehicle is equipped with a back end flash map");
                                bit7Label.setText("Speed up CANbus sample rate.");
                            } else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 4) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Enable E85 cold start (extra fuel).");
                                bit3Label.setText("Output Fuel-IT E85 sensor data under dutycycle.");
                                bit4Label.setText("Meth input (.5V - 4.5V = 0-100%).");
                                bit5Label.setText("Enable logging of LFP, trims2, and AFR2.");
                                bit6Label.setText("Vehicle is equipped with a back end flash map");
                                bit7Label.setText("Disable EGT PWM decay function.");
                            } else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 58) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Disable oil temp warmup safety.");
                                bit3Label.setText("User adjustable PWM meth control.");
                                bit4Label.setText("Meth input (.5V - 4.5V = 0-100%).");
                                bit5Label.setText("Disable CANbus when boost is less than 1.5psi.");
                                bit6Label.setText("Vehicle is equipped with a back end flash map");
                                bit7Label.setText("Force actual boost value out MAP sensor.");
                            } else if ((DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 11) || (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 12) || (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 10)) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Alternative in dash BC (F10 compat mode).");
                                bit2Label.setText("Disable oil temp warmup protection.");
                                bit3Label.setText("Disable wastegate/FF adaption (diag only)");
                                bit4Label.setText("Enable user adj progressive meth control.");
                                bit5Label.setText("Disable port injection mapping tip in gain.");
                                bit6Label.setText("Vehicle is equipped with a back end flash map");
                                bit7Label.setText("Slow down CANbus sample rate.");
                            } else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 5){
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Disable oil temp warmup protection.");
                                bit3Label.setText("Reset FF to 100 at each startup.");
                                bit4Label.setText("Meth input (.5V - 4.5V = 0-100%).");
                                // Bit 5 has no text for minor 5, so it shows only "bit5: ".
                                bit5Label.setText("");
                                bit6Label.setText("Disable FF RPM gain.");
                                bit7Label.setText("Disable auto change to map 0 (OBDII).");
                            } else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMinor() == 16){
                                bit0Label.setText("Disable in-dash BC button controls.");
                                bit1Label.setText("Alternative in dash BC (F10 compat mode).");
                                bit2Label.setText("Unused");
                                bit3Label.setText("Disable wastegate/FF adaption (diag only)");
                                bit4Label.setText("Allow JB4 BT to drop below below flash BT.");
                                bit5Label.setText("Turn on CANbus logging full time");
                                bit6Label.setText("Vehicle is equipped with a back end flash map");
                                bit7Label.setText("Slow down CANbus sample rate.");
                            } else if (DWMainActivity.instance.engine.dataLogger.getFirmwareMajor() == 2) {
                                bit0Label.setText("Disable steering wheel controls.");
                                bit1Label.setText("Disable wastegate adaption.");
                                bit2Label.setText("Use water temp instead of oil temp for warmup safety.");
                                bit3Label.setText("Disable fuel open loop learning.");
                                bit4Label.setText("Meth input (.5V - 4.5V = 0-100%).");
                                bit5Label.setText("Show bank2 fuel trims under timingAVG.");
                                bit6Label.setText("Disable FF RPM gain.");
                                bit7Label.setText("Alternative anti rattle wastegate positioning.");
                            } else {
                                bit0Label.setText("");
                                bit1Label.setText("");
                                bit2Label.setText("");
                                bit3Label.setText("");
                                bit4Label.setText("");
                                bit5Label.setText("");
                                bit6Label.setText("");
                                bit7Label.setText("");
                            }
                            // Prefixes each label with its bit number, e.g. "bit2: Disable oil temp
                            // warmup protection." Only freshly set labels get it, so it is never
                            // doubled.
                            bit0Label.setText("bit0: " + bit0Label.getText());
                            bit1Label.setText("bit1: " + bit1Label.getText());
                            bit2Label.setText("bit2: " + bit2Label.getText());
                            bit3Label.setText("bit3: " + bit3Label.getText());
                            bit4Label.setText("bit4: " + bit4Label.getText());
                            bit5Label.setText("bit5: " + bit5Label.getText());
                            bit6Label.setText("bit6: " + bit6Label.getText());
                            bit7Label.setText("bit7: " + bit7Label.getText());
                        }
                    }
                    //Read the value from the main screen's FUD field and set our switches accordingly.
                    try {
                        // Any failure here is swallowed and the switches keep their state: the
                        // field not found, empty, or not a number. Setting the switches fires
                        // bitChangeListener, so valueField ends with the loaded byte; for example
                        // "130" turns on bits 1 and 7.
                        EditText fudField = (EditText) DWMainActivity.instance.findViewById(R.id.user_future_use_d);
                        String fudValue = fudField.getText().toString();
                        double dValue = Double.parseDouble(fudValue);
                        short value = (short) dValue;
                        bit0Switch.setChecked(((value & 1) > 0) ? true : false);
                        bit1Switch.setChecked(((value >> 1) & 1) > 0 ? true : false);
                        bit2Switch.setChecked(((value >> 2) & 1) > 0 ? true : false);
                        bit3Switch.setChecked(((value >> 3) & 1) > 0 ? true : false);
                        bit4Switch.setChecked(((value >> 4) & 1) > 0 ? true : false);
                        bit5Switch.setChecked(((value >> 5) & 1) > 0 ? true : false);
                        bit6Switch.setChecked(((value >> 6) & 1) > 0 ? true : false);
                        bit7Switch.setChecked(((value >> 7) & 1) > 0 ? true : false);
                    } catch (Exception ex) {
                    }
                } else {
                    // Only the labels and switches are hidden; the value field and the Save and
                    // Cancel buttons stay visible, and the main field is not read.
                    setControlsVisibility(View.INVISIBLE);
                }
            }
        } else {
            boolean done = viewCreated;
            //Nothing to do here...
        }
    }

    /**
     * Covers exactly the sixteen label and switch views.
     */
    private void setControlsVisibility(int visibility) {
        bit0Label.setVisibility(visibility);
        bit1Label.setVisibility(visibility);
        bit2Label.setVisibility(visibility);
        bit3Label.setVisibility(visibility);
        bit4Label.setVisibility(visibility);
        bit5Label.setVisibility(visibility);
        bit6Label.setVisibility(visibility);
        bit7Label.setVisibility(visibility);
        bit0Switch.setVisibility(visibility);
        bit1Switch.setVisibility(visibility);
        bit2Switch.setVisibility(visibility);
        bit3Switch.setVisibility(visibility);
        bit4Switch.setVisibility(visibility);
        bit5Switch.setVisibility(visibility);
        bit6Switch.setVisibility(visibility);
        bit7Switch.setVisibility(visibility);
    }

    /**
     * Fires on each real switch change, whether from a touch, the field watcher or the load code.
     * Builds the byte from all eight switches: bits 1 and 7 on give 2 | 128 = 130, written as
     * "130". That text runs onTextChanged, which finds every switch already matching, so no
     * further change fires.
     */
    CompoundButton.OnCheckedChangeListener bitChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            short newVal = 0;
            newVal |= (((bit0Switch.isChecked() ? 1 : 0) & 1) |
                    (((bit1Switch.isChecked() ? 1 : 0) << 1) & 2) |
                    (((bit2Switch.isChecked() ? 1 : 0) << 2) & 4) |
                    (((bit3Switch.isChecked() ? 1 : 0) << 3) & 8) |
                    (((bit4Switch.isChecked() ? 1 : 0) << 4) & 16) |
                    (((bit5Switch.isChecked() ? 1 : 0) << 5) & 32) |
                    (((bit6Switch.isChecked() ? 1 : 0) << 6) & 64) |
                    (((bit7Switch.isChecked() ? 1 : 0) << 7) & 128));
            newVal &= 255;
            valueField.setText("" + newVal);
        }
    };

    /**
     * Recursive: each view gets its handlers first, and then its children are walked.
     */
    public void setupFocusHandling(View view) {
        if (!(view instanceof EditText)) {
            // For views other than EditText, a touch hides the soft keyboard and makes the last
            // touched field unfocusable again. Returning false lets the touch go on to the view's
            // own handling. Errors are ignored, such as the fragment no longer having an activity.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (viewCreated) {
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(DWMainActivity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                            if (focusedEditText != null) {
                                focusedEditText.setFocusable(false);
                                focusedEditText = null;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    return false;
                }
            });
        } else {
            // Edit fields get a white-tinted background and start unfocusable, so they take no
            // focus until touched.
            view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            view.setFocusable(false);
            // A touch makes the field focusable in touch mode before normal touch handling runs,
            // because false is returned, so the same touch can focus it. The field is then
            // remembered for the outer handler.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    view.setFocusableInTouchMode(true);
                    focusedEditText = (EditText) view;
                    return false;
                }
            });
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter hides the keyboard, turns focusability off and then back on for touch
                    // mode, and returns true so the key goes no further; other keys return false
                    // and pass through.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager) DWMainActivity.instance.getSystemService(DWMainActivity.INPUT_METHOD_SERVICE);
                        try {
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        } catch (Exception ex) {
                        }
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(true);
                        return true;
                    }
                    return false;
                }
            });
        }
        // A ViewGroup gets the outer touch handler itself, then passes the walk to each of its
        // children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupFocusHandling(innerView);
            }
        }
    }
}
