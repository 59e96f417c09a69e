/*
 * Builds the Settings page: fixed buttons open other pager pages by index, and each PREFERENCES
 * row becomes a check box or a text field bound straight to the default shared preferences. Check
 * boxes store booleans; text fields store strings, numbers included, and save only while the text
 * parses the way the default does. settingsMatch and showSettingsMismatch form the connect check
 * that sends the user to User Adjust to restore settings.
 */
package com.garvilia.jb4_mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The Settings page: the way to the tuning, PIN, account and map pages, and the preferences the
 * app reads, each with the default its readers give.
 */
public class PreferencesFragment extends android.support.v4.app.Fragment {

    // key, title, default ("true"/"false" makes a check box)
    static final String[][] PREFERENCES = {
            {"pref_otg_default", "Connect over USB (OTG)", "false"},
            {"pref_auto_connect", "Connect when the app starts", "false"},
            {"pref_settings_check", "Skip the settings check at connect", "false"},
            {"pref_temp", "Temperatures in Celsius, speeds in km/h", "false"},
            {"pref_boost_bar", "Boost in bar", "false"},
            {"pref_boost_max", "Boost gauge maximum (psi)", "24"},
            {"pref_fpl_max", "FP_L gauge maximum", "100"},
            {"pref_avgign_max", "Avg Ign gauge maximum", "8.0"},
            {"pref_gauge_color", "Gauge colour (Multi, Red, Blue, White, Amber)", "Multi"},
            {"pref_theme", "Display theme (1 or 2)", "1"},
            {DWMainActivity.rpmGlowPrefKey, "RPM glow from", "6800"},
            {"log_suffix", "Log name suffix", ""},
            {"pref_log_suffix_gear", "Gear in log names", "false"},
            {"pref_log_concat_logs_day", "Append logs of the same day", "false"},
            {"pref_autolog_threshold", "Auto-log above pedal", "80"},
            {"pref_autolog_window", "Auto-log stop after samples below it (0 is off, at most 400)", "0"},
            {"pref_autolog_gear", "Auto-log only in gear", "false"},
            {"pref_dev", "Developer mode", "false"},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        // The targets are pager indexes, so they must follow SectionsPagerAdapter's page order.
        page(view, R.id.settings_user_adjust, 4);
        page(view, R.id.settings_methanol, 6);
        page(view, R.id.settings_set_pin, 16);
        page(view, R.id.settings_account, 18);
        page(view, R.id.settings_mods, 17);
        page(view, R.id.settings_firmware, 12);
        view.findViewById(R.id.settings_map).setOnClickListener(v -> {
            // Set before opening the map page; showSettingsPage clears it again.
            DWMainActivity.instance.returnToSettings = true;
            DWMainActivity.instance.pager.setCurrentItem(22, false);
        });

        final SharedPreferences prefs = DWMainActivity.instance.getPrefs();
        LinearLayout list = view.findViewById(R.id.settings_list);
        for (final String[] p : PREFERENCES) {
            // Only the default picks the control: "true" or "false" makes a check box, and
            // anything else a text field, so "Multi" and "24" both get fields.
            if (p[2].equals("true") || p[2].equals("false")) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(p[1]);
                // A stored value wins; otherwise the default is parsed and shown.
                box.setChecked(prefs.getBoolean(p[0], Boolean.parseBoolean(p[2])));
                // Saved on every toggle with apply; each listener holds its own row p.
                box.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(p[0], checked).apply());
                list.addView(box);
            } else {
                TextView title = new TextView(getActivity());
                title.setText(p[1]);
                list.addView(title);
                EditText field = new EditText(getActivity());
                field.setSingleLine(true);
                // A setting whose default is a number is read with a number parser.
                final boolean number = isNumber(p[2], p[2]);
                if (number) {
                    // A point in the default allows decimals: "8.0" gets a decimal keypad and "24"
                    // a whole-number one, while "Multi" keeps plain text.
                    field.setInputType(InputType.TYPE_CLASS_NUMBER
                            | (p[2].contains(".") ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
                }
                // Number settings are stored as text too, so their readers parse them.
                field.setText(prefs.getString(p[0], p[2]));
                field.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void afterTextChanged(Editable s) {
                        // A number setting is saved only while its field holds a number.
                        if (!number || isNumber(s.toString(), p[2])) {
                            prefs.edit().putString(p[0], s.toString()).apply();
                        }
                    }
                });
                list.addView(field);
            }
        }
        return view;
    }

    /** True when text parses as its readers parse it: a decimal where the default has a point. */
    private static boolean isNumber(String text, String def) {
        try {
            if (def.contains(".")) {
                Double.parseDouble(text);
            } else {
                Integer.parseInt(text);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void page(View view, int buttonId, final int page) {
        // Tapping the button jumps straight to the page, with no animation.
        view.findViewById(buttonId).setOnClickListener(v -> DWMainActivity.instance.pager.setCurrentItem(page, false));
    }

    /**
     * Checked at connect, once the JB4's settings are in: false when a last saved copy exists and
     * the settings the JB4 sent do not make a valid table.
     */
    public boolean settingsMatch() {
        // With no saved copy there is nothing to restore, so the settings count as matching.
        return !new File(DWMainActivity.userDataDatFile).exists()
                || DWMainActivity.instance.pagerAdapter.userAdjustFragment.isTableValid();
    }

    /**
     * Shows User Adjust with its restore prompt; the stream, left stopped at connect, restarts when
     * the user leaves that page.
     */
    public void showSettingsMismatch() {
        // User Adjust's refresh would read the JB4 over the restored fields.
        DWMainActivity.instance.pagerAdapter.userAdjustFragment.autoRefresh = false;
        // The page switch comes before the prompt, so the prompt appears over User Adjust.
        DWMainActivity.instance.pager.setCurrentItem(4, false);
        DWMainActivity.instance.pagerAdapter.userAdjustFragment.promptRestoreSettings();
    }
}
