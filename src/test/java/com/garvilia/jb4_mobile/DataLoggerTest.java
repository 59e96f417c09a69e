/*
 * Exercises DataLogger, from the bytes the jb4 streams to LogSample telemetry, gauges, CSV logs on
 * disk and the Logs page. Most tests connect over USB, set jb4.live values and wait for the
 * stream; feed skips the connection, pushes raw text into the engine's receive buffer and parses
 * it at once. Logging is started and stopped through TaskQueueThread, so those steps run on the
 * thread that records rows, in order with its ticks. logs() lists the CSV files a finished log
 * leaves in dataDir.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLoggerTest extends AppHost {

    private File[] logs() {
        // listFiles returns null when dataDir does not exist, so an empty array is used instead.
        File[] files = new File(DWMainActivity.dataDir).listFiles((d, n) -> n.endsWith(".csv"));
        return files == null ? new File[0] : files;
    }

    private void feed(String records) {
        // ISO-8859-1 maps each char to one byte, so binary records such as 'a' pass through
        // unchanged, values above 127 included.
        byte[] b = records.getBytes(StandardCharsets.ISO_8859_1);
        activity.engine.appendReceived(b, b.length);
        activity.engine.dataLogger.parseInput();
        // Lets the work the parse posted to the main thread, such as gauges and dialogs, run.
        idle();
    }

    @Test
    public void streamDrivesTelemetryGaugesAndRpmGlow() {
        jb4.live.put('A', "7000");
        // 150 arrives as boost 15.0, so the stream sends tenths.
        jb4.live.put('B', "150");
        jb4.live.put('C', "80");
        connectOverUsb();
        LogSample t = activity.engine.dataLogger.telemetry;
        assertTrue(waitFor(() -> t.rpm == 7000 && t.pedal == 80, 5000));
        assertEquals(15.0, t.boost, 0.001);
        assertEquals("55/0/12", t.firmwareVersion);
        assertEquals("E Series - N54", t.engineSeries);
        Gauge rpmGauge = activity.pagerAdapter.displayFragment.gauges.get(0);
        assertEquals("RPM", rpmGauge.getType());
        assertTrue(waitFor(() -> rpmGauge.getValue() == 7000, 5000));
        ColorDrawable glow = (ColorDrawable) activity.pagerAdapter.displayFragment.rpmGlowView.getBackground();
        // At 7000 rpm the glow behind the RPM gauge sits at alpha 140.
        assertEquals(140, glow.getAlpha());
    }

    @Test
    public void logButtonRecordsACsvThatTheLogsPageListsAndOpens() throws Exception {
        jb4.live.put('A', "3500");
        connectOverUsb();
        DisplayFragment display = activity.pagerAdapter.displayFragment;
        display.logButton.performClick();
        // The first click starts a log; rows appear as the stream ticks.
        assertTrue(waitFor(() -> activity.engine.dataLogger.logging && display.logButton.isSelected(), 5000));
        assertTrue(waitFor(() -> activity.engine.dataLogger.rowCount > 0, 5000));
        display.logButton.performClick();
        // The second click ends the log and writes one CSV file.
        assertTrue(waitFor(() -> logs().length == 1 && !display.logButton.isSelected(), 15000));

        File log = logs()[0];
        // The date and time of the start, then the map number.
        assertTrue(log.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_Map-1\\.csv"));
        List<String> lines = Files.readAllLines(log.toPath());
        // Rows 0 and 1 are header names and values, row 4 is the column header, and data starts at
        // row 5 with 37 columns and rpm second.
        assertTrue(lines.get(0).startsWith("Firmware,Interface,Engine"));
        assertTrue(lines.get(1).startsWith("55/0/12,JB4 Android "));
        assertTrue(lines.get(4).startsWith("timestamp,rpm,"));
        assertEquals(37, lines.get(5).split(",").length);
        assertEquals("3500", lines.get(5).split(",")[1]);

        ListView list = activity.findViewById(R.id.logs_list);
        assertTrue(waitFor(() -> list.getCount() == 1, 2000));
        assertEquals(log.getName(), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        activity.pagerAdapter.logsFragment.openLog(log.getName());
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(11, activity.pager.getCurrentItem());
        // Opening the log moves to the graph on page 11 with one sample per data row: the line
        // count less the five header lines.
        assertEquals(lines.size() - 5, activity.pagerAdapter.dataLogGraphFragment.sampleCount);
    }

    @Test
    public void logNamesTakeTheSuffixAndGearAndSameDayLogsAppend() throws Exception {
        // Live value '!' is the gear used in the file name.
        jb4.live.put('!', "3");
        DWMainActivity.putStringPref("log_suffix", "track");
        // Same-day logs append to one file, so both runs below must end in a single CSV.
        activity.getPrefs().edit().putBoolean("pref_log_suffix_gear", true)
                .putBoolean("pref_log_concat_logs_day", true).apply();
        connectOverUsb();
        DataLogger logger = activity.engine.dataLogger;
        for (int run = 0; run < 2; run++) {
            TaskQueueThread.getInstance().enqueue(() -> logger.startLogging(false), "test");
            // A different rpm for each run gives each run its own rows.
            jb4.live.put('A', "" + (900 + run * 100));
            assertTrue(waitFor(() -> logger.logging && logger.rowCount > 0, 5000));
            TaskQueueThread.getInstance().enqueue(logger::stopLogging, "test");
            assertTrue(waitFor(() -> !logger.logging && logs().length == 1, 10000));
        }
        File log = logs()[0];
        assertTrue(log.getName().endsWith(" (track)_Gear-3_Map-1.csv"));
        List<String> lines = Files.readAllLines(log.toPath());
        // The second run appends rows only; the column header is written once.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("timestamp,")).count());
        double last = 0;
        // Times keep rising across both runs, so the second run's times continue after the first's
        // rather than starting over.
        for (String line : lines.subList(5, lines.size())) {
            double time = Double.parseDouble(line.split(",")[0]);
            assertTrue(time > last);
            last = time;
        }
    }

    @Test
    public void pedalAboveTheThresholdStartsALogAndIdleWritesIt() {
        // Pedal 90 is above the threshold of 50, so connecting alone starts a log.
        DWMainActivity.putStringPref("pref_autolog_threshold", "50");
        DWMainActivity.putStringPref("pref_autolog_window", "20");
        jb4.live.put('C', "90");
        connectOverUsb();
        DataLogger logger = activity.engine.dataLogger;
        assertTrue(waitFor(() -> logger.logging, 5000));
        // Pedal 10 falls below the threshold, and the logger then writes the file without a button
        // press.
        jb4.live.put('C', "10");
        assertTrue(waitFor(() -> logs().length == 1, 15000));
    }

    @Test
    public void aLogStopsAt5000RowsAndTheStreamGoesOn() {
        jb4.live.put('A', "0");
        connectOverUsb();
        DataLogger logger = activity.engine.dataLogger;
        TaskQueueThread.getInstance().enqueue(() -> logger.startLogging(false), "test");
        assertTrue(waitFor(() -> logger.logging && logger.rowCount > 0, 5000));
        // On the thread that records, so no tick comes between.
        TaskQueueThread.getInstance().enqueue(() -> logger.rowCount = 4999, "test");
        assertTrue(waitFor(() -> logs().length == 1 && !logger.logging, 15000));
        jb4.live.put('A', "2500");
        // After the cap, streaming goes on and telemetry still follows the jb4.
        assertTrue(waitFor(() -> jb4.streaming && logger.telemetry.rpm == 2500, 5000));
    }

    @Test
    public void invalidSettingsAtConnectOfferTheLastSavedOnes() throws Exception {
        // A 50-byte frame that begins with 'R' and ends with '#', stored as the saved copy in
        // userDataDatFile.
        byte[] saved = new byte[50];
        saved[0] = 'R';
        saved[1] = (byte) 130;    // boost at 1500 rpm, x10
        saved[49] = '#';
        try (FileOutputStream out = new FileOutputStream(DWMainActivity.userDataDatFile)) {
            out.write(saved);
        }
        connectOverUsb();
        // The settings the jb4 reports at connect fail the check, so the prompt offers the saved
        // copy.
        assertTrue(waitFor(() -> dialogSays("Possible user adjustment settings corruption"), 10000));
        // On the User Adjust page; OK soon after writes the saved copy to the JB4, then leaves
        // the page, which restarts the stream.
        assertEquals(4, activity.pager.getCurrentItem());
        // A quick person's 100 ms: the connect's second settings answer, parsed once the connect
        // has shown the prompt, is in the fields by then; a refresh's answers would not be.
        waitFor(() -> false, 100);
        // As on a phone, whose main thread shows each reply at once: the tasks queued after this
        // one start once the replies read before it are in the fields.
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // Blocks the queue thread until the main thread reaches countDown; an interrupt ends the
        // wait and sets the flag again.
        TaskQueueThread.getInstance().enqueue(() -> {
            activity.runOnUiThread(shown::countDown);
            try {
                shown.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "test");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.pager.getCurrentItem() == 3, 30000));
        // The saved frame reached the jb4 byte for byte, and live values flow again afterwards.
        assertArrayEquals(saved, jb4.userFrame);
        jb4.live.put('A', "2500");
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.rpm == 2500, 10000));
    }

    @Test
    public void parserHandlesEachRecordKindRangesAndSplitRecords() {
        LogSample t = activity.engine.dataLogger.telemetry;
        // Each record is a letter and its value, ended by the next letter, so the trailing C only
        // closes e100.
        feed("A3500B150D100l161-255e100C");
        assertEquals(3500, t.rpm);
        assertEquals(15.0, t.boost, 0.001);
        assertEquals(39, t.wgdc);
        assertEquals(100, t.mph);
        assertEquals(100, t.ff);
        assertEquals(140, t.transTemp);

        // Out of range: kept as it was.
        feed("A9000C");
        // 9000 rpm is out of range, so rpm keeps 3500.
        assertEquals(3500, t.rpm);

        // A record split across reads waits for its end.
        feed("A12");
        // "A12" has no letter after it yet, so nothing is stored until "34C" completes A1234.
        assertEquals(3500, t.rpm);
        feed("34C");
        assertEquals(1234, t.rpm);

        // The binary 'a' record waits for all 36 bytes; byte 13 is the engine type.
        byte[] a = new byte[37];
        // a[0] is the record letter; the 36 bytes after it are the record's body.
        a[0] = 'a';
        a[1] = 100;
        a[13] = 1;
        String record = new String(a, StandardCharsets.ISO_8859_1);
        feed(record.substring(0, 36));
        // One byte short, so engineType is still 0.
        assertEquals(0, t.engineType.intValue());
        // The last byte plus a following record completes it; byte 13 sets engineType 1 and the
        // boost table is marked changed.
        feed(record.substring(36) + "F1");
        assertEquals(1, t.engineType.intValue());
        assertEquals(14.2, t.boost1500, 0.05);
        assertTrue(t.boostTableChanged);

        // The VIN waits for its 12 bytes too.
        feed("ZWBA12");
        // Only five of the twelve VIN characters have arrived.
        assertNull(t.vin);
        feed("3456789C");
        assertEquals("WBA123456789", t.vin);

        // A firmware version too short to read is "Other".
        feed("q5/1F1");
        // "5/1" is too short to read, so the series falls back to "Other".
        assertEquals("Other", t.engineSeries);

        // An invalid map asks the JB4 for map 1 and says so.
        feed("F99C");
        // Map 99 is refused and mode is set back to 1.
        assertEquals(1, activity.mode);
        assertTrue(waitFor(() -> dialogSays("Tried to use an invalid map"), 2000));

        // No firmware on the JB4.
        feed("Y0C");
        // Y0 reports a jb4 without firmware.
        assertTrue(waitFor(() -> dialogSays("JB4 is currently without firmware"), 2000));
    }

}
