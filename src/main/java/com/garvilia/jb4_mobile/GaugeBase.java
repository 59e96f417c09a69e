/*
 * Shared state for gauge views: image and position, scale, data source and formula, label texts,
 * value range, current and target values, and selection. Subclasses supply setValue, setLabel and
 * refresh.
 */
package com.garvilia.jb4_mobile;

import android.widget.ImageView;

abstract class GaugeBase {

    public ImageView imageView;
    public int posX = 0, posY = 0;
    public float scaleX = 1.5f, scaleY = 1.5f, rangeFactor = 0.4f;


    public String source;
    public String formula;
    public String title;
    protected double minValue;
    protected double maxValue;

    public String description;
    public String units;
    public String format;

    public Gauge gauge = null;
    public int index = -1;
    public boolean selected = false;

    public double currentValue = 0.0;
    public double targetValue = 0.0;


    public GaugeBase() { }

    public abstract void setValue(int value);
    public abstract void setLabel(String text);

    public abstract void refresh();

}
