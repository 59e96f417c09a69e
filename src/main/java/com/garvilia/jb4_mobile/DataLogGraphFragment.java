package com.garvilia.jb4_mobile;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;

public class DataLogGraphFragment extends android.support.v4.app.Fragment {
    LogSample samples[];

    ImageButton pickButton;

    private com.c.a.b_2 graphView;

    int sampleCount=0;

    public String filePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The activity's graphFragment is pointed at this instance, whichever instance was
        // registered before. A mismatch is only logged.
        if (this != DWMainActivity.instance.fragments.graphFragment)
            Log.d(DWMainActivity.TAG, "WTF mate? GF is wrong");
        DWMainActivity.instance.fragments.graphFragment = this;

        //! inflate the fragment layout.
        final View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        //! fill sample array with empty samples.
        samples = new LogSample[DWMainActivity.maxSamples];
        // Every slot is filled, so loadCsv can assign fields without null checks. Building the
        // view again replaces the array and discards earlier samples.
        for(int i=0;i < DWMainActivity.maxSamples;i++)
        {
            samples[i] = new LogSample();
        }

        //! create the graph view.
        graphView = new com.c.a.b_2(DWMainActivity.instance);

        //! apply custom labels to grid.
        com.c.a.a.a_2 staticLabelsFormatter = new com.c.a.a.a_2(graphView);
        // There are eleven labels from 0 to 7500 in steps of 750, covering the same 0 to 7500
        // range set on the viewport below.
        staticLabelsFormatter.a(new String[] { "0 ", "750 ", "1500 ", "2250 ", "3000 ", "3750 ", "4500 ", "5250 ", "6000 ", "6750 ", "7500 "});
        graphView.getViewport().h(true);

        //! start graph at x=0 and end graph at 7500 rpm
        graphView.getViewport().b(0.0);
        graphView.getViewport().a(7500.0);

        graphView.getViewport().a(true);
        graphView.getViewport().i(false);

        //! activate legend at the top.
        graphView.getLegendRenderer().a(true);
        graphView.getLegendRenderer().a(com.c.a.e.a_2.TOP);
        graphView.getLegendRenderer().a(925);
        graphView.getLegendRenderer().b(80);
        graphView.getLegendRenderer().a(24F);
        // 0xFFFFFFFF is opaque white in ARGB.
        graphView.getLegendRenderer().c(0xFFFFFFFF);

        graphView.getViewport().f(true);
        graphView.getViewport().i(false);

        //! configure the second scale.
        graphView.getSecondScale().b(50.0);
        graphView.getSecondScale().a(0.0);
        //! Create custom formatter for the second scale labels.
        graphView.getSecondScale().a(new com.c.a.a_2()
        {
            @Override
            public String a(double value, boolean isValueX)
            {
                // The second scale shows no x labels. Y values are truncated, so 49.9 shows as "
                // 49".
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
        staticLabelsFormatter.a(new com.c.a.a_2()
        {
            @Override
            public String a(double value, boolean isValueX)
            {
                if (isValueX)
                {
                    // Round x-axis labels to the nearest hundredth.
                    double cutOffDouble = (double)((int)((value * (double)100) + (double)0.5));
                    return ""+((cutOffDouble)/(double)100);
                }
                else
                {
                    // Y-axis labels use the default double text, for example "25.0".
                    return "" + value;
                }
            }
        });

        graphView.getGridLabelRenderer().a(false);
        graphView.getGridLabelRenderer().d(true);
        graphView.getGridLabelRenderer().a(staticLabelsFormatter);

        graphView.getGridLabelRenderer().d(11);
        graphView.getGridLabelRenderer().e(6);

        // color the grid labels white.
        graphView.getGridLabelRenderer().a(0xFFFFFFFF);
        graphView.getGridLabelRenderer().b(0xFFFFFFFF);
        graphView.getGridLabelRenderer().c(0xFFFFFFFF);

        ((RelativeLayout) rootView.findViewById(R.id.graph_layout)).addView(graphView);

        pickButton = ((ImageButton) rootView.findViewById(R.id.graph_pick_button));
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DWMainActivity.instance.showGraphPicker();
            }
        });

        // The button is brought to the front because the graph view was added to the same layout
        // after it and could otherwise cover it.
        pickButton.bringToFront();

        return rootView;
    }

    public double measureSpan(boolean measureClutchIn) {
        // This is the "nothing found" value. Any real span must be below it to be reported.
        double result = 10000;
        int current_result;

        // Finds the shortest span between a sample where column36 is zero or below and the next
        // sample that reaches the threshold (62 when measureClutchIn is set, otherwise 60).
        // Returns 10000 when no such span exists, including when sampleCount is zero.
        final int magicNumber = measureClutchIn?62:60;
        // The state flag starts at 1, so a threshold sample counts only after a sample with
        // column36 exactly 0 has set it to 0. After a shorter span is recorded it goes back to 1
        // until the next zero sample.
        current_result = 1;
        for(int i=0;i < sampleCount;i++)
        {
            if(samples[i].column36 >= magicNumber && current_result == 0)
            {
                // Starting at i is harmless: samples[i] is at or above the threshold, so the first
                // match is the latest earlier sample at or below zero. Because the flag was set to
                // 0 by a zero sample, the search always finds one.
                for(int k=i;k >= 0;k--)
                {
                    if(samples[k].column36 <= 0)
                    {
                        // The span is the time difference divided by 10. For example, times 1200
                        // and 1000 give (1200 - 1000) / 10 = 20.
                        double temp = samples[i].time - samples[k].time;
                        temp /= 10;
                        // A span that is not shorter leaves the flag at 0, so each later threshold
                        // sample in the same run searches again from itself.
                        if(temp < result)
                        {
                            result = temp;
                            current_result = 1;
                        }
                        break;
                    }
                }
            }
            else if(samples[i].column36 == 0)
            {
                current_result = 0;
            }
        }
        return result;
    }

    public boolean loadCsv(String fileName, boolean graph_it)
    {
        // filePath is set before the file is opened, so it names the last file tried even when the
        // load fails.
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
                    // Only the first header line that is longer than 4 characters and has a comma
                    // at index 1 or later is examined. Later header lines skip this block.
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
                    ex.printStackTrace();
                }
                // This counts every pass, including passes whose read failed inside the inner try.
                // The eleventh pass without a "time" line aborts the load.
                skipped++;

                if(skipped > 10)
                    throw new Exception();
            }
            sampleCount=0;

            while ((line = br.readLine()) != null)
            {
                // Lines of 40 characters or fewer are skipped and do not advance sampleCount.
                if(line != ""&& line.length() > 40)
                {
                    try {
                        // LogSample objects are reused across loads. Columns 24 to 36 are zeroed
                        // first, so a row that ends early holds zeros rather than values from an
                        // earlier file.
                        samples[sampleCount].column24 = 0d;
                        samples[sampleCount].column25 = 0d;
                        samples[sampleCount].column26 = 0d;
                        samples[sampleCount].column27 = 0d;
                        samples[sampleCount].column28 = 0d;
                        samples[sampleCount].column29 = 0d;
                        samples[sampleCount].column30 = 0;
                        samples[sampleCount].column31 = 0;
                        samples[sampleCount].column32 = 0;
                        samples[sampleCount].column33 = 0;
                        samples[sampleCount].column34 = 0d;
                        samples[sampleCount].column35 = 0d;

                        samples[sampleCount].column36 = 0;

                        // Every field up to column21 needs a trailing comma. Without one, indexOf
                        // returns -1 and substring throws. The row is then kept with the fields
                        // parsed so far, and the rest keep their old values.
                        int commA=line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].time = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column1= Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column2 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column3 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column4 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column5 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column6 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column7 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column8= Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column9 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column10 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column11 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column12 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column13 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column14 = Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column15= Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column16 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column17 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column18= Double.parseDouble(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column19 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column20 = Integer.parseInt(temp);

                        commA = line.indexOf(",",0);
                        temp=line.substring(0,commA);
                        line=line.substring(commA+1);
                        samples[sampleCount].column21 = Double.parseDouble(temp);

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
                        samples[sampleCount].column22 = Integer.parseInt(temp);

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
                        samples[sampleCount].column23 = Integer.parseInt(temp);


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
                        samples[sampleCount].column24=Double.parseDouble(temp);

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
                        samples[sampleCount].column25= Double.parseDouble(temp);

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
                        samples[sampleCount].column26 = Double.parseDouble(temp);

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
                        samples[sampleCount].column27 = Double.parseDouble(temp);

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
                        samples[sampleCount].column28 = Double.parseDouble(temp);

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
                        samples[sampleCount].column29 = Double.parseDouble(temp);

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
                        samples[sampleCount].column30 = Integer.parseInt(temp);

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
                        samples[sampleCount].column31 = Integer.parseInt(temp);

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
                        samples[sampleCount].column32 = Integer.parseInt(temp);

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
                        samples[sampleCount].column33 = Integer.parseInt(temp);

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
                        samples[sampleCount].column34 = Double.parseDouble(temp);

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
                        samples[sampleCount].column35 = Double.parseDouble(temp);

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
                        samples[sampleCount].column36 = Integer.parseInt(temp);

                        commA=temp_type.indexOf(",",0);
                        if(commA > 1 && commA != -1)
                        {
                            temp=temp_type.substring(commA+1);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    sampleCount++;
                }

            }
            // The reader is closed before the stream it wraps. On failure, the catch below closes
            // both whichever exists.
            br.close();
            is.close();
            // The graph is rebuilt only on request. Callers that pass false get the samples parsed
            // without a redraw.
            if(graph_it)
                buildGraph(0);
        } catch (Exception e) {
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
            DWMainActivity.instance.showMessage("Invalid CSV");
            return false;
        }
        return true;
    }
}
