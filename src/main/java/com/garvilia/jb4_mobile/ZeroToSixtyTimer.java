/*
 * Holds the state of a 0-60 timing run, plus a timeout that, when posted to its handler, resets
 * the last time and step count so the run starts over, and notes the cancel in the banner when dev
 * mode is on.
 */
package com.garvilia.jb4_mobile;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ZeroToSixtyTimer {
    private List<Object> pendingSamples = new ArrayList<Object>();
    private List<Object> finishedSamples = new ArrayList<Object>();
    boolean armed = false;
    public double startSpeed = -1f;
    float currentSpeed = -1f;
    public double lastTime = -1f;
    int stepCount = 0;

    /**
     * Bound to the Looper of the thread that creates the timer, so that thread must have one.
     */
    public final Handler uiHandler = new Handler();
    public Runnable stillAtZeroTimeout = new Runnable() {
        @Override
        public void run() {
            if (MessageBanner.getInstance().devMode == true) {
                MessageBanner.getInstance().showMessage("0-60 Cancelled (still at 0)");
                MessageBanner.getInstance().showBanner(false);
            }
            // -1 marks no time recorded, matching the field's initial value.
            lastTime = -1f;
            stepCount = 0;
        }
    };
}
