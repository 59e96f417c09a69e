package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jb4.Jb4BleKit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppHost {

    @Test
    public void bluetoothScanConnectsToTheKitAndDataFlows() {
        jb4.live.put('A', "3500");
        Jb4BleKit kit = new Jb4BleKit(jb4, "REV2", "JB4 BLE", "00:11:22:33:44:55", new byte[6]);
        kit.advertise(-60);

        activity.engine.retryBluetooth();

        assertTrue(waitFor(() -> activity.engine.isConnected(), 20000));
        assertTrue(waitFor(() -> "Connection to JB4 successful".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertTrue(((ImageView) activity.findViewById(R.id.indicator1)).isSelected());
        assertEquals(RevisionType.REV2, activity.getRevision());
        assertEquals("00:11:22:33:44:55", DWMainActivity.getStringPref(Jb4Connection.SAVED_DEVICE_PREF, "-1"));
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.rpm == 3500, 10000));
    }
}
