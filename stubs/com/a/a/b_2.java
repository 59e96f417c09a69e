package com.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FTDI D2XX USB driver's manager (not served by any registry), under the short
 * name the app calls: getInstance, setVIDPID, createDeviceInfoList and openByIndex. Devices are
 * plugged in with attach; the JB4 stand-in does that for a USB link.
 */
public class b_2 {

    /** The driver's exception. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    private static b_2 instance;
    private static final List<d> attached = new ArrayList<>();

    public static synchronized b_2 a(Context context) throws a_2 {
        if (instance == null) instance = new b_2();
        return instance;
    }

    public static synchronized void attach(d device) {
        attached.add(device);
    }

    public static synchronized void detachAll() {
        attached.clear();
    }

    /** setVIDPID */
    public boolean a(int vendorId, int productId) {
        // Ignores both IDs and returns true; the real setVIDPID adds the pair to the devices the
        // driver recognises.
        return true;
    }

    /** createDeviceInfoList */
    public synchronized int b(Context context) {
        return attached.size();
    }

    /** openByIndex */
    public synchronized d a(Context context, int index) {
        if (index < 0 || index >= attached.size()) return null;
        d device = attached.get(index);
        device.open();
        return device;
    }
}
