package com.garvilia.jb4_mobile;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Plots a stored log. Only the stretches where pedal is above 40 are drawn, each channel is
 * multiplied by a fixed factor, and time runs across the kept samples so the gaps between
 * stretches disappear.
 */
public class DataLogGraphFragment extends Fragment {

    /**
     * Only the first sampleCount entries are scanned. The filter also reads the entry right after
     * each kept sample to see whether its run ends there.
     */
    LogSample[] samples;
    int sampleCount = 0;
    private com.c.a.b_2 graphView;


    /**
     * Everything after the try sits in finally, so an exception while filtering or scaling is
     * printed and the graph is still rebuilt from whatever points were made before it, possibly
     * none.
     */
    private void plotLogGraph() {
        // Holds every kept index plus one 9999 marker per run, so kept samples plus runs must stay
        // within 5000. Going past that throws inside the try, which leaves data empty and gives
        // the graph empty series.
        int[] htDataIndices = new int[5000];
        List<LogSample> data = new ArrayList<LogSample>();
        try {
            graphView.c();
            int htDataIndicesLength = 0;
            // keep samples with pedal above 40; 9999 marks the end of each such run
            for (int n = 0; n < sampleCount; n++) {
                // Example: pedal values 10, 50, 60, 20, 45, 30 give the entries 1, 2, 9999, 4,
                // 9999.
                if (samples[n].pedal > 40) {
                    htDataIndices[htDataIndicesLength] = n;
                    htDataIndicesLength++;
                    // The marker is written only when the following sample drops to 40 or below,
                    // so each run gets exactly one marker, after its last index.
                    if (samples[n + 1].pedal <= 40) {
                        htDataIndices[htDataIndicesLength] = 9999;
                        htDataIndicesLength++;
                    }
                }
            }
            // Running x value for the plot. Each kept sample adds the time gap to its immediate
            // neighbour in the full log, not the gap to the previous kept sample. Example: times
            // 0, 1, 2, 3, 4 with indices 1, 2 and 4 kept give 1, 2, 3, because index 4 adds only 4
            // - 3.
            double oldN = 0d;
            for (int n = 0; n < htDataIndicesLength; n++) {
                int sampleIndx = htDataIndices[n];
                // A marker carries no sample and leaves oldN as it is, so the next run continues
                // the same time line with no jump.
                if (sampleIndx == 9999) {
                    continue;
                }
                // Index 0 has no earlier sample to take a difference from, so it sets the time
                // back to 0.
                if (sampleIndx == 0)
                    oldN = 0;
                else
                    oldN = oldN + (samples[sampleIndx].time - samples[sampleIndx - 1].time);
                LogSample d = new LogSample();
                d.rpm = samples[sampleIndx].rpm;
                d.time = oldN;
                // Each channel is multiplied by 150 or 75, and iat, fpLow, clock and mph also by
                // 150 / 10 = 15, so that they plot against one shared axis. The factors decide
                // where every line sits relative to the others.
                d.boost = samples[sampleIndx].boost * 150;
                d.target = samples[sampleIndx].target * 150;
                // Int casts truncate toward zero. Example: pedal 50 gives 3750, and pedal 40.5
                // gives 3037 after 3037.5 is cut.
                d.pedal = (int) (samples[sampleIndx].pedal * 75.0);
                // Multiplied before dividing in double. Example: iat 33 gives 33 * 150.0 / 10.0 =
                // 495.
                d.iat = (int) (samples[sampleIndx].iat * 150.0 / 10.0);
                d.wgdc = (int) (samples[sampleIndx].wgdc * 75.0);
                d.ign1 = samples[sampleIndx].ign1 * 150;
                d.fuelEn = (int) (samples[sampleIndx].fuelEn * 75.0);
                d.throttle = (int) (samples[sampleIndx].throttle * 75.0);
                d.trims = samples[sampleIndx].trims * 150;
                d.dutyCycle = samples[sampleIndx].dutyCycle * 75;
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
                // Computed last, after every other field of d has its scaled value, so whatever it
                // reads is already filled.
                d.ignCombined = d.computeIgnCombined();
                data.add(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Sized from data, so after an early exception only the points already added become
            // series. With no points, every series is an empty array.
            int dLength = data.size();
            com.c.a.b.b_2[] rpmSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] pedalSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] boostSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] iatSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] wgdcSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] targetSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ignSeries1 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] fuelENSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] throttleSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] trimsSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] dutyCycleSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] afrSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ecuPSISeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] gearSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] dmeBTSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] methSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ffSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] loadSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] fp_lSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] fp_hSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] avgIgnSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] clockSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] afr2Series = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ign0Series2 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ign0Series3 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ign0Series4 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ign0Series5 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ign0Series6 = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] oilTempSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] waterTempSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] transTempSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] e85Series = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] boost2Series = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] trims2Series = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] mphSeries = new com.c.a.b.b_2[dLength];
            com.c.a.b.b_2[] ignCombinedSeries = new com.c.a.b.b_2[dLength];
            // All series share the same x values, one point per kept sample in log order, so they
            // stay aligned in time.
            for (int n = 0; n < dLength; n++) {
                rpmSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).rpm);
                pedalSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).pedal);
                boostSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).boost);
                iatSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).iat);
                wgdcSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).wgdc);
                targetSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).target);
                ignSeries1[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign1);
                fuelENSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).fuelEn);
                throttleSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).throttle);
                trimsSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).trims);
                dutyCycleSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).dutyCycle);
                afrSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).afr);
                ecuPSISeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ecuPsi);
                gearSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).gear);
                dmeBTSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).dmeBt);
                methSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).meth);
                ffSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ff);
                loadSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).load);
                fp_lSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).fpLow);
                fp_hSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).fpHigh);
                avgIgnSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).avgIgn);
                clockSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).clock);
                afr2Series[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).afr2);
                ign0Series2[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign2);
                ign0Series3[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign3);
                ign0Series4[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign4);
                ign0Series5[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign5);
                ign0Series6[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ign6);
                oilTempSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).oilTemp);
                waterTempSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).waterTemp);
                transTempSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).transTemp);
                e85Series[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).e85);
                boost2Series[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).boost2);
                trims2Series[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).trims2);
                mphSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).mph);
                ignCombinedSeries[n] = new com.c.a.b.b_2((data.get(n)).time, (data.get(n)).ignCombined);
            }
            // The graph view is made and attached to graph_layout only once. Later calls reuse the
            // same view and its place in the layout.
            if (graphView == null) {
                graphView = new com.c.a.b_2(DWMainActivity.instance);
                RelativeLayout holder = (RelativeLayout) DWMainActivity.instance.findViewById(R.id.graph_layout);
                holder.addView(graphView);
            }
            DWMainActivity mainActivity = DWMainActivity.instance;
            // Counts the series added so far. From Pedal onward a series is added only while fewer
            // than 20 are on the graph, so the first thirteen checks always win a place.
            int sCount = 0;
            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("RPM")) {
                Size vector = new Size(Color.rgb(0, 255, 0), 2);
                GaugeHolder gauge = new GaugeHolder("RPM", vector, rpmSeries);
                graphView.a(gauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Boost")) {
                Size vector = new Size(Color.rgb(0, 0, 255), 2);
                GaugeHolder boostGauge = new GaugeHolder("Boost", vector, boostSeries);
                graphView.a(boostGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Target")) {
                Size vector = new Size(Color.rgb(250, 91, 255), 2);
                GaugeHolder boostTargetGauge = new GaugeHolder("Target", vector, targetSeries);
                graphView.a(boostTargetGauge.chart);
                sCount++;
            }

            // Either setting turns on the same Ign 1 series. It is added once even when both are
            // set.
            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign Adv") || mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 1")) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 1", vector, ignSeries1);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 2")) {
                Size vector = new Size(Color.rgb(154, 194, 186), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 2", vector, ign0Series2);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 3")) {
                Size vector = new Size(Color.rgb(150, 168, 183), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 3", vector, ign0Series3);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 4")) {
                Size vector = new Size(Color.rgb(157, 147, 140), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 4", vector, ign0Series4);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 5")) {
                Size vector = new Size(Color.rgb(172, 128, 135), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 5", vector, ign0Series5);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign 6")) {
                Size vector = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder ignGauge = new GaugeHolder("Ign 6", vector, ign0Series6);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Ign Combined")) {
                Size vector = new Size(Color.rgb(255, 255, 0), 3);
                GaugeHolder ignGauge = new GaugeHolder("Ign Comb.", vector, ignCombinedSeries);
                graphView.a(ignGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("AFR")) {
                Size vector = new Size(Color.rgb(175, 189, 0), 2);
                GaugeHolder AFRGauge = new GaugeHolder("AFR", vector, afrSeries);
                graphView.a(AFRGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("AFR2")) {
                Size vector = new Size(Color.rgb(165, 189, 155), 2);
                GaugeHolder AFR2Gauge = new GaugeHolder("AFR2", vector, afr2Series);
                graphView.a(AFR2Gauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Trims")) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder trimsGauge = new GaugeHolder("Trims", vector, trimsSeries);
                graphView.a(trimsGauge.chart);
                sCount++;
            }

            // The first conditional series. With all thirteen earlier series on, at most seven
            // more from here through Trans Temp fit under the limit of 20.
            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Pedal") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder pedalGauge = new GaugeHolder("Pedal", vector, pedalSeries);
                graphView.a(pedalGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("IAT") && sCount < 20) {
                Size vector = new Size(Color.rgb(0, 255, 255), 2);
                GaugeHolder IAT = new GaugeHolder("IAT", vector, iatSeries);
                graphView.a(IAT.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("WGDC") && sCount < 20) {
                Size vector = new Size(Color.rgb(248, 0, 255), 2);
                GaugeHolder WGDC = new GaugeHolder("WGDC", vector, wgdcSeries);
                graphView.a(WGDC.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Fuel En") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 255, 255), 3);
                GaugeHolder FuelEN = new GaugeHolder("Fuel En", vector, fuelENSeries);
                graphView.a(FuelEN.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Throttle") && sCount < 20) {
                Size vector = new Size(Color.rgb(251, 109, 0), 2);
                GaugeHolder tGauge = new GaugeHolder("Throttle", vector, throttleSeries);
                graphView.a(tGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Duty Cycle") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder dc = new GaugeHolder("Duty Cycle", vector, dutyCycleSeries);
                graphView.a(dc.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("ECU PSI") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 255, 255), 2);
                GaugeHolder PSI = new GaugeHolder("ECU PSI", vector, ecuPSISeries);
                graphView.a(PSI.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Gear") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder gear = new GaugeHolder("Gear", vector, gearSeries);
                graphView.a(gear.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("DME BT") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 0), 2);
                GaugeHolder dmeBT = new GaugeHolder("DME BT", vector, dmeBTSeries);
                graphView.a(dmeBT.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Meth") && sCount < 20) {
                Size vector = new Size(Color.rgb(30, 180, 180), 2);
                GaugeHolder meth = new GaugeHolder("Meth", vector, methSeries);
                graphView.a(meth.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("FF") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder FF = new GaugeHolder("FF", vector, ffSeries);
                graphView.a(FF.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Load") && sCount < 20) {
                Size vector = new Size(Color.rgb(186, 121, 209), 2);
                GaugeHolder load = new GaugeHolder("Load", vector, loadSeries);
                graphView.a(load.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("FP_L") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 0, 0), 2);
                GaugeHolder FP_L = new GaugeHolder("FP_L", vector, fp_lSeries);
                graphView.a(FP_L.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("FP_H") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 100, 0), 2);
                GaugeHolder FP_H = new GaugeHolder("FP_H", vector, fp_hSeries);
                graphView.a(FP_H.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Avg Ign") && sCount < 20) {
                Size vector = new Size(Color.rgb(0, 70, 40), 2);
                GaugeHolder avgIgn = new GaugeHolder("Avg Ign", vector, avgIgnSeries);
                graphView.a(avgIgn.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Clock") && sCount < 20) {
                Size vector = new Size(Color.rgb(255, 0, 160), 2);
                GaugeHolder tGauge = new GaugeHolder("Clock", vector, clockSeries);
                graphView.a(tGauge.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Oil Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(175, 23, 97), 2);
                GaugeHolder EntryX = new GaugeHolder("Oil Temp", vector, oilTempSeries);
                graphView.a(EntryX.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Water Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(36, 190, 237), 2);
                GaugeHolder EntryY = new GaugeHolder("Water Temp", vector, waterTempSeries);
                graphView.a(EntryY.chart);
                sCount++;
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Trans Temp") && sCount < 20) {
                Size vector = new Size(Color.rgb(100, 98, 12), 2);
                GaugeHolder EntryZ = new GaugeHolder("Trans Temp", vector, transTempSeries);
                graphView.a(EntryZ.chart);
                sCount++;
            }

            // E85 still checks the limit but leaves sCount as it is. Nothing after it reads
            // sCount, so the total stays the same either way.
            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("E85") && sCount < 20) {
                Size vector = new Size(Color.rgb(100, 98, 12), 2);
                GaugeHolder EntryC = new GaugeHolder("E85", vector, e85Series);
                graphView.a(EntryC.chart);
            }

            // Boost 2, Trims 2 and MPH ignore sCount, so they are added whenever enabled, even
            // when 20 series are already on the graph.
            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Boost 2")) {
                Size vector = new Size(Color.rgb(0, 75, 255), 1);
                GaugeHolder boost2Gauge = new GaugeHolder("Boost 2", vector, boost2Series);
                graphView.a(boost2Gauge.chart);
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("Trims 2")) {
                Size vector = new Size(Color.rgb(108, 255, 0), 1);
                GaugeHolder trims2Gauge = new GaugeHolder("Trims 2", vector, trims2Series);
                graphView.a(trims2Gauge.chart);
            }

            if (mainActivity.pagerAdapter.gaugeSettings.isEnabled("MPH")) {
                Size vector = new Size(Color.rgb(255, 172, 104), 1);
                GaugeHolder mphGauge = new GaugeHolder("MPH", vector, mphSeries);
                graphView.a(mphGauge.chart);
            }

            graphView.getGridLabelRenderer().i();
            graphView.getViewport().d(0.0D);
            graphView.getViewport().c(dLength);
        }
    }
}
