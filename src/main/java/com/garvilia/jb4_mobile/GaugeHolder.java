/*
 * Pairs a named array of data points with a graph line series built from it; the series is titled
 * with the name, drawn on a transparent background and styled from the given Size.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Color;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class GaugeHolder {
    public String name;
    public Size size;
    public DataPoint[] entries;
    LineGraphSeries chart;

    public GaugeHolder(String name, Size size, DataPoint[] entries ) {
        this.name = name;
        this.size = size;
        this.entries = entries;
        this.chart = new LineGraphSeries<>(this.entries);
        chart.setTitle(this.name);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setThickness(size.height);
        chart.setColor(size.width);
    }
}
