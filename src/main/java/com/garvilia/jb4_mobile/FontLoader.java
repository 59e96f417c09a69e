/*
 * Draws a font asset into one bitmap of equal cells and keeps each glyph's advance width. load
 * measures all 95 characters, sizes a cell from the widest glyph plus padding, then draws each
 * glyph into its slot. The atlas and the cell sizes hold nothing until load has run, and measure
 * returns 0 before then.
 */
package com.garvilia.jb4_mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font from the app's assets as a glyph atlas for the gauge renderers: the printable ASCII
 * characters in a 16-column grid of equal cells, white on transparent, with each one's width.
 */
public class FontLoader {

    /**
     * Codes 32 to 126; the 95 cells fill 6 rows of 16, the last row holding 15.
     */
    static final int FIRST_CHAR = 32, CHAR_COUNT = 95, COLUMNS = 16;

    private final AssetManager assets;
    public Bitmap atlas;
    public int cellWidth, cellHeight, ascent;
    public final float[] charWidths = new float[CHAR_COUNT];

    public FontLoader(AssetManager assets) {
        this.assets = assets;
    }

    /** Draws the atlas for the font at path; padX and padY are the gap around each glyph. */
    public boolean load(String path, int size, int padX, int padY) {
        Typeface typeface = Typeface.createFromAsset(assets, path);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float widest = 0;
        char[] c = new char[1];
        for (int i = 0; i < CHAR_COUNT; i++) {
            c[0] = (char) (FIRST_CHAR + i);
            charWidths[i] = paint.measureText(c, 0, 1);
            widest = Math.max(widest, charWidths[i]);
        }
        // A widest glyph of 11.2 px with padX 2 gives a cell 12 + 4 = 16 px wide.
        cellWidth = (int) Math.ceil(widest) + padX * 2;
        cellHeight = (int) Math.ceil(metrics.bottom - metrics.top) + padY * 2;
        // top is negative, measured up from the baseline, so -top places the baseline that far
        // below the cell's padded top.
        ascent = (int) Math.ceil(-metrics.top);

        int rows = (CHAR_COUNT + COLUMNS - 1) / COLUMNS;
        // Math.max keeps each side at least 1 px, since createBitmap rejects a zero size.
        atlas = Bitmap.createBitmap(Math.max(cellWidth, 1) * COLUMNS, Math.max(cellHeight, 1) * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        for (int i = 0; i < CHAR_COUNT; i++) {
            c[0] = (char) (FIRST_CHAR + i);
            // Glyph i sits at column i % 16, row i / 16: 'A' (index 33) lands in column 1, row 2.
            canvas.drawText(c, 0, 1, (i % COLUMNS) * cellWidth + padX, (i / COLUMNS) * cellHeight + padY + ascent, paint);
        }
        return true;
    }

    /** Width of text in atlas pixels. */
    public float measure(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); i++) {
            // Characters outside 32 to 126 add no width.
            int index = text.charAt(i) - FIRST_CHAR;
            if (index >= 0 && index < CHAR_COUNT) w += charWidths[index];
        }
        return w;
    }
}
