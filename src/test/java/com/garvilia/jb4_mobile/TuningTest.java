/*
 * Robolectric tests of the settings pages against the jb4 object that AppHost provides. A test
 * presets bytes in its userFrame or methFrame, connects over USB, opens the page, edits fields and
 * saves. It then waits for the pager to return to page 3 and checks the bytes that jb4 now holds.
 * showAndRead covers the read that each page makes when shown, and waitFor with a condition that
 * is never true serves as a fixed pause. The PIN and mods tests need no connection and check only
 * the stored preferences.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TuningTest extends AppHost {

    /** Shows a page that reads the JB4's settings, and waits until it has. */
    private void showAndRead(int page) {
        activity.pager.setCurrentItem(page, false);
        View progress = activity.findViewById(R.id.progress_panel);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The read starts as soon as the page is shown, so the panel must already be visible, and
        // it gets up to 15 seconds to hide; the wait after this never succeeds, so it always lasts
        // its full second.
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 15000));
        // The second settings request's answer lands too, as it would before a person types.
        waitFor(() -> false, 1000);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void userAdjustReadsEditsAndSavesTheFrameThatTheJb4ThenHolds() throws Exception {
        jb4.userFrame[1] = (byte) 150;    // boost at 1500 rpm, x10
        jb4.userFrame[37] = 20;           // cps at 1500
        jb4.firmware = "60/0/1";          // VW/Audi
        connectOverUsb();
        showAndRead(4);
        // Boost bytes are in tenths, so 150 shows as 15.0, while the cps byte shows as it is.
        assertEquals("15.0", field(R.id.user_boost_1500).getText().toString());
        assertEquals("20", field(R.id.user_cps_1500).getText().toString());
        assertEquals("60/0/1", field(R.id.readonly_firmware).getText().toString());

        // Flat boost copies 7000 rpm's boost to every row.
        field(R.id.user_boost_7000).setText("16.0");
        activity.findViewById(R.id.user_flatboost).performClick();
        // The 16.0 typed for 7000 rpm now fills the 2500 row too.
        assertEquals("16.0", field(R.id.user_boost_2500).getText().toString());

        // Out of range is clamped, with a notice; then the frame goes to the JB4 and is read back.
        // VW/Audi's boost limit, scaled by 10, still fits the frame's byte.
        field(R.id.user_pid_gain).setText("300");
        field(R.id.user_boost_1500).setText("28.0");
        View save = activity.pagerAdapter.userAdjustFragment.getView().findViewById(R.id.user_save);
        save.performClick();
        // The save cuts 300 to 100 and 28.0 to 25.5, which times 10 is 255, the top of an unsigned
        // byte.
        assertEquals("100", field(R.id.user_pid_gain).getText().toString());
        assertEquals("25.5", field(R.id.user_boost_1500).getText().toString());
        assertTrue(ShadowToast.showedToast("Adjusted values in user table (min/max range)."));
        // The save writes to the device and then moves to page 3; up to 30 seconds are allowed.
        assertTrue(waitFor(() -> activity.pager.getCurrentItem() == 3, 30000));
        // Java bytes are signed, so & 0xFF reads 255 back from a stored -1; bytes 2 and 12 hold
        // 160 from the flat 16.0, and byte 20 holds the clamped gain of 100.
        assertEquals(255, jb4.userFrame[1] & 0xFF);
        assertEquals(160, jb4.userFrame[2] & 0xFF);
        assertEquals(160, jb4.userFrame[12] & 0xFF);
        assertEquals(100, jb4.userFrame[20] & 0xFF);
        // The same frame is also written to userDataDatFile, byte for byte.
        assertArrayEquals(jb4.userFrame, Files.readAllBytes(new File(DWMainActivity.userDataDatFile).toPath()));
    }

    @Test
    public void aSaveThatTheJb4DoesNotKeepFailsAfterItsAttempts() {
        // With storeFrames false the device does not keep saved frames, so every attempt fails and
        // a dialog reports it after the last one; 60 seconds allow for all the attempts.
        jb4.storeFrames = false;
        connectOverUsb();
        showAndRead(6);
        field(R.id.meth_min_rpm).setText("3000");
        activity.pagerAdapter.methanolFragment.getView().findViewById(R.id.user_save).performClick();
        assertTrue(waitFor(() -> dialogSays("Unable to save meth settings"), 60000));
    }

    @Test
    public void methanolSwitchesFollowTheMaskAndTheFrameIsSaved() {
        jb4.methFrame[5] = 0x41;                       // bits 0 and 6
        DWMainActivity.putStringPref("country_loc", "US");
        connectOverUsb();
        showAndRead(6);
        View page = activity.pagerAdapter.methanolFragment.getView();
        Switch bit0 = page.findViewById(R.id.fSwitchA), bit6 = page.findViewById(R.id.fSwitchG);
        // Bit 0 of 0x41 is set, so switch A starts checked.
        assertTrue(bit0.isChecked());
        // Bit 6 is blocked in the USA.
        assertFalse(bit6.isEnabled());
        // Bit 6 is set in the frame too, yet with country_loc set to US its switch stays unchecked
        // and disabled.
        assertFalse(bit6.isChecked());
        assertEquals("Blocked in USA", ((TextView) page.findViewById(R.id.fLabelG)).getText().toString());

        field(R.id.meth_min_rpm).setText("3000");
        // This click turns on switch B, which is bit 1.
        page.findViewById(R.id.fSwitchB).performClick();
        page.findViewById(R.id.user_save).performClick();
        assertTrue(waitFor(() -> activity.pager.getCurrentItem() == 3, 30000));
        // The minimum rpm is stored high byte first: 3000 is 0x0BB8, so byte 7 holds 0x0B and byte
        // 8 holds 0xB8.
        assertEquals(3000, ((jb4.methFrame[7] & 0xFF) << 8) | (jb4.methFrame[8] & 0xFF));
        // Bits 0 and 1 give 0x03; bit 6 of the original 0x41 is cleared, matching its blocked,
        // unchecked switch.
        assertEquals(0x03, jb4.methFrame[5]);

        page.findViewById(R.id.meth_prime_button).performClick();
        // The prime button makes the device count one prime within 5 seconds.
        assertTrue(waitFor(() -> jb4.primeCount == 1, 5000));
    }

    @Test
    public void mapPickerAndSpinnerSelectAMapOnTheJb4() {
        connectOverUsb();
        // This is set before page 22 is opened; the map choice below then ends on page 3.
        activity.returnToSettings = true;
        activity.pager.setCurrentItem(22, false);
        activity.findViewById(R.id.map_button4).performClick();
        // map_button4 puts map 3 on the device and in activity.mode, and the data logger's
        // telemetry shows it soon after.
        assertTrue(waitFor(() -> jb4.map == 3 && activity.pager.getCurrentItem() == 3, 10000));
        assertEquals(3, activity.mode);
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.map == 3, 5000));

        activity.pager.setCurrentItem(5, false);
        // Maps up to 10 are valid, and the spinner holds them.
        activity.pagerAdapter.mapSpinnerFragment.spinner.setSelection(10);
        activity.findViewById(R.id.map_save).performClick();
        assertTrue(waitFor(() -> jb4.map == 10 && activity.pager.getCurrentItem() == 3, 10000));
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.map == 10, 5000));
    }

    @Test
    public void fudSwitchesWriteTheUserByteAndSavedConfigurationsLoad() throws Exception {
        connectOverUsb();
        // The connect's second settings answer lands, as it would before a person opens a page.
        waitFor(() -> false, 1000);
        activity.pager.setCurrentItem(15, false);
        View fud = activity.pagerAdapter.fudFragment.getView();
        ((Switch) fud.findViewById(R.id.fSwitchA)).setChecked(true);
        ((Switch) fud.findViewById(R.id.fSwitchD)).setChecked(true);
        // Saving with switches A and D on writes 9 (binary 1001) into the future-use D field and
        // opens the User Adjust page (4).
        fud.findViewById(R.id.fud_save).performClick();
        assertEquals(4, activity.pager.getCurrentItem());
        assertEquals("9", field(R.id.user_future_use_d).getText().toString());

        // A saved configuration (page 21) fills the User Adjust page.
        byte[] frame = new byte[50];
        frame[0] = 'R';
        frame[2] = (byte) 120;
        frame[49] = '#';
        // Written as the only .jbus file in userSettingsDir, it becomes the one entry that the
        // picker on page 21 lists.
        Files.write(new File(DWMainActivity.userSettingsDir, "track.jbus").toPath(), frame);
        activity.findViewById(R.id.user_load_config).performClick();
        assertEquals(21, activity.pager.getCurrentItem());
        ListView list = activity.findViewById(R.id.settings_picker_list);
        assertEquals(1, list.getCount());
        // Picking the entry fills the User Adjust fields and returns to page 4.
        list.performItemClick(null, 0, 0);
        assertEquals(4, activity.pager.getCurrentItem());
        // No refresh from the JB4 overwrites the loaded fields.
        waitFor(() -> false, 2000);
        // Byte 2 holds 120 tenths, which shows as 12.0 for 2000 rpm and is still there after the
        // two-second pause.
        assertEquals("12.0", field(R.id.user_boost_2000).getText().toString());
    }

    @Test
    public void setPinSavesWhereThePinCheckReadsIt() {
        activity.pager.setCurrentItem(16, false);
        field(R.id.set_pin_text).setText("2468");
        activity.findViewById(R.id.set_pin_save).performClick();
        // The PIN is stored in the activity's preferences under rev4_pin, and the pager returns to
        // page 3.
        assertEquals("2468", activity.getPrefs().getString("rev4_pin", ""));
        assertEquals(3, activity.pager.getCurrentItem());
    }

    @Test
    public void modsAreKeptAsTyped() {
        activity.pager.setCurrentItem(17, false);
        field(R.id.mods_text).setText("intake, downpipe");
        activity.findViewById(R.id.mods_save).performClick();
        // The text is stored under current_mods exactly as typed, with the comma and space
        // included.
        assertEquals("intake, downpipe", DWMainActivity.getStringPref("current_mods", ""));
        assertEquals(3, activity.pager.getCurrentItem());
    }
}
