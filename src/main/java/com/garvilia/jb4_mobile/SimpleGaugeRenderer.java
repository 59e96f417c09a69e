/*
 * Renders one gauge on its GL thread. onSurfaceCreated builds the shader program and forgets the
 * textures of any earlier context. onSurfaceChanged records the surface size. onDrawFrame draws
 * the dial, then the needles or the G-force dot, then the text, on every frame. Every shape goes
 * through quad or needle, which fill one shared four-vertex buffer and call draw. Textures are
 * made lazily inside onDrawFrame, so zeroing dialTexture or clearing fontTextures makes them again
 * at the next frame.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one gauge with OpenGL ES 2.0 from what the Gauge hands it: the dial face from the sprite
 * sheet (column posX, row posY), the needle at the fraction minValue, the Boost peak at maxValue,
 * the G-force dot at currentValue/targetValue, the readout text (formula), the label and the
 * five dial labels (title, description, format, source, units at 0, 25, 50, 75 and 100 %).
 */
public class SimpleGaugeRenderer extends GaugeBase implements GLSurfaceView.Renderer {

    /**
     * The dial sheet is cut into 2 columns and 5 rows; posX and posY pick the cell, with row 0 at
     * the top of the bitmap.
     */
    static final int SHEET_COLUMNS = 2, SHEET_ROWS = 5;
    // The needle sweeps 270 degrees clockwise from the lower left.
    static final float START_ANGLE = 225f, SWEEP = 270f;

    private static final String VERTEX_SHADER =
            "attribute vec2 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main() { gl_Position = vec4(aPos, 0.0, 1.0); vTex = aTex; }";
    /**
     * With uSolid 0 the texture is tinted by uColor. With uSolid 1 the pixel is uColor alone,
     * which is how the needles and the dot ignore whatever texture is bound.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D uTex; uniform vec4 uColor; uniform float uSolid;"
            + "varying vec2 vTex;"
            + "void main() { gl_FragColor = mix(texture2D(uTex, vTex) * uColor, uColor, uSolid); }";

    protected final FontLoader numberFont, labelFont;
    public String label = "";
    public int accuracy;
    protected int surfaceWidth = 1, surfaceHeight = 1;

    private int program, aPos, aTex, uColor, uSolid;
    private int dialTexture;
    // Textures belong to this renderer's GL context: one for each font atlas it has drawn, made on
    // its own GL thread. A reloaded font has a new atlas, and so gets a new texture.
    private final Map<Bitmap, Integer> fontTextures = new IdentityHashMap<>();
    /**
     * Room for one quad: four vertices of x, y, u, v, which is 16 floats of 4 bytes each. Every
     * shape reuses it, so shapes are drawn one at a time.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public SimpleGaugeRenderer(DWMainActivity context, FontLoader numberFont, FontLoader labelFont,
                               Gauge g, ImageView background, int gaugeNumber) {
        this.numberFont = numberFont;
        this.labelFont = labelFont;
        this.gauge = g;
        this.imageView = background;
        this.index = gaugeNumber;
    }

    @Override
    public void setValue(int value) {
        accuracy = value;
    }

    @Override
    public void setLabel(String text) {
        label = text;
    }

    /** The layout changed: textures are made again at the next frame. */
    @Override
    public void refresh() {
        // Zero means no texture, so onDrawFrame uploads the dial sheet again.
        dialTexture = 0;
        gauge.requestRender();
    }

    /** Size of the dial as a share of the surface. */
    protected float dialSize() {
        return 1f;
    }

    /** How far the dial is moved down, as a share of the surface. */
    protected float dialShift() {
        return 0f;
    }

    /** The needle's angle in degrees for a fraction 0..1 of the dial. */
    public static float needleAngle(double fraction) {
        // The fraction is clamped first. Fraction 0 gives 225 degrees (lower left), 0.5 gives 90
        // (straight up) and 1 gives -45 (lower right), measured counterclockwise from the positive
        // x axis.
        return (float) (START_ANGLE - Math.max(0, Math.min(1, fraction)) * SWEEP);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        aTex = GLES20.glGetAttribLocation(program, "aTex");
        uColor = GLES20.glGetUniformLocation(program, "uColor");
        uSolid = GLES20.glGetUniformLocation(program, "uSolid");
        // A new context has none of the old textures.
        dialTexture = 0;
        fontTextures.clear();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Kept at least 1 so that text never divides by a zero width.
        surfaceWidth = Math.max(width, 1);
        surfaceHeight = Math.max(height, 1);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);

        float size = dialSize();
        // Negated because GL's y axis points up, so a positive shift moves the dial down.
        float cy = -dialShift();
        if (dialTexture == 0) {
            dialTexture = ResourceManager.createTexture(ResourceManager.getInstance().getDialSheet());
        }
        // For example, posX 1 and posY 2 give u 0.5 and v 0.4: the right cell of the third row,
        // reaching to u 1.0 and v 0.6.
        float u = posX / (float) SHEET_COLUMNS, v = posY / (float) SHEET_ROWS;
        bind(dialTexture);
        quad(-size, cy - size, size, cy + size, u, v, u + 1f / SHEET_COLUMNS, v + 1f / SHEET_ROWS, 1, 1, 1, 1, 0);

        if ("G Force".equals(label)) {
            // The dot sits at the G-force x/y, a full g at the dial's edge times rangeFactor.
            float x = (float) (currentValue * rangeFactor) * size, y = (float) (targetValue * rangeFactor) * size;
            // A solid reddish square 0.1 of the dial's half-width across. With currentValue 0.5,
            // rangeFactor 1 and size 1, it is centred at x 0.5.
            quad(x - 0.05f * size, cy + y - 0.05f * size, x + 0.05f * size, cy + y + 0.05f * size, 0, 0, 1, 1, 1, 0.2f, 0.2f, 1, 1);
        } else {
            // The needle reaches 0.8 of the dial's half-width from the centre. The peak marker is
            // longer and thinner, and is drawn only for labels that start with Boost once maxValue
            // is above 0.
            needle(needleAngle(minValue), 0.8f * size, 0.02f * size, cy, 1f, 0.3f, 0.1f);
            if (label.startsWith("Boost") && maxValue > 0) {
                needle(needleAngle(maxValue), 0.85f * size, 0.01f * size, cy, 1f, 1f, 0.2f);
            }
        }

        float textHeight = 0.22f * size;
        if (formula != null) text(numberFont, formula, 0, cy - 0.45f * size, textHeight, selected ? 0.3f : 1f);
        text(labelFont, label, 0, cy + 0.3f * size, textHeight * 0.6f, 1f);
        String[] marks = {title, description, format, source, units};
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] == null) continue;
            // i / 4 places each label where the needle would point at that fraction; for example,
            // i 2 falls at 90 degrees, straight above the centre, on a circle 0.62 of the
            // half-width.
            double angle = Math.toRadians(needleAngle(i / 4.0));
            float r = 0.62f * size;
            text(labelFont, marks[i], (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r, textHeight * 0.45f, 1f);
        }
    }

    private void needle(float degrees, float length, float halfWidth, float cy, float r, float g, float b) {
        double a = Math.toRadians(degrees);
        float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
        // (nx, ny) is the needle direction turned 90 degrees and scaled to halfWidth. The vertices
        // are the two base corners at the centre and then the two tip corners, in triangle-strip
        // order.
        float nx = -dy * halfWidth, ny = dx * halfWidth;
        vertices.clear();
        vertices.put(new float[]{nx, cy + ny, 0, 0, -nx, cy - ny, 0, 0,
                dx * length + nx, cy + dy * length + ny, 0, 0, dx * length - nx, cy + dy * length - ny, 0, 0});
        draw(r, g, b, 1, 1);
    }

    /** Draws text centred on x, y in the font's atlas. */
    private void text(FontLoader font, String s, float x, float y, float height, float alpha) {
        if (font == null || font.atlas == null || s == null || s.isEmpty()) return;
        // Keyed by the atlas bitmap's identity, so a font that keeps the same atlas reuses its
        // texture.
        Integer texture = fontTextures.get(font.atlas);
        if (texture == null) {
            texture = ResourceManager.createTexture(font.atlas);
            fontTextures.put(font.atlas, texture);
        }
        bind(texture);
        float scale = height / font.cellHeight;
        // Coordinates are in clip space, where the surface's width and height each span 2 units.
        // Scaling x by height/width keeps glyphs from stretching; on a 1000 by 500 surface the
        // factor is 0.5.
        float aspect = surfaceHeight / (float) surfaceWidth;
        float left = x - font.measure(s) * scale * aspect / 2;
        int columns = FontLoader.COLUMNS, rows = (FontLoader.CHAR_COUNT + columns - 1) / columns;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) - FontLoader.FIRST_CHAR;
            if (c < 0 || c >= FontLoader.CHAR_COUNT) continue;
            float u = (c % columns) / (float) columns, v = (c / columns) / (float) rows;
            float w = font.cellWidth * scale * aspect;
            // Each glyph's quad is a full cell wide, but the pen moves on by the glyph's own
            // width, so neighbouring cells can overlap.
            quad(left, y - height / 2, left + w, y + height / 2, u, v, u + 1f / columns, v + 1f / rows, 1, 1, 1, alpha, 0);
            left += font.charWidths[c] * scale * aspect;
        }
    }

    private void bind(int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    private void quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
                      float r, float g, float b, float a, float solid) {
        vertices.clear();
        // v is flipped, so the bottom edge y0 takes v1, because the bitmap's first row sits at v 0
        // of the texture.
        vertices.put(new float[]{x0, y0, u0, v1, x1, y0, u1, v1, x0, y1, u0, v0, x1, y1, u1, v0});
        draw(r, g, b, a, solid);
    }

    private void draw(float r, float g, float b, float a, float solid) {
        GLES20.glUniform4f(uColor, r, g, b, a);
        GLES20.glUniform1f(uSolid, solid);
        // Positions and texture coordinates share the buffer with a 16-byte stride; position 2
        // makes the aTex reads start at the third float of each vertex.
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aPos);
        vertices.position(2);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
