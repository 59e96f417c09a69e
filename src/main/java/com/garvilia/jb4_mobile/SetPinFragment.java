/*
 * PIN-setting page of the main activity's pager. Save accepts only four digits, stores them in
 * preferences, passes their bytes to the activity's engine and returns to page 3. Cancel returns
 * to page 3 without saving.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

public class SetPinFragment extends Fragment {

    private View rootView;

    ImageButton saveButton;
    ImageButton cancelButton;

    boolean viewCreated = false;

    public SetPinFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Repoints the adapter's reference when the system created a different instance of this
        // page.
        if (this != DWMainActivity.instance.pagerAdapter.setPinFragment) {
            // Ensure that the adapter holds this instance.
            Log.d(DWMainActivity.activityTag, "WTF mate? SPF is wrong");
            DWMainActivity.instance.pagerAdapter.setPinFragment = this;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.garvilia.jb4_mobile.R.layout.fragment_set_pin, container, false);

        saveButton = (ImageButton) rootView.findViewById(R.id.set_pin_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The field is looked up through the activity's view hierarchy, not through
                    // rootView.
                    EditText text = (EditText) DWMainActivity.instance.findViewById(R.id.set_pin_text);
                    // Stored where the PIN check reads it, and written to a connected REV36 kit.
                    String pin = text.getText().toString();
                    // verifyNewPin and the PIN check take exactly four digits.
                    if (!pin.matches("[0-9]{4}")) {
                        // Returns without saving or leaving the page, so the entry can be
                        // corrected.
                        DWMainActivity.instance.showError("Invalid PIN length (must be 4 digits).  Please try again.");
                        return;
                    }
                    // apply writes the preference in the background. verifyNewPin gets the bytes
                    // of the digit characters, so "1234" becomes the four character codes, not the
                    // values 1 to 4.
                    DWMainActivity.instance.getPrefs().edit().putString("rev4_pin", pin).apply();
                    DWMainActivity.instance.engine.verifyNewPin(pin.getBytes());
                    DWMainActivity.instance.pager.setCurrentItem(3, false);
                } catch (Exception e) {
                    // Any exception from saving or sending the PIN ends here with only a log
                    // entry, and the page stays shown. If verifyNewPin throws, the preference has
                    // already been written.
                    Log.d("JB4_EXC_SET_PIN", "Error saving new PIN value.");
                }
            }
        });

        cancelButton = (ImageButton) rootView.findViewById(com.garvilia.jb4_mobile.R.id.set_pin_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DWMainActivity.instance.pager.setCurrentItem(3, false);
            }
        });

        viewCreated = true;
        return rootView;
    }
}
