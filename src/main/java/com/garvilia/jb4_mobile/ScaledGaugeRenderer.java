/*
 * Draws exactly as SimpleGaugeRenderer does, but its two size hooks return the public fields scale
 * and offset, so the dial's half-width and downward shift can be set from outside; with 1 and 0 it
 * matches its parent.
 */
package com.garvilia.jb4_mobile;

import android.widget.ImageView;

/**
 * The gauge renderer of the frameless theme: the dial drawn scale times larger and moved down by
 * offset of the surface.
 */
public class ScaledGaugeRenderer extends SimpleGaugeRenderer {

    public float scale = 1f;
    public float offset = 0f;

    public ScaledGaugeRenderer(DWMainActivity context, FontLoader numberFont, FontLoader labelFont,
                               Gauge g, ImageView background, int gaugeNumber) {
        super(context, numberFont, labelFont, g, background, gaugeNumber);
    }

    @Override
    protected float dialSize() {
        return scale;
    }

    @Override
    protected float dialShift() {
        return offset;
    }
}
