/*
 * Robolectric tests of the data-log graph on the activity that AppHost provides. writeLog puts a
 * CSV in DWMainActivity.dataDir with four settings lines, the column header and one row per
 * sample. loadCsv parses that file into the fragment's samples array, and seriesTitles reads back
 * what the GraphView plots. The series picker opens at page 25 and returns to page 11, and the
 * settings screen keeps its choices. DataLogger.readLogValue reads a 0 to 60 span from the same
 * kind of file.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GraphTest extends AppHost {

    /** A log in the writer's form: 4 settings lines, the column header, then rows. */
    private String writeLog(String name, double[][] rows) throws Exception {
        // The file goes in the app's data directory, and its full path is returned at the end for
        // loadCsv and readLogValue.
        File file = new File(DWMainActivity.dataDir, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("Firmware,Interface,Engine,TMAP_V,AvgIgn,DWP,MethTriggerMode,FF,MethSafeMode,MethAdd\r\n");
            out.write("55/0/12,JB4 Android 1.0,E Series - N54,Unknown,Unknown,Unknown,Unknown,Unknown\r\n");
            out.write("BoostSafety,PID Gain,AutoShiftRed,Fuel_OL,FUA,1st_limiter,2nd_limiter\r\n");
            out.write("0.0,0,0,0,0,0.0,0.0,0.0,0,0,0,Unknown\r\n");
            out.write("timestamp,rpm,ecu_psi,target,boost,pedal,iat,fuelen,wgdc,throttle,fp_h,ign_1,avg_ign\r\n");
            // Locale.US keeps the decimal point a dot whatever the host locale, so the
            // comma-separated fields stay apart; boost is the fifth field, pedal the sixth and mph
            // the last.
            for (double[] r : rows) {
                // time, rpm, boost, pedal, mph
                out.write(String.format(Locale.US, "%.2f,%d,0.0,0.0,%.1f,%d,70,0,0,0,0,0.0,0.0,0,0.0,0.0,0,0,14.7,3,0,0.0,0,1,0.0,0.0,0.0,0.0,0.0,0.0,0,0,0,0,0.0,0.0,%d\r\n",
                        r[0], (int) r[1], r[2], (int) r[3], (int) r[4]));
            }
        }
        return file.getPath();
    }

    private List<String> seriesTitles() {
        ViewGroup layout = activity.findViewById(R.id.graph_layout);
        GraphView graph = null;
        // The loop keeps the last GraphView among the layout's children; with none, graph stays
        // null and getSeries below throws a NullPointerException.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GraphView) graph = (GraphView) layout.getChildAt(i);
        }
        List<String> titles = new ArrayList<>();
        for (Series<?> s : graph.getSeries()) titles.add(s.getTitle());
        return titles;
    }

    @Test
    public void aLogLoadsAndPlotsThePickedSeries() throws Exception {
        DataLogGraphFragment graph = activity.pagerAdapter.dataLogGraphFragment;
        String path = writeLog("a.csv", new double[][]{{1, 2000, 5.0, 30, 10}, {1.25, 3000, 10.0, 90, 20}, {1.5, 4000, 15.0, 95, 30}});
        assertTrue(graph.loadCsv(path, true));
        assertEquals(3, graph.sampleCount);
        // Samples are stored in file order from index 0, so index 1 is the second row: 3000 rpm,
        // 10.0 boost, 1.25 s and 20 mph.
        assertEquals(3000, graph.samples[1].rpm);
        assertEquals(10.0, graph.samples[1].boost, 0.001);
        assertEquals(1.25, graph.samples[1].timestamp, 0.001);
        assertEquals(20, graph.samples[1].mph);
        // With no choice made yet, the graph plots RPM, Boost and Target, in that order.
        assertEquals(java.util.Arrays.asList("RPM", "Boost", "Target"), seriesTitles());

        // The pick button opens the picker; a choice there is plotted.
        activity.findViewById(R.id.graph_pick_button).performClick();
        assertEquals(25, activity.pager.getCurrentItem());
        ListView list = activity.findViewById(R.id.graph_picker_list);
        int afr = java.util.Arrays.asList(SettingsFragment.SERIES).indexOf("AFR");
        // The picker list follows the order of SettingsFragment.SERIES, so an entry's index there
        // is its row position.
        list.performItemClick(null, afr, afr);
        activity.findViewById(R.id.graph_picker_done).performClick();
        // Done returns to page 11 and leaves AFR enabled in the settings screen, and the graph
        // then plots it.
        assertEquals(11, activity.pager.getCurrentItem());
        assertTrue(activity.pagerAdapter.settingsScreen.isEnabled("AFR"));
        assertTrue(seriesTitles().contains("AFR"));

        // Wide open throttle only: the stretch with pedal above 40.
        int wot = java.util.Arrays.asList(SettingsFragment.SERIES).indexOf("WOT Only");
        list.performItemClick(null, wot, wot);
        // The first row's pedal of 30 is not above 40, so only the rows at 1.25 and 1.5 s, with
        // pedal 90 and 95, lie in the stretch; buildGraph(0) gives 1 and RPM stays plotted.
        assertEquals(1, graph.buildGraph(0));
        assertTrue(seriesTitles().contains("RPM"));
    }

    @Test
    public void zeroToSixtySpanIsReadFromALog() throws Exception {
        String path = writeLog("run.csv", new double[][]{{10, 1000, 0, 90, 0}, {20, 2000, 0, 90, 0}, {40, 3000, 0, 90, 30},
                {70, 5000, 0, 90, 60}, {80, 5000, 0, 90, 62}});
        // Speed first reaches 60 mph in the row at time 70; the span read is 5.0 with the flag
        // false and 6.0 with it true.
        assertEquals(5.0, activity.engine.dataLogger.readLogValue(path, false), 0.001);
        assertEquals(6.0, activity.engine.dataLogger.readLogValue(path, true), 0.001);
        String flat = writeLog("flat.csv", new double[][]{{10, 1000, 0, 90, 20}});
        // A log whose speed never reaches 60 mph gives 10000.
        assertEquals(10000, activity.engine.dataLogger.readLogValue(flat, false), 0.001);
    }

    @Test
    public void loadCsvRejectsMissingFilesAndLogsWithoutAHeader() throws Exception {
        DataLogGraphFragment graph = activity.pagerAdapter.dataLogGraphFragment;
        // A path with no file behind it makes loadCsv return false.
        assertFalse(graph.loadCsv(DWMainActivity.dataDir + "/none.csv", false));

        File noHeader = new File(DWMainActivity.dataDir, "plain.csv");
        try (FileWriter out = new FileWriter(noHeader)) {
            // Twelve lines, none of them the column header, make loadCsv return false.
            for (int i = 0; i < 12; i++) out.write("a line that is not the column header at all\r\n");
        }
        assertFalse(graph.loadCsv(noHeader.getPath(), false));

        // Short lines are passed over.
        String path = writeLog("short.csv", new double[][]{{1, 2000, 5, 30, 10}});
        try (FileWriter out = new FileWriter(path, true)) {
            // The appended row has only three fields, so it is skipped and the one full row is all
            // that counts.
            out.write("2.0,1,2\r\n");
        }
        assertTrue(graph.loadCsv(path, false));
        assertEquals(1, graph.sampleCount);

        // A log longer than the sample array counts only the rows that fit in it.
        double[][] rows = new double[DWMainActivity.maxSamples + 1][];
        for (int i = 0; i < rows.length; i++) rows[i] = new double[]{i, 2000, 5, 30, 10};
        // maxSamples + 1 rows still load with true, but sampleCount stops at maxSamples.
        assertTrue(graph.loadCsv(writeLog("long.csv", rows), false));
        assertEquals(DWMainActivity.maxSamples, graph.sampleCount);
    }
}
