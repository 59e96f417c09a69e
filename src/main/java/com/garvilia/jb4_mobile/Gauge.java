/*
 * Shows one live engine or GPS reading as a gauge drawn by a GaugeBase renderer on an OpenGL
 * surface. setType turns a type name into a display label, a value range, a decimal setting and a
 * units mode, saves the choice under the gauge's slot key and pushes five scale labels to the
 * renderer; preference changes and setRenderer run it again. Readings enter through setValue or
 * setValueInternal, which convert psi, mph or °F into bar, km/h or °C when those are chosen and
 * record the highest boost and GPS speed in shared preferences. They then either show the value at
 * once or wake a background thread that steps the value toward it. Every path ends in drawFrame,
 * which clamps the value to the range, gives the renderer fractions and text and requests a
 * render, while taps switch between live and peak readings and a held press opens a detail page.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class Gauge extends GLSurfaceView
{
    Handler handler;
    public int screenX;
    public int screenY;
    /**
     * Stays null until setRenderer runs; drawFrame and pushToRenderer return early while it is
     * null, and the layout listener in init expects it to be set by the first layout pass.
     */
    public GaugeBase renderer;

    Bitmap bitmap;
    // The background image's size, for the renderer.
    public int width, height;
    public int extraS;
    public int extraT;
    public int extraU;
    public int extraV;
    private Rect bounds;
    private Paint labelPaint;
    private String type;
    private String realType;
    double scaleA=0;
    double scaleB=1;
    private double minValue;
    private double maxValue;
    private boolean oneDecimal=false;
    private double midValue;
    /**
     * The value an animation starts from; animateValue reloads it from the current value, and
     * setValueInternal sets it on direct updates.
     */
    double lastSetValue;
    /**
     * Holds the live GPS speed while the gauge shows the stored maximum, so the next double tap
     * can put it back.
     */
    double savedSpeed = 0;
    SharedPreferences prefs;
    /**
     * Highest GPS speed seen, in the raw units before any km/h conversion, mirrored to the
     * "gpsSpeedMax_key" preference.
     */
    double maxSpeed=0;
    /**
     * Slot 1 to 6 taken from the view id; -1 means no slot, so no type is loaded or saved. Slot 1
     * also resets the shared resources for every gauge on a size change.
     */
    public int gaugeNumber=-1;
    String unitsLabel = "°F";

    Boolean sizeChanged = false;
    /**
     * Dereferenced by onSizeChanged for gauge 1, so it must point at a live fragment before that
     * gauge is first laid out.
     */
    WeakReference<DisplayFragment> displayRef = null;
    /**
     * Pounds per square inch in one bar; dividing a psi reading by it gives bar, e.g. 24 /
     * 14.5037738 ≈ 1.65 bar.
     */
    double barToPsi = 14.5037738007;
    boolean boostBar = false;
    /**
     * Follows the same "pref_temp" preference as tempCelsius, so one setting switches both
     * temperatures and speeds to metric.
     */
    boolean speedMetric = false;
    boolean tempCelsius = false;

    // Draw caching objects and flags
    private Canvas frameCanvas;
    private Bitmap frameBitmap;
    private Canvas backCanvas;
    private Bitmap backBitmap;

    /**
     * Starts with no permits, so the update thread blocks until setValueInternal releases one.
     */
    private final Semaphore updateSignal = new Semaphore(0);

    /***********
     * Re-applies the gauge type when a preference affecting units, ranges or colors changes.
     */

    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The listener can fire before setType has ever run, when there is no type to
            // re-apply.
            if(type==null)
                return;

            // Re-running setType for the temperature and speed types recomputes their range and
            // midpoint in the new units; realType is compared because the shown type may be an
            // abbreviation such as "Oil T." or "KPH".
            if(key.equals("pref_temp"))
            {
                tempCelsius = sharedPreferences.getBoolean("pref_temp", false);

                if(realType.equals("IAT")) {
                    setType(realType);
                }else
                if(realType.equals("Oil Temp")){
                    setType(realType);
                }else
                if(realType.equals("Water Temp")){
                    setType(realType);
                }else
                if(realType.equals("Trans Temp")){
                    setType(realType);
                }else
                if(realType.equals("GPS Speed")){
                    speedMetric = tempCelsius;
                    setType(realType);
                }else
                if(realType.equals("MPH")){
                    speedMetric = tempCelsius;
                    setType(realType);
                }
            }else
            if(type.equals("FP_L") && key.equals("pref_fpl_max"))
            {
                setType(type);
            }else
            if((type.equals("Boost") || type.equals("Boost 2")) && key.equals("pref_boost_bar"))
            {
                setType(type);
            }else
            if(key.equals("pref_gauge_color"))
            {
                setType(realType);
            }else
            if(realType.equals("Avg Ign") && key.equals("pref_avgign_max"))
            {
                setType(realType);
            }

        }
    };



    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Both constructors share init, so code and layout inflation build the same state.
     */
    public Gauge(Context context) {
        super(context);
        this.init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pairs with the registration in onAttachedToWindow so a detached gauge stops reacting to
        // preference changes.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    public String getRealType(){
        return realType;
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    Runnable longPressAction;

    /**
     * Sets up paints, preferences, the long-press action, the background update thread and a
     * one-shot layout listener; outside edit mode DWMainActivity.instance must already exist
     * because preferences and later actions go through it.
     */
    private void init() {
        bounds = new Rect();
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLUE);
        labelPaint.setTextScaleX(28);

        if(!isInEditMode()) {
            // Edit mode is the layout preview, where the activity instance is not available, so
            // all preference work is skipped there.
            prefs = PreferenceManager.getDefaultSharedPreferences(DWMainActivity.instance);

            tempCelsius = prefs.getBoolean("pref_temp", false);
            speedMetric = tempCelsius;
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        // Posted by onTouchEvent 300 ms after a touch and removed again on release or a large
        // move, so it runs only for a held press.
        longPressAction = new Runnable() {
            @Override
            public void run() {
                DWMainActivity.instance.showDetailPage(gaugeNumber, realType);
            }
        };

        // A Handler made with no arguments binds to the looper of the thread that builds the view,
        // so long-press callbacks run there.
        handler = new Handler();

        // Gives the first tap a reference time to compare against.
        lastTap = new Date();

        if(!isInEditMode()) {
            boostBar = DWMainActivity.getBooleanPref("pref_boost_bar", false);

            // The thread starts at once but does nothing until the first animated value signals
            // updateSignal.
            updateThread = new Thread(updateLoop);
            updateThread.start();

            decayTimer = new Timer();
            peakHandler = new Handler();

            // Setup cached drawing surfaces
            setBackgroundColor(Color.TRANSPARENT);
            // With the surface above other views and a transparent pixel format, parts of the
            // gauge that are not drawn show what lies behind it.
            setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSPARENT);

            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }

        // Removes itself on its first call so it runs once, after the view has a position, to
        // record the screen location and refresh the renderer.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Before Jelly Bean only the older removal method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int location[] = new int[2];
                getLocationOnScreen(location);
                screenX = location[0];
                screenY = location[1];

                renderer.refresh();

            }});
    }



    /**
     * Maps the inflated view id to a slot number; any other id leaves gaugeNumber at -1, and
     * setGaugeNumber then loads no type.
     */
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if(getId() == R.id.gauge1)
            gaugeNumber=1;
        else
        if(getId() == R.id.gauge2)
            gaugeNumber=2;
        else
        if(getId() == R.id.gauge3)
            gaugeNumber=3;
        else
        if(getId() == R.id.gauge4)
            gaugeNumber=4;
        else
        if(getId() == R.id.gauge5)
            gaugeNumber=5;
        else
        if(getId() == R.id.gauge6)
            gaugeNumber=6;


        // Loads the saved type for the slot and applies it through setType.
        setGaugeNumber(gaugeNumber);
    }

    /**
     * Only gauge 1 does the shared work: it clears ResourceManager, sets the new size and drops
     * every gauge's cached bitmap, redrawing the others, so a resize is handled once rather than
     * once per gauge.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        if(gaugeNumber==1)
        {
            // Clear static cached resources and the cached bitmaps of all gauges
            ResourceManager.getInstance().clear();
            ResourceManager.getInstance().setSize(w, h);
            bitmap = null;

            // Walks the fragment's gauge list, so displayRef must hold a live fragment here.
            for (Gauge other : displayRef.get().gauges) {
                if (other != this) {
                    other.bitmap = null;
                    other.drawFrame(null);
                }
            }
        }
        sizeChanged = true;


        if(!isInEditMode())
            DWMainActivity.instance.screenResized=false;
    }

    public String getType() {
        return type;
    }

    Date lastTap;
    Date previousTap;
    float touchX;
    float touchY;

    /**
     * Tap history decides the gesture: a tap within 500 ms of the last one is a double tap, and a
     * triple tap if the tap before that is also within 500 ms. Taps at 0, 200 and 400 ms make a
     * triple tap at 400; taps at 0, 600 and 800 ms make a double tap at 800.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                if (event.getPointerCount() > 0) {
                    boolean doubleTapped = false;
                    Date now = new Date();
                    if (now.getTime() - lastTap.getTime() < 500) {
                        if (now.getTime() - previousTap.getTime() < 500) {
                            // Triple tapped
                            onTripleTap();
                        } else {
                            // Double tapped
                            onDoubleTap();
                        }

                        doubleTapped = true;
                    }

                    // Shifts the tap history so the next touch compares against this one and the
                    // one before it.
                    previousTap = lastTap;
                    lastTap = now;

                    touchX = event.getX(event.getPointerId(0));
                    touchY = event.getY(event.getPointerId(0));

                    // Only start a long press if this was not a multi tap
                    if (!doubleTapped) {
                        // A multi-tap never starts a long press; a single tap starts one that
                        // fires after 300 ms unless cancelled.
                        handler.postDelayed(longPressAction, 300);

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Claiming the down event makes the view receive the MOVE and UP events that may
            // cancel the long press.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cancel long press because the user let go too soon
            handler.removeCallbacks(longPressAction);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // If the user moved their finger by more than 40 pixels, cancel long press
            try {
                if (event.getPointerCount() > 0) {
                    // Uses the last pointer's position for the move check.
                    float newX = event.getX(event.getPointerCount() - 1);
                    float newY = event.getY(event.getPointerCount() - 1);

                    // Straight-line distance from the down point, e.g. moving 30 px across and 40
                    // px down gives 50, which is over 40 and cancels the long press.
                    float distance = (float) Math.sqrt(Math.pow(newX - touchX, 2) + Math.pow(newY - touchY, 2));
                    if(distance > 40)
                    {
                        handler.removeCallbacks(longPressAction);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Checks the display type first, then realType for the map, so only one action runs per double
     * tap. Boost and GPS Speed each toggle between the live reading and the stored maximum, G
     * Force saves a calibration and Map opens the map page.
     */
    private void onDoubleTap() {
        if (type.equals("Boost")) {
            type = "Max Boost";

            // The saved value is in the unit setValueInternal stored it in, before any bar
            // conversion, so it is converted here as the live value is.
            float savedBoost = prefs.getFloat("max_boost", 0);

            previousValue = value;
            // A stored 21.75 psi peak shows as 21.75 / 14.5037738 ≈ 1.5 on a bar gauge.
            value = boostBar ? savedBoost / barToPsi : savedBoost;

            drawFrame(null);
        }
        else if (type.equals("Max Boost")) {
            type = "Boost";

            // Reset max boost back to 0
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the reset is stored before the redraw.
            editor.putFloat("max_boost", 0);
            editor.commit();

            resetBoost = true;
            drawFrame(null);
        }
        else if (type.equals("G Force")) {
            DWMainActivity.instance.saveCalibration();
        }else
        if (type.equals("GPS Speed")) {
            // save current speed
            savedSpeed = value;

            // The stored maximum is in the raw units setValueInternal tracked it in, before any
            // km/h conversion.
            double speedVal = prefs.getFloat("gpsSpeedMax_key",0);
            double kph = speedVal * 1.60934;

            // Only the metric range has a maximum of 300; the imperial range is 180, so this picks
            // km/h. A stored 100 becomes 160.934 on the 300 scale.
            if(maxValue > 181) {
                speedVal = kph;
            }
            value = speedVal;
            // Incoming values are matched against the "GPS Speed" type in setValueInternal, so
            // while this type is set they skip the max tracking and km/h conversion.
            type = "Max Speed";
            drawFrame(null);
        }
        else if (type.equals("Max Speed")) {
            // restore saved speed
            value = savedSpeed;
            type = "GPS Speed";

            // Zeroing the in-memory maximum makes the next reading the new maximum.
            maxSpeed = 0;

            // clear stored max speed
            prefs.edit().putFloat("gpsSpeedMax_key",0).apply();
            drawFrame(null);
        }else
        if (realType.equals("Map")) {
            DWMainActivity.instance.calibrated=false;
            DWMainActivity.instance.showMapPage();
        }
    }

    private void onTripleTap() {

    }

    /**
     * Resolves a type name into the display label, range, decimal setting and units. realType
     * starts empty and is set only where the display label differs from the saved name, falling
     * back to the label at the end. A name that matches no branch leaves the previous label and
     * range in place. The result is saved under the slot's key, the value is reset, labels are
     * pushed and a redraw is posted to the UI thread.
     */
    public void setType(String type)
    {
        boolean showSt=false;

        realType = "";

        oneDecimal=false;

        // Chooses the renderer's colour row from the preference, 0 to 4 for Multi, Red, Blue,
        // White and Amber; an unknown colour leaves the row unchanged. posX goes back to 0 and
        // only the boost types set it to 1.
        if(renderer != null)
        {
            renderer.posX=0;
            if(prefs.getString("pref_gauge_color","Multi").equals("Multi"))
                renderer.posY=0;
            else
            if(prefs.getString("pref_gauge_color","Multi").equals("Red"))
                renderer.posY=1;
            else
            if(prefs.getString("pref_gauge_color","Multi").equals("Blue"))
                renderer.posY=2;
            else
            if(prefs.getString("pref_gauge_color","Multi").equals("White"))
                renderer.posY=3;
            else
            if(prefs.getString("pref_gauge_color","Multi").equals("Amber"))
                renderer.posY=4;
        }

        if(type.equals("RPM"))
        {
            this.type="RPM";
            maxValue=7000;
            minValue=0;
        }else
        if(type.equals("ECU PSI"))
        {
            this.type="ECU PSI";
            maxValue=24;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Target"))
        {
            this.type="Target";
            maxValue=24;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("O/U Target"))
        {
            this.type="O/U Target";
            maxValue=2;
            minValue=-2;
            oneDecimal=true;
        }else
        if(type.equals("Boost"))
        {
            this.type="Boost";
            // parseInt throws NumberFormatException if the stored maximum is not a whole number.
            maxValue=Integer.parseInt(DWMainActivity.getStringPref("pref_boost_max","24"));
            minValue=0;
            oneDecimal=true;
            boostBar = DWMainActivity.getBooleanPref("pref_boost_bar", false);

            // In bar mode the psi maximum is converted and rounded to the nearest whole bar, e.g.
            // 24 / 14.5037738 ≈ 1.65, plus 0.5 is 2.15, truncated to 2.
            if(boostBar) {
                maxValue /= barToPsi;
                maxValue = (int)(maxValue + 0.5);
            }
            if(renderer != null)
                renderer.posX=1;
        }else
        if(type.equals("Boost 2"))
        {
            this.type="Boost 2";
            maxValue=Integer.parseInt(DWMainActivity.getStringPref("pref_boost_max","24"));
            minValue=0;
            oneDecimal=true;
            boostBar = DWMainActivity.getBooleanPref("pref_boost_bar", false);

            if(boostBar) {
                maxValue /= barToPsi;
                maxValue = (int)(maxValue + 0.5);
            }
            if(renderer != null)
                renderer.posX=1;
        }else
        if(type.equals("DME BT"))
        {
            this.type="DME BT";
            maxValue=24;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("IAT"))
        {
            this.type="IAT";

            maxValue=200;
            minValue=0;

            // The midpoint is taken in °F before conversion, e.g. 0 to 200°F gives 100, then
            // −17.8, 37.8 and 93.3°C. fToC is linear, so recomputing the midpoint later gives the
            // same result.
            midValue = minValue + (maxValue-minValue)/2;

            if(!tempCelsius)
            {
                unitsLabel = "°F";
            }else
            {
                maxValue = (float)fToC(maxValue);
                midValue = (float)fToC(midValue);
                minValue = (float)fToC(minValue);
                unitsLabel = "°C";
            }
            showSt = true;
        }else
        if(type.equals("Pedal"))
        {
            this.type="Pedal";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("PWM") || type.equals("WGDC"))
        {
            // "PWM" is shown and saved as "WGDC", so older saved names map onto one type; "Ign
            // Adv" and "E Content" are folded the same way below.
            this.type="WGDC";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("Ign Adv") || type.equals("Ign 1"))
        {
            this.type="Ign 1";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Ign 2"))
        {
            this.type="Ign 2";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Ign 3"))
        {
            this.type="Ign 3";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Ign 4"))
        {
            this.type="Ign 4";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Ign 5"))
        {
            this.type="Ign 5";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Ign 6"))
        {
            this.type="Ign 6";
            maxValue=40;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("Fuel En"))
        {
            this.type="Fuel En";
            maxValue=24;
            minValue=0;
        }else
        if(type.equals("Throttle"))
        {
            this.type="Throttle";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("Trims"))
        {
            this.type="Trims";
            maxValue=52;
            minValue=0;
        }else
        if(type.equals("Trims 2"))
        {
            this.type="Trims 2";
            maxValue=52;
            minValue=0;
        }else
        if(type.equals("Meth") || type.equals("E Content"))
        {
            this.type="Meth";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("Gear"))
        {
            this.type="Gear";
            maxValue=8;
            minValue=0;
        }else
        if(type.equals("AFR"))
        {
            this.type="AFR";
            maxValue=24;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("AFR2"))
        {
            this.type="AFR2";
            maxValue=24;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("FF"))
        {
            this.type="FF";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("Load"))
        {
            this.type="Load";
            maxValue=220;
            minValue=0;
            oneDecimal=true;
        }else
        if(type.equals("FP_L"))
        {
            this.type="FP_L";
            maxValue=Integer.parseInt(DWMainActivity.getStringPref("pref_fpl_max","100"));
             minValue=0;
        }else
        if(type.equals("Map"))
        {
            this.type="Map";
            maxValue=8;
            minValue=0;
        }else
        if(type.equals("FP_H"))
        {
            this.type="FP_H";
            maxValue=24;
            minValue=0;
        }else
        if(type.equals("MPH"))
        {
            // In metric mode the label becomes "KPH" but realType stays "MPH", so the saved type
            // and the speed conversion in setValueInternal still key on "MPH".
            if(!speedMetric) {
                this.type = "MPH";
                maxValue = 180;
                minValue = 0;
            }else
            {

                this.type = "KPH";
                maxValue = 300;
                minValue = 0;
                realType = "MPH";
            }
        }else
        if(type.equals("Avg Ign"))
        {
            // Load stored value
            this.type="Avg Ign";
            // parseDouble throws on a non-number; a stored maximum outside 8 to 52 falls back to
            // 8.
            double stored = Double.parseDouble(DWMainActivity.getStringPref("pref_avgign_max","8.0"));

            if (stored < 8 || stored > 52)
                stored = 8;

            maxValue = stored;
            oneDecimal=true;
            minValue=0;
        }else
        if(type.equals("Duty Cycle"))
        {
            // When the logger reports that firmware, the gauge is labelled "Obs Trq" while the
            // saved type stays "Duty Cycle".
            if(DWMainActivity.instance.engine.dataLogger.isFirmwareThirty())
            {
                realType = "Duty Cycle";
                this.type="Obs Trq";
                maxValue=100;
            }else
            {
                this.type = "Duty Cycle";
            }

            maxValue=100;
            minValue=0;
        }else
        if(type.equals("Clock"))
        {
            this.type="Clock";
            maxValue=500;
            minValue=0;
        }else
        if(type.equals("E85"))
        {
            this.type="E85";
            maxValue=100;
            minValue=0;
        }else
        if(type.equals("GPS Speed"))
        {
            this.type="GPS Speed";

            // The stored maximum is accepted only between 0 and 1000; anything else resets it to
            // 0.
            double speedVal = prefs.getFloat("gpsSpeedMax_key",0);

            if(speedVal < 0 || speedVal > 1000) {
               speedVal = 0;
            }

            maxSpeed = speedVal;

            if(!speedMetric) {
                maxValue = 180;
                minValue = 0;
            }else
            {
                maxValue = 300;
                minValue = 0;
            }
        }else
        if(type.equals("G Force"))
        {
            // No range is set here, so the previous type's minimum and maximum carry over.
            this.type="G Force";
        }else
        if(type.equals("Oil Temp"))
        {
            // The label is shortened for display while realType keeps the full name used for
            // saving and unit conversion.
            this.type="Oil T.";
            maxValue = 320;
            minValue = 0;
            realType="Oil Temp";
            if(!tempCelsius)
            {
                unitsLabel = "°F";
            }else
            {
                maxValue = (float)fToC(maxValue);
                midValue = (float)fToC(midValue);
                minValue = (float)fToC(minValue);
                unitsLabel = "°C";
                showSt = true;
            }
        }else
        if(type.equals("Water Temp"))
        {
            this.type="Water T.";
            maxValue = 320;
            minValue = 0;
            realType="Water Temp";
            if(!tempCelsius)
            {
                unitsLabel = "°F";
            }else
            {
                maxValue = (float)fToC(maxValue);
                midValue = (float)fToC(midValue);
                minValue = (float)fToC(minValue);
                unitsLabel = "°C";
                showSt = true;
            }
        }else
        if(type.equals("Trans Temp"))
        {
            this.type="Trans T.";
            realType = "Trans Temp";
            maxValue = 320;
            minValue = 0;

            if(!tempCelsius)
            {
                unitsLabel = "°F";
            }else
            {
                maxValue = (float)fToC(maxValue);
                midValue = (float)fToC(midValue);
                minValue = (float)fToC(minValue);
                unitsLabel = "°C";
                showSt = true;
            }
        }

        if(showSt==false)
        {
            midValue = minValue + (maxValue-minValue)/2;
        }

        // Types whose label is their saved name reach here with realType still empty.
        if(realType.equals("")) realType = this.type;

        // Saves the resolved type under the slot's key so setGaugeNumber restores it later; slot
        // -1 saves nothing.
        switch (gaugeNumber)
        {
            case 1:
                DWMainActivity.putStringPref("gauge1_type",realType);
                break;
            case 2:
                DWMainActivity.putStringPref("gauge2_type",realType);
                break;
            case 3:
             DWMainActivity.putStringPref("gauge3_type",realType);
                break;
            case 4:
                DWMainActivity.putStringPref("gauge4_type",realType);
                break;
            case 5:
             DWMainActivity.putStringPref("gauge5_type",realType);
                break;
            case 6:
               DWMainActivity.putStringPref("gauge6_type",realType);
                break;
        }

        {
            // Sets the midpoint for every type, e.g. −2 to 2 gives 0; the value starts at the
            // minimum, or at the midpoint for "O/U Target" so that needle starts centred.
            midValue = minValue + (maxValue-minValue)/2;
            value=minValue;

            if(this.type.equals("O/U Target"))
                value = midValue;

            pushToRenderer();

            // The redraw is posted through the activity so it runs on the UI thread.
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawFrame(null);
                }
            });
        }
    }

        /**
         * The renderer must be a GaugeBase or the cast throws; running setGaugeNumber again
         * re-applies the type so the colour, labels and value reach the renderer, which setType
         * had to skip while it was null.
         */
        @Override
        public void setRenderer(Renderer renderer)
        {
            super.setRenderer(renderer);
            this.renderer = (GaugeBase)renderer;

            setGaugeNumber(gaugeNumber);
        }

    /**
     * Writes five scale labels into the renderer at the minimum, quarter, midpoint, three-quarter
     * and maximum, e.g. 0, 6, 12, 18 and 24 for a 0 to 24 range; formatValue truncates, so a 0 to
     * 2 bar range gives 0, 0, 1, 1 and 2.
     */
    private void pushToRenderer()
    {
        if(renderer==null)
            return;

        renderer.title = formatValue(minValue);
        renderer.description = formatValue(((midValue-minValue)/2)+minValue);
        renderer.format = formatValue(midValue);
        renderer.source = formatValue(((maxValue-midValue)/2)+midValue);
        renderer.units = formatValue(maxValue);
        renderer.setLabel(type);
        renderer.setValue(accuracy);
    }

    /**
     * Casting to int truncates toward zero, e.g. −17.8 gives "-17"; values above 999 are divided
     * by 100 first, so 7000 shows as "70" and 1750 as "17".
     */
    private String formatValue(double v1) {
        if(v1 <= 999)
            return ""+(int)v1;
        else
            return ""+(int)(v1 / 100);
    }

    /**
     * Loads the saved type for the slot, using a default for each slot such as "RPM" for slot 1;
     * any other number loads nothing and leaves the type unchanged.
     */
    public void setGaugeNumber(int gaugeNumber)
    {
        this.gaugeNumber=gaugeNumber;
        String newType=null;

        getResources().getStringArray(R.array.gauge_choice);

        switch (gaugeNumber)
        {
            case 1:	newType = DWMainActivity.getStringPref("gauge1_type","RPM");break;
            case 2: newType = DWMainActivity.getStringPref("gauge2_type","Boost");break;
            case 3: newType = DWMainActivity.getStringPref("gauge3_type","Ign 1");break;
            case 4: newType = DWMainActivity.getStringPref("gauge4_type","AFR");break;
            case 5: newType = DWMainActivity.getStringPref("gauge5_type","IAT");break;
            case 6: newType = DWMainActivity.getStringPref("gauge6_type","Map");break;
        }

        if (newType != null)
            setType(newType);

    }

    double previousValue=0;
    private boolean resetBoost=false;

    private boolean dirtyFlag = false;

    /**
     * Passed to the renderer with every setValue call.
     */
    int accuracy = 0;

    public void setAccuracyLevel(int level)
    {
        accuracy = level;
    }

    private Timer decayTimer;
    /**
     * Lowers the boost peak by one 150th of the range every 23 ms, e.g. 0.16 per step for a 24 psi
     * maximum, so a full-scale peak falls in about 3.5 s. It starts 5 s after the last new peak
     * and stops once the peak reaches 0.
     */
    private Runnable decayRunnable = new Runnable() {
        public void run() {
            double boostDecayInterval = maxValue * 0.006666666666666667;
            double newPeak = boostPeak - boostDecayInterval;
            if (newPeak <= 0) {
                boostPeak = 0;
                drawFrame(null);
                return;
            }

            boostPeak = newPeak;
                    DWMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                            if (System.currentTimeMillis() - lastUpdate >= 5) {
                                drawFrame(null);
                            }
                        }
                    });

                    // Reposts itself on the same handler to run the next decay step.
                    peakHandler.postDelayed(decayRunnable, 23);
                }
    };
    double boostPeak = 0;
    Handler peakHandler;
    /**
     * Called from the update thread after each animation step. A boost value at or above the peak
     * becomes the new peak and restarts the 5 s hold before decay; every call then asks the UI
     * thread to redraw.
     */
    private void updatePeak() {
        if (("Boost".equals(type) || "Boost 2".equals(type))) {
                if (value >= boostPeak) {
                    boostPeak = value;
                peakHandler.removeCallbacks(decayRunnable);
                    peakHandler.postDelayed(decayRunnable, 5000);
                }
            }

            // Trigger a redraw
            DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastUpdate >= 5) {
                    drawFrame(null);
                }
            }
        });
    }

    long lastUpdate = 0;
    Thread updateThread = null;

    /**
     * Runs on the update thread. refreshTime is 33 ms and steps is 66 / 33 = 2, so moving from 10
     * to 20 shows 15 and then 20. A new target more than 0.01 away stops the loop, and the next
     * animation starts from wherever the value was left.
     */
    void animateValue() {
        updating = true;

        final int refreshTime = 1000 / 30;
        int steps = 66 / refreshTime;

        // Starts from the value currently shown, which may be partway through an interrupted
        // animation.
        lastSetValue = value;
        double startValue = lastSetValue;
        double target = targetValue;

        double valueRange = target - startValue;
        double stepValue = valueRange / steps;

        for (int i = 0; i < steps; i++) {
            // Stop when a newer target value has arrived
            if (Math.abs(targetValue - target) > 0.01)
                break;

            // The last step sets the exact target so repeated additions of stepValue cannot leave
            // a rounding error.
            if (i == steps - 1)
                value = target;
            else
                value += stepValue;

            updatePeak();

            try {
                Thread.sleep(refreshTime);
            } catch (InterruptedException e) {
                // Kept for the update loop, which then ends.
                Thread.currentThread().interrupt();
            }
        }

        updating = false;
    }

    private double targetValue = 0;
    private boolean updating = false;

    /**
     * Each pass waits for one signal, then drains any extra permits, so a burst of readings
     * collapses into one animation toward the latest targetValue. Other exceptions are swallowed
     * so one failed animation does not end the thread.
     */
    private Runnable updateLoop = new Runnable() {
        @Override
        public void run() {
            // Thread.interrupted clears the flag as it tests it, so an interrupt kept by
            // animateValue ends the loop here.
            while (!Thread.interrupted()) {
                try {
                    updateSignal.acquire();
                    updateSignal.drainPermits();
                    animateValue();
                } catch (InterruptedException e) {
                    // release() interrupts the thread, which ends the loop.
                    return;
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * True at start so the first reading jumps straight to its value; the first draw clears it, so
     * later readings animate. A reading with updateMax sets it back to true after its draw.
     */
    public boolean instantDraw = true;

    /**
     * Converts a reading by type, then applies it in one of three ways: updateMax or instantDraw
     * set the value directly and post a redraw, while any other change above 0.001 becomes the
     * animation target. Max boost is stored from the psi reading before any bar conversion.
     */
    public void setValueInternal(double nval, boolean updateMax) {
        if (type.equals("Boost")) {
            double maxBoost = 0;
            // let's also store max boost in here
            if (nval > (maxBoost = prefs.getFloat("max_boost", 0))) {
                // Convert double into float and commit this to prefs
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("max_boost", (float) nval);
                // commit writes synchronously on the calling thread, once per new maximum.
                editor.commit();
            }

            // If this is boost, here we need to convert it to psi or bar
            if (boostBar) {
                nval = nval / barToPsi;

            }
        } else if (type.equals("Boost 2")) {

            if (boostBar) {
                nval = nval / barToPsi;
            }

        } else if (type.equals("GPS Speed")) {
            if (nval > maxSpeed) {
                maxSpeed = nval;

                // save max speed
                prefs.edit().putFloat("gpsSpeedMax_key", (float) maxSpeed).apply();
            }

            if (speedMetric) {
                // e.g. 60 mph becomes 96.56 km/h; the "MPH" branch below uses 1.61 instead.
                nval = nval * 1.60934; // mph to kph
            }
        } else if (realType.equals("MPH")) {
            if(speedMetric){
                nval = nval * 1.61;
            }
        } else if (realType.equals("IAT")) {
            if(tempCelsius){
                nval = fToC(nval);
            }
        } else if (realType.equals("Oil Temp")) {
            if(tempCelsius){
                nval = fToC(nval);
            }
        }else if (realType.equals("Water Temp")) {
            if(tempCelsius){
                nval = fToC(nval);
            }
        }else if (realType.equals("Trans Temp")) {
            if(tempCelsius){
                nval = fToC(nval);
            }
        }else
        if (realType.equals("Load")) {
            // Load readings are scaled by ten, e.g. 12.3 becomes 123, against the 0 to 220 range.
            nval = nval * 10;
        } else if (type.equals("FP_L")) {
            // With telemetry futureUseD at 4 and pref_temp off, the reading is divided by 1.60934;
            // at 5 or 11 the range maximum becomes 300 without new scale labels being pushed.
            if (DWMainActivity.instance.engine.dataLogger.telemetry.futureUseD==4) {
                if (!tempCelsius)
                    nval = nval / 1.60934;
            } else if (DWMainActivity.instance.engine.dataLogger.telemetry.futureUseD == 5) {
                maxValue = 300;
            } else if (DWMainActivity.instance.engine.dataLogger.telemetry.futureUseD == 11){
                maxValue = 300;
            }
        }

        if (updateMax) {
            value = nval;
            lastSetValue = nval;
            targetValue = nval;

            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastUpdate >= 5) {
                        drawFrame(null);
                        instantDraw = true;
                    }
                }
            });
        } else if (instantDraw) {
            value = nval;
            lastSetValue = nval;
            targetValue = nval;

            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastUpdate >= 5) {
                        drawFrame(null);
                        instantDraw = false;
                    }
                }
            });
        } else if (Math.abs(nval - value) > 0.001) {
            targetValue = nval;

            // Away from the first pager page the value is set with no animation and no redraw; on
            // that page the update thread is woken to animate.
            if (DWMainActivity.instance.pager.getCurrentItem() != 0) {
                value = targetValue;
            } else {
                updateSignal.release();
                instantDraw = false;
            }
        }
    }

    /**
     * Goes through the animated path unless a direct draw is pending.
     */
    public void setValue(double nval) {
        setValueInternal(nval, false);
    }

    public double getValue() {
        return value;
    }

    private double value;

    private boolean destroyed = false;


    ColorFilter greenFilter = new LightingColorFilter(0xFF00FF00, 1);
    ColorFilter blueFilter = new LightingColorFilter(0xFF0000FF, 1);
    ColorFilter orangeFilter = new LightingColorFilter(Color.argb(255, 255, 153, 0), 1);

    Paint paint = new Paint();

    private double gForceX;
    private double gForceY;

    /**
     * Stores the two axes and draws at once; drawFrame passes them through the renderer's
     * currentValue and targetValue fields.
     */
    public void setGForce(double x, double y) {
        gForceX = x;
        gForceY = y;
        drawFrame(null);
    }



    /**
     * Keeps width to height at 1.18 to 1, limiting the width to 1.18 times the available height.
     * 1400 by 1000 gives 1180 by 1000; 600 by 800 keeps the width and gives 600 by 508.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keep a 1.18:1 aspect ratio within the available space
        int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = (int) ((double) MeasureSpec.getSize(heightMeasureSpec) * 1.18);
            int measuredHeight = (int) ((double) w / 1.18);

            if (h < w) {
            w = h;
            measuredHeight = (int) ((double) w / 1.18);
            }

        setMeasuredDimension(w, measuredHeight);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    private boolean drawing = false;
    /**
     * Clamps the value to the range for the needle but formats the raw value for the text, so 30
     * on a 0 to 24 boost gauge shows a full-scale needle and "30.0". The needle fraction goes into
     * the renderer's minValue field and the boost peak fraction into its maxValue field.
     */
    void drawFrame(Canvas verify) {
        if (destroyed)
            return;

        GaugeBase r = renderer;
        if (r == null)
            return;

        double rawValue = value;
        double nval = rawValue;
        if (nval < minValue)
            nval = minValue;
        if (nval > maxValue)
            nval = maxValue;

        if ("Boost".equals(type) || "Boost 2".equals(type)) {
            double maxBoost = boostPeak;
            if (maxBoost < minValue)
                maxBoost = minValue;
            if (maxBoost > maxValue)
                maxBoost = maxValue;

            // Clamped like the value, e.g. a 12 psi peak on 0 to 24 gives 0.5.
            r.maxValue = (maxBoost - minValue) / (maxValue - minValue);
        } else if ("G Force".equals(type)) {
            r.currentValue = gForceX;
            r.targetValue = gForceY;
        }


            // Set selected
            r.selected = false;
            // Only the over/under target gauge is drawn as selected.
            if (realType.equals("O/U Target"))
                r.selected = true;

            r.minValue = (nval - minValue) / (maxValue - minValue);
            // Keeps the renderer's horizontal scale equal to its vertical scale.
            r.scaleX = r.scaleY;

            // Locale.US keeps a dot as the decimal separator whatever the device locale. Bar boost
            // shows two decimals, e.g. 1.2345 as "1.23", other one-decimal types show one, and the
            // rest are truncated to whole numbers, e.g. 6543.9 as "6543".
            if (type.equals("IAT"))
                r.formula = String.format(Locale.US, "%d", (int) rawValue);
            else {
                if (oneDecimal) {
                    if ((type.equals("Boost") || type.equals("Boost 2")) && boostBar)
                        r.formula = String.format(Locale.US, "%.2f", (float) rawValue);
                    else
            r.formula = String.format(Locale.US, "%.1f", (float) rawValue);
                }
        else
        r.formula = String.format(Locale.US, "%d", (int) rawValue);
            }

            // Hands the accuracy level to the renderer, then queues a frame on the GL thread.
            r.setValue(accuracy);
            requestRender();
    }

    /**
     * Sets destroyed so drawFrame returns at once during teardown, cancels the timer, interrupts
     * the update thread and recycles the cached bitmaps. destroyed is cleared again at the end, so
     * the gauge can draw after release returns.
     */
    public void release() {
        destroyed = true;

        // Wait for any current drawing operation to finish
        while (drawing) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (decayTimer != null)
            decayTimer.cancel();
        // The update thread ends, so a dropped gauge leaves no thread behind.
        if (updateThread != null)
            updateThread.interrupt();

        frameCanvas = null;
        backCanvas = null;

        if (frameBitmap != null)
            frameBitmap.recycle();

        if (backBitmap != null)
            backBitmap.recycle();

        backBitmap = null;
        frameBitmap = null;
        sizeChanged = false;
        destroyed = false;
    }

    /**
     * Linear conversion, e.g. 320°F gives 160°C and 0°F gives about −17.8°C.
     */
    private double fToC(double f)
    {
        return (f-32)*(5.0 / 9);
    }
}
