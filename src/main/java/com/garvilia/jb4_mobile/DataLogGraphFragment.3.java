package com.garvilia.jb4_mobile;

import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.c.a.b.b_2;
import java.util.ArrayList;
import java.util.List;

public class DataLogGraphFragment extends android.support.v4.a.i {

    int sampleCount = 0;
    LogSample[] samples;
    ImageButton pickButton;
    private com.c.a.b_2 graphView;

    /**
     * Converts samples from startSample up to sampleCount into scaled copies, then adds one graph
     * series per enabled channel. With "WOT Only" enabled it hands off to plotLogGraph and returns
     * 1 whatever startSample is. If startSample is already at or past sampleCount, no samples are
     * converted and startSample is returned.
     */
    int buildGraph(int startSample) {
        DWMainActivity activity = DWMainActivity.instance;
        // "WOT Only" is checked before anything else, so it overrides all the per-channel settings
        // below.
        if (activity.pagerAdapter.settings.isEnabled("WOT Only")) {
            plotLogGraph();
            return 1;
        }
        // The scaled copies go into a new list, so the samples array itself is never modified
        // here.
        List<LogSample> dataArray = new ArrayList<>();
        int i = startSample;
        try {
            if (startSample == 0) {
                // This is called only when a build starts from the first sample.
                graphView.c();
            }
            // The loop reads samples[i] for every i below sampleCount, so samples must hold at
            // least sampleCount entries. An index error here lands in the catch, and only the
            // samples converted so far are plotted.
            for (; i < sampleCount; i++) {
                double time = samples[i].time;
                LogSample sample = new LogSample();
                // Scale each channel onto the graph's common range
                sample.rpm = samples[i].rpm;
                // Time is copied unscaled, and it is the x value of every series built below.
                sample.time = time;
                sample.boost = samples[i].boost * 150;
                sample.target = samples[i].target * 150;
                // A factor of 75 is half the 150 used elsewhere, and the int cast truncates toward
                // zero. For example, a pedal value of 0.5 becomes 37.5 and is stored as 37.
                sample.pedal = (int) ((samples[i].pedal * 75.0));
                // Multiplying by 150 and then dividing by 10 is a factor of 15 with a single
                // truncation at the end. For example, 25 becomes 3750 / 10 = 375, and -7 becomes
                // -105.
                sample.iat = (int) ((samples[i].iat * 150.0) / 10.0);
                sample.wgdc = (int) ((samples[i].wgdc * 75.0));
                sample.ign1 = samples[i].ign1 * 150;
                sample.fuelEn = (int) ((samples[i].fuelEn * 75.0));
                sample.throttle = (int) ((samples[i].throttle * 75.0));
                sample.trims = samples[i].trims * 150;
                sample.dutyCycle = samples[i].dutyCycle * 75;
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
                // This is called on the scaled copy after every other channel is set. Moving it
                // above the assignments would change what it sees.
                sample.ignCombined = sample.computeIgnCombined();
                dataArray.add(sample);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs even when conversion throws part-way, so the graph is built
            // from the samples converted before the failure. size can be smaller than sampleCount
            // - startSample, and it is 0 when nothing converted, which gives empty series.
            int size = dataArray.size();
            b_2[] rpm = new b_2[size];
            b_2[] pedal = new b_2[size];
            b_2[] boost = new b_2[size];
            b_2[] iat = new b_2[size];
            b_2[] wgdc = new b_2[size];
            b_2[] target = new b_2[size];
            b_2[] ign1 = new b_2[size];
            b_2[] fuelEn = new b_2[size];
            b_2[] throttle = new b_2[size];
            b_2[] trims = new b_2[size];
            b_2[] dutyCycle = new b_2[size];
            b_2[] afr = new b_2[size];
            b_2[] ecuPsi = new b_2[size];
            b_2[] gear = new b_2[size];
            b_2[] dmeBt = new b_2[size];
            b_2[] meth = new b_2[size];
            b_2[] ff = new b_2[size];
            b_2[] load = new b_2[size];
            b_2[] fpLow = new b_2[size];
            b_2[] fpHigh = new b_2[size];
            b_2[] avgIgn = new b_2[size];
            b_2[] clock = new b_2[size];
            b_2[] afr2 = new b_2[size];
            b_2[] ign2 = new b_2[size];
            b_2[] ign3 = new b_2[size];
            b_2[] ign4 = new b_2[size];
            b_2[] ign5 = new b_2[size];
            b_2[] ign6 = new b_2[size];
            b_2[] oilTemp = new b_2[size];
            b_2[] waterTemp = new b_2[size];
            b_2[] transTemp = new b_2[size];
            b_2[] e85 = new b_2[size];
            b_2[] boost2 = new b_2[size];
            b_2[] trims2 = new b_2[size];
            b_2[] mph = new b_2[size];
            b_2[] ignCombined = new b_2[size];
            // ii indexes dataArray, not samples. dataArray entry 0 came from samples[startSample].
            for (int ii = 0; ii < size; ii++) {
                rpm[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).rpm);
                pedal[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).pedal);
                boost[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).boost);
                iat[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).iat);
                wgdc[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).wgdc);
                target[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).target);
                ign1[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign1);
                fuelEn[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).fuelEn);
                throttle[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).throttle);
                trims[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).trims);
                dutyCycle[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).dutyCycle);
                afr[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).afr);
                ecuPsi[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ecuPsi);
                gear[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).gear);
                dmeBt[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).dmeBt);
                meth[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).meth);
                ff[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ff);
                load[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).load);
                fpLow[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).fpLow);
                fpHigh[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).fpHigh);
                avgIgn[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).avgIgn);
                clock[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).clock);
                afr2[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).afr2);
                ign2[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign2);
                ign3[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign3);
                ign4[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign4);
                ign5[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign5);
                ign6[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ign6);
                oilTemp[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).oilTemp);
                waterTemp[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).waterTemp);
                transTemp[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).transTemp);
                e85[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).e85);
                boost2[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).boost2);
                trims2[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).trims2);
                mph[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).mph);
                ignCombined[ii] = new b_2(dataArray.get(ii).time, dataArray.get(ii).ignCombined);
            }

            // The graph view is created on the first build that finds it null and added to
            // graph_layout once. Later builds reuse it, so the layout holds only one graph view.
            if (graphView == null) {
                graphView = new com.c.a.b_2(DWMainActivity.instance);
                // graph_layout is looked up in DWMainActivity.instance, not in this fragment's own
                // view. It must be present in the activity's current layout.
                RelativeLayout graphHolder = (RelativeLayout) DWMainActivity.instance.findViewById(R.id.graph_layout);
                graphHolder.addView(graphView);
            }

            // Most channels are only added while fewer than 20 series are shown
            int count = 0;

            // The channels from RPM through Trims have no limit check, but each one still adds to
            // count.
            if (activity.pagerAdapter.settings.isEnabled("RPM")) {
                Size gs = new Size(Color.rgb(0, 255, 0), 2);
                GaugeHolder g = new GaugeHolder("RPM", gs, rpm);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Boost")) {
                Size gs = new Size(Color.rgb(0, 0, 255), 2);
                GaugeHolder g = new GaugeHolder("Boost", gs, boost);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Target")) {
                Size gs = new Size(Color.rgb(250, 91, 255), 2);
                GaugeHolder g = new GaugeHolder("Target", gs, target);
                graphView.a(g.series);
                count += 1;
            }
            // Either setting key turns on the same series, labelled "Ign 1".
            if (activity.pagerAdapter.settings.isEnabled("Ign Adv") || activity.pagerAdapter.settings.isEnabled("Ign 1")) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Ign 1", gs, ign1);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign 2")) {
                Size gs = new Size(Color.rgb(154, 194, 186), 2);
                GaugeHolder g = new GaugeHolder("Ign 2", gs, ign2);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign 3")) {
                Size gs = new Size(Color.rgb(150, 168, 183), 2);
                GaugeHolder g = new GaugeHolder("Ign 3", gs, ign3);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign 4")) {
                Size gs = new Size(Color.rgb(157, 147, 140), 2);
                GaugeHolder g = new GaugeHolder("Ign 4", gs, ign4);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign 5")) {
                Size gs = new Size(Color.rgb(172, 128, 135), 2);
                GaugeHolder g = new GaugeHolder("Ign 5", gs, ign5);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign 6")) {
                Size gs = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("Ign 6", gs, ign6);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Ign Combined")) {
                Size gs = new Size(Color.rgb(255, 255, 0), 3);
                // The label "Ign Comb." differs from the setting key "Ign Combined". This is the
                // only series drawn at width 3.
                GaugeHolder g = new GaugeHolder("Ign Comb.", gs, ignCombined);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("AFR")) {
                Size gs = new Size(Color.rgb(175, 189, 0), 2);
                GaugeHolder g = new GaugeHolder("AFR", gs, afr);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("AFR2")) {
                Size gs = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("AFR2", gs, afr2);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Trims")) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Trims", gs, trims);
                graphView.a(g.series);
                count += 1;
            }
            // Pedal is the first channel checked against the limit. The thirteen channels above
            // are not checked, so count is at most 13 here. If all of them are on, only the first
            // seven enabled channels from here down fit before count reaches 20. Block order is
            // therefore the priority order.
            if (activity.pagerAdapter.settings.isEnabled("Pedal") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Pedal", gs, pedal);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("IAT") && count < 20) {
                Size gs = new Size(Color.rgb(0, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("IAT", gs, iat);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("WGDC") && count < 20) {
                Size gs = new Size(Color.rgb(248, 0, 255), 2);
                GaugeHolder g = new GaugeHolder("WGDC", gs, wgdc);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Fuel En") && count < 20) {
                Size gs = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("Fuel En", gs, fuelEn);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Throttle") && count < 20) {
                Size gs = new Size(Color.rgb(251, 109, 0), 2);
                GaugeHolder g = new GaugeHolder("Throttle", gs, throttle);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Duty Cycle") && count < 20) {
                Size gs = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("Duty Cycle", gs, dutyCycle);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("ECU PSI") && count < 20) {
                Size gs = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder g = new GaugeHolder("ECU PSI", gs, ecuPsi);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Gear") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Gear", gs, gear);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("DME BT") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("DME BT", gs, dmeBt);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Meth") && count < 20) {
                Size gs = new Size(Color.rgb(30, 180, 180), 2);
                GaugeHolder g = new GaugeHolder("Meth", gs, meth);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("FF") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("FF", gs, ff);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Load") && count < 20) {
                Size gs = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder g = new GaugeHolder("Load", gs, load);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("FP_L") && count < 20) {
                Size gs = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder g = new GaugeHolder("FP_L", gs, fpLow);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("FP_H") && count < 20) {
                Size gs = new Size(Color.rgb(175, 100, 0), 2);
                GaugeHolder g = new GaugeHolder("FP_H", gs, fpHigh);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Avg Ign") && count < 20) {
                Size gs = new Size(Color.rgb(0, 70, 40), 2);
                GaugeHolder g = new GaugeHolder("Avg Ign", gs, avgIgn);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Clock") && count < 20) {
                Size gs = new Size(Color.rgb(255, 0, 160), 2);
                GaugeHolder g = new GaugeHolder("Clock", gs, clock);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Oil Temp") && count < 20) {
                Size gs = new Size(Color.rgb(0, 189, 155), 2);
                GaugeHolder g = new GaugeHolder("Oil Temp", gs, oilTemp);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Water Temp") && count < 20) {
                Size gs = new Size(Color.rgb(165, 0, 155), 2);
                GaugeHolder g = new GaugeHolder("Water Temp", gs, waterTemp);
                graphView.a(g.series);
                count += 1;
            }
            if (activity.pagerAdapter.settings.isEnabled("Trans Temp") && count < 20) {
                Size gs = new Size(Color.rgb(165, 80, 180), 2);
                GaugeHolder g = new GaugeHolder("Trans Temp", gs, transTemp);
                graphView.a(g.series);
                count += 1;
            }
            // E85 is checked against the limit but does not add to count. Nothing after this block
            // reads count.
            if (activity.pagerAdapter.settings.isEnabled("E85") && count < 20) {
                Size gs = new Size(Color.rgb(165, 75, 0), 2);
                GaugeHolder g = new GaugeHolder("E85", gs, e85);
                graphView.a(g.series);
            }
            // Boost 2, Trims 2 and MPH ignore the limit and are not counted, so up to 23 series
            // can be drawn. They use line width 1.
            if (activity.pagerAdapter.settings.isEnabled("Boost 2")) {
                Size gs = new Size(Color.rgb(0, 75, 255), 1);
                GaugeHolder g = new GaugeHolder("Boost 2", gs, boost2);
                graphView.a(g.series);
            }
            if (activity.pagerAdapter.settings.isEnabled("Trims 2")) {
                Size gs = new Size(Color.rgb(108, 255, 0), 1);
                GaugeHolder g = new GaugeHolder("Trims 2", gs, trims2);
                graphView.a(g.series);
            }
            if (activity.pagerAdapter.settings.isEnabled("MPH")) {
                Size gs = new Size(Color.rgb(255, 172, 104), 1);
                GaugeHolder g = new GaugeHolder("MPH", gs, mph);
                graphView.a(g.series);
            }

            graphView.getGridLabelRenderer().i();
            graphView.getViewport().d(0.0);
            // This passes the number of converted points, not the last time value.
            graphView.getViewport().c(size);
        }
        // This is sampleCount after a full pass, or the index of the sample that threw. Callers
        // can use it as the start of the next call.
        return i;
    }
}
