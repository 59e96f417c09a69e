package com.garvilia.jb4_mobile;

public class GaugeHolder {
    public String name;
    public Size size;
    public com.c.a.b.b_2[] entries;
    com.c.a.b.d chart;

    /**
     * The chart is built once from entries, name and size. Changing these fields afterwards does
     * not update it.
     */
    public GaugeHolder(String name, Size size, com.c.a.b.b_2[] entries ) {
        this.name = name;
        this.size = size;
        this.entries = entries;
        this.chart = new com.c.a.b.d<>(this.entries);
        chart.a(this.name);
        chart.c(0);
        chart.b(size.height);
        chart.a(size.width);
    }
}
