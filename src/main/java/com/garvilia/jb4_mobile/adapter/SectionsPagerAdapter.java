/*
 * Backs a swipeable pager of 28 screens: the constructor builds one fragment per screen up front,
 * and the pager then asks for pages by index. getItem turns an index into one of those stored
 * instances, and getItemPosition turns an instance back into the same index. getCount bounds the
 * indexes the pager will request. getPageTitle supplies labels for the first four. The
 * index-to-fragment table appears in both getItem and getItemPosition, so the two lookups must
 * stay identical.
 */
package com.garvilia.jb4_mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.garvilia.jb4_mobile.AccountFragment;
import com.garvilia.jb4_mobile.ConfigFragment;
import com.garvilia.jb4_mobile.CodesFragment;
import com.garvilia.jb4_mobile.CsvPreviewFragment;
import com.garvilia.jb4_mobile.DataLogGraphFragment;
import com.garvilia.jb4_mobile.DisplayFragment;
import com.garvilia.jb4_mobile.FirmwarePickerFragment;
import com.garvilia.jb4_mobile.FudFragment;
import com.garvilia.jb4_mobile.GaugeSelectorFragment;
import com.garvilia.jb4_mobile.HelpFragment;
import com.garvilia.jb4_mobile.LogsFragment;
import com.garvilia.jb4_mobile.LoginFragment;
import com.garvilia.jb4_mobile.MapPickerFragment;
import com.garvilia.jb4_mobile.MapSpinnerFragment;
import com.garvilia.jb4_mobile.MethanolFragment;
import com.garvilia.jb4_mobile.ModsFragment;
import com.garvilia.jb4_mobile.ModsListFragment;
import com.garvilia.jb4_mobile.PreferencesFragment;
import com.garvilia.jb4_mobile.RegisterFragment;
import com.garvilia.jb4_mobile.ScannerFragment;
import com.garvilia.jb4_mobile.SettingsFragment;
import com.garvilia.jb4_mobile.SettingsPickerFragment;
import com.garvilia.jb4_mobile.SetPinFragment;
import com.garvilia.jb4_mobile.SpeedTimeFragment;
import com.garvilia.jb4_mobile.ToolsFragment;
import com.garvilia.jb4_mobile.UserAdjustFragment;
import com.garvilia.jb4_mobile.WebFragment;
import com.garvilia.jb4_mobile.WheelSimFragment;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Each screen's single instance lives in a public field, so other code can reach a page
     * directly. getItem returns these same objects rather than fresh ones, so a reference taken
     * from a field is the instance the pager shows.
     */
    public DisplayFragment displayFragment;
    public LogsFragment logsFragment;
    public CodesFragment codesFragment;
    public PreferencesFragment settingsFragment;
    public MethanolFragment methanolFragment;
    public CsvPreviewFragment csvPreviewFragment;
    public SetPinFragment setPinFragment;
    public FudFragment fudFragment;
    public UserAdjustFragment userAdjustFragment;
    public MapSpinnerFragment mapSpinnerFragment;
    public WebFragment webFragment;
    public SpeedTimeFragment speedTimeFragment;
    public ConfigFragment configFragment;
    public DataLogGraphFragment dataLogGraphFragment;
    public ToolsFragment toolsFragment;
    public FirmwarePickerFragment firmwarePickerFragment;
    public ModsFragment modsFragment;
    public AccountFragment accountFragment;
    public RegisterFragment registerFragment;
    public LoginFragment loginFragment;
    public SettingsPickerFragment settingsPickerFragment;
    public MapPickerFragment mapPickerFragment;
    public WheelSimFragment wheelSimFragment;
    public HelpFragment helpFragment;
    /**
     * settingsScreen holds a SettingsFragment at page 25, while settingsFragment above holds a
     * PreferencesFragment at page 3. The two fields are separate pages and are not
     * interchangeable.
     */
    public SettingsFragment settingsScreen;
    public ModsListFragment modsListFragment;
    public ScannerFragment scannerFragment;
    /**
     * The order of these declarations is not the page order. gaugeSelectorFragment comes last here
     * but is page 7 in getItem and getItemPosition.
     */
    public GaugeSelectorFragment gaugeSelectorFragment;

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);

        // A new adapter starts with every field null, so this block runs on every construction. It
        // creates all 28 fragments before the pager requests any page, and each adapter gets its
        // own set.
        if (displayFragment == null) {
            displayFragment = new DisplayFragment();
            // Logs the new display fragment's identity under the tag shown, which lets separate
            // constructions be told apart in the log.
            Log.d("TPA", "DF_onCreate: " + displayFragment.toString());
            logsFragment = new LogsFragment();
            codesFragment = new CodesFragment();
            settingsFragment = new PreferencesFragment();
            methanolFragment = new MethanolFragment();
            csvPreviewFragment = new CsvPreviewFragment();
            setPinFragment = new SetPinFragment();
            fudFragment = new FudFragment();
            userAdjustFragment = new UserAdjustFragment();
            mapSpinnerFragment = new MapSpinnerFragment();
            webFragment = new WebFragment();
            speedTimeFragment = new SpeedTimeFragment();
            configFragment = new ConfigFragment();
            dataLogGraphFragment = new DataLogGraphFragment();
            toolsFragment = new ToolsFragment();
            firmwarePickerFragment = new FirmwarePickerFragment();
            modsFragment = new ModsFragment();
            accountFragment = new AccountFragment();
            registerFragment = new RegisterFragment();
            loginFragment = new LoginFragment();
            settingsPickerFragment = new SettingsPickerFragment();
            mapPickerFragment = new MapPickerFragment();
            wheelSimFragment = new WheelSimFragment();
            helpFragment = new HelpFragment();
            settingsScreen = new SettingsFragment();
            modsListFragment = new ModsListFragment();
            scannerFragment = new ScannerFragment();
            gaugeSelectorFragment = new GaugeSelectorFragment();
        }

    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this when it needs a page it does not currently hold. Each index returns
        // the stored instance rather than creating one. For example, position 7 yields
        // gaugeSelectorFragment and position 25 yields settingsScreen. Any reorder here must be
        // mirrored in getItemPosition.
        switch (position) {
            case 0:
                return displayFragment;
            case 1:
                return logsFragment;
            case 2:
                return codesFragment;
            case 3:
                return settingsFragment;
            case 4:
                return userAdjustFragment;
            case 5:
                return mapSpinnerFragment;
            case 6:
                return methanolFragment;
            case 7:
                return gaugeSelectorFragment;
            case 8:
                return speedTimeFragment;
            case 9:
                return webFragment;
            case 10:
                return configFragment;
            case 11:
                return dataLogGraphFragment;
            case 12:
                return toolsFragment;
            case 13:
                return firmwarePickerFragment;
            case 14:
                return csvPreviewFragment;
            case 15:
                return fudFragment;
            case 16:
                return setPinFragment;
            case 17:
                return modsFragment;
            case 18:
                return accountFragment;
            case 19:
                return registerFragment;
            case 20:
                return loginFragment;
            case 21:
                return settingsPickerFragment;
            case 22:
                return mapPickerFragment;
            case 23:
                return wheelSimFragment;
            case 24:
                return helpFragment;
            case 25:
                return settingsScreen;
            case 26:
                return modsListFragment;
            case 27:
                return scannerFragment;
        }
        // Positions outside 0 to 27 match no case and return null; getCount keeps the pager from
        // requesting them.
        return null;
    }

    @Override
    public int getCount() {
        // This must equal the number of cases in getItem and getItemPosition. Raising it without
        // adding a case would make the pager receive null for the new index.
        return 28;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only pages 0 to 3 have titles; every other index returns null. Position 3 is labelled
        // "Settings" and shows the PreferencesFragment in settingsFragment, not settingsScreen.
        switch (position) {
            case 0:
                return "Display";
            case 1:
                return "Logs";
            case 2:
                return "Codes";
            case 3:
                return "Settings";
        }
        return null;
    }

    /**
     * Maps a page object back to its index by identity, using the same numbers as getItem, so the
     * two must be kept in step. Any object not currently held in one of the fields, including an
     * instance a field has since been reassigned away from, gets POSITION_NONE. An object that is
     * not a Fragment throws ClassCastException at the cast.
     */
    @Override
    public int getItemPosition(Object object) {
        Fragment fragment = (Fragment) object;
        // The checks run in a fixed order and the first identity match wins. Because the
        // constructor gives every field a distinct object, at most one check can match. If two
        // fields were pointed at the same object, the earlier check's index would be returned. For
        // example, gaugeSelectorFragment returns 7, matching case 7 in getItem.
        if (fragment == displayFragment)
            return 0;
        if (fragment == logsFragment)
            return 1;
        if (fragment == codesFragment)
            return 2;
        if (fragment == settingsFragment)
            return 3;
        if (fragment == userAdjustFragment)
            return 4;
        if (fragment == mapSpinnerFragment)
            return 5;
        if (fragment == methanolFragment)
            return 6;
        if (fragment == gaugeSelectorFragment)
            return 7;
        if (fragment == speedTimeFragment)
            return 8;
        if (fragment == webFragment)
            return 9;
        if (fragment == configFragment)
            return 10;
        if (fragment == dataLogGraphFragment)
            return 11;
        if (fragment == toolsFragment)
            return 12;
        if (fragment == firmwarePickerFragment)
            return 13;
        if (fragment == csvPreviewFragment)
            return 14;
        if (fragment == fudFragment)
            return 15;
        if (fragment == setPinFragment)
            return 16;
        if (fragment == modsFragment)
            return 17;
        if (fragment == accountFragment)
            return 18;
        if (fragment == registerFragment)
            return 19;
        if (fragment == loginFragment)
            return 20;
        if (fragment == settingsPickerFragment)
            return 21;
        if (fragment == mapPickerFragment)
            return 22;
        if (fragment == wheelSimFragment)
            return 23;
        if (fragment == helpFragment)
            return 24;
        if (fragment == settingsScreen)
            return 25;
        if (fragment == modsListFragment)
            return 26;
        if (fragment == scannerFragment)
            return 27;

        // When notifyDataSetChanged runs, a FragmentStatePagerAdapter removes any page reported as
        // POSITION_NONE and then calls getItem for that index again. That is how assigning a new
        // instance to a field gets it shown.
        return POSITION_NONE;
    }
}
