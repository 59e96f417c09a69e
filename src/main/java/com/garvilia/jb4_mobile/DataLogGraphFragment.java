/*
 * Loads a comma-separated data log into a fixed pool of LogSample objects and draws the channels
 * chosen on the settings screen as GraphView line series. onCreateView registers this fragment
 * with DWMainActivity.instance.pagerAdapter, allocates DWMainActivity.maxSamples empty samples and
 * builds a graph with a fixed 0 to 7500 vertical axis. loadCsv skips lines until one starting with
 * "time", parses each data row into the pool in place, sets sampleCount and can then call
 * buildGraph. buildGraph, plotLogGraph and measureSpan all read the first sampleCount entries of
 * that shared pool. loadCsv stores rows only after onCreateView has allocated the pool.
 */
package com.garvilia.jb4_mobile;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DataLogGraphFragment extends android.support.v4.app.Fragment {
    /**
     * Reusable pool created in onCreateView; loadCsv overwrites entries in place instead of
     * allocating, so only the first sampleCount entries belong to the current file, and later
     * entries may still hold rows of an earlier, longer file.
     */
    LogSample samples[];

    ImageButton pickButton;

    /**
     * Created with full axis, label and legend setup in onCreateView; buildGraph and plotLogGraph
     * create a bare replacement only when it is still null.
     */
    private GraphView graphView;

    /**
     * Number of leading pool entries that hold parsed rows. loadCsv resets it to 0 once the header
     * is found and raises it once per accepted row, and every graph and span routine stops its
     * loop at it.
     */
    int sampleCount=0;

    /**
     * Set from the argument at the start of every loadCsv call, before the file is opened, so it
     * names the last file attempted even when that load fails.
     */
    public String filePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The pager adapter keeps its own reference to this fragment. If it points at another
        // instance, only a debug line is logged; the field is then overwritten, so later calls
        // made through the adapter reach the fragment whose view is being built now.
        if (this != DWMainActivity.instance.pagerAdapter.dataLogGraphFragment)
            Log.d(DWMainActivity.activityTag, "WTF mate? GF is wrong");
        DWMainActivity.instance.pagerAdapter.dataLogGraphFragment = this;

        //! inflate the fragment layout.
        final View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        //! fill sample array with empty samples.
        samples = new LogSample[DWMainActivity.maxSamples];
        // Each view creation allocates a new array, so data loaded into an earlier view is
        // dropped; these objects are then reused by every later loadCsv call rather than recreated
        // per file.
        for(int i=0;i < DWMainActivity.maxSamples;i++)
        {
            samples[i] = new LogSample();
        }

        //! create the graph view.
        graphView = new GraphView(DWMainActivity.instance);

        //! apply custom labels to grid.
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphView);
        // Eleven labels from 0 to 7500 in steps of 750 match the eleven vertical labels requested
        // from the grid renderer below and the manual 0 to 7500 bounds, so the text lines up with
        // evenly spaced grid lines.
        staticLabelsFormatter.setVerticalLabels(new String[] { "0 ", "750 ", "1500 ", "2250 ", "3000 ", "3750 ", "4500 ", "5250 ", "6000 ", "6750 ", "7500 "});
        // Manual bounds stop GraphView from fitting the y range to the data; buildGraph and
        // plotLogGraph instead multiply each channel so it lands inside this fixed range.
        graphView.getViewport().setYAxisBoundsManual(true);

        //! start graph at x=0 and end graph at 7500 rpm
        graphView.getViewport().setMinY(0.0);
        graphView.getViewport().setMaxY(7500.0);

        // Scrolling here and scaling further down let the user pan and zoom along the x axis
        // through a long log while the y range stays fixed.
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setDrawBorder(false);

        //! activate legend at the top.
        graphView.getLegendRenderer().setVisible(true);
        graphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
        graphView.getLegendRenderer().setWidth(925);
        graphView.getLegendRenderer().setMargin(80);
        graphView.getLegendRenderer().setTextSize(24F);
        graphView.getLegendRenderer().setTextColor(Color.WHITE);

        graphView.getViewport().setScalable(true);
        graphView.getViewport().setDrawBorder(false);

        //! configure the second scale.
        graphView.getSecondScale().setMaxY(50.0);
        graphView.getSecondScale().setMinY(0.0);
        //! Create custom formatter for the second scale labels.
        graphView.getSecondScale().setLabelFormatter(new DefaultLabelFormatter()
        {
            @Override
            public String formatLabel(double value, boolean isValueX)
            {
                // Returns an empty string for x; for y a value such as 37.9 becomes " 37", since
                // the cast drops the fraction instead of rounding.
                if (isValueX)
                {
                    return "";
                }
                else
                {
                    // Leading space, value truncated to an integer.
                    return " " + (int)value;
                }
            }
        });

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(2);
        //! Create custom formatter for the grid labels.
        staticLabelsFormatter.setDynamicLabelFormatter(new DefaultLabelFormatter()
        {
            @Override
            public String formatLabel(double value, boolean isValueX)
            {
                // The static labels above cover the vertical axis, so this formatter supplies text
                // for the axis without static labels.
                if (isValueX)
                {
                    // Round x-axis labels to the nearest hundredth.
                    double cutOffDouble = (int) (value * 100 + 0.5);
                    // For 12.3456: 1234.56 + 0.5 = 1235.06, the cast gives 1235, and dividing by
                    // 100 in double gives 12.35; whole values print with one decimal, such as 5.0.
                    return "" + (cutOffDouble / 100);
                }
                else
                {
                    // String concatenation prints the double in Java's default form, for example
                    // 3000.0.
                    return "" + value;
                }
            }
        });

        // Human rounding is off so the manual bounds set above are used as given instead of being
        // moved to rounded values.
        graphView.getGridLabelRenderer().setHumanRounding(false);
        graphView.getGridLabelRenderer().setHighlightZeroLines(true);
        graphView.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);

        // Kept equal to the number of static vertical label strings so each string gets one label
        // slot.
        graphView.getGridLabelRenderer().setNumVerticalLabels(11);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(6);

        // color the grid labels white.
        graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        // Labels and grid are drawn in white.
        graphView.getGridLabelRenderer().setHorizontalLabelsColor(Color.WHITE);
        graphView.getGridLabelRenderer().setGridColor(Color.WHITE);

        ((RelativeLayout) rootView.findViewById(R.id.graph_layout)).addView(graphView);

        pickButton = ((ImageButton) rootView.findViewById(R.id.graph_pick_button));
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing which channels to plot is done by the activity; this fragment only
                // reads the result through the settings screen when a graph is built.
                DWMainActivity.instance.showGraphPicker();
            }
        });

        // bringToFront moves the button to the end of its parent's drawing order, keeping it above
        // a graph added later to the same parent.
        pickButton.bringToFront();

        return rootView;
    }

    public double measureSpan(boolean measureClutchIn) {
        double result = 10000;
        int current_result;

        // Finds the shortest span between a sample where mph is zero or below and the next
        // sample that reaches the threshold (62 when measureClutchIn is set, otherwise 60).
        // Returns 10000 when no such span exists, including when sampleCount is zero.
        final int thresholdMph = measureClutchIn?62:60;
        // The state flag starts at 1, so a threshold sample counts only after a sample with
        // mph exactly 0 has set it to 0. After a shorter span is recorded it goes back to 1
        // until the next zero sample.
        current_result = 1;
        for(int i=0;i < sampleCount;i++)
        {
            // A threshold sample is ignored while the flag is 1, so a run must pass through a
            // sample with mph exactly 0 first; a negative mph does not set the flag, although the
            // backward search below accepts it as a start.
            if(samples[i].mph >= thresholdMph && current_result == 0)
            {
                // Worked trace with threshold 60: mph 0, 0, 20, 61 at timestamps 0, 5, 15, 40 sets
                // the flag at the first zero, and at the 61 sample the search stops at the second
                // zero, giving (40 - 5) / 10 = 3.5. The span is measured from the last standstill
                // sample, not the first.
                for(int k=i;k >= 0;k--)
                {
                    if(samples[k].mph <= 0)
                    {
                        // The timestamp difference is divided by 10 before comparing, so result is
                        // one tenth of the raw difference. Because the test is strictly less, a
                        // span equal to or longer than the best leaves the flag at 0, and later
                        // threshold samples in the same run are checked again.
                        double temp = samples[i].timestamp - samples[k].timestamp;
                        temp /= 10;
                        if(temp < result)
                        {
                            result = temp;
                            current_result = 1;
                        }
                        // The search stops at the nearest qualifying sample whether or not it
                        // improved result; the flag guarantees one exists, since a zero sample set
                        // it.
                        break;
                    }
                }
            }
            else if(samples[i].mph == 0)
            {
                current_result = 0;
            }
        }
        return result;
    }

    /**
     * Returns false only through the outer catch: a file that cannot be opened, a null first line,
     * eleven header passes without a "time" line, or an exception escaping buildGraph. Bad data
     * rows do not fail the load; they are skipped, and true can be returned with sampleCount 0.
     */
    public boolean loadCsv(String fileName, boolean graph_it)
    {
        filePath = fileName;
        BufferedReader br = null;
        InputStream is = null;
        String line="";
        String csv_type = "";
        int skipped = 0;
        String temp="";
        String temp_type="";
        try {

            is = new FileInputStream(fileName);
            InputStreamReader in = new InputStreamReader(is);
            br = new BufferedReader(in);
            line=br.readLine();
            // skip header lines until the column header line starting with "time"
            while(line.length() < 4 || !line.substring(0,4).equals("time"))
            {
                try
                {
                    line = br.readLine();
                    // Runs at most once per call: it needs csv_type empty and then sets it to a
                    // non-empty first field, because index > 0 excludes a line starting with a
                    // comma. csv_type is local and serves only to stop this branch from running
                    // twice.
                    if(csv_type.equals("") && line.length() > 4)
                    {
                        int index = line.indexOf(",");
                        if(index > 0)
                        {
                            //store the first header entry
                            csv_type = line.substring(0, index);
                            int k = 0;

                            //skipping the first seven entries
                            while(k < 7)
                            {
                                // A line with fewer commas than fields to strip is no error:
                                // indexOf returns -1 and substring(0) returns the line unchanged.
                                int commaIndex = line.indexOf(",");
                                line = line.substring(commaIndex + 1);
                                k++;
                            }

                            // skip two lines, then the first three entries of the last one
                            line = br.readLine();
                            line = br.readLine();
                            k=0;
                            while(k < 3)
                            {
                                int commaIndex = line.indexOf(",");

                                line = line.substring(commaIndex + 1);

                                k++;
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    // A read or substring failure in this pass is printed and the loop continues,
                    // so the pass still counts toward the limit below.
                    ex.printStackTrace();
                }
                skipped++;

                // skipped counts passes, not lines: the pass that enters the branch above reads
                // three lines. On the eleventh pass without a "time" line the thrown exception
                // ends the load as an invalid file.
                if(skipped > 10)
                    throw new Exception();
            }
            // Reset only after the header is found, so a load that fails in the header leaves the
            // previous sampleCount and samples untouched.
            sampleCount=0;

            while ((line = br.readLine()) != null)
            {
                // Rows of 40 characters or fewer, such as blank lines or a short trailer, are
                // dropped without touching the pool.
                if(line != ""&& line.length() > 40)
                {
                    // Set once the columns up to load are parsed. Only then is the row counted,
                    // so a row that fails there, or one past the end of samples, is not.
                    boolean required = false;
                    try {
                        // Every column after map, plus mph, is cleared first so a row that stops
                        // early leaves them at zero rather than holding values from an earlier row
                        // or file.
                        samples[sampleCount].afr2 = 0d;
                        samples[sampleCount].ign2 = 0d;
                        samples[sampleCount].ign3 = 0d;
                        samples[sampleCount].ign4 = 0d;
                        samples[sampleCount].ign5 = 0d;
                        samples[sampleCount].ign6 = 0d;
                        samples[sampleCount].oilTemp = 0;
                        samples[sampleCount].waterTemp = 0;
                        samples[sampleCount].transTemp = 0;
                        samples[sampleCount].e85 = 0;
                        samples[sampleCount].boost2 = 0d;
                        samples[sampleCount].trims2 = 0d;

                        samples[sampleCount].mph = 0;

                        // Every field up to column21 needs a trailing comma. Without one, indexOf
                        // returns -1 and substring throws, and the next row is read into the same
                        // sample.
                        int commA=line.indexOf(",",0);
                        // Columns are read by position with no header lookup: timestamp, rpm,
                        // ecuPsi, target, boost, pedal, iat, fuelEn, wgdc, throttle, fpHigh, ign1,
                        // avgIgn, calcTorque, trims, dmeBt, meth, fpLow, afr, gear, ff, load. A
                        // file with another column order fills the wrong fields.
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        // Fields assigned before a failing column keep their new values even
                        // though the row is not counted; the next row overwrites the same entry.
                        samples[sampleCount].timestamp = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        // Integer columns use Integer.parseInt, which rejects text such as
                        // "3000.0" or " 3000", while Double.parseDouble accepts surrounding
                        // spaces; a rejected value before load leaves the row uncounted.
                        samples[sampleCount].rpm= Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].ecuPsi = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].target = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].boost = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].pedal = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].iat = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].fuelEn = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].wgdc= Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].throttle = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].fpHigh = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].ign1 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].avgIgn = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].calcTorque = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].trims = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].dmeBt= Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].meth = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].fpLow = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].afr= Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].gear = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].ff = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].load = Double.parseDouble(temp);
                        required = true;

                        // the remaining columns may be missing at the end of the line
                        commA=line.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=line.substring(0,commA);
                            temp_type=line.substring(commA+1);
                        }
                        else
                        {
                            temp=line;
                            temp_type="";
                        }
                        // Example: a row ending ",load,512,101" parses clock 512 and map 101, then
                        // afr2 receives "" and throws, so afr2 through mph keep the zeros set at
                        // the top of the row.
                        samples[sampleCount].clock = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);

                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].map = Integer.parseInt(temp);


                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].afr2=Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].ign2= Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].ign3 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].ign4 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].ign5 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].ign6 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].oilTemp = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].waterTemp = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].transTemp = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].e85 = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].boost2 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        samples[sampleCount].trims2 = Double.parseDouble(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA != -1)
                        {
                            temp=temp_type.substring(0,commA);
                            temp_type=temp_type.substring(commA+1);
                        }
                        else
                        {
                            temp=temp_type;
                            temp_type="";
                        }
                        // mph is the last column parsed. A row that ends before it keeps mph at 0,
                        // which measureSpan treats as a standstill sample.
                        samples[sampleCount].mph = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA > 1 && commA != -1)
                        {
                            temp=temp_type.substring(commA+1);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    if (required) sampleCount++;
                }

            }
            // Streams are closed before graphing, so buildGraph works only from the pool; with
            // graph_it false the data is loaded and the current graph is left as it was.
            br.close();
            is.close();
            if(graph_it)
                buildGraph(0);
        } catch (Exception e) {
            // Both streams are closed here too; if the failure came from buildGraph they are
            // already closed, and closing a closed stream again has no effect for these classes.
            e.printStackTrace();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // This message is the only user-visible sign of failure; a file whose data rows all
            // fail still returns true with nothing loaded.
            DWMainActivity.instance.showMessage("Invalid CSV");
            return false;
        }
        return true;
    }

    /**
     * Returns the index after the last sample converted: sampleCount when every row converts, the
     * failing index when an exception stops the loop, or 1 on the WOT Only path. With startSample
     * 0 the graph is cleared first; any other start appends new series holding only samples from
     * startSample on, alongside the existing ones.
     */
    int buildGraph(int startSample) {
        DWMainActivity activity = DWMainActivity.instance;
        // WOT Only hands the whole job to plotLogGraph, which ignores startSample and always
        // replots from the first sample after removing every series.
        if (activity.pagerAdapter.settingsScreen.isEnabled("WOT Only")) {
            plotLogGraph();
            return 1;
        }
        List<LogSample> dataArray = new ArrayList<>();
        int i = startSample;
        try {
            if (startSample == 0) {
                // Clearing is inside the try, so a null graphView throws here, no points are
                // built, and the finally block creates a graph and adds empty series to it.
                graphView.removeAllSeries();
            }
            for (; i < sampleCount; i++) {
                double time = samples[i].timestamp;
                LogSample sample = new LogSample();
                // Scale each channel onto the graph's common range
                sample.rpm = samples[i].rpm;
                // The timestamp is copied unscaled and becomes the x value of every point for this
                // sample.
                sample.timestamp = time;
                // Multipliers put each channel onto the 0 to 7500 axis: ×150, ×75 or ×150/10. For
                // example boost 12.5 plots at 1875, pedal 80 at 6000, iat 40 at 600, gear 3 at 450
                // and mph 60 at 900, while rpm is plotted as read.
                sample.boost = samples[i].boost * 150;
                sample.target = samples[i].target * 150;
                sample.pedal = (int) ((samples[i].pedal * 75.0));
                sample.iat = (int) ((samples[i].iat * 150.0) / 10.0);
                sample.wgdc = (int) ((samples[i].wgdc * 75.0));
                sample.ign1 = samples[i].ign1 * 150;
                sample.fuelEn = (int) ((samples[i].fuelEn * 75.0));
                sample.throttle = (int) ((samples[i].throttle * 75.0));
                sample.trims = samples[i].trims * 150;
                sample.calcTorque = samples[i].calcTorque * 75;
                sample.afr = samples[i].afr * 150;
                sample.ecuPsi = samples[i].ecuPsi *  150;
                sample.gear = (int) (samples[i].gear * 150.0);
                sample.dmeBt = samples[i].dmeBt * 150;
                sample.meth = (int) ((samples[i].meth * 75.0));
                sample.ff = (int) ((samples[i].ff * 75.0));
                sample.load = (samples[i].load * 150);
                sample.fpLow = (int) ((samples[i].fpLow * 150.0) / 10.0);
                sample.fpHigh = samples[i].fpHigh * 150;
                sample.avgIgn = samples[i].avgIgn * 150;
                sample.clock = (int) ((samples[i].clock * 150.0) / 10.0);
                sample.afr2 = samples[i].afr2 * 150;
                sample.ign2 = samples[i].ign2 * 150;
                sample.ign3 = (samples[i].ign3 * 150);
                sample.ign4 = (samples[i].ign4 * 150);
                sample.ign5 = (samples[i].ign5 * 150);
                sample.ign6 = (samples[i].ign6 * 150);
                sample.oilTemp = (int) ((samples[i].oilTemp * 150.0) / 10.0);
                sample.waterTemp = (int) ((samples[i].waterTemp * 150.0) / 10.0);
                sample.transTemp = (int) ((samples[i].transTemp * 150.0) / 10.0);
                sample.e85 = (int) ((samples[i].e85 * 75.0));
                sample.boost2 = (samples[i].boost2 * 150);
                sample.trims2 = (samples[i].trims2 * 150);
                sample.mph = (int) ((samples[i].mph * 150.0) / 10.0);
                // Runs on the scaled copy after all its fields are set, so it works from plotted
                // values, not raw log values.
                sample.ignCombined = sample.computeIgnCombined();
                dataArray.add(sample);
            }
        } catch (Exception e) {
            // An exception stops conversion at the current sample; points made before it are still
            // drawn by the finally block.
            e.printStackTrace();
        } finally {
            // Everything that touches the graph sits in finally, so it runs even after a failed
            // conversion and plots whatever dataArray holds, possibly nothing.
            int size = dataArray.size();
            DataPoint[] rpm = new DataPoint[size];
            DataPoint[] pedal = new DataPoint[size];
            DataPoint[] boost = new DataPoint[size];
            DataPoint[] iat = new DataPoint[size];
            DataPoint[] wgdc = new DataPoint[size];
            DataPoint[] target = new DataPoint[size];
            DataPoint[] ign1 = new DataPoint[size];
            DataPoint[] fuelEn = new DataPoint[size];
            DataPoint[] throttle = new DataPoint[size];
            DataPoint[] trims = new DataPoint[size];
            DataPoint[] dutyCycle = new DataPoint[size];
            DataPoint[] afr = new DataPoint[size];
            DataPoint[] ecuPsi = new DataPoint[size];
            DataPoint[] gear = new DataPoint[size];
            DataPoint[] dmeBt = new DataPoint[size];
            DataPoint[] meth = new DataPoint[size];
            DataPoint[] ff = new DataPoint[size];
            DataPoint[] load = new DataPoint[size];
            DataPoint[] fpLow = new DataPoint[size];
            DataPoint[] fpHigh = new DataPoint[size];
            DataPoint[] avgIgn = new DataPoint[size];
            DataPoint[] clock = new DataPoint[size];
            DataPoint[] afr2 = new DataPoint[size];
            DataPoint[] ign2 = new DataPoint[size];
            DataPoint[] ign3 = new DataPoint[size];
            DataPoint[] ign4 = new DataPoint[size];
            DataPoint[] ign5 = new DataPoint[size];
            DataPoint[] ign6 = new DataPoint[size];
            DataPoint[] oilTemp = new DataPoint[size];
            DataPoint[] waterTemp = new DataPoint[size];
            DataPoint[] transTemp = new DataPoint[size];
            DataPoint[] e85 = new DataPoint[size];
            DataPoint[] boost2 = new DataPoint[size];
            DataPoint[] trims2 = new DataPoint[size];
            DataPoint[] mph = new DataPoint[size];
            DataPoint[] ignCombined = new DataPoint[size];
            for (int ii = 0; ii < size; ii++) {
                // Every series shares the same x values, the log timestamps, so spacing along x
                // follows recorded time rather than sample index.
                rpm[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).rpm);
                pedal[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).pedal);
                boost[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).boost);
                iat[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).iat);
                wgdc[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).wgdc);
                target[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).target);
                ign1[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign1);
                fuelEn[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).fuelEn);
                throttle[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).throttle);
                trims[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).trims);
                // Duty Cycle points take their y value from calcTorque.
                dutyCycle[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).calcTorque);
                afr[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).afr);
                ecuPsi[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ecuPsi);
                gear[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).gear);
                dmeBt[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).dmeBt);
                meth[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).meth);
                ff[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ff);
                load[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).load);
                fpLow[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).fpLow);
                fpHigh[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).fpHigh);
                avgIgn[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).avgIgn);
                clock[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).clock);
                afr2[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).afr2);
                ign2[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign2);
                ign3[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign3);
                ign4[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign4);
                ign5[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign5);
                ign6[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ign6);
                oilTemp[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).oilTemp);
                waterTemp[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).waterTemp);
                transTemp[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).transTemp);
                e85[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).e85);
                boost2[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).boost2);
                trims2[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).trims2);
                mph[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).mph);
                ignCombined[ii] = new DataPoint(dataArray.get(ii).timestamp, dataArray.get(ii).ignCombined);
            }

            // A replacement is needed only when onCreateView has not set graphView; it is found
            // through the activity's graph_layout and gets none of the axis, label or legend setup
            // done there.
            if (graphView == null) {
                graphView = new GraphView(DWMainActivity.instance);
                RelativeLayout graphHolder = (RelativeLayout) DWMainActivity.instance.findViewById(R.id.graph_layout);
                graphHolder.addView(graphView);
            }

            // Most channels are only added while fewer than 20 series are shown
            int count = 0;

            if (activity.pagerAdapter.settingsScreen.isEnabled("RPM")) {
                Size gs = new Size(Color.rgb(0, 255, 0), 2);
                GaugeHolder g = new GaugeHolder("RPM", gs, rpm);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Boost")) {
                Size gs = new Size(Color.rgb(0, 0, 255), 2);
                GaugeHolder g = new GaugeHolder("Boost", gs, boost);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Target")) {
                Size gs = new Size(Color.rgb(250, 91, 255), 2);
                GaugeHolder g = new GaugeHolder("Target", gs, target);
                graphView.addSeries(g.chart);
                count += 1;
            }
            // Either setting name, Ign Adv or Ign 1, shows the same single Ign 1 series.
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign Adv") || activity.pagerAdapter.settingsScreen.isEnabled("Ign 1")) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Ign 1", gs, ign1);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign 2")) {
                Size gs = new Size(Color.rgb(154, 194, 186), 2);
                GaugeHolder g = new GaugeHolder("Ign 2", gs, ign2);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign 3")) {
                Size gs = new Size(Color.rgb(150, 168, 183), 2);
                GaugeHolder g = new GaugeHolder("Ign 3", gs, ign3);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign 4")) {
                Size gs = new Size(Color.rgb(157, 147, 140), 2);
                GaugeHolder g = new GaugeHolder("Ign 4", gs, ign4);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign 5")) {
                Size gs = new Size(Color.rgb(172, 128, 135), 2);
                GaugeHolder g = new GaugeHolder("Ign 5", gs, ign5);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign 6")) {
                Size gs = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("Ign 6", gs, ign6);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Ign Combined")) {
                Size gs = new Size(Color.rgb(255, 255, 0), 3);
                GaugeHolder g = new GaugeHolder("Ign Comb.", gs, ignCombined);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("AFR")) {
                Size gs = new Size(Color.rgb(175, 189, 0), 2);
                GaugeHolder g = new GaugeHolder("AFR", gs, afr);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("AFR2")) {
                Size gs = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("AFR2", gs, afr2);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Trims")) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Trims", gs, trims);
                graphView.addSeries(g.chart);
                count += 1;
            }
            // With every channel enabled, the thirteen channels from RPM to Trims are added
            // without the limit, Pedal through ECU PSI raise count from 13 to 20, Gear through E85
            // are then skipped, and Boost 2, Trims 2 and MPH still add three more, 23 series in
            // all.
            if (activity.pagerAdapter.settingsScreen.isEnabled("Pedal") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Pedal", gs, pedal);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("IAT") && count < 20) {
                Size gs = new Size(Color.rgb(0, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("IAT", gs, iat);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("WGDC") && count < 20) {
                Size gs = new Size(Color.rgb(248, 0, 255), 2);
                GaugeHolder g = new GaugeHolder("WGDC", gs, wgdc);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Fuel En") && count < 20) {
                Size gs = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("Fuel En", gs, fuelEn);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Throttle") && count < 20) {
                Size gs = new Size(Color.rgb(251, 109, 0), 2);
                GaugeHolder g = new GaugeHolder("Throttle", gs, throttle);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Duty Cycle") && count < 20) {
                Size gs = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Duty Cycle", gs, dutyCycle);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("ECU PSI") && count < 20) {
                Size gs = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("ECU PSI", gs, ecuPsi);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Gear") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Gear", gs, gear);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("DME BT") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("DME BT", gs, dmeBt);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Meth") && count < 20) {
                Size gs = new Size(Color.rgb(30, 180, 180), 2);
                GaugeHolder g = new GaugeHolder("Meth", gs, meth);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("FF") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("FF", gs, ff);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Load") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Load", gs, load);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("FP_L") && count < 20) {
                Size gs = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("FP_L", gs, fpLow);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("FP_H") && count < 20) {
                Size gs = new Size(Color.rgb(175, 100, 0), 2);
                GaugeHolder g = new GaugeHolder("FP_H", gs, fpHigh);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Avg Ign") && count < 20) {
                Size gs = new Size(Color.rgb(0, 70, 40), 2);
                GaugeHolder g = new GaugeHolder("Avg Ign", gs, avgIgn);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Clock") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 160), 2);
                GaugeHolder g = new GaugeHolder("Clock", gs, clock);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Oil Temp") && count < 20) {
                Size gs = new Size(Color.rgb(0, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("Oil Temp", gs, oilTemp);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Water Temp") && count < 20) {
                Size gs = new Size(Color.rgb(165, 0, 155), 2);
                GaugeHolder g = new GaugeHolder("Water Temp", gs, waterTemp);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Trans Temp") && count < 20) {
                Size gs = new Size(Color.rgb(165, 80, 180), 2);
                GaugeHolder g = new GaugeHolder("Trans Temp", gs, transTemp);
                graphView.addSeries(g.chart);
                count += 1;
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("E85") && count < 20) {
                // E85 checks count but does not increment it; the three channels after it ignore
                // count altogether.
                Size gs = new Size(Color.rgb(165, 75, 0), 2);
                GaugeHolder g = new GaugeHolder("E85", gs, e85);
                graphView.addSeries(g.chart);
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Boost 2")) {
                Size gs = new Size(Color.rgb(0, 75, 255), 1);
                GaugeHolder g = new GaugeHolder("Boost 2", gs, boost2);
                graphView.addSeries(g.chart);
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("Trims 2")) {
                Size gs = new Size(Color.rgb(108, 255, 0), 1);
                GaugeHolder g = new GaugeHolder("Trims 2", gs, trims2);
                graphView.addSeries(g.chart);
            }
            if (activity.pagerAdapter.settingsScreen.isEnabled("MPH")) {
                Size gs = new Size(Color.rgb(255, 172, 104), 1);
                GaugeHolder g = new GaugeHolder("MPH", gs, mph);
                graphView.addSeries(g.chart);
            }

            graphView.getGridLabelRenderer().reloadStyles();
            // The visible x range is set from the point count: with 300 points the window spans x
            // = 0 to 300 in timestamp units, whatever the final timestamp is.
            graphView.getViewport().setMinX(0.0);
            graphView.getViewport().setMaxX(size);
        }
        // i was declared before the try so it is still in scope; after an exception it holds the
        // index of the sample that failed.
        return i;
    }

    /**
     * Plots a stored log. Only the stretches where pedal is above 40 are drawn, each channel is
     * multiplied by a fixed factor, and time runs across the kept samples so the gaps between
     * stretches disappear.
     *
     * Everything after the try sits in finally, so an exception while filtering or scaling is
     * printed and the graph is still rebuilt from whatever points were made before it, possibly
     * none.
     */
    void plotLogGraph() {
        // Holds the indices of kept samples plus one 9999 marker after each run, in a flat array
        // of 5000 slots. If kept samples and markers together exceed that, the first loop throws
        // before any point is made and the graph is rebuilt with empty series.
        int[] htDataIndices = new int[5000];
        List<LogSample> data = new ArrayList<LogSample>();
        try {
            // Every series is removed, even when this was reached from buildGraph with a nonzero
            // start.
            graphView.removeAllSeries();
            int htDataIndicesLength = 0;
            // keep samples with pedal above 40; 9999 marks the end of each such run
            for (int n = 0; n < sampleCount; n++) {
                // The test uses the raw pedal value, before any scaling, and needs strictly more
                // than 40; a sample at exactly 40 is dropped.
                if (samples[n].pedal > 40) {
                    htDataIndices[htDataIndicesLength] = n;
                    htDataIndicesLength++;
                    if (samples[n + 1].pedal <= 40) {
                        htDataIndices[htDataIndicesLength] = 9999;
                        htDataIndicesLength++;
                    }
                }
            }
            double oldN = 0d;
            for (int n = 0; n < htDataIndicesLength; n++) {
                int sampleIndx = htDataIndices[n];
                // Markers add no point and no time; the time step below is taken from the log
                // neighbour, not from run boundaries.
                if (sampleIndx == 9999) {
                    continue;
                }
                // Only a kept sample 0 has no predecessor, so it starts time at 0; a first run
                // that begins later starts at its own step above 0.
                if (sampleIndx == 0)
                    oldN = 0;
                else
                    oldN = oldN + (samples[sampleIndx].timestamp - samples[sampleIndx - 1].timestamp);
                // Kept samples are copied into new LogSample objects with the multipliers applied,
                // leaving the pool untouched so buildGraph can later replot the full log from it.
                LogSample d = new LogSample();
                d.rpm = samples[sampleIndx].rpm;
                d.timestamp = oldN;
                d.boost = samples[sampleIndx].boost * 150;
                d.target = samples[sampleIndx].target * 150;
                d.pedal = (int) (samples[sampleIndx].pedal * 75.0);
                d.iat = (int) (samples[sampleIndx].iat * 150.0 / 10.0);
                d.wgdc = (int) (samples[sampleIndx].wgdc * 75.0);
                d.ign1 = samples[sampleIndx].ign1 * 150;
                d.fuelEn = (int) (samples[sampleIndx].fuelEn * 75.0);
                d.throttle = (int) (samples[sampleIndx].throttle * 75.0);
                d.trims = samples[sampleIndx].trims * 150;
                d.calcTorque = samples[sampleIndx].calcTorque * 75;
                d.afr = samples[sampleIndx].afr * 150;
                d.ecuPsi = samples[sampleIndx].ecuPsi * 150;
                d.gear = (int) (samples[sampleIndx].gear * 150.0);
                d.dmeBt = samples[sampleIndx].dmeBt * 150;
                d.meth = (int) (samples[sampleIndx].meth * 75.0);
                d.ff = (int) (samples[sampleIndx].ff * 75.0);
                d.load = samples[sampleIndx].load * 150;
                d.fpLow = (int) (samples[sampleIndx].fpLow * 150.0 / 10.0);
                d.fpHigh = samples[sampleIndx].fpHigh * 150;
                d.avgIgn = samples[sampleIndx].avgIgn * 150;
                d.clock = (int) (samples[sampleIndx].clock * 150.0 / 10.0);
                d.afr2 = samples[sampleIndx].afr2 * 150;
                d.ign2 = samples[sampleIndx].ign2 * 150;
                d.ign3 = samples[sampleIndx].ign3 * 150;
                d.ign4 = samples[sampleIndx].ign4 * 150;
                d.ign5 = samples[sampleIndx].ign5 * 150;
                d.ign6 = samples[sampleIndx].ign6 * 150;
                d.oilTemp = (int) (samples[sampleIndx].oilTemp * 150.0);
                d.waterTemp = (int) (samples[sampleIndx].waterTemp * 150.0);
                d.transTemp = (int) (samples[sampleIndx].transTemp * 150.0);
                d.e85 = (int) (samples[sampleIndx].e85 * 75.0);
                d.boost2 = samples[sampleIndx].boost2 * 150;
                d.trims2 = samples[sampleIndx].trims2 * 150;
                d.mph = (int) (samples[sampleIndx].mph * 150.0 / 10.0);
                // Computed on the scaled copy after its other fields are set, as in buildGraph.
                d.ignCombined = d.computeIgnCombined();
                data.add(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // dLength counts only kept samples, so series lengths and the x range set at the end
            // reflect the filtered log.
            int dLength = data.size();
            DataPoint[] rpmSeries = new DataPoint[dLength];
            DataPoint[] pedalSeries = new DataPoint[dLength];
            DataPoint[] boostSeries = new DataPoint[dLength];
            DataPoint[] iatSeries = new DataPoint[dLength];
            DataPoint[] wgdcSeries = new DataPoint[dLength];
            DataPoint[] targetSeries = new DataPoint[dLength];
            DataPoint[] ignSeries1 = new DataPoint[dLength];
            DataPoint[] fuelENSeries = new DataPoint[dLength];
            DataPoint[] throttleSeries = new DataPoint[dLength];
            DataPoint[] trimsSeries = new DataPoint[dLength];
            DataPoint[] dutyCycleSeries = new DataPoint[dLength];
            DataPoint[] afrSeries = new DataPoint[dLength];
            DataPoint[] ecuPSISeries = new DataPoint[dLength];
            DataPoint[] gearSeries = new DataPoint[dLength];
            DataPoint[] dmeBTSeries = new DataPoint[dLength];
            DataPoint[] methSeries = new DataPoint[dLength];
            DataPoint[] ffSeries = new DataPoint[dLength];
            DataPoint[] loadSeries = new DataPoint[dLength];
            DataPoint[] fp_lSeries = new DataPoint[dLength];
            DataPoint[] fp_hSeries = new DataPoint[dLength];
            DataPoint[] avgIgnSeries = new DataPoint[dLength];
            DataPoint[] clockSeries = new DataPoint[dLength];
            DataPoint[] afr2Series = new DataPoint[dLength];
            DataPoint[] ign0Series2 = new DataPoint[dLength];
            DataPoint[] ign0Series3 = new DataPoint[dLength];
            DataPoint[] ign0Series4 = new DataPoint[dLength];
            DataPoint[] ign0Series5 = new DataPoint[dLength];
            DataPoint[] ign0Series6 = new DataPoint[dLength];
            DataPoint[] oilTempSeries = new DataPoint[dLength];
            DataPoint[] waterTempSeries = new DataPoint[dLength];
            DataPoint[] transTempSeries = new DataPoint[dLength];
            DataPoint[] e85Series = new DataPoint[dLength];
            DataPoint[] boost2Series = new DataPoint[dLength];
            DataPoint[] trims2Series = new DataPoint[dLength];
            DataPoint[] mphSeries = new DataPoint[dLength];
            DataPoint[] ignCombinedSeries = new DataPoint[dLength];
            for (int n = 0; n < dLength; n++) {
                rpmSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).rpm);
                pedalSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).pedal);
                boostSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).boost);
                iatSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).iat);
                wgdcSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).wgdc);
                targetSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).target);
                ignSeries1[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign1);
                fuelENSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).fuelEn);
                throttleSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).throttle);
                trimsSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).trims);
                dutyCycleSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).calcTorque);
                afrSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).afr);
                ecuPSISeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ecuPsi);
                gearSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).gear);
                dmeBTSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).dmeBt);
                methSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).meth);
                ffSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ff);
                loadSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).load);
                fp_lSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).fpLow);
                fp_hSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).fpHigh);
                avgIgnSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).avgIgn);
                clockSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).clock);
                afr2Series[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).afr2);
                ign0Series2[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign2);
                ign0Series3[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign3);
                ign0Series4[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign4);
                ign0Series5[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign5);
                ign0Series6[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ign6);
                oilTempSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).oilTemp);
                waterTempSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).waterTemp);
                transTempSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).transTemp);
                e85Series[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).e85);
                boost2Series[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).boost2);
                trims2Series[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).trims2);
                mphSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).mph);
                ignCombinedSeries[n] = new DataPoint((data.get(n)).timestamp, (data.get(n)).ignCombined);
            }
            // A graph created here has none of the axis, label or legend setup that onCreateView
            // applies.
            if (graphView == null) {
                graphView = new GraphView(DWMainActivity.instance);
                RelativeLayout holder = (RelativeLayout) DWMainActivity.instance.findViewById(R.id.graph_layout);
                holder.addView(graphView);
            }
            DWMainActivity mainActivity = DWMainActivity.instance;
            // Same limit as buildGraph: once 20 series are counted, Pedal through E85 are skipped,
            // while Boost 2, Trims 2 and MPH are added regardless.
            int sCount = 0;
            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("RPM")) {
                Size vector = new Size(Color.rgb(0, 255, 0), 2);
                GaugeHolder gauge = new GaugeHolder("RPM", vector, rpmSeries);
                graphView.addSeries(gauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Boost")) {
                Size vector = new Size(Color.rgb(0, 0, 255), 2);
                GaugeHolder boostGauge = new GaugeHolder("Boost", vector, boostSeries);
                graphView.addSeries(boostGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Target")) {
                Size vector = new Size(Color.rgb(250, 91, 255), 2);
                GaugeHolder boostTargetGauge = new GaugeHolder("Target", vector, targetSeries);
                graphView.addSeries(boostTargetGauge.chart);
                sCount++;
            }

            // Ign Adv and Ign 1 select the same Ign 1 series here too.
            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign Adv") || mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 1")) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 1", vector, ignSeries1);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 2")) {
                Size vector = new Size(Color.rgb(154, 194, 186), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 2", vector, ign0Series2);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 3")) {
                Size vector = new Size(Color.rgb(150, 168, 183), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 3", vector, ign0Series3);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 4")) {
                Size vector = new Size(Color.rgb(157, 147, 140), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 4", vector, ign0Series4);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 5")) {
                Size vector = new Size(Color.rgb(172, 128, 135), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 5", vector, ign0Series5);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign 6")) {
                Size vector = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 6", vector, ign0Series6);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Ign Combined")) {
                Size vector = new Size(Color.rgb(255, 255, 0), 3);
                GaugeHolder ignGauge = new GaugeHolder("Ign Comb.", vector, ignCombinedSeries);
                graphView.addSeries(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("AFR")) {
                Size vector = new Size(Color.rgb(175, 189, 0), 2);
                GaugeHolder AFRGauge = new GaugeHolder("AFR", vector, afrSeries);
                graphView.addSeries(AFRGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("AFR2")) {
                Size vector = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder AFR2Gauge = new GaugeHolder("AFR2", vector, afr2Series);
                graphView.addSeries(AFR2Gauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Trims")) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder trimsGauge = new GaugeHolder("Trims", vector, trimsSeries);
                graphView.addSeries(trimsGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Pedal") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder pedalGauge = new GaugeHolder("Pedal", vector, pedalSeries);
                graphView.addSeries(pedalGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("IAT") && sCount < 20) {
                Size vector = new Size(Color.rgb(0, 255, 255), 2);
                GaugeHolder IAT = new GaugeHolder("IAT", vector, iatSeries);
                graphView.addSeries(IAT.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("WGDC") && sCount < 20) {
                Size vector = new Size(Color.rgb(248, 0, 255), 2);
                GaugeHolder WGDC = new GaugeHolder("WGDC", vector, wgdcSeries);
                graphView.addSeries(WGDC.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Fuel En") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 255, 255), 3);
                GaugeHolder FuelEN = new GaugeHolder("Fuel En", vector, fuelENSeries);
                graphView.addSeries(FuelEN.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Throttle") && sCount < 20) {
                Size vector = new Size(Color.rgb(251, 109, 0), 2);
                GaugeHolder tGauge = new GaugeHolder("Throttle", vector, throttleSeries);
                graphView.addSeries(tGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Duty Cycle") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder dc = new GaugeHolder("Duty Cycle", vector, dutyCycleSeries);
                graphView.addSeries(dc.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("ECU PSI") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder PSI = new GaugeHolder("ECU PSI", vector, ecuPSISeries);
                graphView.addSeries(PSI.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Gear") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder gear = new GaugeHolder("Gear", vector, gearSeries);
                graphView.addSeries(gear.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("DME BT") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder dmeBT = new GaugeHolder("DME BT", vector, dmeBTSeries);
                graphView.addSeries(dmeBT.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Meth") && sCount < 20) {
                Size vector = new Size(Color.rgb(30, 180, 180), 2);
                GaugeHolder meth = new GaugeHolder("Meth", vector, methSeries);
                graphView.addSeries(meth.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("FF") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder FF = new GaugeHolder("FF", vector, ffSeries);
                graphView.addSeries(FF.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Load") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder load = new GaugeHolder("Load", vector, loadSeries);
                graphView.addSeries(load.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("FP_L") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder FP_L = new GaugeHolder("FP_L", vector, fp_lSeries);
                graphView.addSeries(FP_L.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("FP_H") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 100, 0), 2);
                GaugeHolder FP_H = new GaugeHolder("FP_H", vector, fp_hSeries);
                graphView.addSeries(FP_H.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Avg Ign") && sCount < 20) {
                Size vector = new Size(Color.rgb(0, 70, 40), 2);
                GaugeHolder avgIgn = new GaugeHolder("Avg Ign", vector, avgIgnSeries);
                graphView.addSeries(avgIgn.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Clock") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 160), 2);
                GaugeHolder tGauge = new GaugeHolder("Clock", vector, clockSeries);
                graphView.addSeries(tGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Oil Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 23, 97), 2);
                GaugeHolder EntryX = new GaugeHolder("Oil Temp", vector, oilTempSeries);
                graphView.addSeries(EntryX.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Water Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(36, 190, 237), 2);
                GaugeHolder EntryY = new GaugeHolder("Water Temp", vector, waterTempSeries);
                graphView.addSeries(EntryY.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Trans Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(100, 98, 12), 2);
                GaugeHolder EntryZ = new GaugeHolder("Trans Temp", vector, transTempSeries);
                graphView.addSeries(EntryZ.chart);
                sCount++;
            }

            // E85 checks sCount without incrementing it.
            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("E85") && sCount < 20) {
                Size vector = new Size(Color.rgb(100, 98, 12), 2);
                GaugeHolder EntryC = new GaugeHolder("E85", vector, e85Series);
                graphView.addSeries(EntryC.chart);
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Boost 2")) {
                Size vector = new Size(Color.rgb(0, 75, 255), 1);
                GaugeHolder boost2Gauge = new GaugeHolder("Boost 2", vector, boost2Series);
                graphView.addSeries(boost2Gauge.chart);
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("Trims 2")) {
                Size vector = new Size(Color.rgb(108, 255, 0), 1);
                GaugeHolder trims2Gauge = new GaugeHolder("Trims 2", vector, trims2Series);
                graphView.addSeries(trims2Gauge.chart);
            }

            if (mainActivity.pagerAdapter.settingsScreen.isEnabled("MPH")) {
                Size vector = new Size(Color.rgb(255, 172, 104), 1);
                GaugeHolder mphGauge = new GaugeHolder("MPH", vector, mphSeries);
                graphView.addSeries(mphGauge.chart);
            }

            graphView.getGridLabelRenderer().reloadStyles();
            graphView.getViewport().setMinX(0.0D);
            // The window end comes from dLength, the number of kept points, not from the last
            // compressed timestamp.
            graphView.getViewport().setMaxX(dLength);
        }
    }
}
