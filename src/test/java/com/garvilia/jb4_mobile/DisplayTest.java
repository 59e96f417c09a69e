/*
 * Tests the display page's six Gauge views: their saved types and renderers, the landscape theme's
 * scaled renderer, how a type sets range and units and reacts to preferences, number settings,
 * rotation, needle motion and peak hold, touch gestures, and the accelerometer and GPS inputs.
 * gauge takes the 1-based number used in preference keys such as gauge2_type, tap sends one
 * MotionEvent straight to a gauge, and doubleTap builds on tap. Renderer fields such as minValue
 * and maxValue hold positions as fractions of the gauge's range, which is how the assertions check
 * the needle.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends AppHost {

    private Gauge gauge(int number) {
        // Gauge numbers start at 1, list indexes at 0.
        return activity.pagerAdapter.displayFragment.gauges.get(number - 1);
    }

    private void tap(Gauge g, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (10, 10) inside the gauge.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        g.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched.
        e.recycle();
    }

    private void doubleTap(Gauge g) {
        tap(g, MotionEvent.ACTION_DOWN);
        tap(g, MotionEvent.ACTION_UP);
        // The sequence ends on the second down, with no closing up.
        tap(g, MotionEvent.ACTION_DOWN);
    }

    @Test
    public void displayShowsSixGaugesWithTheirSavedTypesAndRenderers() {
        String[] defaults = {"RPM", "Boost", "Ign 1", "AFR", "IAT", "Map"};
        for (int i = 1; i <= 6; i++) {
            Gauge g = gauge(i);
            assertEquals(defaults[i - 1], g.getType());
            // Every gauge starts with the simple renderer, drawn only on request, and its index
            // equals its gauge number.
            assertTrue(g.renderer instanceof SimpleGaugeRenderer);
            assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, g.getRenderMode());
            assertEquals(i, g.renderer.index);
        }
        SimpleGaugeRenderer rpm = (SimpleGaugeRenderer) gauge(1).renderer;
        assertEquals("RPM", rpm.label);
        assertEquals("0", rpm.title);
        assertEquals("70", rpm.units);
        // The display's number font has its atlas built by the time the page is up.
        assertTrue(activity.pagerAdapter.displayFragment.numberFont.atlas != null);
    }

    @Test
    @Config(qualifiers = "land")
    public void frameLessThemeInLandscapeUsesTheScaledRenderer() {
        // Theme 2 only takes effect in a new activity, hence the recreate.
        DWMainActivity.putStringPref("pref_theme", "2");
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(android.content.res.Configuration.ORIENTATION_LANDSCAPE, DWMainActivity.getOrientation());
        ScaledGaugeRenderer r = (ScaledGaugeRenderer) gauge(1).renderer;
        // The landscape frame-less layout scales each gauge by 1.2 with an offset of 0.23.
        assertEquals(1.2f, r.scale, 0.0001);
        assertEquals(0.23f, r.offset, 0.0001);
        // Three gauges in a row.
        assertEquals(gauge(1).getParent(), gauge(3).getParent());
    }

    @Test
    public void typesSetRangeUnitsAndFollowTheirPreferences() {
        Gauge g = gauge(2);
        g.setType("Boost");
        // Boost runs to 24; with pref_boost_bar on it runs to 2, so the range follows the unit.
        assertEquals(24, g.getMaxValue(), 0);
        assertEquals(1, g.renderer.posX);
        activity.getPrefs().edit().putBoolean("pref_boost_bar", true).commit();
        idle();
        // The preference listener reset the range without setType being called again.
        assertEquals(2, g.getMaxValue(), 0);

        g.setType("IAT");
        activity.getPrefs().edit().putBoolean("pref_temp", true).commit();
        idle();
        assertEquals(93.3, g.getMaxValue(), 0.1);

        g.setType("MPH");
        // Writing false first makes the true a real change, so the listener sees it and turns MPH
        // into KPH with a range of 300.
        activity.getPrefs().edit().putBoolean("pref_temp", false).commit();
        activity.getPrefs().edit().putBoolean("pref_temp", true).commit();
        idle();
        assertEquals("KPH", g.getType());
        assertEquals(300, g.getMaxValue(), 0);

        g.setType("Oil Temp");
        // The label is shortened, while getRealType and the saved gauge2_type keep the full name.
        assertEquals("Oil T.", g.getType());
        assertEquals("Oil Temp", g.getRealType());
        assertEquals("Oil Temp", DWMainActivity.getStringPref("gauge2_type", ""));

        DWMainActivity.putStringPref("pref_gauge_color", "Blue");
        idle();
        // A colour change moves the renderer's posY but keeps the type and its saved name.
        assertEquals(2, g.renderer.posY);
        assertEquals("Oil T.", g.getType());
        assertEquals("Oil Temp", DWMainActivity.getStringPref("gauge2_type", ""));
    }

    @Test
    public void aNumberSettingIsSavedOnlyWhileItHoldsANumber() {
        activity.pager.setCurrentItem(3, false);
        android.view.ViewGroup list = activity.findViewById(R.id.settings_list);
        android.widget.EditText field = null;
        // Stops one short of the end so the child after a matching label always exists.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            View v = list.getChildAt(i);
            if (v instanceof TextView && "FP_L gauge maximum".equals(((TextView) v).getText().toString())) {
                field = (android.widget.EditText) list.getChildAt(i + 1);
            }
        }
        // The field under the label accepts only numbers.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        gauge(2).setType("FP_L");
        field.setText("");
        idle();
        // An empty field is not saved, so the preference still reads its default of 100.
        assertEquals("100", DWMainActivity.getStringPref("pref_fpl_max", "100"));
        field.setText("120");
        idle();
        // A number is saved and reaches the FP_L gauge's range at once.
        assertEquals(120, gauge(2).getMaxValue(), 0);
    }

    @Test
    public void turningThePhoneKeepsTheActivityAndItsConnection() {
        connectOverUsb();
        Jb4Connection engine = activity.engine;
        Thread oldUpdates = gauge(1).updateThread;
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        // The same object comes back, so the activity handled the change itself instead of being
        // recreated.
        assertTrue(controller.get() == activity);
        // The gauges made again leave no update thread of the old ones running.
        assertTrue(waitFor(() -> !oldUpdates.isAlive(), 2000));
        // The connection object and its link outlive the rotation.
        assertTrue(activity.engine == engine && engine.isConnected());
        // The landscape layout, with room for all six gauges, which follow the JB4.
        assertEquals(gauge(1).getParent(), gauge(3).getParent());
        for (int i = 1; i <= 6; i++) {
            assertTrue(gauge(i).getWidth() > 1 && gauge(i).getHeight() > 1);
        }
        jb4.live.put('A', "2500");
        assertTrue(waitFor(() -> gauge(1).getValue() == 2500, 5000));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        // In portrait, gauges 1 and 3 no longer share a row.
        assertFalse(gauge(1).getParent() == gauge(3).getParent());
    }

    @Test
    public void valuesMoveTheNeedleAndTheBoostPeakHoldsThenFalls() throws Exception {
        Gauge g = gauge(2);
        // 12 on Boost's range of 24 puts the needle at 0.5, and the formula text shows the value
        // with one decimal.
        g.setValueInternal(12, true);
        idle();
        assertEquals(0.5, g.renderer.minValue, 0.001);
        assertEquals("12.0", g.renderer.formula);

        // The reading after that draws at once; later ones are animated, and the peak follows them
        // up and holds.
        g.setValue(12);
        idle();
        // 18 of 24 is 0.75, the new peak; then 6 of 24 puts the needle at 0.25 while the peak
        // holds at 0.75.
        g.setValue(18);
        assertTrue(waitFor(() -> Math.abs(g.renderer.maxValue - 0.75) < 0.001, 3000));
        g.setValue(6);
        assertTrue(waitFor(() -> Math.abs(g.renderer.minValue - 0.25) < 0.001, 3000));
        assertEquals(0.75, g.renderer.maxValue, 0.001);
        // After about five seconds of main-looper time the held peak starts to fall.
        ShadowLooper.idleMainLooper(5100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(g.renderer.maxValue < 0.75);
    }

    @Test
    public void longPressOpensTheSelectorAndAChoiceSetsThatGauge() throws Exception {
        Thread.sleep(600);
        Gauge g = gauge(4);
        tap(g, MotionEvent.ACTION_DOWN);
        // Holding the press for 350 ms of looper time opens the selector, item 7, for gauge 4.
        ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(7, activity.pager.getCurrentItem());
        assertEquals(4, activity.pagerAdapter.gaugeSelectorFragment.gaugeIndex);

        ListView list = activity.findViewById(R.id.gaugeselector_listview);
        int trims = activity.pagerAdapter.gaugeSelectorFragment.indexOfChoice("Trims");
        // Picking Trims sets gauge 4 and returns to the display page.
        list.performItemClick(null, trims, trims);
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals("Trims", g.getType());
    }

    @Test
    public void doubleTapsShowMaxBoostCalibrateAndOpenTheMapPage() throws Exception {
        Thread.sleep(600);
        Gauge boost = gauge(2);
        boost.setValueInternal(17, true);
        doubleTap(boost);
        assertEquals("Max Boost", boost.getType());
        // Max Boost shows the peak from the value set just before, 17.
        assertEquals(17, boost.getValue(), 0.01);

        // Back to Boost, which clears the peak; in bar the peak, kept in psi, is shown in bar.
        Thread.sleep(600);
        // Switching back to Boost clears that peak.
        doubleTap(boost);
        assertEquals("Boost", boost.getType());
        activity.getPrefs().edit().putBoolean("pref_boost_bar", true).commit();
        boost.setValueInternal(14.5, true);
        Thread.sleep(600);
        doubleTap(boost);
        // With pref_boost_bar on, a 14.5 psi peak is shown as about 1.0 bar.
        assertEquals(1.0, boost.getValue(), 0.01);

        Thread.sleep(600);
        Gauge map = gauge(6);
        doubleTap(map);
        idle();
        // A double tap on the Map gauge opens the map page, item 22.
        assertEquals(22, activity.pager.getCurrentItem());
    }

    @Test
    public void accelerometerAndGpsFeedTheirGauges() throws Exception {
        Gauge g = gauge(1);
        g.setType("G Force");
        Gauge speed = gauge(3);
        speed.setType("GPS Speed");

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        // Pause and resume register the sensor listeners again, so the accelerometer added above
        // is used.
        controller.pause().resume();
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 9.8f}).build());
        // The reading sent just before becomes the rest point.
        activity.saveCalibration();
        assertTrue(activity.calibrated);

        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{1f + SensorManager.GRAVITY_EARTH / 2, 2f, 9.8f}).build());
        // Adding half of gravity to x reads 0.5 g against the calibrated rest.
        assertEquals(0.5, g.renderer.currentValue, 0.01);
        assertEquals(0, g.renderer.targetValue, 0.01);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 26.8224 m/s is 60 mph, the value the GPS gauge shows.
        fix.setSpeed(26.8224f);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();
        assertEquals(60, speed.getValue(), 0.1);

        // Max Speed (a double tap) is not overwritten by the next fix.
        Thread.sleep(600);
        // The double tap switches the gauge to Max Speed, which holds 60.
        doubleTap(speed);
        assertEquals("Max Speed", speed.getType());
        // The next fix, past the listener's 1000 ms minimum time.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        fix.setSpeed(10f);
        // Gives the second fix its own time rather than the first fix's.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // A fix the gauge took would move its needle within this time.
        assertFalse(waitFor(() -> Math.abs(speed.getValue() - 60) > 0.1, 1500));
    }
}
