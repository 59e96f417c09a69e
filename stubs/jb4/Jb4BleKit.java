package jb4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The JB4 stand-in on Bluetooth LE: a Connect Kit of a given revision, played through
 * Robolectric's Bluetooth shadows. It advertises (name and manufacturer data), accepts the
 * connection, offers the data and command characteristics of its revision, passes data writes to
 * the device and the device's bytes back as notifications, and answers the command
 * characteristic (PIN set and submit, kit name).
 */
public class Jb4BleKit {

    static final String BASE = "-75EE-7F52-A281-1793BE7C4B88";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Jb4Device device;
    public final String revision, name, address;
    public final byte[] serial;
    public String pin = "1234";
    public String kitName = "KITNAME1";
    public int bootCount = 0;
    public BluetoothGatt gatt;

    private BluetoothGattCharacteristic dataOut, dataIn, command;
    private BluetoothGattCallback app;
    private boolean pinOk = false;
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "jb4-air");
        t.setDaemon(true);
        return t;
    });

    /** revision: "REV2", "REV3", "REV4" or "REV36"; serial: the six bytes after the marker. */
    public Jb4BleKit(Jb4Device device, String revision, String name, String address, byte[] serial) {
        this.device = device;
        this.revision = revision;
        this.name = name;
        this.address = address;
        this.serial = serial;
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text);
    }

    /** Advertises until the device is shut down: each scan started hears it once. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bt = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(bt);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        String marker = revision.equals("REV4") ? "JU" : revision.equals("REV36") ? "R$" : "JB";
        if (!revision.equals("REV2")) {
            ad.write(9);
            ad.write(0xFF);
            ad.write(marker.getBytes(StandardCharsets.US_ASCII), 0, 2);
            ad.write(serial, 0, 6);
        }
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        final ScanResult result = new ScanResult(bt, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, System.nanoTime());
        final ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Like a radio, it is heard a moment after a scan starts, once by each scan.
        Thread advertiser = new Thread(() -> {
            Set<ScanCallback> heard = new HashSet<>();
            while (!device.off) {
                try {
                    Thread.sleep(100);
                    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                        if (scan.scanCallback() != null && heard.add(scan.scanCallback())) {
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                } catch (Exception e) {
                    // A scan that stopped meanwhile.
                }
            }
        }, "jb4-advertiser");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        String family = revision.equals("REV36") ? "73FA" : "73ED";
        BluetoothGattService service;
        if (revision.equals("REV2")) {
            service = new BluetoothGattService(uuid("713d0000-503e-4c75-ba94-3148f18d941e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dataOut = characteristic(service, "713d0002-503e-4c75-ba94-3148f18d941e", notify);
            dataIn = characteristic(service, "713d0003-503e-4c75-ba94-3148f18d941e", write);
        } else {
            service = new BluetoothGattService(uuid(family + "0000" + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dataOut = characteristic(service, family + "0002" + BASE, notify);
            dataIn = characteristic(service, family + "0003" + BASE, write);
            command = characteristic(service, family + "0009" + BASE, write | BluetoothGattCharacteristic.PROPERTY_READ);
            characteristic(service, "73ED0008" + BASE, write);
            if (revision.equals("REV36")) {
                shadow.allowCharacteristicNotification(characteristic(service, "DEADFF01" + BASE, notify | write));
            }
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(dataOut);
        shadow.setGattCallback(new Relay());
        device.setLink(this::notifyApp);
        air.execute(() -> shadow.notifyConnection(address));
    }

    /** The device's bytes as notifications of at most 20 bytes. */
    private void notifyApp(byte[] data) {
        air.execute(() -> {
            for (int i = 0; i < data.length; i += 20) {
                dataOut.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
                app.onCharacteristicChanged(gatt, dataOut);
            }
        });
    }

    /** Drops the link, as a kit going out of range does. */
    public void drop() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        air.execute(() -> shadow.notifyDisconnection(address));
    }

    private void commandWritten(byte[] v) {
        if (v.length == 5 && v[0] == 1) {
            pin = new String(v, 1, 4, StandardCharsets.US_ASCII);
        } else if (v.length == 5 && v[0] == 2) {
            pinOk = pin.equals(new String(v, 1, 4, StandardCharsets.US_ASCII));
        } else if (v.length == 5 && v[0] == 3) {
            bootCount++;
        } else if (v.length == 2 && v[0] == (byte) 0xFF) {
            switch (v[1]) {
                case 1: command.setValue(("\u0001" + pin).getBytes(StandardCharsets.US_ASCII)); break;
                case 2: command.setValue(new byte[]{2, (byte) (pinOk ? 1 : 0)}); break;
                case 4: command.setValue(("\u0004" + kitName).getBytes(StandardCharsets.US_ASCII)); break;
                default: break;
            }
        }
    }

    /** Between the shadow GATT and the app's callback: it sees the app's writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (c == dataIn) device.receive(value);
            else if (c == command) commandWritten(value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
