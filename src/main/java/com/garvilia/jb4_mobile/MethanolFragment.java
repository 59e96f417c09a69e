/*
 * Shows and edits methanol injection settings: eight switches map to the bits of an integer mask,
 * and numeric edit fields hold thresholds. When the page becomes visible it redraws the switches
 * from mask and, if connected, queues a task that stops logging and checks whether settings data
 * has arrived; when hidden it restarts logging. Saving validates the fields and packs them with
 * the mask into a 26-byte frame. It sends the frame up to three times, rebuilding a second frame
 * to compare after each settings fetch, then reports the result, stores the frame unless fromFile
 * is set, and returns to page 3. The retrieving flag links the progress display with the success
 * and failure paths.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// Methanol settings page fragment.
public class MethanolFragment extends android.support.v4.app.Fragment {

    /**
     * Set once the view is inflated; setUserVisibleHint and the touch listener skip view work
     * until then, because the hint can arrive before onCreateView.
     */
    public boolean viewCreated = false;

    private EditText editField = null;
    private View rootView = null;
    /**
     * Switch states packed into the low byte, where bit n drives bitNSwitch. buildPayload writes
     * it; updateSwitches and setUserVisibleHint read it.
     */
    public int mask;


    private ImageButton saveButton;
    private ImageButton cancelButton;
    private ImageButton primeButton;

    private ScrollView scrollView;

    private Switch bit0Switch;
    private Switch bit1Switch;
    private Switch bit2Switch;
    private Switch bit3Switch;
    private Switch bit4Switch;
    private Switch bit5Switch;
    private Switch bit6Switch;
    private Switch bit7Switch;

    private TextView bit0Label;
    private TextView bit1Label;
    private TextView bit2Label;
    private TextView bit3Label;
    private TextView bit4Label;
    private TextView bit5Label;
    private TextView bit6Label;
    private TextView bit7Label;

    /**
     * Within this class it is only ever assigned true, and a visible pass needs it true to start a
     * refresh.
     */
    public boolean refreshPending = true;

    /**
     * Polls telemetry every 250 ms for up to 20 tries (about 5 seconds), then calls onDataReady if
     * settings data arrived and failureRunnable otherwise.
     */
    Runnable waitForDataRunnable = new Runnable() {
        @Override
        public void run() {
            int loopCount = 0;
            while (!DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsB() && loopCount < 20) {
                loopCount++;
                try {
                    Thread.sleep(250);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsB()) {
                onDataReady();
            } else {
                failureRunnable.run();
            }
        }
    };

    /**
     * Acts only while a retrieval is pending: it shows the failure text, and a background thread
     * waits 3 seconds before hiding the progress on the UI thread, so the message stays on screen
     * that long.
     */
    Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            if (retrieving)
            {
                DWMainActivity.instance.showProgress("Unable to retrieve Meth Data.");
                Thread t = new Thread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            DWMainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DWMainActivity.instance.hideProgress();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }



                });

                t.start();
            }

        }
    };

    /**
     * True between starting a fetch and seeing its data; onDataReady and failureRunnable only
     * touch the progress display while it is set.
     */
    boolean retrieving = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Rebinds the adapter's reference when the pager created a different instance, so calls
        // made through the adapter reach the fragment whose views exist.
        if (this != DWMainActivity.instance.pagerAdapter.methanolFragment)
        {
            Log.d(DWMainActivity.activityTag,"WTF mate? MEF is wrong");
            DWMainActivity.instance.pagerAdapter.methanolFragment = this;
        }


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_methanol, container, false);

        bit0Switch = (Switch)rootView.findViewById(R.id.fSwitchA);
        bit1Switch = (Switch)rootView.findViewById(R.id.fSwitchB);
        bit2Switch = (Switch)rootView.findViewById(R.id.fSwitchC);
        bit3Switch = (Switch)rootView.findViewById(R.id.fSwitchD);
        bit4Switch = (Switch)rootView.findViewById(R.id.fSwitchE);
        bit5Switch = (Switch)rootView.findViewById(R.id.fSwitchF);
        bit6Switch = (Switch)rootView.findViewById(R.id.fSwitchG);
        bit7Switch = (Switch)rootView.findViewById(R.id.fSwitchH);

        bit0Label = (TextView)rootView.findViewById(R.id.fLabelA);
        bit1Label = (TextView)rootView.findViewById(R.id.fLabelB);
        bit2Label = (TextView)rootView.findViewById(R.id.fLabelC);
        bit3Label = (TextView)rootView.findViewById(R.id.fLabelD);
        bit4Label = (TextView)rootView.findViewById(R.id.fLabelE);
        bit5Label = (TextView)rootView.findViewById(R.id.fLabelF);
        bit6Label = (TextView)rootView.findViewById(R.id.fLabelG);
        bit7Label = (TextView)rootView.findViewById(R.id.fLabelH);

        // Each label gets its feature text and then a "bitN: " prefix naming the mask bit it
        // controls; the bit 6 text is replaced again, without the prefix, whenever the page is
        // shown.
        bit0Label.setText("JB4 2/3 FlexFuel Input");
        bit1Label.setText("JB4 15/16 FlexFuel Input");
        bit2Label.setText("DTML FlexFuel Input");
        bit3Label.setText("DTML WMI Input");
        bit4Label.setText("Scale PI On FlexFuel");
        bit5Label.setText("Startup E85 Indicator");
        bit6Label.setText("Currently Unassigned");
        bit7Label.setText("Enable WMI Pump PWM");

        bit0Label.setText("bit0: " + bit0Label.getText());
        bit1Label.setText("bit1: " + bit1Label.getText());
        bit2Label.setText("bit2: " + bit2Label.getText());
        bit3Label.setText("bit3: " + bit3Label.getText());
        bit4Label.setText("bit4: " + bit4Label.getText());
        bit5Label.setText("bit5: " + bit5Label.getText());
        bit6Label.setText("bit6: " + bit6Label.getText());
        bit7Label.setText("bit7: " + bit7Label.getText());


        viewCreated = true;

        scrollView = (ScrollView)rootView.findViewById(R.id.methScrollView);

        saveButton = (ImageButton)rootView.findViewById(R.id.user_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the tap does nothing.
                if (!DWMainActivity.instance.engine.isConnected()) return;

                saveSettings(false);
            }
        });

        cancelButton = (ImageButton)rootView.findViewById(R.id.user_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to pager page 3 without smooth scrolling.
                DWMainActivity.instance.pager.setCurrentItem(3, false);
            }
        });

        primeButton = (ImageButton)rootView.findViewById(R.id.meth_prime_button);
        primeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DWMainActivity.instance.primeMethAsync();
            }
        });


        // Walks the whole inflated tree so that touching anywhere outside an edit field hides the
        // keyboard.
        attachKeyboardDismiss(rootView);

        return rootView;
    }

    /**
     * Ends a pending retrieval by clearing the flag and hiding progress; does nothing when no
     * retrieval is pending.
     */
    public void onDataReady() {
        if (retrieving) {
            retrieving = false;
            DWMainActivity.instance.hideProgress();
        }
    }

    /**
     * Posts to the UI thread so it can be called from worker threads; the null check skips the
     * update before the view is inflated. Example: mask 0x21 checks only switches 0 and 5. Bit 6
     * is forced off where isUnitedStates is true.
     */
    public void updateSwitches() {

        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                short e85 = (short)mask;
                if (bit0Switch != null) {
                    bit0Switch.setChecked((e85 & 0x01) > 0);
                    bit1Switch.setChecked(((e85 >> 1) & 0x01) > 0);
                    bit2Switch.setChecked(((e85 >> 2) & 0x01) > 0);
                    bit3Switch.setChecked(((e85 >> 3) & 0x01) > 0);
                    bit4Switch.setChecked(((e85 >> 4) & 0x01) > 0);
                    bit5Switch.setChecked(((e85 >> 5) & 0x01) > 0);

                    if (DWMainActivity.instance.isUnitedStates()) {
                        bit6Switch.setChecked(false);
                    } else {
                        bit6Switch.setChecked(((e85 >> 6) & 0x01) > 0);
                    }
                    bit7Switch.setChecked(((e85 >> 7) & 0x01) > 0);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            if (viewCreated) {

                // In the US, bit 6 is disabled, cleared and relabelled; elsewhere it is enabled
                // and given its own label.
                if (DWMainActivity.instance.isUnitedStates()) {
                    bit6Switch.setEnabled(false);
                    bit6Switch.setChecked(false);
                    bit6Label.setText("Blocked in USA");
                } else {
                    bit6Switch.setEnabled(true);
                    bit6Label.setText("Passive Delete");
                }


                // A refresh starts only when connected. The queued task runs off the UI thread,
                // stops logging, then settles the progress through onDataReady or failureRunnable
                // depending on whether settings data is present.
                if (DWMainActivity.instance.engine.isConnected() && refreshPending) {
                    retrieving = true;
                    DWMainActivity.instance.showProgress("Retrieving meth data");
                    TaskQueueThread.getInstance().enqueue(new Runnable() {
                        @Override
                        public void run() {

                            DWMainActivity.instance.engine.dataLogger.stopLogging();

                            if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsB()) {
                                onDataReady();
                            } else {
                                failureRunnable.run();
                            }

                            Log.d("TAG!!", "Refreshing methanol data");

                        }
                    }, "refreshMethData");

                }

                // Reset after each visible pass so that the next showing refreshes again.
                refreshPending = true;

                scrollView.fullScroll(ScrollView.FOCUS_UP);


                // Same bit decoding as updateSwitches, done inline here, with the same US rule for
                // bit 6.
                short e85 = (short)mask;
                bit0Switch.setChecked((e85 & 0x01) > 0);
                bit1Switch.setChecked(((e85 >> 1) & 0x01) > 0);
                bit2Switch.setChecked(((e85 >> 2) & 0x01) > 0);
                bit3Switch.setChecked(((e85 >> 3) & 0x01) > 0);
                bit4Switch.setChecked(((e85 >> 4) & 0x01) > 0);
                bit5Switch.setChecked(((e85 >> 5) & 0x01) > 0);

                if (DWMainActivity.instance.isUnitedStates())
                {
                    bit6Switch.setChecked(false);
                }
                else
                {
                    bit6Switch.setChecked(((e85 >> 6) & 0x01) > 0);
                }

                bit7Switch.setChecked(((e85 >> 7) & 0x01) > 0);

            }
        } else {
            // Leaving the page hides the keyboard and restarts logging. Any exception, for example
            // from a missing activity or view, is ignored, and logging is then not restarted.
            if (viewCreated) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    DWMainActivity.instance.engine.dataLogger.startLogging(true);

                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Recursive. Every non-edit view gets a touch listener that hides the soft keyboard and
     * returns false, so the touch still reaches that view. Edit fields instead get a white tint on
     * their background. ViewGroups are descended into, so nested views are covered too.
     */
    public void attachKeyboardDismiss(final View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    if (viewCreated) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        try {
                            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }
            });
        } else {
            view.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                attachKeyboardDismiss(innerView);
            }
        }
    }

    /**
     * Splits a 16-bit value into its high byte, then its low byte: 500 (0x01F4) gives {0x01,
     * 0xF4}, and -1 gives {0xFF, 0xFF}.
     */
    byte[] toBigEndianBytes(short value)
    {
        byte[] dta = new byte[2];
        dta[0] = (byte)((value >> 8) & 0xFF);
        dta[1] = (byte)(value & 0xFF);
        return dta;
    }


    /**
     * Throws if the field is missing or its text is not a number; callers catch this.
     */
    private double readEditDouble(int id)
    {
        EditText oEdit = (EditText) rootView.findViewById(id);
        return Double.parseDouble(oEdit.getText().toString());

    }

    /**
     * Returns true only if the field parses and lies within [lower, upper], both ends inclusive.
     * When the value is out of range, the error text joins the text of every TextView under the
     * field's parent, which includes the field itself because EditText is a TextView. A parse
     * failure shows a generic error instead.
     */
    private boolean checkRange(double lower, double upper, int id)
    {
        try {
            EditText oEdit = (EditText) rootView.findViewById(id);

            double valDouble = Double.parseDouble(oEdit.getText().toString());

            if (valDouble < lower || valDouble > upper) {
                ViewParent oParent = oEdit.getParent();
                String msg = "Invalid range for:\r\n";
                for (int i = 0; i < ((ViewGroup) oParent).getChildCount(); i++) {
                    View oChild = ((ViewGroup) oParent).getChildAt(i);
                    if (oChild instanceof TextView) {
                        msg += ((TextView) oChild).getText().toString();
                    }
                }

                DWMainActivity.instance.showError(msg);
                return false;

            }
        }
        catch (Exception e)
        {
            DWMainActivity.instance.showError("Error parsing value.  Comms issue?");
            return false;
        }

        return true;
    }



    /**
     * The limits for min psi and boost additive depend on engine type (1, 2, or anything else).
     * Checks stop at the first failing field, so at most one error is shown; for example, engine
     * type 2 with min psi 45 fails against 43.
     */
    private boolean validateInputs() {
        double maxBoost;
        double minPsi;

        if (DWMainActivity.instance.engine.dataLogger.telemetry.engineType == 1)
        {
            minPsi = 36.1;
            maxBoost = 140;
        }
        else if (DWMainActivity.instance.engine.dataLogger.telemetry.engineType == 2)
        {
            minPsi = 43;
            maxBoost = 140;
        }
        else
        {
            minPsi = 20;
            maxBoost = 100;
        }


        if (!checkRange(0, 1, R.id.meth_enabled)) return false;
        if (!checkRange(0, minPsi, R.id.meth_min_psi)) return false;
        if (!checkRange(0, 7500, R.id.meth_min_rpm)) return false;
        if (!checkRange(0, 7500, R.id.meth_max_rpm)) return false;
        if (!checkRange(0, 100, R.id.meth_min_tps)) return false;
        if (!checkRange(0, 255, R.id.meth_shift_reduction)) return false;
        if (!checkRange(0, maxBoost, R.id.meth_boost_additive)) return false;
        if (!checkRange(0, 100, R.id.meth_flow_scaling)) return false;
        if (!checkRange(0, 16, R.id.meth_min_afr)) return false;
        if (!checkRange(0, 16, R.id.meth_min_advance)) return false;
        if (!checkRange(0, 6, R.id.meth_min_gear)) return false;

        return true;
    }

    /**
     * Appends a timestamped dump to methDataFile with one line per byte: its index, the character
     * if it is printable ASCII (32 to 126), and its unsigned decimal value. Write errors are only
     * logged.
     */
    private void logBytes(byte[] buffer) {
        String str;

        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        str = date + " {\r\n";
        for (int i = 0; i < buffer.length; i++) {
            // Masking gives 0..255, so the byte (byte)0xC8 prints as 200 rather than -56.
            int dec = buffer[i] & 0xFF;
            if (buffer[i] >= 32 && buffer[i] <= 126) {
                str += "Index: " + i + "\t\t" + "Ascii: " + (char) buffer[i] + "\t\tDec: " + dec + "\r\n";
            } else {
                str += "Index: " + i + "\t\t" + "Ascii:  \t\tDec: " + dec + "\r\n";
            }
        }

        str += "}\r\n\r\n";

        try {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(DWMainActivity.methDataFile, true));
            out.write(str);
            out.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }


    }


    /**
     * Fills payload, which needs at least 26 bytes, from the switches and fields. Fixed first and
     * last bytes frame the data, and each field is a big-endian 16-bit value. Min psi is
     * multiplied by an engine-type scalar and rounded; AFR and advance are multiplied by 10 and
     * rounded; the other fields are truncated by the short cast. On a parse error the remaining
     * bytes keep their previous contents.
     */
    private void buildPayload(byte[] payload)
    {
        double scalar;

        if (DWMainActivity.instance.engine.dataLogger.getEngineType() == 1)
        {
            scalar = 7.045;
        }
        else if (DWMainActivity.instance.engine.dataLogger.getEngineType() == 2)
        {
            scalar = 5.909;
        }
        else
        {
            scalar = 10;
        }


        try {
            // Each checked switch sets its bit; bit 6 is included only outside the US.
            byte b0 = (byte)(((bit0Switch.isChecked()?1:0) & 0x01) << 0);

            b0 |= (byte)(((bit1Switch.isChecked()?1:0) & 0x01) << 1);
            b0 |= (byte)(((bit2Switch.isChecked()?1:0) & 0x01) << 2);
            b0 |= (byte)(((bit3Switch.isChecked()?1:0) & 0x01) << 3);
            b0 |= (byte)(((bit4Switch.isChecked()?1:0) & 0x01) << 4);
            b0 |= (byte)(((bit5Switch.isChecked()?1:0) & 0x01) << 5);
            if (!DWMainActivity.instance.isUnitedStates()) {
                b0 |= (byte) (((bit6Switch.isChecked() ? 1 : 0) & 0x01) << 6);
            }
            b0 |= (byte)(((bit7Switch.isChecked()?1:0) & 0x01) << 7);

            // b0 is sign-extended when OR-ed into the int, so the 0xFF mask is needed: switches 0
            // and 7 give b0 = (byte)0x81, which widens to 0xFFFFFF81 and is cut back to 129. If
            // packing throws first, mask keeps its previous value.
            mask = 0;
            mask |= b0;
            mask &= 0xFF;
        }
        catch(Exception e)
        {
            Log.d("JB4_EXC_E85","Error saving E85 value.");
        }


        try {
            payload[0] = 0x54;
            // Example: an engine type other than 1 or 2 uses scalar 10, so min psi 20 becomes 200
            // and is sent as 0x00 then 0xC8.
            payload[1] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_psi) * scalar))[0];
            payload[2] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_psi) * scalar))[1];
            payload[3] = toBigEndianBytes((short) readEditDouble(R.id.meth_enabled))[0];
            payload[4] = toBigEndianBytes((short) readEditDouble(R.id.meth_enabled))[1];
            // Bytes 5 and 6 both take the low byte of mask.
            payload[5] = toBigEndianBytes((short) mask)[1];
            payload[6] = toBigEndianBytes((short) mask)[1];
            payload[7] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_rpm))[0];
            payload[8] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_rpm))[1];
            payload[9] = toBigEndianBytes((short) readEditDouble(R.id.meth_max_rpm))[0];
            payload[10] = toBigEndianBytes((short) readEditDouble(R.id.meth_max_rpm))[1];
            payload[11] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_tps))[0];
            payload[12] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_tps))[1];
            payload[13] = toBigEndianBytes((short) readEditDouble(R.id.meth_shift_reduction))[0];
            payload[14] = toBigEndianBytes((short) readEditDouble(R.id.meth_shift_reduction))[1];
            payload[15] = toBigEndianBytes((short) readEditDouble(R.id.meth_boost_additive))[0];
            payload[16] = toBigEndianBytes((short) readEditDouble(R.id.meth_boost_additive))[1];
            payload[17] = toBigEndianBytes((short) readEditDouble(R.id.meth_flow_scaling))[0];
            payload[18] = toBigEndianBytes((short) readEditDouble(R.id.meth_flow_scaling))[1];
            payload[19] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_gear))[0];
            payload[20] = toBigEndianBytes((short) readEditDouble(R.id.meth_min_gear))[1];
            // AFR is sent in tenths: 14.7 gives 147, sent as 0x00 then 0x93.
            payload[21] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_afr) * 10))[0];
            payload[22] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_afr) * 10))[1];
            payload[23] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_advance) * 10))[0];
            payload[24] = toBigEndianBytes((short) DWMainActivity.instance.roundToInt(readEditDouble(R.id.meth_min_advance) * 10))[1];
            payload[25] = 0x24;
        }
        catch(Exception e)
        {
            Log.d("Err_Meth_Lvia","exc");
        }

    }

    /**
     * Checks the connection, then queues the whole save on TaskQueueThread so that the sleeps and
     * polling below run off the UI thread. Passing true for fromFile skips writing the frame to
     * methDataDatFile.
     */
    private void saveSettings(final boolean fromFile)  {

        if (!DWMainActivity.instance.engine.isConnected()) return;

        TaskQueueThread.getInstance().enqueue(new Runnable() {

            public void run() {
                boolean saveResults = true;


                // Invalid input returns before any progress is shown and without returning to page
                // 3.
                if (!validateInputs()) return;

                byte[] payload = new byte[26];
                byte[] verification = new byte[26];

                DWMainActivity.instance.showProgress("Saving methanol data");

                // Logging is aborted before the write; setUserVisibleHint restarts it when this
                // page is hidden.
                DWMainActivity.instance.engine.dataLogger.abortLogging();



                try {
                    buildPayload(payload);
                    logBytes(payload);

                    boolean saveSuccessful = false;

                    DWMainActivity.instance.showProgress("Writing data...");

                    // Three attempts, as for the user adjustment frame; then the save has failed.
                    int attempts = 0;
                    // attempts++ < 3 allows at most three passes: attempts 0, 1 and 2 run, and 3
                    // stops the loop.
                    while (!saveSuccessful && attempts++ < 3) {
                        DWMainActivity.instance.setProgressMessage("Writing data...");
                        DWMainActivity.instance.engine.sendBytes(payload, payload.length);

                        try {
                            Thread.sleep(250);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DWMainActivity.instance.showProgress("Verifying data...");

                        // Invalidate cached reply.
                        DWMainActivity.instance.engine.dataLogger.telemetry.clearChangedFlags();

                        // Marks a pending retrieval so the progress callbacks treat it as theirs;
                        // it is cleared once settings arrive.
                        retrieving = true;

                        DWMainActivity.instance.engine.dataLogger.fetchSettings();


                        // Waits up to 20 × 100 ms (about 2 seconds) for fresh settings, parsing
                        // incoming data on each pass.
                        int loopCount = 0;
                        while (!DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsB() && loopCount < 20) {
                            loopCount++;
                            try {
                                Thread.sleep(100);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            DWMainActivity.instance.engine.dataLogger.parseInput();
                        }

                        if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsB()) {
                            retrieving = false;
                            // Rebuilds a frame from the same fields and mask and compares it byte
                            // by byte. A difference above 1 in any byte fails the attempt, which
                            // then waits 250 ms before the next try. If no settings arrive, the
                            // attempt fails without any comparison.
                            buildPayload(verification);


                            saveSuccessful = true;

                            for (int i = 0; i < payload.length; i++) {
                                if (Math.abs(payload[i] - verification[i]) > 1) {
                                    saveSuccessful = false;
                                }
                            }

                            if (!saveSuccessful) {
                                try {
                                    Thread.sleep(250);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // An exception anywhere in building, sending or checking also counts as a
                    // failure.
                    saveResults = saveSuccessful;


                } catch (Exception e) {
                    saveResults = false;
                    e.printStackTrace();
                }


                DWMainActivity.instance.hideProgress();

                // On success a banner is shown and, unless fromFile is set, the frame is stored;
                // on failure an error dialog is built on the UI thread.
                if (saveResults) {
                    MessageBanner.getInstance().showMessage("Saved methanol settings");
                    MessageBanner.getInstance().showBanner(false);
                    if (!fromFile) saveToFile();
                } else {
                    DWMainActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialogBuilder(DWMainActivity.instance).setTitle("Error")
                                    .setMessage("Unable to save meth settings.  Please check your meth page values and try again.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        }
                    });

                }

                // Once validation has passed, the page returns to 3 whether the save worked or
                // not.
                DWMainActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        DWMainActivity.instance.pager.setCurrentItem(3, false);
                    }
                });

            }
        }, "writeMethData");
    }

    /**
     * Rebuilds the frame from the current fields and overwrites methDataDatFile, unlike logBytes,
     * which appends. Failures are only printed.
     */
    private void saveToFile() {
        byte[] payload = new byte[26];

        try {
            buildPayload(payload);

            BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(DWMainActivity.methDataDatFile));
            bs.write(payload);
            bs.flush();
            bs.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
