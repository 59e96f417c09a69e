/*
 * Edits a free-text description of mods stored under the preference key "current_mods". The field
 * is reloaded from that preference each time the page is shown, Save writes it back, and both Save
 * and Cancel return the pager to page 3. Hiding the page closes the soft keyboard.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

// Fragment for editing the current mods text.
public class ModsFragment extends android.support.v4.app.Fragment {

    /**
     * Set at the end of onCreateView; setUserVisibleHint touches textField only after that.
     */
    boolean viewCreated = false;

    private EditText textField;

    private ImageButton saveButton;
    private ImageButton cancelButton;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Rebinds the adapter's modsFragment reference to this instance when the two differ.
        if (this != DWMainActivity.instance.pagerAdapter.modsFragment)
        {
            Log.d(DWMainActivity.activityTag,"WTF mate? FUF is wrong");
            DWMainActivity.instance.pagerAdapter.modsFragment = this;
        }


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mods, container, false);

        textField = (EditText)rootView.findViewById(R.id.mods_text);
        textField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The field starts unfocusable so it cannot take focus until touched; the first touch
        // makes it focusable and returns false, so that touch still reaches the field.
        textField.setFocusable(false);
        textField.setOnTouchListener (new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                textField.setFocusableInTouchMode(true);
                return false;
            }
        });

        saveButton = (ImageButton)rootView.findViewById(R.id.mods_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storing fails, the pager stays on this page and only a log line is written.
                try
                {
                    DWMainActivity.putStringPref("current_mods",textField.getText().toString());
                    DWMainActivity.instance.pager.setCurrentItem(3, false);
                }
                catch(Exception e)
                {
                    Log.d("JB4_EXC_E85","Error saving E85 value.");
                }
            }
        });

        cancelButton = (ImageButton)rootView.findViewById(R.id.mods_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DWMainActivity.instance.pager.setCurrentItem(3, false);
            }
        });


        viewCreated = true;

        return rootView;


    }



    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            if (viewCreated) {
                // Defaults to an empty string when nothing has been saved, so the field is cleared
                // rather than keeping older text.
                String mods = DWMainActivity.getStringPref("current_mods","");
                textField.setText(mods);
            }
        } else {
            if (viewCreated) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

}
