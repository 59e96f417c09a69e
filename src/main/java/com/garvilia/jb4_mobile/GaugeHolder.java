package com.garvilia.jb4_mobile;

public class GaugeHolder {
    public String name;
    public Size size;
    public com.jjoe64.graphview.series.DataPoint[] entries;
    com.jjoe64.graphview.series.LineGraphSeries chart;

    /**
     * The chart is built once from entries, name and size. Changing these fields afterwards does
     * not update it.
     */
    public GaugeHolder(String name, Size size, com.jjoe64.graphview.series.DataPoint[] entries ) {
        this.name = name;
        this.size = size;
        this.entries = entries;
        this.chart = new com.jjoe64.graphview.series.LineGraphSeries<>(this.entries);
        chart.setTitle(this.name);
        chart.setBackgroundColor(0);
        chart.setThickness(size.height);
        chart.setColor(size.width);
    }
}
