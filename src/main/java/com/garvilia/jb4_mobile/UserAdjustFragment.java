/*
 * Shows a table of numeric user settings, checks and clamps them, and sends them to the connected
 * device as a 50-byte frame that starts with 'R' and ends with '#'. The user_afr_1500 field holds
 * an integer selector code that picks the multiplier for every field in displayed boost units (1 →
 * 7.045, 2 → 5.909, anything else → 10.0). fillSettingsBytes encodes the fields into the frame and
 * populateFields decodes a frame back into them, index for index, so the two must change together.
 * A device save runs on TaskQueueThread: it writes the frame, reads the settings back and compares
 * them, making up to three attempts. The same frame can be saved to a .jbus file, reloaded from
 * one, or restored from the file written after the last confirmed save. The flags
 * loadingInProgress, valueClamped, viewCreated and autoRefresh are shared between the UI callbacks
 * and the queued tasks.
 */
package com.garvilia.jb4_mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserAdjustFragment extends android.support.v4.app.Fragment {
	private ImageButton saveButton;
	private ImageButton cancelButton;
    private ImageButton flatBoostButton;
    private ImageButton loadConfigButton;
    private ImageButton saveConfigButton;
    /**
     * Set only at the end of onCreateView, once every field reference is bound; setUserVisibleHint
     * and the touch listeners do nothing before then.
     */
    public boolean viewCreated = false;
	private Button fudButton;
	@Override
	public void onCreate(Bundle b) {
        super.onCreate(b);
	}
	/**
	 * Used by clampFieldValue and validateInputs to find fields, while encoding and decoding look
	 * fields up through DWMainActivity.instance instead, so both paths need the inflated layout
	 * attached to the activity.
	 */
	private View rootView = null;
    private ScrollView scrollView;
    private EditText focusedField = null;
    /**
     * When true, this page becoming visible triggers a settings refresh; setUserVisibleHint sets
     * it back to true, so clearing it skips only the next refresh.
     */
    public boolean autoRefresh = true;

    /**
     * Read-only information fields, filled each time the page becomes visible while connected.
     */
    private EditText vinField = null;
    private EditText kitSerialField = null;
    private EditText kitFirmwareField = null;
    private EditText countryField = null;
    private EditText motorTypeField = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // If the pager adapter holds a different instance, it is repointed here, so that code
        // reaching this page through the adapter works on the fragment whose view is being built.
        if (this != DWMainActivity.instance.pagerAdapter.userAdjustFragment) {
        	Log.d(DWMainActivity.activityTag, "WTF mate? UAF is wrong");
        	DWMainActivity.instance.pagerAdapter.userAdjustFragment = this;
        }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_user_adjust_new_buttons, container, false);
        scrollView = (ScrollView)rootView.findViewById(R.id.userScrollView);
        saveButton = (ImageButton)rootView.findViewById(R.id.user_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Does nothing when disconnected. validateInputs runs here on the UI thread and
                // again inside the queued save task.
                if (!DWMainActivity.instance.engine.isConnected())
                    return;
				// validateInputs may rewrite out-of-range fields in place; valueClamped records
				// whether it did, so the user is told the table changed before it is sent.
				if (validateInputs()) {
					if (valueClamped)
						Toast.makeText(DWMainActivity.instance,"Adjusted values in user table (min/max range).",Toast.LENGTH_LONG).show();
					saveUserData(false);
				} else {
					Toast.makeText(DWMainActivity.instance,"Invalid values in user table.  Fix and try again.",Toast.LENGTH_LONG).show();
				}
			}
        });
        cancelButton = (ImageButton)rootView.findViewById(R.id.user_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel restores nothing; it only switches the pager to item 3 without animation,
				// leaving edited text in the fields.
				DWMainActivity.instance.pager.setCurrentItem(3, false);
			}
        });
        fudButton = (Button)rootView.findViewById(R.id.fudButton);
        fudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the pager to item 15 without animation.
                DWMainActivity.instance.pager.setCurrentItem(15, false);
            }
        });
        flatBoostButton = (ImageButton)rootView.findViewById(R.id.user_flatboost);
        flatBoostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                applyBoostToAll();
			}
        });
        saveConfigButton = (ImageButton)rootView.findViewById(R.id.user_save_config);
        saveConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                promptSaveSettings();
			}
        });
        loadConfigButton = (ImageButton)rootView.findViewById(R.id.user_load_config);
        loadConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Loading a file is handled by the activity's page 21, which is expected to call
                // loadSettingsFile with the chosen path.
                DWMainActivity.instance.showPage21();
			}
        });

        vinField = (EditText)rootView.findViewById(R.id.readonly_vin);
        kitSerialField = (EditText)rootView.findViewById(R.id.readonly_kit_serial);
        kitFirmwareField = (EditText)rootView.findViewById(R.id.readonly_kit_firmware);
        countryField = (EditText)rootView.findViewById(R.id.readonly_country);
        motorTypeField = (EditText)rootView.findViewById(R.id.readonly_motor_type);
        EditText interfaceField = (EditText)rootView.findViewById(R.id.readonly_interface);
        // Shows appVersion without its first 12 characters, so appVersion must be at least 12
        // characters long for substring not to throw.
        interfaceField.setText(DWMainActivity.instance.engine.dataLogger.telemetry.appVersion.substring(12));

        viewCreated = true;
        // Walks the whole inflated tree: touching outside a text field hides the keyboard, and
        // text fields get their white tint.
        setupTouchListeners(rootView);
        return rootView;
	}

    /**
     * Last name typed into the save dialog, used as-is as the base name of a ".jbus" file.
     */
    String fileName = "";
	
	/**
	 * Asks for a file name and writes the current fields to it as a 50-byte frame. Unlike a device
	 * save, it does not call validateInputs first, so values are encoded as typed, and a blank or
	 * non-numeric field ends in the error dialog below.
	 */
	void promptSaveSettings() {
        final AlertDialogBuilder alert = new AlertDialogBuilder(DWMainActivity.instance);
        alert.setTitle("Title");
        final EditText input = new EditText(DWMainActivity.instance);
        input.setHint("Input file name.");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(Color.WHITE);
        alert.setView(input);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                fileName = input.getText().toString();
                try {
                    byte[] userData = new byte[50];
                    String linkedStuff = ((EditText) DWMainActivity.instance.findViewById(R.id.user_afr_1500)).getText().toString();
                    double userMult;

                    // A non-integer selector throws NumberFormatException here, which the catch
                    // below turns into the error dialog.
                    int linkCode =  Integer.parseInt(linkedStuff);
                    // 10.0 is the multiplier for any selector code other than 1 or 2, for example
                    // "0" or "5".
                    userMult = 10.0;
                    if (linkCode == 1) {
                        userMult = 7.045;
                    } else if (linkCode == 2) {
                        userMult = 5.909;
                    }


                    fillSettingsBytes(userData, userMult);


                    // FileOutputStream without append truncates an existing file of the same name,
                    // so saving under a name already in use replaces it.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(DWMainActivity.userSettingsDir + "/" + fileName + ".jbus"));
                    bos.write(userData);
                    bos.flush();
                    bos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialogBuilder(DWMainActivity.instance)
                            .setTitle("Error")
                            .setMessage("Error saving settings.  Likely one of the fields are blank or contain an invalid character.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }



            }
        });



        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.show();



    }

	void applyBoostToAll() {
		// The 7000 field's text is copied verbatim into the other eleven boost fields, with no
		// parsing or range check until the next validateInputs.
		String ninemsetting = ((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_7000)).getText().toString();
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_1500)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_2000)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_2500)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_3000)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_3500)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_4000)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_4500)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_5000)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_5500)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_6000)).setText(ninemsetting);
		((EditText)DWMainActivity.instance.findViewById(R.id.user_boost_6500)).setText(ninemsetting);
	}

	@Override
	public void onResume() {
        super.onResume();
	}

    /**
     * Reads a byte as unsigned: -71 (0xB9) becomes 185, and 0 to 127 are returned unchanged.
     */
    private short toUnsignedShort(byte b) {
        if (b < 0) {
            return (short) (b & 0xFF);
        }
        return (short) b;
    }

    /**
     * Encodes one field as a frame byte: parses its text (a blank or non-numeric field throws
     * NumberFormatException), multiplies by the multiplier only if that is positive (callers pass
     * -1 for raw fields), then converts with roundToInt. For example, 18.5 with multiplier 10
     * gives 185, stored as signed byte -71.
     */
    private byte encodeFieldValue(int fieldResId, double boostUnitMultiplier) {
        EditText field = (EditText) DWMainActivity.instance.findViewById(fieldResId);
        double value = Double.parseDouble(field.getText().toString());
        if (boostUnitMultiplier > 0) {
            value *= boostUnitMultiplier;
        }
        // Only the low 8 bits survive, so 300 would be stored as 44; the limits in validateInputs
        // keep values at or below 255.
        short clipped = (short) DWMainActivity.instance.roundToInt(value);
        return (byte) (clipped & 0xFF);
    }

    /**
     * Fills the frame: index 0 is 'R', 1 to 48 are the fields and 49 is '#'. Indexes 1–13, 16, 23
     * and 26 are scaled by the selector's multiplier and all others are written raw. data must
     * have at least 50 elements. Any parse failure throws before the frame is complete, so callers
     * must treat a partly filled array as unusable.
     */
    private void fillSettingsBytes(byte[] data, double boostUnitMultiplier) {
        data[0] = 'R';
        data[1] = encodeFieldValue(R.id.user_boost_1500, boostUnitMultiplier);
        data[2] = encodeFieldValue(R.id.user_boost_2000, boostUnitMultiplier);
        data[3] = encodeFieldValue(R.id.user_boost_2500, boostUnitMultiplier);
        data[4] = encodeFieldValue(R.id.user_boost_3000, boostUnitMultiplier);
        data[5] = encodeFieldValue(R.id.user_boost_3500, boostUnitMultiplier);
        data[6] = encodeFieldValue(R.id.user_boost_4000, boostUnitMultiplier);
        data[7] = encodeFieldValue(R.id.user_boost_4500, boostUnitMultiplier);
        data[8] = encodeFieldValue(R.id.user_boost_5000, boostUnitMultiplier);
        data[9] = encodeFieldValue(R.id.user_boost_5500, boostUnitMultiplier);
        data[10] = encodeFieldValue(R.id.user_boost_6000, boostUnitMultiplier);
        data[11] = encodeFieldValue(R.id.user_boost_6500, boostUnitMultiplier);
        data[12] = encodeFieldValue(R.id.user_boost_7000, boostUnitMultiplier);
        // The failsafe value is in boost units, so it is scaled like the boost table.
        data[13] = encodeFieldValue(R.id.user_failsafe_psi, boostUnitMultiplier);
        // -1 disables scaling, so the whole number typed is stored directly.
        data[14] = encodeFieldValue(R.id.user_wastegate_adaption, -1);
        data[15] = encodeFieldValue(R.id.user_future_use_e, -1);
        data[16] = encodeFieldValue(R.id.user_maxboost_first, boostUnitMultiplier);
        data[17] = encodeFieldValue(R.id.user_future_use_a, -1);
        data[18] = encodeFieldValue(R.id.user_default_wastegate, -1);
        data[19] = encodeFieldValue(R.id.user_future_use_d, -1);
        data[20] = encodeFieldValue(R.id.user_pid_gain, -1);
        data[21] = encodeFieldValue(R.id.user_fuel_openloop, -1);
        data[22] = encodeFieldValue(R.id.user_shift_redux, -1);
        data[23] = encodeFieldValue(R.id.user_maxboost_second, boostUnitMultiplier);
        data[24] = encodeFieldValue(R.id.user_future_use_b, -1);
        // The selector code itself goes out raw at index 25, which lets populateFields recover the
        // multiplier from the frame.
        data[25] = encodeFieldValue(R.id.user_afr_1500, -1);
        // Unlike its afr neighbours, this field is scaled; validateInputs gives it the boost limit
        // and populateFields decodes it with the same multiplier.
        data[26] = encodeFieldValue(R.id.user_afr_2000, boostUnitMultiplier);
        data[27] = encodeFieldValue(R.id.user_afr_2500, -1);
        data[28] = encodeFieldValue(R.id.user_afr_3000, -1);
        data[29] = encodeFieldValue(R.id.user_afr_3500, -1);
        data[30] = encodeFieldValue(R.id.user_afr_4000, -1);
        data[31] = encodeFieldValue(R.id.user_afr_4500, -1);
        data[32] = encodeFieldValue(R.id.user_afr_5000, -1);
        data[33] = encodeFieldValue(R.id.user_afr_5500, -1);
        data[34] = encodeFieldValue(R.id.user_afr_6000, -1);
        data[35] = encodeFieldValue(R.id.user_afr_6500, -1);
        data[36] = encodeFieldValue(R.id.user_afr_7000, -1);
        data[37] = encodeFieldValue(R.id.user_cps_1500, -1);
        data[38] = encodeFieldValue(R.id.user_cps_2000, -1);
        data[39] = encodeFieldValue(R.id.user_cps_2500, -1);
        data[40] = encodeFieldValue(R.id.user_cps_3000, -1);
        data[41] = encodeFieldValue(R.id.user_cps_3500, -1);
        data[42] = encodeFieldValue(R.id.user_cps_4000, -1);
        data[43] = encodeFieldValue(R.id.user_cps_4500, -1);
        data[44] = encodeFieldValue(R.id.user_cps_5000, -1);
        data[45] = encodeFieldValue(R.id.user_cps_5500, -1);
        data[46] = encodeFieldValue(R.id.user_cps_6000, -1);
        data[47] = encodeFieldValue(R.id.user_cps_6500, -1);
        data[48] = encodeFieldValue(R.id.user_cps_7000, -1);
        data[49] = '#';
    }

	/**
	 * On Enter key-down it clears the focus of the field that sent the key and consumes the event.
	 * Only from user_boost_1500 does focus move on, to user_boost_2000. Key-up and other keys
	 * return false, so normal handling goes on.
	 */
	View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		@Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	            (keyCode == KeyEvent.KEYCODE_ENTER)) {
	        	v.clearFocus();
				if (v == rootView.findViewById(R.id.user_boost_1500)) rootView.findViewById(R.id.user_boost_2000).requestFocus();
	            return true;
	        }
	        return false;
	    }
	};



    /**
     * Polls hasSettingsA every 250 ms, at most 20 times (about 5 s), then clears the loading state
     * or runs failureTask. Because it sleeps, it has to run off the UI thread.
     */
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            boolean success = false;
            int maxCount = 20;
            for (int i=0;!DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsA() && i<maxCount;i++) {
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The check is repeated because the loop may have stopped on the count rather than
            // because settings arrived.
            if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsA())
                success = true;
            if (success)
                clearLoadingState();
            else
                failureTask.run();
        }
    };
	
	/**
	 * Shows the failure text in the progress display only while a load is flagged as in progress;
	 * a background thread hides it again after 3 s via runOnUiThread. It leaves loadingInProgress
	 * set.
	 */
	Runnable failureTask = new Runnable() {
		@Override
		public void run() {
			if (loadingInProgress) {
				DWMainActivity.instance.showProgress("Unable to retrieve User Data.");
				new Thread(new Runnable() {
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
				}).start();
				
			}
		}
	};
	
	/**
	 * Set when a refresh or a verification read starts, and cleared when settings arrive, by
	 * clearLoadingState or by the verification loop. failureTask reads it to decide whether a
	 * failure is still worth showing.
	 */
	boolean loadingInProgress = false;
	
	/**
	 * Hides the progress display only while the flag is set, so a second call does nothing.
	 */
	public void clearLoadingState() {
		if (loadingInProgress) {
			loadingInProgress = false;
			DWMainActivity.instance.hideProgress();
		}
	}

	/**
	 * Sends the current fields to the device, checking the result by reading it back. initial is
	 * true when restoring from the saved .dat file, so that a successful restore does not rewrite
	 * that same file; a save-button save (initial false) writes it after success. If validation
	 * fails inside the task, the task ends with no message and no page change.
	 */
	private void saveUserData(boolean initial) {
        if (!DWMainActivity.instance.engine.isConnected())
            return;
		TaskQueueThread.getInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				if (validateInputs()) {
					byte[] userData = new byte[50];
					byte[] responseData = new byte[50];
					
					String linkedStuff;
					
					double userMult;
					boolean success = false;
					// Labelled block: a matching read-back breaks out of both the retry loop and
					// the try in one step, skipping any remaining attempts.
					socketDataToSend:
					{
					DWMainActivity.instance.showProgress("Saving user adjustment data");
					// Logging is aborted before the frame goes out. When the pager later leaves
					// this page, the hidden branch of setUserVisibleHint restarts it.
					DWMainActivity.instance.engine.dataLogger.abortLogging();

					linkedStuff = ((EditText)DWMainActivity.instance.findViewById(R.id.user_afr_1500)).getText().toString();
					// Outside the inner try, but validateInputs has already required this text to
					// parse as an integer.
					int linkCode = Integer.parseInt(linkedStuff);
					try {
					userMult = 10.0;
					if (linkCode == 1) {
						userMult = 7.045;
					} else if (linkCode == 2) {
						userMult = 5.909;
					}

					fillSettingsBytes(userData, userMult);
						dumpBytesToLog(userData);

						// Each of up to 3 attempts sends the frame, clears the changed flags,
						// waits 250 ms, requests the settings and polls for a reply.
						int maxCount = 3;
						DWMainActivity.instance.showProgress("Writing data...");
						for (int i=0; i < maxCount; i++) {
							DWMainActivity.instance.setProgressMessage("Writing data...");
							DWMainActivity.instance.engine.sendBytes(userData,userData.length);
							DWMainActivity.instance.setProgressMessage("Verifying data...");
							// The flags are cleared before fetchSettings, so the hasSettingsA poll
							// below tests for a reply to this request rather than to an earlier
							// one.
							DWMainActivity.instance.engine.dataLogger.telemetry.clearChangedFlags();
							loadingInProgress = true;
							try {
								Thread.sleep(250);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							DWMainActivity.instance.engine.dataLogger.fetchSettings();
							int inLimiter = 0;
							// Polls for at most 20 × 100 ms, about 2 s. parseInput is called on
							// each pass because nothing else is reading device input while logging
							// is stopped.
							while (!DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsA() && inLimiter < 20) {
								try {
									Thread.sleep(100);
								} catch (Exception e) {
									e.printStackTrace();
								}
								DWMainActivity.instance.engine.dataLogger.parseInput();
								inLimiter++;
							}
							if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsA()) {
								loadingInProgress = false;
								// re-read the fields, which now hold the values reported back by the device
								byte[] readCopy = responseData;
								fillSettingsBytes(readCopy, userMult);
								boolean areTheSame = true;
								// Any byte of the frame read back that differs by more than 1 from
								// the byte written (20 for bytes 14 and 21) fails this attempt. The
								// bytes are compared as signed values, so 127 against -128 counts
								// as a difference of 255.
								for (int e=0;e < userData.length;e++) {
									int allowed = (e == 21 || e == 14) ? 20 : 1;
									if (Math.abs(userData[e] - readCopy[e]) > allowed)
										areTheSame = false;
								}
								if (areTheSame) {
									success = true;
									break socketDataToSend;
								}
								// Pause before the next attempt after a mismatched read-back.
								try {
									Thread.sleep(250);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// No reply within the poll limit: the flag is cleared and the loop
								// goes straight on to the next attempt.
								loadingInProgress = false;
							}
						}
					} catch (Exception e) {
						// An exception from encoding or sending ends all attempts with success
						// still false, which leads to the error dialog below.
						e.printStackTrace();
					}

					}
					// The progress display is hidden in both outcomes before the banner or the
					// dialog is shown.
					DWMainActivity.instance.hideProgress();
					if (success) {
						MessageBanner.getInstance().showMessage("Saved user settings");
						MessageBanner.getInstance().showBanner(false);
						if (!initial)
						{
							// Only after a confirmed save is the frame also written to
							// userDataDatFile, the file that promptRestoreSettings offers to
							// restore.
							writeDefaultSettings();
						}
					} else {
						// This task runs on the queue thread, so the dialog has to be built on the
						// UI thread.
						DWMainActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialogBuilder(DWMainActivity.instance)
								.setTitle("Error")
								.setMessage("Unable to save user settings.  Please check your user adjustment page values and try again.")
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						});
					}
					
					// The pager goes back to item 3 whether the save succeeded or failed, but only
					// when the inputs passed validation.
					DWMainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DWMainActivity.instance.pager.setCurrentItem(3, false);
						}		
					});
				}
			}
		}, "writeUserData");
	}


    /**
     * True only when the selector parses, every field encodes and at least 2 of bytes 1–48 are
     * nonzero. An all-zero table returns false; one nonzero boost field plus selector code 1
     * returns true, since the selector byte is counted too. It reads fields as they are and does
     * not clamp them.
     */
    public boolean isTableValid() {

        byte [] testArray = new byte[50];
        int paramCount = 0;

        String linkedStuff = ((EditText)DWMainActivity.instance.findViewById(R.id.user_afr_1500)).getText().toString();
        double userMult = 10.0;

        try {
        int linkCode =  Integer.parseInt(linkedStuff);

            if (linkCode == 1) {
                userMult = 7.045;
            } else if (linkCode == 2) {
                userMult = 5.909;
            }
        } catch(NumberFormatException e) {
            Log.d("ValidateUAS", "Value: " + linkedStuff);
            return false;
        }

        try {
        fillSettingsBytes(testArray, userMult);

            // Bytes 0 and 49 are the 'R' and '#' markers set by fillSettingsBytes, so they would
            // make every table look filled.
            for (int i=1;i < testArray.length - 1;i++) // dont check start or stop bytes
            {
                if (testArray[i] != 0)
                    paramCount++;
            }

            if (paramCount >= 2)
                return true;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends a timestamped block with one line per byte: its index, its character if printable,
     * and its unsigned value. For example, index 0 shows Ascii R and Dec 82. A write failure is
     * only logged.
     */
    private void dumpBytesToLog(byte[] userData) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String green = formatter.format(now) + " {\r\n";
        for (int i=0;i < userData.length;i++) {
            short unsignedVal = (short)(userData[i] & 0xFF);
            // Bytes 0x80 and above are negative as Java bytes, so they fail this test and print a
            // blank Ascii column.
            if (userData[i] >= 0x20 && userData[i] <= 0x7e)
                green += "Index: " + i + "\t\tAscii: " + (char)userData[i] + "\t\tDec: " + unsignedVal + "\r\n";
            else
                green += "Index: " + i + "\t\tAscii:  \t\tDec: " + unsignedVal + "\r\n";
        }
        green += "}\r\n\r\n";
        try {
            // The second argument opens the file in append mode, so each save adds a block and
            // earlier ones are kept.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(DWMainActivity.userDataFile,true));
            outputStreamWriter.write(green);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Recursive: each non-EditText view, ViewGroups included, gets a touch listener that hides the
     * keyboard, and each EditText gets a white background tint. Containers then recurse into their
     * children, so this has to run after inflation, and views added later are not covered.
     */
    public void setupTouchListeners(View root) {
        if (!(root instanceof EditText)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (viewCreated)
                        try {
                            // Errors such as getActivity() returning null after detach are caught
                            // and ignored, so a stray touch cannot crash the page.
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        } catch (Exception e)
                        {

                        }
                    // Returning false leaves the touch unconsumed, so scrolling and clicks still
                    // work.
                    return false;
                }
            });
        } else {
            // set the text field color to white
            ((EditText)root).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View innerView = ((ViewGroup) root).getChildAt(i);

                setupTouchListeners(innerView);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        if (isVisibleToUser)
        {
            // Returning here also skips the autoRefresh reset below, so a cleared autoRefresh
            // survives until the view exists.
            if (!viewCreated)
                return;
            if (DWMainActivity.instance.engine.isConnected() && autoRefresh) {
                loadingInProgress = true;
                DWMainActivity.instance.showProgress("Retrieving user data");
                TaskQueueThread.getInstance().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        DWMainActivity.instance.engine.dataLogger.stopLogging();
                        // The task does not request settings itself; it only checks whether the
                        // device data already holds them once logging has stopped.
                        if (DWMainActivity.instance.engine.dataLogger.telemetry.hasSettingsA()) {
                            DWMainActivity.instance.hideProgress();
                        } else {
                            failureTask.run();
                        }
                        Log.v("TAG!!", "Refreshing user data");
                    }
                }, "refreshUserData");

                // Each information field is updated only when its source is non-null, so otherwise
                // the previous text stays.
                if (DWMainActivity.instance.engine.deviceAddress != null) {
                    kitSerialField.setText(DWMainActivity.instance.engine.deviceAddress);
                }

                if(DWMainActivity.instance.engine.dataLogger.telemetry.vin != null) {
                    vinField.setText(DWMainActivity.instance.engine.dataLogger.telemetry.vin);
                }

                if (DWMainActivity.instance.engine.deviceName != null) {
                    kitFirmwareField.setText(DWMainActivity.instance.engine.deviceName);
                }

                // "moon" is the default returned when the preference is missing, and it is shown
                // as "Unavailable".
                String country = DWMainActivity.getStringPref("country_loc", "moon");
                if(!"moon".equals(country)) {
                    countryField.setText(country);
                } else {
                    countryField.setText("Unavailable");
                }

                if(DWMainActivity.instance.getCountry() != null) {
                    motorTypeField.setText(DWMainActivity.instance.getCountry());
                }

                // The table is scrolled back to the top on every refresh.
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }

            // Reset on every visible event with a built view, connected or not.
            autoRefresh = true;


        }
        else {
            if (!viewCreated)
                return;
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // startLogging sits inside the same try, so a failure to restart logging is
                // silently ignored.
                DWMainActivity.instance.engine.dataLogger.startLogging(true);
            } catch (Exception e)
            {

            }
        }
    }

    /**
     * Reset at the start of validateInputs and set by clampFieldValue whenever a field is
     * rewritten.
     */
    private boolean valueClamped = false;

	/**
	 * Returns false only for text that does not parse as a number, after showing a 3-second
	 * message. Out-of-range values are replaced by the limit and still return true. The
	 * replacement keeps the field's style: "40.0" with upper limit 36.1 becomes "36.1", while "40"
	 * becomes "36" because the int cast truncates. "-3" becomes "0".
	 */
	private boolean clampFieldValue(double lowerLimit, double upperLimit, int fieldResId)
	{
        EditText field = (EditText) rootView.findViewById(fieldResId);
        double fieldValue;

        try {
            fieldValue = Double.parseDouble(field.getText().toString());
        } catch (NumberFormatException e) {
            // The message is shown through the progress display, and a background thread hides it
            // 3 s later.
            DWMainActivity.instance.showProgress("Invalid characters in user field.");
            new Thread(new Runnable () {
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
            }).start();
            return false;
        }

        // A decimal point anywhere in the text picks the one-decimal format for the replacement.
        boolean hasDecimal = field.getText().toString().contains(".");

        if (fieldValue < lowerLimit) {
            valueClamped = true;
            field.setText(hasDecimal ? String.format(Locale.US, "%.1f", lowerLimit) : String.format(Locale.US, "%d", (int) lowerLimit));
        } else if (fieldValue > upperLimit) {
            valueClamped = true;
            field.setText(hasDecimal ? String.format(Locale.US, "%.1f", upperLimit) : String.format(Locale.US, "%d", (int) upperLimit));
        }

	    return true;
	}

	/**
	 * Checks and clamps 47 of the 48 frame fields in a fixed order and stops at the first one that
	 * will not parse. Fields clamped before that point keep their new text. The selector field
	 * itself is only required to be an integer, and any code other than 1 or 2 falls through to
	 * the engine-series checks.
	 */
	public boolean validateInputs() {
        // Cleared first so the save button reports clamping from this run only.
        valueClamped = false;

        String linkedStuff = ((EditText)rootView.findViewById(R.id.user_afr_1500)).getText().toString();

        double boostUpperLimit;
        double afrUpperLimit;

        // The selector must be an integer; anything else is an invalid table.
        int linkCode;
        try {
            linkCode = Integer.parseInt(linkedStuff);
        } catch (NumberFormatException e) {
            return false;
        }

        // Boost limits are in displayed units, and scaled they must fit in one frame byte. For
        // selector codes 1 and 2 the scaled limit comes to 254: 36.1 × 7.045 ≈ 254.3 and 43.0 ×
        // 5.909 ≈ 254.1; VW/Audi's 25.5 at the default scale of 10 comes to 255.
        if (linkCode == 1) {
            boostUpperLimit = 36.1;
        } else if (linkCode == 2){
            boostUpperLimit = 43.0;
        } else if (DWMainActivity.instance.engine.dataLogger.telemetry.engineSeries.equals("VW/Audi")) {
            boostUpperLimit = 25.5;
        } else if (DWMainActivity.instance.engine.dataLogger.telemetry.engineSeries.equals("F Series - ALL") || EngineSeries.parseFirstSegment(DWMainActivity.instance.engine.dataLogger.telemetry.firmwareVersion) == 70)
            boostUpperLimit = 25.0;
        else
            boostUpperLimit = 21.0;

        // Raw afr entries are whole numbers stored unscaled, so 150 fits in one byte.
        afrUpperLimit = 150;

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_2500)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_3000)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_3500)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_4000)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_4500)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_5000)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_5500)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_6000)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_6500)) {
            return false;
        }

        if (!clampFieldValue(0, afrUpperLimit, R.id.user_afr_7000)) {
            return false;
        }

        // Raw fields capped at 100, 150 or 255 all fit one unsigned frame byte without scaling.
        if (!clampFieldValue(0, 100, R.id.user_cps_1500)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_2000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_2500)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_3000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_3500)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_4000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_4500)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_5000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_5500)) {
            return false;
        }
        if (!clampFieldValue(0, 100, R.id.user_cps_6000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_6500)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_cps_7000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_1500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_2000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_2500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_3000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_3500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_4000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_4500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_5000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_5500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_6000)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_6500)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_boost_7000)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_future_use_e)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_default_wastegate)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_failsafe_psi)) {
            return false;
        }

        if (!clampFieldValue(0, 150, R.id.user_wastegate_adaption)) {
            return false;
        }

        if (!clampFieldValue(0, 255, R.id.user_future_use_a)) {
            return false;
        }

        if (!clampFieldValue(0, 150, R.id.user_fuel_openloop)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_future_use_b)) {
            return false;
        }

        if (!clampFieldValue(0, 255, R.id.user_future_use_d)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_shift_redux)) {
            return false;
        }

        if (!clampFieldValue(0, 100, R.id.user_pid_gain)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_maxboost_first)) {
            return false;
        }

        if (!clampFieldValue(0, boostUpperLimit, R.id.user_maxboost_second)) {
            return false;
        }

        // The scaled afr_2000 entry gets the boost limit, like the other scaled fields.
        if (!clampFieldValue(0, boostUpperLimit, R.id.user_afr_2000)) {
            return false;
        }

        return true;
	}

    /**
     * Reads the whole file in one read call into an array sized from File.length, then decodes it
     * with populateFields. It expects the 50-byte layout written by promptSaveSettings. It only
     * fills the fields, and nothing is sent until the user saves.
     */
    public void loadSettingsFile(String pathName) {
        File userSettings = new File(pathName);
        byte [] payload = new byte[(int) userSettings.length()];
        try (FileInputStream f = new FileInputStream(userSettings)) {
            f.read(payload);
            populateFields(payload);
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
        } catch (IOException e1) {
            System.out.println("Error Reading The File.");
            e1.printStackTrace();
        }
    }

    /**
     * Restores the frame saved after the last confirmed device save and uploads it at once.
     * initial is true, so a successful upload does not rewrite the file it came from.
     */
    private void loadSavedSettings() {
        File userSettings = new File(DWMainActivity.userDataDatFile);
        byte [] payload = new byte[(int) userSettings.length()];
        try (FileInputStream f = new FileInputStream(userSettings)) {
            f.read(payload);
            populateFields(payload);
            saveUserData(true);
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
        } catch (IOException e1) {
            System.out.println("Error Reading The File.");
            e1.printStackTrace();
        }
    }

    /**
     * Encodes the current fields into userDataDatFile, replacing its previous contents. It is
     * called after a verified save, when the fields hold the values re-read during verification.
     */
    private void writeDefaultSettings() {
        byte[] userData = new byte[50];
        String linkedStuff;
        double userMult;

        BufferedOutputStream bos = null;

        linkedStuff = ((EditText) DWMainActivity.instance.findViewById(R.id.user_afr_1500)).getText().toString();
        // This parse is outside the try, but on this path validateInputs has already checked the
        // selector.
        int linkCode = Integer.parseInt(linkedStuff);
        userMult = 10.0;
        if (linkCode == 1) {
            userMult = 7.045;
        } else if (linkCode == 2) {
            userMult = 5.909;
        }

        try {
            fillSettingsBytes(userData, userMult);
            bos = new BufferedOutputStream(new FileOutputStream(DWMainActivity.userDataDatFile));
            bos.write(userData);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK restores the last confirmed settings and sends them to the device; No only closes the
     * dialog.
     */
    public void promptRestoreSettings() {
        new AlertDialogBuilder(DWMainActivity.instance).setTitle("Settings Alert")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadSavedSettings();
                        dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).setMessage("Possible user adjustment settings corruption.  Would you like to upload your last saved settings?").create()
                .show();
    }

    /**
     * Inverse of encodeFieldValue: the byte is read as unsigned, then divided by the multiplier
     * and shown with one decimal, or shown as a whole number when the multiplier is -1. For
     * example, byte -71 becomes 185, giving "18.5" at 10, "26.3" at 7.045 and "185" raw.
     */
    private void showByteField(int fieldResId, byte rawValue, double boostUnitMultiplier) {
        short unsignedValue = toUnsignedShort(rawValue);
        EditText field = (EditText) DWMainActivity.instance.findViewById(fieldResId);
        String text;
        if (boostUnitMultiplier > 0) {
            text = String.format(Locale.ENGLISH, "%.1f", (double) unsignedValue
                    / boostUnitMultiplier);
        } else {
            // Locale.ENGLISH keeps '.' as the decimal mark, so Double.parseDouble can read the
            // text back on the next save.
            text = String.format(Locale.ENGLISH, "%d", (int) unsignedValue);
        }
        field.setText(text);
    }

    /**
     * Picks the multiplier from the raw selector byte at index 25, then writes every field from
     * indexes 1–48 in the same order as fillSettingsBytes. The marker bytes 0 and 49 are not
     * checked, and s needs at least 49 elements.
     */
    @SuppressLint("DefaultLocale")
    private void populateFields(byte[] s) {

        double userMult = 10.0;

        // Only codes 1 and 2 change the multiplier; any other byte, including one read as
        // negative, keeps 10.0.
        if (s[25] == 1) {
            userMult = 7.045;
        } else if (s[25] == 2){
            userMult = 5.909;
        }

        showByteField(R.id.user_boost_1500, s[1], userMult);
        showByteField(R.id.user_boost_2000, s[2], userMult);
        showByteField(R.id.user_boost_2500, s[3], userMult);
        showByteField(R.id.user_boost_3000, s[4], userMult);
        showByteField(R.id.user_boost_3500, s[5], userMult);
        showByteField(R.id.user_boost_4000, s[6], userMult);
        showByteField(R.id.user_boost_4500, s[7], userMult);
        showByteField(R.id.user_boost_5000, s[8], userMult);
        showByteField(R.id.user_boost_5500, s[9], userMult);
        showByteField(R.id.user_boost_6000, s[10], userMult);
        showByteField(R.id.user_boost_6500, s[11], userMult);
        showByteField(R.id.user_boost_7000, s[12], userMult);
        showByteField(R.id.user_failsafe_psi, s[13], userMult);
        showByteField(R.id.user_wastegate_adaption, s[14], -1);
        showByteField(R.id.user_future_use_e, s[15], -1);
        showByteField(R.id.user_maxboost_first, s[16], userMult);
        showByteField(R.id.user_future_use_a, s[17], -1);
        showByteField(R.id.user_default_wastegate, s[18], -1);
        showByteField(R.id.user_future_use_d, s[19], -1);
        showByteField(R.id.user_pid_gain, s[20], -1);
        showByteField(R.id.user_fuel_openloop, s[21], -1);
        showByteField(R.id.user_shift_redux, s[22], -1);
        showByteField(R.id.user_maxboost_second, s[23], userMult);
        showByteField(R.id.user_future_use_b, s[24], -1);
        // The selector is shown unscaled, so the next encode or validation parses the same code
        // and picks the same multiplier.
        showByteField(R.id.user_afr_1500, s[25], -1);
        showByteField(R.id.user_afr_2000, s[26], userMult);
        showByteField(R.id.user_afr_2500, s[27], -1);
        showByteField(R.id.user_afr_3000, s[28], -1);
        showByteField(R.id.user_afr_3500, s[29], -1);
        showByteField(R.id.user_afr_4000, s[30], -1);
        showByteField(R.id.user_afr_4500, s[31], -1);
        showByteField(R.id.user_afr_5000, s[32], -1);
        showByteField(R.id.user_afr_5500, s[33], -1);
        showByteField(R.id.user_afr_6000, s[34], -1);
        showByteField(R.id.user_afr_6500, s[35], -1);
        showByteField(R.id.user_afr_7000, s[36], -1);
        showByteField(R.id.user_cps_1500, s[37], -1);
        showByteField(R.id.user_cps_2000, s[38], -1);
        showByteField(R.id.user_cps_2500, s[39], -1);
        showByteField(R.id.user_cps_3000, s[40], -1);
        showByteField(R.id.user_cps_3500, s[41], -1);
        showByteField(R.id.user_cps_4000, s[42], -1);
        showByteField(R.id.user_cps_4500, s[43], -1);
        showByteField(R.id.user_cps_5000, s[44], -1);
        showByteField(R.id.user_cps_5500, s[45], -1);
        showByteField(R.id.user_cps_6000, s[46], -1);
        showByteField(R.id.user_cps_6500, s[47], -1);
        showByteField(R.id.user_cps_7000, s[48], -1);
    }
}
