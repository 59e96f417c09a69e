/*
 * Finds a JB4 Bluetooth LE kit, connects to it and moves bytes between the kit and the app's
 * connection settings. An unfiltered scan runs for up to five seconds. onScanResult checks each
 * name and advertisement and connects at once to the saved address; otherwise it keeps the
 * strongest match, which ScanTimeoutTask connects to when nothing is saved. discoverServices then
 * opens one shared connection in serviceObservable, and the data and OAD notification streams and
 * every write and read reuse it, choosing characteristics by the revision stored on the main
 * activity. Writes are queued without waiting, so senders pause with sleepMillis, and replies read
 * from the command characteristic update the shared settings object.
 */
package com.garvilia.jb4_mobile;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Jb4BleConnector {
    /**
     * Device the link is opened to, set by a saved-address match or by the scan timeout and
     * cleared when a new scan starts; isConnected and discoverServices treat null as no device.
     */
    private RxBleDevice connection;
    /**
     * Strongest valid advertiser seen that did not match the saved address; used only when the
     * scan times out.
     */
    private RxBleDevice candidateConnection;
    /**
     * RSSI of candidateConnection; startScan resets it to -500 so the first valid result with a
     * higher reading becomes the candidate.
     */
    int bestRssi;
    /**
     * Shared connection built by discoverServices; writes, reads and both notification sessions
     * take their RxBleConnection from it, so it must be set before any of them run.
     */
    private Observable<RxBleConnection> serviceObservable;
    /**
     * Active scan; stopScan sets it to null, which the timeout task checks so it does nothing
     * after the scan has already ended.
     */
    private Disposable scanSubscription;
    Jb4Connection settings;
    /**
     * Revision of the current candidate, handed to the main activity only when the timeout
     * connects to that candidate.
     */
    private RevisionType revision = RevisionType.REV1;
    /**
     * Emitting here ends the connection and the connection-state watch through takeUntil; a
     * PublishSubject keeps no value, so an earlier signal does not end a later connection.
     */
    private PublishSubject<Boolean> stopSignal = PublishSubject.create();

    private PublishSubject<Boolean> readySignal = PublishSubject.create();

    private PublishSubject<Boolean> permissionSignal = PublishSubject.create();

    private PublishSubject<BluetoothGattCharacteristic> characteristicSignal = PublishSubject.create();
    PacketReader protocol;
    Thread workerThread = null;
    Disposable subscription = null;
    Thread pollThread = null;
    Timer scanTimer;
    /**
     * Created from DWMainActivity.instance when the connector is built, so the activity instance
     * must already exist.
     */
    RxBleClient bleManager = RxBleClient.create(DWMainActivity.instance);

    public Jb4BleConnector(Jb4Connection settings) {
        // Installs a process-wide RxJava error handler, replacing any handler set before, so
        // errors with no subscriber to reach are logged rather than passed to the thread's
        // uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(Jb4BleConnector::logUndeliverableError);
        this.settings = settings;
        this.protocol = new PacketReader(this.settings.dataLogger, this);
        // Watches adapter state starting from the current value; switchMap drops the handling of
        // an older state once a newer one arrives, and onAdapterStateChanged acts only through
        // side effects, emitting nothing.
        subscription = bleManager.observeStateChanges()
                .startWith(bleManager.getState())
                .subscribeOn(Schedulers.computation())
                .switchMap(this::onAdapterStateChanged)
                .subscribe(Jb4BleConnector::ignoreValue, this::showError);
    }

    // Unwraps and logs errors that could not be delivered to a subscriber.
    private static void logUndeliverableError(Throwable e){
        if (e instanceof UndeliverableException) {
            e = e.getCause();
        }
        Log.w("RxJava_Err","Undeliverable exception received, not sure what to do");
        e.printStackTrace();
    }

    private ObservableSource<Object> onAdapterStateChanged(RxBleClient.State state){
        switch (state) {
            case READY:
                // Scans on the first READY state while debugMode is set; clearing the flag stops
                // later READY transitions, such as after Bluetooth is toggled, from starting
                // another scan.
                if (settings.debugMode == true) startScan();
                settings.debugMode = false;
                break;
            default:
                break;
        }
        return Observable.empty();
    }

    /**
     * Stops the link if connected, then ends the adapter-state watch set up in the constructor, so
     * READY no longer triggers scans.
     */
    public void disconnect(){
        if (isConnected()) {
            requestDisconnect();
        }
        subscription.dispose();
        subscription = null;
    }

    private Observable<RxBleConnection> observeConnection() {
        // autoConnect false asks for a direct connection, and the sharing adapter lets every
        // subscriber reuse one physical connection instead of opening another.
        return connection.establishConnection(false)
                .takeUntil(stopSignal)
                .compose(new ConnectionSharingAdapter());
    }

    private DWMainActivity getMainActivity() {
        return DWMainActivity.instance;
    }

    /**
     * Blocks the calling thread; an interrupt is printed and swallowed, and Thread.sleep clears
     * the thread's interrupted flag when it throws.
     */
    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the first length bytes of data in packets of at most 20 bytes, pausing 25 ms after
     * each so queued writes stay spaced out. For length 45 it sends 20, 20 and 5 bytes and blocks
     * for 75 ms; length 0 sends nothing. data must hold at least length bytes.
     */
    public void writeChunked(byte[] data, int length) {
        byte[] packet;

        int offset = 0;
        int remaining = length;

        while (remaining > 20) {
            packet = new byte[20];

            for (int i = 0; i < 20; i++) {
                packet[i] = data[offset + i];
            }

            writeCharacteristic(getWriteUuid(), packet);
            sleepMillis(25);

            offset += 20;
            remaining -= 20;
        }

        if (remaining > 0) {
            packet = new byte[remaining];
            for (int i = 0; i < remaining; i++) {
                packet[i] = data[offset + i];
            }

            writeCharacteristic(getWriteUuid(), packet);
            sleepMillis(25);
        }

        // Logs the whole buffer once, after every packet is queued.
        if (getMainActivity().devMode) {
            SerialLogger.logBytes(data, true);
        }
    }

    void startScan(){
        protocol.reset();
        RxBleClient.State state = bleManager.getState();
        if(state == RxBleClient.State.READY) {
            // Forgets the previous device so the timeout task and isConnected see no connection
            // until a match is chosen.
            connection = null;
            DWMainActivity.instance.showProgress("Scanning for JB4 Connect Kit...");
            // Starts below reported RSSI values so the first valid advertiser becomes the
            // candidate.
            bestRssi = -500;
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();

            // An empty filter reports every device; onScanResult decides which ones are kits.
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            // doFinally runs stopScan when the scan errors, completes or is disposed, and stopScan
            // also cancels the timeout timer.
            scanSubscription = bleManager.scanBleDevices(scanSettings, filterBuilder.build())
                    .observeOn(Schedulers.computation())
                    .doFinally(this::stopScan)
                    .subscribe(this::onScanResult, this::onScanError);
            // After five seconds the timeout task ends the scan and connects to or reports on the
            // best candidate; a saved-address match disposes the scan earlier, and stopScan then
            // cancels this timer.
            scanTimer = new Timer();
            scanTimer.schedule(new Jb4BleConnector.ScanTimeoutTask(), 5000);
        } else {
            // Each non-ready adapter state gets its own message, and no scan is attempted.
            switch(state) {
                case BLUETOOTH_NOT_AVAILABLE:
                    DWMainActivity.instance.showError("Bluetooth not available.  Ensure your device supports BTLE.");
                    break;
                case LOCATION_PERMISSION_NOT_GRANTED:
                    DWMainActivity.instance.showError("Location permission not granted.  You must give JB4 Mobile location permissions to scan for devices.");
                    break;
                case BLUETOOTH_NOT_ENABLED:
                    DWMainActivity.instance.showError("Bluetooth must be enabled to scan.");
                    break;
                case LOCATION_SERVICES_NOT_ENABLED:
                    DWMainActivity.instance.showError("Location services must be enabled to perform BT scans.");
                    break;
                default:
                    DWMainActivity.instance.showError("Unknown error preventing scanning: " + state);
                    break;

            }
        }
    }

    /**
     * Runs on the Timer's thread five seconds after startScan. Disposing the scan runs stopScan
     * through doFinally, and nothing more happens if a saved-address match has already set
     * connection.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // A null subscription means stopScan already ran because the scan ended before the
            // timeout.
            if (scanSubscription != null) {
                scanSubscription.dispose();
                if (connection == null) {
                    // "-1" is the stored value meaning no device has been saved; the Yes button
                    // below writes it back to clear the saved device.
                    String preferredAddress = DWMainActivity.getStringPref(Jb4Connection.SAVED_DEVICE_PREF, "-1");
                    if (candidateConnection != null) {
                        if (preferredAddress.equals("-1")) {
                            // With nothing saved, the strongest candidate is taken; statusText
                            // holds its advertised address and revision holds its revision, both
                            // set in onScanResult.
                            connection = candidateConnection;
                            settings.deviceAddress = settings.statusText;
                            settings.jb4Ready = false;
                            getMainActivity().setRevision(revision);
                            discoverServices(false);
                        } else {
                            // A kit was seen, but not the saved one. The dialog is built on the UI
                            // thread, and Yes clears the saved address and rescans, so the
                            // strongest kit is then taken.
                            DWMainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DWMainActivity.instance.hideProgress();
                                    new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                                            .setTitle("Error")
                                            .setMessage("Device found during scan, but it's not what was last saved.  Would you like to clear your previously saved device and try again?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DWMainActivity.putStringPref(Jb4Connection.SAVED_DEVICE_PREF, "-1");
                                                    dialog.cancel();
                                                    startScan();
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            });
                        }
                    } else {
                        // No valid advertiser was seen at all.
                        DWMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DWMainActivity.instance.hideProgress();
                                new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                                        .setTitle("Error")
                                        .setMessage("No devices found during scan.  Ensure you've enabled location services for JB4 Mobile from the settings app on this device.  Android requires this service for scanning.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Disposes the scan and cancels the timer; it is reached through doFinally, so it runs whether
     * the scan ended by timeout, by match or by error.
     */
    private void stopScan(){
        scanSubscription.dispose();
        scanSubscription = null;
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Only scan exceptions are reported; any other error ends the scan with no message beyond
     * stopScan.
     */
    private void onScanError(Throwable error){
        if (error instanceof BleScanException) {
            showScanError((BleScanException)error);
        }
    }

    private void showScanError(BleScanException error) {
        int reason = error.getReason();
        String errorMessage;
        // This code alone carries a retry date in error.getRetryDateSuggestion(). The other codes map to fixed texts.
        if(reason == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
            long secondsUntil = secondsUntil(error.getRetryDateSuggestion());
            errorMessage = String.format(Locale.getDefault(), "Android 7+ does not allow more scans. Try in %d seconds", secondsUntil);
        } else {
            switch (reason) {
                case BleScanException.BLUETOOTH_DISABLED:
                    errorMessage = "Enable bluetooth and try again";
                    break;
                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    errorMessage = "Bluetooth is not available";
                    break;
                case BleScanException.LOCATION_PERMISSION_MISSING:
                    errorMessage = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                    break;
                case BleScanException.LOCATION_SERVICES_DISABLED:
                    errorMessage = "Location services needs to be enabled on Android 6.0";
                    break;
                case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                    errorMessage = "Scan with the same filters is already started";
                    break;
                case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorMessage = "Failed to register application for bluetooth scan";
                    break;
                case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                    errorMessage = "Scan failed due to internal error";
                    break;
                case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorMessage = "Scan with specified parameters is not supported";
                    break;
                case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                    errorMessage = "Scan cannot start due to limited hardware resources";
                    break;
                default:
                    errorMessage = "Unable to start scanning";
                    break;
            }
        }
        Log.w("EXCEPTION", errorMessage, error);
        // Scan errors arrive on a worker thread; the toast is shown from the main thread.
        final String message = errorMessage;
        DWMainActivity.instance.runOnUiThread(() -> Toast.makeText(DWMainActivity.instance, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Whole seconds from now until date, truncated toward zero: 2500 ms ahead gives 2, and a date
     * already passed gives zero or a negative value.
     */
    private long secondsUntil(Date date) {
        long diff = date.getTime() - System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    private void onConnectionStateChanged(RxBleConnection.RxBleConnectionState state){
        switch (state){
            case CONNECTED:break;
            case DISCONNECTED:

                // A drop that did not come from the engine closing is passed on to the engine; for
                // Rev3.6, a PIN check still waiting is marked rejected so it does not stay
                // pending.
                if (!DWMainActivity.instance.engine.closing) {
                    DWMainActivity.instance.engine.disconnect();
                    if (DWMainActivity.instance.getRevision() == RevisionType.REV36 && settings.pinPending) {
                        settings.pinAccepted = false;
                        settings.pinPending = false;
                    }
                }
                break;
        }
    }

    /**
     * True only when a device has been chosen and the library reports it CONNECTED; every send and
     * read checks this first.
     */
    public boolean isConnected() {
        return connection != null
                && connection.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Ends the current connection through stopSignal; subscriptions made afterwards are not
     * affected.
     */
    public void requestDisconnect() {
        stopSignal.onNext(true);
    }

    @TargetApi(21)
    private void onScanResult(ScanResult scanResult) {
        String deviceName = scanResult.getBleDevice().getName();
        String address = "";
        byte[] raw = scanResult.getScanRecord().getBytes();
        int deviceRssi = scanResult.getRssi();
        RevisionType deviceRevision = RevisionType.REV1;
        boolean valid = false;

        // Analyze the raw advertisement packet.
        if (deviceName != null && DWMainActivity.instance.engine.isSupportedDevice(deviceName)) {
            int pos = 0;
            // Walks length-type-data records: len counts the type byte plus the data, so pos +=
            // len from the type byte lands on the next length byte. The walk stops at the first
            // manufacturer data record, whether or not it matches.
            while (pos + 1 < raw.length) {
                int len = raw[pos++];
                if (raw[pos] == -1) { // Manufacturer Specific Data
                    if (len > 4) {
                        // The two bytes after the type byte select the revision; pos += 3 then
                        // points at the six address bytes, and too few remaining bytes ends the
                        // walk without marking the result valid.
                        char first = (char) raw[pos + 1];
                        char second = (char) raw[pos + 2];
                        if (first == 'J' && second == 'B') { // JB Rev3
                            pos += 3;
                            if (raw.length < pos + 6) break;
                            // Rev3 keeps the bytes in order: 01 02 03 04 05 06 becomes
                            // "010203040506".
                            address = String.format("%02X", raw[pos]);
                            for (int i = 4; i >= 0; i--) {
                                address = String.format("%s%02X", address, raw[pos + (5 - i)]);
                            }
                            deviceRevision = RevisionType.REV3;
                        } else if (first == 'J' && second == 'U') { // JB Rev4
                            pos += 3;
                            if (raw.length < pos + 6) break;
                            // Rev4 reverses the bytes: 01 02 03 04 05 06 becomes "060504030201".
                            address = String.format("%02X", raw[pos + 5]);
                            for (int i = 1; i < 6; i++) {
                                address = String.format("%s%02X", address, raw[(pos + 5) - i]);
                            }
                            deviceRevision = RevisionType.REV4;
                        } else if (first == 'R' && second == '$') { // JB Rev3.6
                            pos += 3;
                            if (raw.length < pos + 6) break;
                            address = "";
                            // Rev3.6 keeps the bytes in order, as Rev3 does.
                            for (int i = 0; i < 6; i++) {
                                address = String.format("%s%02X", address, raw[pos + i]);
                            }
                            deviceRevision = RevisionType.REV36;
                        } else break;
                        // Reached only after one of the three prefixes matched with enough bytes
                        // left.
                        valid = true;
                    }
                    break;
                } else {
                    pos += len;
                }
            }
        } else {
            if (deviceName != null) {
                // Rev2 kits are recognized by name alone, and their address stays empty.
                if (deviceName.contains("JB4 H11") || deviceName.contains("JB4 HM") || deviceName.contains("JB4 BLE")) {
                    valid = true;
                    deviceRevision = RevisionType.REV2;
                }
            }
        }

        if(valid) {
            // The saved preference holds the device's Bluetooth MAC, written by saveDeviceAddress,
            // so the match uses getAddress and not the advertised address.
            String deviceAddress = scanResult.getBleDevice().getBluetoothDevice().getAddress();
            String priorDeviceAddress = DWMainActivity.getStringPref(Jb4Connection.SAVED_DEVICE_PREF, "-1");
            // A match on the saved device connects at once; disposing the scan runs stopScan,
            // which cancels the timeout.
            if (deviceAddress.equals(priorDeviceAddress)) {
                this.scanSubscription.dispose();
                connection = scanResult.getBleDevice();
                settings.deviceAddress = address;
                settings.jb4Ready = false;
                getMainActivity().setRevision(deviceRevision);
                discoverServices(false);
            } else {
                // In both branches, a stronger result replaces the candidate, its revision and its
                // advertised address, and jb4Ready is set true for every valid non-matching
                // result.
                if (priorDeviceAddress.equals("-1")) {
                    if (deviceRssi > bestRssi) {
                        bestRssi = deviceRssi;
                        candidateConnection = scanResult.getBleDevice();
                        this.revision = deviceRevision;
                        settings.statusText = address;
                    }
                    settings.jb4Ready = true;
                }  else {
                    if (deviceRssi > bestRssi) {
                        bestRssi = deviceRssi;
                        candidateConnection = scanResult.getBleDevice();
                        this.revision = deviceRevision;
                        settings.statusText = address;
                    }
                    settings.jb4Ready = true;
                }
            }
        }
    }

    /**
     * Does nothing without a chosen device or when ignore is true. It saves the device MAC so the
     * next scan connects to it directly, watches the device's state until stopSignal, and
     * subscribes the shared connection through service discovery into subscribeCharacteristics;
     * that subscription is what opens the link.
     */
    void discoverServices(boolean ignore){
        if (connection != null && ignore == false) {
            DWMainActivity.instance.showProgress("Loading services...");
            getMainActivity().runOnUiThread(this::saveDeviceAddress);

            connection.observeConnectionStateChanges()
                    .takeUntil(stopSignal)
                    .subscribe(this::onConnectionStateChanged, this::onServiceError);
            // Assigned before the chain is subscribed, because the sessions started from
            // subscribeCharacteristics subscribe to this same observable.
            serviceObservable = observeConnection();
            serviceObservable.flatMapSingle(RxBleConnection::discoverServices)
                    .flatMap(this::subscribeCharacteristics)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(Jb4BleConnector::ignoreString, Jb4BleConnector::printError, Jb4BleConnector::logServicesEnded);
        }
    }

    private void saveDeviceAddress() {
        String address = connection.getBluetoothDevice().getAddress();
        if(address != null) {
            DWMainActivity.putStringPref(Jb4Connection.SAVED_DEVICE_PREF, address);
        }
    }

    private static void ignoreString(String value) {}

    private static void ignoreValue(Object value) {}

    private void onServiceError(Throwable service_error) {
        if(!(service_error instanceof BleDisconnectedException)) {
            showError(service_error);
        }
    }

    private static void printError(Throwable error) {
        error.printStackTrace();
    }

    private static void logServicesEnded() {
        Log.d("SERV", "Ended");
    }

    /**
     * Starts the data session once the read characteristic is found; for Rev3.6 it also starts the
     * OAD session once the notify characteristic is found. The returned "0" only gives the
     * discovery chain a value, which is ignored.
     */
    private ObservableSource<String> subscribeCharacteristics(RxBleDeviceServices services) {
        services.getCharacteristic(getReadUuid())
                .doOnSubscribe(Jb4BleConnector::ignoreReadSubscription)
                .subscribeOn(Schedulers.computation())
                .subscribe(this::onFirstCharacteristic, Throwable::printStackTrace);

        if(getMainActivity().getRevision() == RevisionType.REV36) {
            services.getCharacteristic(getNotifyUuid())
                    .doOnSubscribe(Jb4BleConnector::ignoreSubscription)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(this::onSecondCharacteristic, Throwable::printStackTrace);
        }
        return Observable.just("0");
    }

    private static void ignoreReadSubscription(Disposable disposable) {
    }

    private static void ignoreSubscription(Disposable disposable) {
    }

    private void onFirstCharacteristic(BluetoothGattCharacteristic char1){
        startDataSession();
    }

    private void onSecondCharacteristic(BluetoothGattCharacteristic char2) {
        startOadSession();
    }

    /**
     * Toasts must be shown on the main thread, so a call from any other thread re-posts itself and
     * takes the else branch there.
     */
    void showError(final Throwable error){
        if(Looper.myLooper() != Looper.getMainLooper()) {
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(error);
                }
            });
        } else {
            Toast.makeText(DWMainActivity.instance, "Error: " + error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks by revision the characteristic the data session listens on; Rev1 and any other
     * revision use the same UUID as Rev3 and Rev4.
     */
    private UUID getReadUuid() {
        if (getMainActivity().getRevision() == RevisionType.REV3 || getMainActivity().getRevision() == RevisionType.REV4) {
            return BleUuids.statusWriteUuid;
        } else if(getMainActivity().getRevision() == RevisionType.REV36) {
            return BleUuids.mainWriteUuid;
        }
        else if (getMainActivity().getRevision() == RevisionType.REV2) {
            return BleUuids.kitWriteUuid;
        }
        return BleUuids.statusWriteUuid;
    }

    /**
     * Only Rev3.6 has this characteristic; every other revision gets null.
     */
    private UUID getNotifyUuid() {
        if(getMainActivity().getRevision() == RevisionType.REV36) return BleUuids.bondReadUuid;
        return null;
    }

    /**
     * Characteristic that writeChunked writes to; Rev1 and any other revision share the Rev3/Rev4
     * UUID.
     */
    private UUID getWriteUuid() {
        if (getMainActivity().getRevision() == RevisionType.REV3 || getMainActivity().getRevision() == RevisionType.REV4) {
            return BleUuids.statusNotifyUuid;
        }
        if(getMainActivity().getRevision() == RevisionType.REV36) {
            return BleUuids.mainNotifyUuid;
        }
        else if(getMainActivity().getRevision() == RevisionType.REV2) {
            return BleUuids.kitNotifyUuid;
        }
        return BleUuids.statusNotifyUuid;
    }

    /**
     * On the shared connection, enables notifications on the Rev3.6 notify characteristic, queues
     * the start writes once notifications are set up, then hands each notification to the packet
     * reader. Disconnection errors are expected when the link ends and are not shown.
     */
    private void startOadSession() {
        serviceObservable.subscribeOn(Schedulers.computation())
                .flatMap(this::enableOadNotify)
                .doOnNext(this::sendOadStart)
                .flatMap(Jb4BleConnector::flattenOadNotifications)
                .observeOn(Schedulers.computation())
                .subscribe(this::handleOadPacket, this::onOadError);
    }

    /**
     * Command characteristic for the escape, PIN and sync traffic; only Rev4 and Rev3.6 have one,
     * and other revisions get null. parseIncomingData decodes replies from both UUIDs the same
     * way.
     */
    private UUID getCommandUuid() {
        if (getMainActivity().getRevision() == RevisionType.REV4) {
            return BleUuids.statusAuxUuid;
        }
        else if (getMainActivity().getRevision() == RevisionType.REV36){
            return BleUuids.mainStatusUuid;
        }
        return null;
    }

    private ObservableSource<Observable<byte[]>> enableOadNotify(RxBleConnection connection) {
        return connection.setupNotification(getNotifyUuid());
    }

    /**
     * Called each time notifications are set up; queues two one-byte writes to the notify
     * characteristic without waiting for either.
     */
    private void sendOadStart(Observable<byte[]> charStream) {
        byte[] hdr = new byte[1];
        hdr[0] = 0;
        writeCharacteristic(getNotifyUuid(), hdr);
        hdr[0] = 1;
        writeCharacteristic(getNotifyUuid(), hdr);
    }

    private static ObservableSource<byte[]> flattenOadNotifications(Observable<byte[]> notifications) {
        return notifications;
    }

    private void handleOadPacket(byte[] data) {
        protocol.readHeader(data);
    }

    private void onOadError(Throwable err) {
        if(!(err instanceof BleDisconnectedException)) {
            showError(err);
        }
    }

    /**
     * On the shared connection, enables notifications on the read characteristic. Once they are
     * ready, settings.startConnect runs on the UI thread, and each notification's bytes are
     * appended to settings in arrival order.
     */
    private void startDataSession() {
        serviceObservable.subscribeOn(Schedulers.computation())
                .flatMap(this::enableDataNotify)
                .doOnNext(this::onDataSessionReady)
                .flatMap(Jb4BleConnector::flattenDataNotifications)
                .observeOn(Schedulers.computation())
                .subscribe(this::forwardData, this::onDataError);
    }

    private static ObservableSource<byte[]> flattenDataNotifications(Observable<byte[]> input) {
        return input;
    }

    private ObservableSource<Observable<byte[]>> enableDataNotify(RxBleConnection connection) {
        return connection.setupNotification(getReadUuid());
    }

    private void onDataSessionReady(Observable<byte[]> stream) {
        getMainActivity().runOnUiThread(this::resetDataLink);
    }

    private void resetDataLink() {
        settings.startConnect();
    }

    private void forwardData(byte[] data) {
        settings.appendReceived(data, data.length);
    }

    private void onDataError(Throwable err) {
        if(!(err instanceof BleDisconnectedException)) {
            showError(err);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendAuxPacket(byte[] data, int len) {
        if (!isConnected() || len != 4) return;

        writeCharacteristic(BleUuids.statusControlUuid, data);
        sleepMillis(100);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendTimeSyncCommand(byte[] data, int len) {
        if(!isConnected()) return;
        if(len != 4) return;

        // Command 3 comes first, followed by the four payload bytes: {a,b,c,d} becomes
        // {3,a,b,c,d}.
        byte[] packet = {3, data[0], data[1], data[2], data[3]};
        writeCharacteristic(BleUuids.statusAuxUuid, packet);
        sleepMillis(100);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendCommandTwo(byte[] data, int len) {
        if (!isConnected()) return;
        if (len != 4) return;
        // Same layout as the time-sync packet, with 2 as the first byte, sent to the revision's
        // command characteristic.
        byte[] packet = {2, data[0], data[1], data[2], data[3]};
        writeCharacteristic(getCommandUuid(), packet);
        sleepMillis(100);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendCommandOne(byte[] data, Semaphore sem) {
        if (!isConnected()) { return; }
        byte[] packet = {1, data[0], data[1], data[2], data[3]};
        writeCharacteristic(getCommandUuid(), packet);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendEscape(byte command) {
        if (!isConnected()) { return; }
        // -1 is 0xFF as a byte, so the packet is FF followed by the command code; the 200 ms pause
        // comes before the read that each caller sends next.
        byte[] packet = {-1, command};
        writeCharacteristic(getCommandUuid(), packet);
        sleepMillis(200);
    }

    /**
     * Sends escape 1, then reads the command characteristic; the semaphore is released when that
     * read finishes or fails, so a caller can wait on it for the reply to be parsed. If not
     * connected, it returns without releasing.
     */
    public void sendSyncCommand(Semaphore sem) {
        if (!isConnected()) { return; }
        sendEscape((byte) 0x01);      // Command 1
        writeAndRelease(getCommandUuid(), sem);
    }

    /**
     * Sends escape 2 and reads the reply, which parseIncomingData turns into the PIN result; read
     * errors are dropped.
     */
    public void sendQuery() {
        if (!isConnected()) { return; }
        sendEscape((byte) 0x02);      // Command 2
        readAndHandle(getCommandUuid());
    }

    /**
     * Sends escape 4 and reads the 9-byte reply that carries the device name.
     */
    public void sendCommandFour() {
        if (!isConnected()) { return; }
        sendEscape((byte) 0x04);      // Command 4

        readAndHandle(getCommandUuid());
    }

    /**
     * Writes a single zero byte to the notify characteristic, which only Rev3.6 defines.
     */
    public void sendNotifyOff() {
        if (!isConnected()) { return; }
        byte[] offData = new byte[1];
        offData[0] = 0;
        writeCharacteristic(getNotifyUuid(), offData);
    }

    /**
     * Takes the current shared connection, queues the write on a computation thread and returns at
     * once, so the caller cannot tell when or whether the write finished; errors are only printed.
     */
    private void writeCharacteristic(UUID notifyUuid, byte[] data) {
        if (!isConnected()) { return; }
        serviceObservable.firstOrError()
                .subscribeOn(Schedulers.computation())
                .flatMap(conn -> writeWith(notifyUuid, data, conn))
                .observeOn(Schedulers.computation())
                .subscribe(Jb4BleConnector::ignoreBytes, Jb4BleConnector::logWriteError);
    }

    private static SingleSource<byte[]> writeWith(UUID u, byte[] d, RxBleConnection conn) {
        return conn.writeCharacteristic(u, d);
    }

    private static void ignoreBytes(byte[] bytes) {
    }

    private static void logWriteError(Throwable throwable) {
        throwable.printStackTrace();
    }

    // Reads the characteristic, handles the result and releases the semaphore either way.
    private void writeAndRelease(UUID uuid, Semaphore sem) {
        if (!isConnected()) { return; }

        serviceObservable.firstOrError()
                .subscribeOn(Schedulers.computation())
                .flatMap(conn -> readCharacteristic(uuid, conn))
                .observeOn(Schedulers.computation())
                .subscribe(data -> onReadComplete(uuid, sem, data), err -> releaseOnError(sem, err));
    }

    private static SingleSource<byte[]> readCharacteristic(UUID u, RxBleConnection conn) {
        return conn.readCharacteristic(u);
    }

    private void onReadComplete(UUID u, Semaphore sem, byte[] notification_data) {
        parseIncomingData(u, notification_data);
        sem.release();
    }

    private static void releaseOnError(Semaphore sem, Throwable err) {
        sem.release();
    }

    /**
     * Reads uuid once on the shared connection and parses the reply; errors are ignored.
     */
    private void readAndHandle(UUID uuid) {
        if (!isConnected()) { return; }
        serviceObservable.firstOrError()
                .subscribeOn(Schedulers.computation())
                .flatMap(connection -> readCharacteristicRx(uuid, connection))
                .observeOn(Schedulers.computation())
                .subscribe(data -> dispatchNotification(uuid, data), Jb4BleConnector::ignoreError);
    }

    private static SingleSource<byte[]> readCharacteristicRx(UUID u, RxBleConnection conn) {
        return conn.readCharacteristic(u);
    }

    private static void ignoreError(Throwable error) {
    }

    private void dispatchNotification(UUID uuid, byte[] notification_data) {
        parseIncomingData(uuid, notification_data);
    }


    private void parseIncomingData(UUID uuid, byte[] notification_data) {
        if (uuid.equals(BleUuids.statusAuxUuid) || uuid.equals(BleUuids.mainStatusUuid)) {
            byte command = notification_data[0];
            // Command 1: five bytes, with four PIN characters going into storedPin.
            if (command == 0x01) {        // command 1
                if (notification_data.length == 5) {
                    for (int i = 0; i < 4; i++) {
                        settings.storedPin[i] = (char) notification_data[1 + i];
                    }
                    settings.usbReady = false;
                }
            } else if (command == 0x02) { // command 2
                // Command 2: two bytes; a nonzero second byte means accepted, and the pending flag
                // is cleared either way.
                if (notification_data.length == 2) {
                    if (notification_data[1] != 0) {
                        settings.pinAccepted = true;
                    } else {
                        settings.pinAccepted = false;
                    }
                    settings.pinPending = false;
                }
            } else if (command == 0x03) { // command 3
                if (notification_data.length == 5) {
                    for (int i = 0; i < 4; i++) {
                        settings.pinInput[i] = (char) notification_data[1 + i];
                    }
                    settings.closing = false;
                }
            } else if (command == 0x04) { // command 4
                // Command 4: nine bytes, with eight characters collected in scratchChars that
                // become deviceName.
                if (notification_data.length == 9) {
                    for (int i = 0; i < 8; i++) {
                        settings.scratchChars[i] = (char) notification_data[1 + i];
                    }
                    settings.wakeReleased = false;
                    try {
                        settings.deviceName = new String(settings.scratchChars);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        } else if (uuid.equals(BleUuids.statusReadUuid)) {
            // A nonzero first byte means accepted, and pending is cleared either way.
            if (notification_data[0] != 0) {
                settings.pinAccepted = true;
            } else {
                settings.pinAccepted = false;
            }
            settings.pinPending = false;
        }
        else if (uuid.equals(BleUuids.bondReadUuid)) {
            // Only logged.
            Log.d("OAD_T", "" + notification_data[0]);
        }
    }
}
