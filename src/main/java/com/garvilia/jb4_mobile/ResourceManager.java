/*
 * Keeps one dial sprite sheet and one gauge size that all the gauge renderers share. getDialSheet
 * decodes the sheet on its first call and keeps it. clear and release drop it, so the next call
 * decodes it again, and release also drops the instance, so getInstance then builds a new one.
 * createTexture turns any bitmap into a GL texture, so it must run on a thread whose GL context is
 * current, as the renderers' draw calls do.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * What the six gauges share: the dial sprite sheet and the gauge size it is drawn at.
 */
public class ResourceManager {

    private static ResourceManager instance;

    private Bitmap dialSheet;
    public int width, height;

    public static synchronized ResourceManager getInstance() {
        // Built on first use; because the method is synchronized, two threads cannot each build
        // one.
        if (instance == null) instance = new ResourceManager();
        return instance;
    }

    /** The dial faces: a column per dial kind (0 plain, 1 boost), a row per colour. */
    public synchronized Bitmap getDialSheet() {
        if (dialSheet == null) {
            dialSheet = BitmapFactory.decodeResource(DWMainActivity.instance.getResources(), R.drawable.gauge_dials);
        }
        return dialSheet;
    }

    /** Drops what was made for the old size. */
    public synchronized void clear() {
        dialSheet = null;
    }

    public synchronized void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Frees everything, when the Display page's view goes. */
    public void release() {
        synchronized (ResourceManager.class) {
            dialSheet = null;
            instance = null;
        }
    }

    static int createTexture(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 of the bitmap into whichever texture is bound, so the bind above must
        // come first.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }
}
