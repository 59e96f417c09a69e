/*
 * Covers the ways the activity's engine reaches the jb4: a Bluetooth scan that finds an
 * advertising Jb4BleKit, the PIN and registration checks on newer kits, the bootloader prompt, the
 * dialogs for empty or unexpected scans, turning Bluetooth on first, and USB through Jb4Usb. Each
 * test sets up jb4 or a kit, calls retryBluetooth or connectUsb, and polls isConnected, dialog
 * text or telemetry with waitFor, since connecting runs off the main thread. Prefs written in one
 * step, such as the saved device address and rev4_pin, decide what the next connect does.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jb4.Jb4BleKit;
import jb4.Jb4Usb;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppHost {

    @Test
    public void bluetoothScanConnectsToTheKitAndDataFlows() {
        // Live value 'A' is what arrives as rpm, checked below.
        jb4.live.put('A', "3500");
        Jb4BleKit kit = new Jb4BleKit(jb4, "REV2", "JB4 BLE", "00:11:22:33:44:55", new byte[6]);
        kit.advertise(-60);

        // Starts a scan; the kit's advertisement is already waiting for it.
        activity.engine.retryBluetooth();

        assertTrue(waitFor(() -> activity.engine.isConnected(), 40000));
        assertTrue(waitFor(() -> ShadowToast.showedToast("Connection to JB4 successful"), 2000));
        assertTrue(((ImageView) activity.findViewById(R.id.indicator1)).isSelected());
        assertTrue(activity.pagerAdapter.displayFragment.connectButton.isSelected());
        // The revision comes from the kit's "REV2" string.
        assertEquals(RevisionType.REV2, activity.getRevision());
        // A successful connect remembers the kit's address; "-1" means no saved device, as the
        // forget step in scanOutcomesShowTheirDialogs shows.
        assertEquals("00:11:22:33:44:55", DWMainActivity.getStringPref(Jb4Connection.SAVED_DEVICE_PREF, "-1"));
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.rpm == 3500, 10000));
        // One launch is counted: 71, against the default of 70 read when none is stored.
        assertEquals(71, activity.getPrefs().getInt("license_launch", 70));

        // A dropped link disconnects, and lets the wake lock go.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        kit.drop();
        assertTrue(waitFor(() -> !((ImageView) activity.findViewById(R.id.indicator1)).isSelected(), 5000));
        assertFalse(activity.pagerAdapter.displayFragment.connectButton.isSelected());
        assertFalse(activity.engine.isConnected());
        // The indicator and the wake lock both follow the link down.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }



    @Test
    public void pinIsCheckedBeforeTheKitConnects() {
        Jb4BleKit kit = new Jb4BleKit(jb4, "REV36", "JB4 R36", "00:11:22:33:44:66", new byte[]{1, 2, 3, 4, 5, 6});
        // The kit wants 4321 and no PIN is saved yet, so the first attempt is refused.
        kit.pin = "4321";
        kit.advertise(-50);
        activity.engine.retryBluetooth();
        assertTrue(waitFor(() -> dialogSays("Invalid PIN"), 40000));
        assertFalse(activity.engine.isConnected());
        // A wrong PIN drops the link.
        assertTrue(waitFor(() -> !activity.engine.serialIo.isConnected(), 5000));

        // The right PIN, for a kit the account has linked before: it connects and reads the kit
        // name; then a new PIN is saved to the kit from the Set PIN page, which takes 4 digits.
        activity.getPrefs().edit().putString("rev4_pin", "4321").apply();
        // The address is the kit's bytes 1 to 6 as hex, in order; init then reset of its count
        // marks the kit as linked before.
        RegistrationAttempts.getInstance().initCount("010203040506");
        RegistrationAttempts.getInstance().resetCount("010203040506");
        activity.engine.retryBluetooth();
        assertTrue(waitFor(() -> activity.engine.isConnected(), 40000));
        // The engine's address is built from the kit's bytes, not from its advertised MAC.
        assertEquals("010203040506", activity.engine.deviceAddress);
        assertEquals("KITNAME1", activity.engine.deviceName);

        activity.pager.setCurrentItem(16, false);
        TextView pinField = activity.findViewById(R.id.set_pin_text);
        // Two digits are refused: the saved PIN stays 4321 and the pager stays on Set PIN, item
        // 16.
        pinField.setText("80");
        activity.findViewById(R.id.set_pin_save).performClick();
        assertTrue(waitFor(() -> dialogSays("must be 4 digits"), 2000));
        assertEquals("4321", DWMainActivity.getStringPref("rev4_pin", ""));
        assertEquals(16, activity.pager.getCurrentItem());

        pinField.setText("5678");
        activity.findViewById(R.id.set_pin_save).performClick();
        assertTrue(waitFor(() -> dialogSays("You have saved a new PIN"), 5000));
        // The new PIN reaches both the kit and the saved preference.
        assertEquals("5678", kit.pin);
        assertEquals("5678", DWMainActivity.getStringPref("rev4_pin", ""));
    }

    @Test
    public void bootloaderPromptSendsBootToTheKit() {
        Jb4BleKit kit = new Jb4BleKit(jb4, "REV4", "JB4 A1U", "00:11:22:33:44:77", new byte[]{1, 2, 3, 4, 5, 6});
        kit.advertise(-50);
        // A kit the account has linked before; REV4 keeps its address bytes in reverse.
        RegistrationAttempts.getInstance().initCount("060504030201");
        RegistrationAttempts.getInstance().resetCount("060504030201");
        activity.engine.retryBluetooth();
        assertTrue(waitFor(() -> activity.engine.isConnected(), 40000));
        // The same bytes as the REV36 kit, read back to front, give 060504030201.
        assertEquals("060504030201", activity.engine.deviceAddress);

        // The prompt asks first; only its Yes sends the boot command, which the kit counts.
        activity.engine.promptBootloader();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(waitFor(() -> kit.bootCount == 1, 5000));
    }

    @Test
    public void scanOutcomesShowTheirDialogs() {
        activity.engine.retryBluetooth();
        // Nothing advertises, so the scan ends with the no-devices dialog.
        assertTrue(waitFor(() -> dialogSays("No devices found during scan"), 8000));

        // Another kit than the saved one: Yes forgets the saved one and scans again.
        DWMainActivity.putStringPref(Jb4Connection.SAVED_DEVICE_PREF, "AA:BB:CC:DD:EE:FF");
        new Jb4BleKit(jb4, "REV2", "JB4 BLE", "00:11:22:33:44:88", new byte[6]).advertise(-70);
        activity.engine.retryBluetooth();
        assertTrue(waitFor(() -> dialogSays("not what was last saved"), 8000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Yes replaced the saved address with "-1", so the rescan accepts any kit.
        assertEquals("-1", DWMainActivity.getStringPref(Jb4Connection.SAVED_DEVICE_PREF, ""));
        assertTrue(waitFor(() -> activity.engine.isConnected(), 25000));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndScansOnceOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.engine.retryBluetooth();
        // With the adapter off, the engine asks Android to enable it instead of scanning.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Jb4BleKit(jb4, "REV2", "JB4 BLE", "00:11:22:33:44:99", new byte[6]).advertise(-70);
        // An OK result starts the scan that finds the kit advertised just before.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> activity.engine.isConnected(), 25000));
    }

    @Test
    public void usbConnectsThroughTheFtdiPortAndCloses() {
        // No cable is plugged in, so connectUsb returns false and the cable dialog shows.
        assertFalse(activity.engine.connectUsb());
        assertTrue(waitFor(() -> dialogSays("Cable or device issue"), 2000));

        jb4.live.put('A', "2200");
        new Jb4Usb(jb4).plugIn();
        // A task that throws does not stop the queue: the connect queued after it still runs.
        TaskQueueThread.getInstance().enqueue(() -> { throw new IllegalStateException("a task's fault"); }, "throws");
        // connectUsb returns true once a port is found; the handshake finishes later, as
        // handshakeWithoutAnAnswerFails shows.
        assertTrue(activity.engine.connectUsb());
        assertTrue(waitFor(() -> activity.engine.isConnected(), 40000));
        assertTrue(waitFor(() -> activity.engine.dataLogger.telemetry.rpm == 2200, 10000));

        // Closing clears the connection and the indicator once the main looper has run.
        activity.engine.closeUsb();
        idle();
        assertFalse(activity.engine.isConnected());
        assertFalse(((ImageView) activity.findViewById(R.id.indicator1)).isSelected());
    }

    @Test
    public void handshakeWithoutAnAnswerFails() {
        // The jb4 stays silent at the handshake, so connectUsb still returns true but the connect
        // ends with the faulty-chip dialog.
        jb4.answerHandshake = false;
        new Jb4Usb(jb4).plugIn();
        assertTrue(activity.engine.connectUsb());
        assertTrue(waitFor(() -> dialogSays("Data cable or JB4 serial chip is faulty"), 30000));
        assertFalse(activity.engine.isConnected());
    }
}
