/*
 * Builds the gauge dashboard page: on view creation it picks fonts and a layout from the theme
 * index and the orientation, finds six Gauge surfaces, gives each an OpenGL ES 2 renderer, and
 * wires the connect and log buttons to the engine shared through DWMainActivity.instance. A
 * one-shot global-layout listener copies the background image's screen position and size into
 * every gauge after layout, then refreshes each renderer. Visibility changes from the pager show
 * or hide the gauges and ask the data logger to redraw them. onDestroyView and onDestroy release
 * the gauges and clear the view references, so onCreateView must run again before those fields are
 * used.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DisplayFragment extends android.support.v4.app.Fragment {

    public Gauge gauge1;
    public Gauge gauge2;
    public Gauge gauge3;
    public Gauge gauge4;
    public Gauge gauge5;
    public Gauge gauge6;
    /**
     * Holds gauge1 to gauge6 in that order; the position i decides the renderer index i + 1. It is
     * null before initViews and after either destroy callback.
     */
    public ArrayList<Gauge> gauges;
    public ImageView backgroundImage;
    public ImageView rpmGlowView;

    private View fragmentView;
    public ImageButton connectButton = null;
    public ImageButton logButton = null;
    /**
     * Set true only at the end of initViews and false on destroy, so setUserVisibleHint never
     * touches gauges that are not yet found or are already released.
     */
    public boolean viewsReady = false;

    /**
     * Read again in each onCreateView. A value of 2 selects the elements font and the _nf layouts;
     * only 1 selects SimpleGaugeRenderer. Any other value gets the silom font, the standard
     * layouts and ScaledGaugeRenderer, and 2 also gets ScaledGaugeRenderer.
     */
    private int themeIndex = 1;
    public FontLoader numberFont;
    public FontLoader labelFont;
    public int screenMode;
    /**
     * Becomes true when the background's layout listener first fires.
     */
    boolean layoutDone = false;
    String silomFontPath = "fonts/silom2.ttf";
    String elementsFontPath = "fonts/elements2.ttf";
    /**
     * Blocks repeated connect taps; cleared 1.5 s after each toggle by a background thread, or at
     * once when the license check fails.
     */
    boolean connectBusy = false;
    public int selectedIndex = -1;
    private boolean initialVisible = true;
    /**
     * Tracks whether the glow is currently red, so the colour is set only when rpm crosses the
     * threshold, not on every update.
     */
    private boolean redAlert = false;

    public DisplayFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DWMainActivity.activityTag, "DF_onCreate" + this.toString());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The pager adapter keeps its own reference to the display fragment; when a different
        // instance builds the view, it is registered so that code reaching the page through the
        // adapter gets the live one.
        if (this != DWMainActivity.instance.pagerAdapter.displayFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? DF is wrong");
            DWMainActivity.instance.pagerAdapter.displayFragment = this;
        }

        fragmentView = null;
        themeIndex = DWMainActivity.getThemeIndex();
        if (themeIndex == 2) {
            numberFont = new FontLoader(DWMainActivity.instance.getAssets());
            // The number and label fonts load the same file with the same arguments; refreshFonts
            // repeats exactly these calls.
            numberFont.load(elementsFontPath, 75, 2, 2);
            labelFont = new FontLoader(DWMainActivity.instance.getAssets());
            labelFont.load(elementsFontPath, 75, 2, 2);

            if (DWMainActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                fragmentView = inflater.inflate(R.layout.fragment_display_nf, container, false);
            } else {
                fragmentView = inflater.inflate(R.layout.fragment_display_landscape_nf, container, false);
            }


        } else {
            numberFont = new FontLoader(DWMainActivity.instance.getAssets());
            numberFont.load(silomFontPath, 80, 2, 2);
            labelFont = new FontLoader(DWMainActivity.instance.getAssets());
            labelFont.load(silomFontPath, 80, 2, 2);

            int orientation = DWMainActivity.getOrientation();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragmentView = inflater.inflate(R.layout.fragment_display, container, false);
            } else {
                fragmentView = inflater.inflate(R.layout.fragment_display_landscape, container, false);
            }

        }

        // Holds the id of this fragment's container.
        screenMode = getId();

        // Needs fragmentView inflated and both fonts loaded first, because setupGaugeRenderers
        // passes the fonts to every renderer.
        initViews();

        return fragmentView;
    }

    /**
     * Finds the views, fills gauges, sets up the renderers and then the buttons; viewsReady is set
     * only after all of these, and an auto-connect request is consumed last.
     */
    public void initViews() {

        backgroundImage = (ImageView) fragmentView.findViewById(R.id.background_image);
        Log.d(DWMainActivity.activityTag, "onCreateV Creating view for: " + this.toString());
        gauges = new ArrayList<>();
        if (gauges != null) {
            Log.d(DWMainActivity.activityTag, "onCreateV " + gauges.toString());
        } else {
            Log.d(DWMainActivity.activityTag, "onCreateV gl null after creation?");
        }
        gauge1 = (Gauge) fragmentView.findViewById(R.id.gauge1);
        gauge2 = (Gauge) fragmentView.findViewById(R.id.gauge2);
        gauge3 = (Gauge) fragmentView.findViewById(R.id.gauge3);
        gauge4 = (Gauge) fragmentView.findViewById(R.id.gauge4);
        gauge5 = (Gauge) fragmentView.findViewById(R.id.gauge5);
        gauge6 = (Gauge) fragmentView.findViewById(R.id.gauge6);

        // A weak reference lets each gauge reach this fragment without keeping it alive after the
        // page is destroyed.
        gauge1.displayRef = new WeakReference<>(this);
        gauge2.displayRef = new WeakReference<>(this);
        gauge3.displayRef = new WeakReference<>(this);
        gauge4.displayRef = new WeakReference<>(this);
        gauge5.displayRef = new WeakReference<>(this);
        gauge6.displayRef = new WeakReference<>(this);

        gauges.add(gauge1);
        gauges.add(gauge2);
        gauges.add(gauge3);
        gauges.add(gauge4);
        gauges.add(gauge5);
        gauges.add(gauge6);

        // Must follow the six add calls, since it iterates the gauges list to create one renderer
        // per gauge.
        setupGaugeRenderers();

        // The listener runs after layout, when the background has a real size, and removes itself
        // on its first call, so it runs once per created view. API 16 and up use
        // removeOnGlobalLayoutListener; older versions use the deprecated name.
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutDone = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    backgroundImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // getLocationOnScreen writes x into loc[0] and y into loc[1]; every gauge gets the
                // same origin and the full background size, not its own bounds.
                int[] loc = new int[2];
                backgroundImage.getLocationOnScreen(loc);
                int x = loc[0];
                int y = loc[1];
                for (Gauge g : gauges) {
                    g.screenX = x;
                    g.screenY = y;
                    g.width = backgroundImage.getWidth();
                    g.height = backgroundImage.getHeight();
                    g.renderer.refresh();
                }
            }
        });
        rpmGlowView = (ImageView) fragmentView.findViewById(R.id.rpm_glow);
        connectButton = fragmentView.findViewById(R.id.connectButton);

        // The button's selected state mirrors the engine at creation; toggleConnection uses that
        // state to choose between connecting and disconnecting.
        if (DWMainActivity.instance.engine.isConnected()) {
            connectButton.setSelected(true);
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection();
            }
        });
        logButton = fragmentView.findViewById(R.id.logButton);

        // Same mirroring for the log button, which the click handler below checks together with
        // the logger's own flags.
        if (DWMainActivity.instance.engine.dataLogger.logging) {
            logButton.setSelected(true);
        }

        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging starts only when connected and no log is running or being written. Both
                // actions are queued on TaskQueueThread rather than run in the click handler.
                if (DWMainActivity.instance.engine.isConnected() && !logButton.isSelected() && !DWMainActivity.instance.engine.dataLogger.logging && !DWMainActivity.instance.engine.dataLogger.writing) {

                    TaskQueueThread.getInstance().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            DWMainActivity.instance.engine.dataLogger.startLogging(false);
                        }
                    }, "startLoggingFromButton");
                } else if (logButton.isSelected() && DWMainActivity.instance.engine.dataLogger.logging) {

                    TaskQueueThread.getInstance().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            // The progress indicator stays up while the log is stopped and logging
                            // restarts with true, unlike the false passed from the start branch.
                            DWMainActivity.instance.showProgress("Writing Log...");
                            DWMainActivity.instance.engine.dataLogger.stopLogging();
                            DWMainActivity.instance.engine.dataLogger.startLogging(true);
                            DWMainActivity.instance.hideProgress();
                        }
                    }, "stopLoggingFromButton");
                }
            }
        });

        viewsReady = true;

        // The flag is cleared before toggling, so a later recreation of the view does not connect
        // again.
        if (DWMainActivity.instance.autoConnect) {
            DWMainActivity.instance.autoConnect = false;
            toggleConnection();
        }

    }

    /**
     * With the button unselected this connects: after the license check, the Bluetooth path needs
     * an API key and an engine type and leaves the button state to other code, while the OTG path
     * selects the button first and clears it if connectUsb returns false. With it selected this
     * disconnects: through disconnect when the serial link is busy, otherwise by clearing the
     * button and closing USB.
     */
    public void toggleConnection() {

        if (connectBusy) {
            return;
        }

        connectBusy = true;

        if (!connectButton.isSelected()) {
            // Reset before any connect attempt, including one that then fails the license check.
            DWMainActivity.instance.engine.initialized = false;
            if (!DWMainActivity.instance.checkLicense()) {
                connectBusy = false;
                return;
            }

            if (!DWMainActivity.getBooleanPref("pref_otg_default", false)) {
                if (AccountApi.getInstance().getApiKey() == null) {
                    new AlertDialogBuilder(DWMainActivity.instance)
                            .setTitle("Error")
                            .setMessage("Please register/login before attempting to connect.  This can be done from the settings page of this app.")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (DWMainActivity.instance.engine.dataLogger.telemetry.engineType == null) {
                    new AlertDialogBuilder(DWMainActivity.instance)
                            .setTitle("Alert")
                            .setMessage("No engine type selected.  Please select your engine type in the settings page.")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    DWMainActivity.instance.engine.retryBluetooth();
                }
            } else {
                connectButton.setSelected(true);
                if (!DWMainActivity.instance.engine.connectUsb()) {
                    connectButton.setSelected(false);
                }
            }
        } else {

            if (DWMainActivity.instance.engine.dataLogger.isSerialBusy()) {
                DWMainActivity.instance.engine.initialized = true;
                DWMainActivity.instance.engine.disconnect();
            } else {
                connectButton.setSelected(false);
                DWMainActivity.instance.engine.closeUsb();
            }
        }

        // Any tap within about 1.5 s of a toggle returns early on connectBusy; release happens off
        // the UI thread so the click handler is not blocked.
        new Thread(() -> releaseGuard()).start();
    }

    /**
     * An interrupted or failed sleep is ignored and the flag is still cleared, so the guard cannot
     * stay set.
     */
    private void releaseGuard() {
        try {
            Thread.sleep(1500);
        } catch (Exception e) {
            // NOP
        }
        connectBusy = false;
    }


    /**
     * GLSurfaceView requires the client version and config chooser before setRenderer, and
     * setRenderMode after it, so this order must be kept. The chooser asks for 8 bits each of red,
     * green, blue and alpha, a 16-bit depth buffer and no stencil; alpha is what lets the
     * transparent surface format work.
     */
    public void setupGaugeRenderers() {
        for (int i = 0; i < gauges.size(); i++) {
            Gauge g = gauges.get(i);
            g.setEGLContextClientVersion(2);

            g.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

            // Transparent surface so the background image shows through
            g.getHolder().setFormat(PixelFormat.TRANSPARENT);

            // Draw the gauge surface on top of the window
            g.setZOrderOnTop(true);

            if (themeIndex == 1) {
                SimpleGaugeRenderer glRenderer = new SimpleGaugeRenderer(DWMainActivity.instance, numberFont, labelFont, g, backgroundImage, i + 1);
                g.setRenderer(glRenderer);
            } else {
                ScaledGaugeRenderer glRenderer = new ScaledGaugeRenderer(DWMainActivity.instance, numberFont, labelFont, g, backgroundImage, i + 1);
                // These two values apply only to ScaledGaugeRenderer; themes other than 1 use them
                // for all six gauges.
                glRenderer.scale = 1.2f;
                glRenderer.offset = 0.23f;
                g.setRenderer(glRenderer);
            }

            // Frames are drawn only when a render is requested, so gauges change only when
            // something asks them to redraw.
            g.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            g.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    /**
     * Hides the GL gauges when the pager moves away and shows them on return, then asks the data
     * logger to push current values with updateGauges(true).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refresh tab data:

            if (viewsReady) {
                for (int j = 0; j < gauges.size(); j++) {
                    gauges.get(j).setVisibility(View.VISIBLE);
                }
                DWMainActivity.instance.engine.dataLogger.updateGauges(true);
            }

        } else {

            if (viewsReady) {
                for (int j = 0; j < gauges.size(); j++) {
                    gauges.get(j).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The threshold is read and parsed from preferences on every call, defaulting to 6800. At 6800
     * and above, while not red, the overlay turns translucent red; below it, while red, it turns
     * transparent. Example: 6900 sets red, a further 7000 changes nothing, 6700 clears it. A
     * non-numeric preference throws inside the try and leaves the glow unchanged.
     */
    public void updateRpmGlow(int rpm) {
        try {
            if (rpmGlowView != null) {
                if (rpm >= Integer.parseInt(DWMainActivity.getStringPref(DWMainActivity.rpmGlowPrefKey, "6800")) && !redAlert) {
                    rpmGlowView.setBackgroundColor(Color.argb(140, 255, 0, 0));
                    redAlert = true;
                } else if (rpm < Integer.parseInt(DWMainActivity.getStringPref(DWMainActivity.rpmGlowPrefKey, "6800")) && redAlert) {
                    rpmGlowView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    redAlert = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DF_onR", "here");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DF_onP", "here");

    }

    /**
     * Clears the same references again and releases the shared ResourceManager, since onDestroy
     * can come after onDestroyView has already done so.
     */
    @Override
    public void onDestroy() {
        Log.d("DF_onD", "here");
        super.onDestroy();
        fragmentView = null;
        gauge1 = null;
        gauge2 = null;
        gauge3 = null;
        gauge4 = null;
        gauge5 = null;
        gauge6 = null;
        gauges = null;
        connectButton = null;
        logButton = null;
        viewsReady = false;
        Log.d("DF_onDestroy", this.toString());
        ResourceManager.getInstance().release();
        System.gc();
    }

    /**
     * Each gauge is released before its reference is dropped; the null checks let this run safely
     * when gauges were never found or were already cleared.
     */
    @Override
    public void onDestroyView() {
        Log.d("DF_onDV", "here");
        super.onDestroyView();
        fragmentView = null;

        if (gauge1 != null) {
            gauge1.release();
            gauge1 = null;
        }

        if (gauge2 != null) {
            gauge2.release();
            gauge2 = null;
        }
        if (gauge3 != null) {
            gauge3.release();
            gauge3 = null;
        }
        if (gauge4 != null) {
            gauge4.release();
            gauge4 = null;
        }
        if (gauge5 != null) {
            gauge5.release();
            gauge5 = null;
        }
        if (gauge6 != null) {
            gauge6.release();
            gauge6 = null;
        }

        // Both fonts become null here, so refreshFonts needs onCreateView to have run again first.
        labelFont = null;
        numberFont = null;
        Log.d("onCreateV", "Deleting list.");
        gauges = null;
        connectButton = null;
        logButton = null;

        viewsReady = false;

        ResourceManager.getInstance().release();
        System.gc();
    }

    /**
     * Reloads into the existing FontLoader objects, using the theme captured in the last
     * onCreateView, not the current preference.
     */
    public void refreshFonts() {

        if (themeIndex == 2) {
            numberFont.load(elementsFontPath, 75, 2, 2);
            labelFont.load(elementsFontPath, 75, 2, 2);
        } else {
            numberFont.load(silomFontPath, 80, 2, 2);
            labelFont.load(silomFontPath, 80, 2, 2);
        }
    }


}
