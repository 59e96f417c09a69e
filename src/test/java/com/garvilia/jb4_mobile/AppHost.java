/*
 * Base class for the app's tests. Before each test it grants the permissions, enables the shadow
 * Bluetooth adapter, starts a Jb4Device and an AccountServer, points the app's server preferences
 * at them, and builds the activity through setup. After each test it stops them and resets
 * process-wide state. waitFor is how tests see the results of background threads: it alternates
 * running the main looper with short sleeps.
 */
package com.garvilia.jb4_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import jb4.Jb4Device;

/**
 * Starts the app as Android would, with Bluetooth on and the location permission given, and a
 * JB4 stand-in; waits on the app's own threads while the main looper runs.
 */
public abstract class AppHost {

    protected ActivityController<DWMainActivity> controller;
    protected DWMainActivity activity;
    protected Jb4Device jb4;
    protected AccountServer server;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        jb4 = new Jb4Device();
        try {
            server = new AccountServer().start();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Written with commit before the activity is built, so the app reads these URLs from its
        // very first start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_account_server", server.baseUrl())
                .putString("pref_country_server", server.countryUrl()).commit();
        controller = Robolectric.buildActivity(DWMainActivity.class).setup();
        activity = controller.get();
        // Start-up waits for the country preference, but the result is ignored, so a test that
        // needs it must assert it itself.
        waitFor(() -> !DWMainActivity.getStringPref("country_loc", "").isEmpty(), 5000);
    }

    @After
    public void stopApp() throws Exception {
        jb4.shutdown();
        server.stop();
        controller.pause().stop().destroy();
        // What a process keeps for its life: the task thread and the USB driver.
        TaskQueueThread.getInstance().stopRunning();
        // instance is a private static field, so reflection clears it, and the next test does not
        // get the stopped thread.
        java.lang.reflect.Field task = TaskQueueThread.class.getDeclaredField("instance");
        task.setAccessible(true);
        task.set(null, null);
        Jb4Connection.ftdiDriver = null;
        com.a.a.b_2.detachAll();
    }

    /** Plugs the JB4 stand-in in over USB, connects, and waits for its settings. */
    protected void connectOverUsb() {
        new jb4.Jb4Usb(jb4).plugIn();
        org.junit.Assert.assertTrue(activity.engine.connectUsb());
        // Waits up to 40 s for the engine to report a connection and for telemetry from the JB4 to
        // turn valid.
        org.junit.Assert.assertTrue(waitFor(() -> activity.engine.isConnected()
                && activity.engine.dataLogger.telemetry.isValid(), 40000));
    }

    /** The message of the dialog showing last, or "". */
    protected String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dialog that getLatestDialog still returns but that is no longer showing counts as
        // none.
        android.widget.TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    protected boolean dialogSays(String text) {
        return dialogMessage().contains(text);
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; false after the time is up. */
    protected boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each round runs pending main-looper work and then checks; the 20 ms sleep lets
        // background threads progress, and an interrupt ends the wait with false.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        idle();
        return condition.getAsBoolean();
    }
}
