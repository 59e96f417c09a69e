/*
 * Shows short text messages in a colored strip that slides down over the main activity's root
 * layout, stays about three seconds, then slides up and fades out. While a banner is up,
 * showMessage queues text, and the end of each hide animation takes the oldest queued text and
 * shows the banner again, so queued messages appear one after another. The showing flag and
 * pending list are shared between callers and UI-thread callbacks, and pending is the lock for the
 * queue and dequeue steps. A single instance is kept statically and built from
 * DWMainActivity.instance; release clears it so the next getInstance builds a new one.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessageBanner {
    private static MessageBanner instance = null;
    public RelativeLayout banner;
    /**
     * Messages queued while a banner is showing, oldest first; also the lock object shared by
     * showMessage and the hide callback.
     */
    List<String> pending;
    boolean devMode;

    /**
     * Background color channels: green in dev mode, blue otherwise, combined with shownAlpha when
     * the banner appears.
     */
    int red;
    int green;
    int blue;
    int alpha;

    int width, height;
    int topMargin;

    TextView messageView = null;

    public final Handler handler = new Handler();

    /**
     * Posted by showBanner with a 3000 ms delay. It slides the banner 120 px up while fading it
     * out over 500 ms, then removes it from the root layout and either shows the next queued
     * message or clears showing.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The Handler runs this on the thread that created it, so view work is moved to the UI
            // thread here.
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationSet as = new AnimationSet(true);
                    Animation translate = new TranslateAnimation(0,0,0,-120);
                    translate.setInterpolator(new LinearInterpolator());

                    translate.setDuration(500);
                    Animation alpha = new AlphaAnimation(1, 0);
                    alpha.setInterpolator(new LinearInterpolator());
                    alpha.setDuration(500);
                    as.addAnimation(translate);
                    as.addAnimation(alpha);
                    as.setInterpolator((new LinearInterpolator()));
                    as.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            DWMainActivity.instance.rootLayout.removeView(banner);
                            // Under the same lock as showMessage, so a message queued from another
                            // thread is not lost as the queue empties.
                            synchronized (pending) {
                                if (pending.size() > 0) {

                                    // Index 0 is read and then removed, so a queue of [A, B] shows
                                    // A now and B after the next hide.
                                    messageView.setText(pending.get(0));
                                    pending.remove(0);
                                    // override is true because showing is still set here; without
                                    // it showBanner would return early and the queue would stall.
                                    showBanner(true);
                                } else
                                    showing = false;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    banner.startAnimation(as);
                }
            });
        }
    };
    /**
     * Copies the color, size and top margin fields onto the banner; the text view is re-added so
     * it takes the new width and height.
     */
    Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            banner.setBackgroundColor(Color.argb(alpha, red, green, blue));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.topMargin = topMargin;
            banner.setLayoutParams(lp);
            banner.removeView(messageView);
            banner.addView(messageView, new ViewGroup.LayoutParams(width, height));
            banner.invalidate();
        }
    };

    float dimFactor = 0.75f;
    /**
     * Background alpha out of 255 while the banner is shown, so the strip is partly see-through.
     */
    private int shownAlpha = 150;
    private int screenHeight = 0, screenWidth = 0;

    public static MessageBanner getInstance() {
        if (instance == null) instance = new MessageBanner(DWMainActivity.instance);
        return instance;
    }

    /**
     * Changes only the color fields and sets the background at full opacity; the next showBanner
     * reapplies the color with shownAlpha.
     */
    public void setDevMode(boolean m){
        devMode = m;
        if (devMode) {
            if (banner != null) {
                red = 0;
                green = 255;
                blue = 0;

            }
        }
        else{
            if (banner != null) {
                red = 0;
                green = 0;
                blue = 255;
            }
        }
        banner.setBackgroundColor(Color.argb(255, red, green, blue));
    }
    boolean showing = false;
    /**
     * While a banner is showing the text is queued for the hide callback. Otherwise it only
     * replaces the text view's contents on the UI thread, and showBanner has to be called to
     * display it.
     */
    public void showMessage(final String message){
        synchronized (pending) {
            if (showing) pending.add(message);
            else {
                DWMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageView.setText(message);
                    }
                });
            }
        }
    }

    /**
     *
     * @param override should we show the banner even if it is already being shown
     */
    public void showBanner(boolean override){
        // Without this check a second call would add the banner to the root layout again while it
        // is already there.
        if (showing && !override) return;
        showing = true;
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.setBackgroundColor(Color.argb(shownAlpha, red, green, blue));
                // Each show adds the view and each hide animation's end removes it, so adds and
                // removes stay paired.
                DWMainActivity.instance.rootLayout.addView(banner);
                AnimationSet as = new AnimationSet(true);
                // Starts 120 px up, the banner's height, and slides into place, so it seems to
                // drop in from the top edge.
                Animation translate = new TranslateAnimation(0,0,-120,0);
                translate.setInterpolator(new LinearInterpolator());

                translate.setDuration(500);
                Animation alpha = new AlphaAnimation(0, 1);
                alpha.setInterpolator(new LinearInterpolator());
                alpha.setDuration(500);
                as.addAnimation(translate);
                as.addAnimation(alpha);
                as.setInterpolator((new LinearInterpolator()));
                banner.startAnimation(as);
                banner.bringToFront();
                banner.invalidate();
                DWMainActivity.instance.rootLayout.requestLayout();

                // The hide is timed from the start of the show, so the 500 ms entry animation
                // falls inside these three seconds.
                handler.postDelayed(hideRunnable, 3000);
            }
        });
    }

    public void release(){
        // A pending hide is dropped and the banner leaves its layout, so neither outlives the
        // activity. Clearing the static reference makes the next getInstance call build a new
        // banner from the current activity.
        handler.removeCallbacks(hideRunnable);
        if (banner != null && banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
        instance = null;
        banner = null;
        messageView = null;
    }

    /**
     * Sets the banner width to the current display width; height stays as it was. The new
     * LayoutParams carry no top margin.
     */
    public void resize(){
        Display d = DWMainActivity.instance.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        width = size.x;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        banner.setLayoutParams(lp);
        banner.removeView(messageView);
        banner.addView(messageView, new ViewGroup.LayoutParams(width, height));
        banner.invalidate();
    }


    /**
     * Views are created from DWMainActivity.instance, sized to the display width and 120 px high,
     * with the color taken from the pref_dev preference (blue when it is false or absent).
     */
    public MessageBanner(Context c){
        super();
        pending = new ArrayList<String>();
        banner = new RelativeLayout(DWMainActivity.instance);
        Display d = DWMainActivity.instance.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
        messageView = new TextView(DWMainActivity.instance);
        messageView.setText("Test");
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.parseColor("#FFFFFFFF"));
        messageView.setTextSize(22);
        banner.setLayoutParams(new ViewGroup.LayoutParams(size.x, 120));
        width = size.x;
        height = 120;
        banner.setBackgroundColor(Color.argb(255, 0, 0, 255));
        banner.addView(messageView, new ViewGroup.LayoutParams(size.x, 120));
        // alpha and topMargin feed layoutRunnable: a transparent strip placed exactly its own
        // height above the top.
        alpha = 0;
        topMargin = -120;

        devMode = DWMainActivity.instance.getPrefs().getBoolean("pref_dev", false);
        if (devMode) {
            if (banner != null) {
                red = 0;
                green = 255;
                blue = 0;

            }
        }
        else{
            if (banner != null) {
                red = 0;
                green = 0;
                blue = 255;
            }
        }
        banner.setBackgroundColor(Color.argb(255, red, green, blue));
    }
}
