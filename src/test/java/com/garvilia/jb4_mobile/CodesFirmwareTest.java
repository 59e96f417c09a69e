/*
 * Drives the Codes page and the firmware page through the activity's own views, with the jb4
 * object supplying trouble codes and taking flashed memory over a USB connection. Each test seeds
 * jb4, calls connectOverUsb, clicks a button or calls into a fragment, then polls text with
 * waitFor because the work finishes on other threads. writeHex writes Intel HEX files into
 * firmwareDir for the firmware list to pick up. flash selects one of them and answers two dialogs
 * in order, checking that the first moves the pager to page 12 before the second is answered.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CodesFirmwareTest extends AppHost {

    /**
     * Re-reads the text on each call, so the waitFor lambdas below see each update as it lands.
     */
    private String codesBox() {
        return ((TextView) activity.findViewById(R.id.codes_box)).getText().toString();
    }

    @Test
    public void codesAreReadShownSavedAndCleared() {
        jb4.codes.add("2A5F");
        jb4.codes.add("3B20");
        connectOverUsb();
        // Page 2 is the Codes tab.
        activity.pager.setCurrentItem(2, false);
        activity.findViewById(R.id.codes_read).performClick();
        // Each code is shown with the engine series the connect read, here "E Series - N54".
        assertTrue(waitFor(() -> codesBox().contains("2A5F (E Series - N54)") && codesBox().contains("3B20 (E Series - N54)"), 15000));
        // A read also saves the codes to codesDataFile, which the Show button reads back at the
        // end.
        assertTrue(new File(DWMainActivity.codesDataFile).length() > 0);

        activity.findViewById(R.id.codes_delete).performClick();
        assertTrue(waitFor(() -> codesBox().equals("No Codes Found"), 20000));
        // Delete clears the codes on the jb4 side as well as in the box.
        assertTrue(jb4.codes.isEmpty());

        activity.findViewById(R.id.codes_show).performClick();
        // jb4.codes is empty by now, so "2A5F" can only come from the file saved by the first
        // read.
        assertTrue(waitFor(() -> codesBox().contains("2A5F"), 5000));
    }

    @Test
    public void aReadWithoutAnAnswerIsAnInvalidRead() {
        connectOverUsb();
        // With the link gone after connecting, the read gets no answer and must end in the
        // invalid-read text rather than wait forever.
        jb4.setLink(null);
        activity.pagerAdapter.codesFragment.readCodes();
        assertTrue(waitFor(() -> codesBox().equals("Invalid Read.  Please try again."), 15000));
    }

    @Test
    public void infinitiCodesAreRebuiltAsPCodes() {
        jb4.firmware = "50/1/1";
        jb4.codes.add("0420");
        // With the series set below to "Infiniti/Other", each raw code is rebuilt with a P prefix:
        // C is 1100 in binary and reads 0 without its top two bits, so C12A shows as P012A, while
        // 0420 becomes P0420.
        jb4.codes.add("C12A");
        connectOverUsb();
        // Set after the connect, since the connect writes its own series into telemetry.
        activity.engine.dataLogger.telemetry.engineSeries = "Infiniti/Other";
        activity.pagerAdapter.codesFragment.readCodes();
        // The raw bytes are hexadecimal; the letter bits of the first are not shown.
        assertTrue(waitFor(() -> codesBox().contains("P0420") && codesBox().contains("P012A"), 15000));
    }

    /** An Intel HEX image: data from 0x400, in the USA form (a second 04 record and its end). */
    private File writeHex(String name, int firstAddress, int bytes) throws Exception {
        // Files in firmwareDir are what the firmware list on page 13 shows.
        File file = new File(DWMainActivity.firmwareDir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(":020000040000FA\r\n");
            // One 16-byte data record per step, so 64 bytes from 0x400 give four records at 0x400,
            // 0x410, 0x420 and 0x430; a count that is not a multiple of 16 is rounded up to a
            // whole record.
            for (int a = firstAddress; a < firstAddress + bytes; a += 16) {
                StringBuilder line = new StringBuilder(String.format(Locale.US, ":10%04X00", a));
                // The record checksum starts from the length byte 0x10 and both address bytes; the
                // record type 00 adds nothing.
                int sum = 0x10 + (a >> 8) + (a & 0xFF);
                for (int i = 0; i < 16; i++) {
                    // Each data byte is the low seven bits of its own address, so address 0x441
                    // holds 0x41, which the flash tests look for in jb4.memory.
                    int b = (a + i) & 0x7F;
                    line.append(String.format(Locale.US, "%02X", b));
                    sum += b;
                }
                // Negating the sum and keeping the low byte makes all bytes of the record add to
                // zero modulo 256, as Intel HEX requires.
                line.append(String.format(Locale.US, "%02X", (-sum) & 0xFF));
                out.write(line + "\r\n");
            }
            out.write(":020000040000FA\r\n:020000000000FE\r\n:00000001FF\r\n");
        }
        return file;
    }

    private void flash(String name) {
        // Page 13 holds the firmware list.
        activity.pager.setCurrentItem(13, false);
        ListView list = activity.findViewById(R.id.firmware_listview);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the item's text; if several rows match, the last one is used.
            if (list.getAdapter().getItem(i).toString().contains(name)) row = i;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Lets the confirmation dialog that the click opens come up before its button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first Yes has moved the pager to page 12, where the second dialog is answered.
        assertEquals(12, activity.pager.getCurrentItem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aHexFileFlashesIntoTheJb4WithARetriedBlock() throws Exception {
        // An old modification time puts old.hex after new.hex, since the list shows the newest
        // file first.
        writeHex("old.hex", 0x400, 64).setLastModified(1000);
        writeHex("new.hex", 0x400, 128);
        connectOverUsb();
        activity.pager.setCurrentItem(13, false);
        ListView list = activity.findViewById(R.id.firmware_listview);
        assertEquals(2, list.getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("new.hex"));
        // Leaving page 13 and coming back must rebuild the list without adding its rows a second
        // time.
        activity.pager.setCurrentItem(0, false);
        activity.pager.setCurrentItem(13, false);
        assertEquals(2, list.getCount());

        // The jb4 refuses one block, so "Upload failed" shows before the retried block gets
        // through to "Update Complete!".
        jb4.failBlocks = 1;
        flash("new.hex");
        TextView status = activity.findViewById(R.id.flash_status);
        assertTrue(waitFor(() -> status.getText().toString().startsWith("Upload failed"), 20000));
        assertTrue(waitFor(() -> status.getText().toString().equals("Update Complete!"), 60000));
        ProgressBar blocks = activity.findViewById(R.id.flash_progress);
        // The 128-byte image goes out as a single block, and the bar counts blocks, not bytes.
        assertEquals(1, blocks.getMax());
        assertEquals(1, blocks.getProgress());
        // From writeHex's byte rule, 0x441 holds 0x41.
        assertEquals(0x41, jb4.memory[0x441]);
        // A complete flash reboots the jb4 exactly once.
        assertEquals(1, jb4.rebootCount);
    }

    @Test
    public void aFullSizeImageEndsWithTheJb4sAnswerToItsLastBlock() throws Exception {
        // 64 bytes from 0x7FC0 run up to 0x7FFF, the end of a full-size image.
        writeHex("full.hex", 0x7FC0, 64);
        connectOverUsb();
        ((EditText) activity.findViewById(R.id.flash_timeout)).setText("0");
        flash("full.hex");
        TextView status = activity.findViewById(R.id.flash_status);
        assertTrue(waitFor(() -> status.getText().toString().equals("Update Complete!"), 150000));
        assertEquals(0x41, jb4.memory[0x7FC1]);
    }

    @Test
    public void aChecksumThatDoesNotMatchStopsBeforeTheReboot() throws Exception {
        writeHex("new.hex", 0x400, 64);
        connectOverUsb();
        flash("new.hex");
        TextView status = activity.findViewById(R.id.flash_status);
        assertTrue(waitFor(() -> status.getText().toString().equals("Verifying Checksum"), 30000));
        // Changing a byte while the checksum is being checked makes the jb4's memory differ from
        // the file.
        jb4.memory[0x7000] = 0;
        assertTrue(waitFor(() -> dialogMessage().startsWith("Failed Checksum"), 15000));
        // A failed checksum ends the flash before any reboot.
        assertEquals(0, jb4.rebootCount);
    }

    @Test
    public void badHexFilesAreRefusedAndDeleteRemovesAFile() throws Exception {
        // Data from 0x3F0 starts below 0x400, which the loader refuses as an invalid file.
        File low = writeHex("low.hex", 0x3F0, 32);
        connectOverUsb();
        flash("low.hex");
        assertTrue(waitFor(() -> dialogMessage().startsWith("Invalid HEX."), 10000));
        ShadowDialog.getLatestDialog().dismiss();

        // Not in the USA form, while this device is in the USA.
        File plain = new File(DWMainActivity.firmwareDir, "plain.hex");
        try (FileWriter out = new FileWriter(plain)) {
            // One data record and the end record, with no address records before the data.
            out.write(":10040000000102030405060708090A0B0C0D0E0F74\r\n:00000001FF\r\n");
        }
        flash("plain.hex");
        assertTrue(waitFor(() -> dialogMessage().equals("Firmware is not USA compliant, unable to load."), 10000));
        ShadowDialog.getLatestDialog().dismiss();

        activity.pager.setCurrentItem(13, false);
        ListView list = activity.findViewById(R.id.firmware_listview);
        // The negative button of the row's dialog deletes that file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, list.getCount());
        // At most one of the two files may still exist after the delete.
        assertFalse(low.exists() && plain.exists());
    }

    @Test
    public void scannerPageShowsItsList() {
        // Page 27 is the scanner page; it starts with no rows and allows a single choice.
        activity.pager.setCurrentItem(27, false);
        ListView list = activity.findViewById(R.id.scanner_list);
        assertEquals(0, list.getCount());
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
    }
}
