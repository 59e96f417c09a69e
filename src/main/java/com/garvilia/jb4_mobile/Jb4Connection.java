/*
 * Keeps one link to a JB4 unit, over Bluetooth LE through serialIo or over an FTDI USB serial port
 * through sUSBDevice. Bytes arriving from either side go into rxBuffer, and the read helpers drain
 * it. Writes go out one byte at a time with pauses. startConnect or connectUsb takes a partial
 * wake lock and queues work on TaskQueueThread: a PIN check, an account check or a direct call,
 * chosen by board revision. That work ends in connectToJb4, which runs the handshake, resets
 * DataLogger state and starts polling and logging. disconnect, closeBluetooth and closeUsb undo
 * this. Shared flags such as connected, bluetoothMode, usbMode and handshakeSent steer which write
 * path and read path each step uses.
 */
package com.garvilia.jb4_mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Jb4Connection {
    /**
     * Static context handed to the FTDI driver calls and to the success Toast in connectToJb4.
     */
    static Context appContext;
    public static String SAVED_DEVICE_PREF = "saved_bluetooth_device";
    DataLogger dataLogger = null;
    /**
     * verifyNewPin compares its first four entries with the entered PIN bytes, element by element,
     * after numeric promotion of char and byte.
     */
    char[] storedPin = new char[4];
    char[] pinInput = new char[4];
    char[] scratchChars = new char[8];
    public Handler handler = null;
    PowerManager.WakeLock wakeLock;
    boolean usbReady;
    boolean wakeReleased;
    Jb4BleConnector serialIo = null;
    boolean initialized = false;

    /**
     * Field initializers such as uiHandler and the log queue have already run when this body
     * starts. serialIo gets a back-reference to this object, and rxBuffer holds up to 1024
     * entries.
     */
    public Jb4Connection() {
        serialIo = new Jb4BleConnector(this);
        rxBuffer = new RingBuffer(1024);
        dataLogger = new DataLogger(this);
    }

    /**
     * An interrupt ends the sleep early and is only printed. The calling loop carries on as if the
     * full time had passed.
     */
    public void delay(int m) {
        try {
            Thread.sleep(m);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog callbacks run on the UI thread, so each send is queued on TaskQueueThread instead
     * of blocking there.
     */
    public void promptBootloader() {
        new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                .setTitle("Alert!")
                .setMessage("Do you wish to enter the bootloader on your R4?")
                .setPositiveButton("Yes, enter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The same four bytes with length 4 go to sendTimeSyncCommand while
                        // serialIo reports a connection, and to sendAuxPacket otherwise.
                        final byte[] bootCommand = {(byte) 0x42, (byte) 0x4f, (byte) 0x4f, (byte) 0x54};
                        if (serialIo.isConnected()) {
                            TaskQueueThread.getInstance().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    serialIo.sendTimeSyncCommand(bootCommand, 4);
                                }
                            }, "Bootload");
                        } else {
                            TaskQueueThread.getInstance().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    serialIo.sendAuxPacket(bootCommand, 4);
                                }
                            }, "Bootload");
                        }
                    }
                })
                .setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * Reports only whether the device has a Bluetooth adapter, not whether it is switched on.
     * requestBluetooth checks the enabled state separately.
     */
    public boolean isBluetoothAvailable(){
        BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = btManager != null ? btManager.getAdapter() : null;
        if (mBluetoothAdapter != null) { //If bluetooth is supported
            return true;
        }
        return false;
    }
    public void requestBluetooth() {
        // Asks to turn Bluetooth on when the adapter exists but is off, unless the activity has
        // buffered bytes; otherwise scans. The enable request comes back to onActivityResult with
        // request code 1.
        if (!DWMainActivity.instance.hasBufferedBytes() && isBluetoothAvailable()
                && !((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(bluetoothIntent, 1);
        } else {
            serialIo.startScan();
        }
    }
    /**
     * Clearing handshakeSent first makes SerialReaderThread drop incoming USB bytes until
     * connectToJb4 sets the flag again.
     */
    public void retryBluetooth() {
        handshakeSent = false;
        requestBluetooth();
    }
    private DWMainActivity getActivity() {
        return DWMainActivity.instance;
    }

    /**
     * Same result as isConnected: it mirrors the connected flag set by connectToJb4 and cleared by
     * disconnect or closeUsb.
     */
    public boolean isLinked() {
        if (connected) {
            return true;
        } else {
            return false;
        }
    }

    public RingBuffer rxBuffer;
    /**
     * Static, so every Jb4Connection instance shares chunkBuffer as the staging area for
     * appendReceived.
     */
    static int BUFFER_SIZE = 128;
    static byte[] chunkBuffer = new byte[BUFFER_SIZE];
    static int sequence = 0;

    /**
     * Copies the input into rxBuffer in slices of at most BUFFER_SIZE bytes. For example, length
     * 300 gives slices of 128, 128 and 44 bytes at offsets 0, 128 and 256. A null array writes
     * nothing and length 0 skips the loop. In devMode the whole array, not just length bytes, goes
     * to SerialLogger.
     */
    public void appendReceived(byte[] received, int length) {
        if (received != null) {
            int remaining = length;
            while (remaining > 0) {
                int fillCount = (remaining > BUFFER_SIZE) ? BUFFER_SIZE : remaining;
                int offset = length - remaining;
                for (int idx = 0; idx < fillCount; idx++) {
                    chunkBuffer[idx] = received[offset + idx];
                }
                rxBuffer.writeBytes(chunkBuffer, fillCount);
                remaining -= fillCount;
            }
            if (DWMainActivity.instance.devMode) {
                SerialLogger.logBytes(received, false);
            }
        }
    }

    /**
     * The queue holds Byte[] payloads for runLogWriter. rxSignal starts at zero permits, so the
     * writer sleeps until someone releases it.
     */
    ConcurrentLinkedQueue txLogQueue = new ConcurrentLinkedQueue(new LinkedList());
    Semaphore rxSignal = new Semaphore(0);
    Thread logThread = new Thread(() -> runLogWriter());

    /**
     * Drains every queued payload before it blocks on rxSignal again. Each payload is unboxed into
     * a byte[] and written to the activity's bufferedLog as a timestamped line ending in CRLF.
     */
    private void runLogWriter() {
        while (!Thread.interrupted()) {
            Byte[] payloadWrapper = (Byte[]) txLogQueue.poll();
            while (payloadWrapper != null) {
                Byte[] boxed = payloadWrapper;
                byte[] raw = new byte[boxed.length];
                for (int i = 0; i < boxed.length; i++) {
                    raw[i] = boxed[i];
                }
                try {
                    // A fixed pattern in Locale.US keeps the stamp made of ASCII digits whatever
                    // the device language is.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                    Date now = new Date();
                    String stamp = formatter.format(now);
                    getActivity().bufferedLog.write(("RX - " + stamp + ": ").getBytes());
                    getActivity().bufferedLog.write(raw);
                    getActivity().bufferedLog.write("\r\n".getBytes());
                } catch (Exception err) {
                    Log.d("TX", "Error writing tx to log.");
                }
                payloadWrapper = (Byte[]) txLogQueue.poll();
            }
            try {
                rxSignal.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a new partial wake lock with no timeout. It is released only in closeBluetooth or in
     * closeUsb. When connectPending is set, nothing is queued and skipSettings makes connectToJb4
     * skip validation.
     */
    public void startConnect() {
        // bluetoothMode later makes connectToJb4 tear down with disconnect rather than closeUsb.
        // It also decides whether connectToJb4 runs performUsbHandshake for other revisions.
        // closing is reset so the new session does not look like it is shutting down.
        bluetoothMode = true;
        closing = false;
        // Cancels any pending uiRunner, so an earlier service-discovery timeout cannot toast and
        // disconnect this new attempt.
        uiHandler.removeCallbacks(uiRunner);
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
        if (connectPending == false) {
            // REV4 and REV36 check the PIN first, REV3 checks the account link, and every other
            // revision connects directly. Each branch blocks, so it runs on TaskQueueThread.
            if (getBoardRevision() == RevisionType.REV4 || getBoardRevision() == RevisionType.REV36) {
                TaskQueueThread.getInstance().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        validatePin();
                    }
                }, "Check security then initiate JB4 connection");
            } else if (getBoardRevision() == RevisionType.REV3) {
                TaskQueueThread.getInstance().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        AccountApi api = AccountApi.getInstance();
                        // The Bluetooth address acts as the token for verifyKit. It can be null
                        // after closeBluetooth has cleared it.
                        String authToken = deviceAddress;
                        boolean linked = api.verifyKit(authToken, getBoardRevision());
                        if (linked) {
                            connectToJb4();
                        } else {
                            disconnect();
                            getActivity().hideProgress();
                        }
                    }
                }, "Check auth then connect.");
            } else {
                TaskQueueThread.getInstance().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        connectToJb4();
                    }
                }, "connectToJB4_Bluetooth");
            }
        } else {
            skipSettings = true;
        }
        // The indicator turns on right away, before the queued connection work has succeeded. A
        // failure path later turns it off through closeBluetooth.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setFirstIndicator(true);
            }
        });
    }

    /**
     * Acts only for a connected REV36 board, and does nothing otherwise. enteredPin needs at least
     * four entries for the comparison.
     */
    public void verifyNewPin(byte[] enteredPin) {
        if (serialIo.isConnected() && getBoardRevision() == RevisionType.REV36) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    boolean found = false;
                    final Semaphore responseSem = new Semaphore(0);

                    // Both commands get the same semaphore. The result counts as found only if a
                    // permit appears within one second after the 500 ms pause and the sync
                    // command.
                    serialIo.sendCommandOne(enteredPin, responseSem);
                    delay(500);
                    serialIo.sendSyncCommand(responseSem);
                    try {
                        found = responseSem.tryAcquire(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.d("sem", e + "");
                    }
                    // With no permit in time, nothing is shown to the user at all.
                    if (found) {
                        boolean allMatch = true;
                        for (int i = 0; i < 4; i++) {
                            if (enteredPin[i] != storedPin[i]) {
                                allMatch = false;
                                break;
                            }
                        }
                        String pinAttemptSuccessMessage = "You have saved a new PIN to the Connect Kit.  Don't forget to update the PIN field above with your new PIN.";
                        if (allMatch) {
                            DWMainActivity.instance.showAlert(pinAttemptSuccessMessage, "Alert");
                        } else {
                            DWMainActivity.instance.showError("PIN didn't save correctly.  Please try again.");
                        }
                    }
                }
            });
            thread.start();
        }

    }
    /**
     * The wake lock is released whether or not the link is still up; requestDisconnect is handled
     * only while serialIo is connected. deviceAddress is cleared only if requestDisconnect did not
     * throw. Synchronized, so two disconnects at once release the wake lock once.
     */
    public synchronized void closeBluetooth() {
        bluetoothMode = false;
        closing = true;
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (serialIo.isConnected()) {
            try {
                serialIo.requestDisconnect();
                deviceAddress = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Indicator and gauge changes touch views, so they go through the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setFirstIndicator(false);
                dataLogger.clearGauges();
            }
        });
    }
    /**
     * Blocking: it sleeps and polls for up to about 5 seconds, so startConnect runs it on
     * TaskQueueThread.
     */
    public void validatePin() {
        boolean pinEntered = false;
        pinAccepted = false;
        getActivity().showProgress("Validating PIN");
        byte[] pinBuffer = new byte[] {0x31, 0x32, 0x33, 0x34};
        // The PIN comes from the "rev4_pin" preference, and "1234" is used when none is saved.
        String savedPin = getActivity().getPrefs().getString("rev4_pin", "1234");
        // Length is checked before content. For "12a4" the loop stores bytes for i=0 and 1, fails
        // at i=2, resets pinEntered to false and breaks, so the "0-9 only" error is shown.
        if (savedPin.length() == 4) {
            for (int i = 0; i < savedPin.length(); i++) {
                char digit = savedPin.charAt(i);
                // Accepted bytes are 0x30 through 0x39, which matches the 0-9 rule in the error
                // text.
                if (((byte) digit < 0x30) || (byte) digit > 0x39) {
                    pinEntered = false;
                    break;
                } else {
                    pinBuffer[i] = (byte) digit;
                    pinEntered = true;
                }
            }
            if (pinEntered) {
                // pinPending is raised before sending. The wait loop below ends early once the
                // flag is cleared, and only pinAccepted, not the timeout, picks the branch.
                pinPending = true;
                if (serialIo.isConnected()) {
                    serialIo.sendCommandTwo(pinBuffer, 4);
                }
                delay(150);
                // sendQuery is called even when serialIo is not connected, unlike the PIN command
                // above it.
                serialIo.sendQuery();
                double pinAttemptStartTime = 0;
                // Polls every 100 ms while a double counter adds 0.1, which gives roughly 50
                // polls, or about 5 seconds.
                while (pinPending && pinAttemptStartTime < 5) {
                    delay(100);
                    pinAttemptStartTime += .1;
                }
                if (pinAccepted) {
                    if (serialIo.isConnected()) {
                        // After acceptance the two commands go out only if the link is still up.
                        // Then the same verifyKit check that REV3 boards use decides between
                        // connecting and disconnecting.
                        serialIo.sendCommandFour();
                        serialIo.sendNotifyOff();
                    }
                    AccountApi api = AccountApi.getInstance();
                    String authToken = deviceAddress;
                    boolean linked = api.verifyKit(authToken, getBoardRevision());
                    if (linked) {
                        connectToJb4();
                    } else {
                        disconnect();
                        getActivity().hideProgress();
                    }
                } else {
                    // Every failure path shows its message, hides progress and calls disconnect.
                    // That path releases the wake lock through closeBluetooth.
                    String errorMessage = "Invalid PIN.  Please try again.";
                    DWMainActivity.instance.showError(errorMessage);
                    getActivity().hideProgress();
                    disconnect();
                }
            } else {
                String errorMessage = "Invalid PIN input (0-9 only).  Please try again.";
                DWMainActivity.instance.showError(errorMessage);
                getActivity().hideProgress();
                disconnect();
            }
        } else {
            String errorMessage = "Invalid PIN length (must be 4 digits).  Please try again.";
            DWMainActivity.instance.showError(errorMessage);
            getActivity().hideProgress();
            disconnect();
        }
    }

    /**
     * Read from the activity on every call, so repeated calls in one method each see the current
     * revision.
     */
    public RevisionType getBoardRevision() {
        return getActivity().getRevision();
    }
    private void showStatus(String msg) {
        getActivity().showProgress(msg);
    }

    private void clearStatus() {
        getActivity().hideProgress();
    }

    private void showError(String err)
    {
        getActivity().showError(err);
    }

    /**
     * Link fields and DataLogger are reset only when connected, but closeBluetooth always runs, in
     * USB mode too. This method does not touch sUSBDevice; closeUsb does that.
     */
    public void disconnect()
    {
        showStatus("Disconnecting...");
        if(connected)
        {
            connected = false;
            portIndex = -1;
            openedPort = -1;
            usbReaderRunning = false;
            lastMessage = "";
            wasConnected = false;

            dataLogger.stopLogging();
            dataLogger.abortLogging();
            dataLogger.setGaugeTimerEnabled(false);
        }

        closeBluetooth();
        // A separate thread waits 3 s before clearing the status, so "Disconnecting..." stays
        // visible without blocking the caller.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try{
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clearStatus();
            }
        });
        t.start();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so construction
     * must happen on a thread that has a Looper.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Timeout action for service discovery. The Toast and hideProgress run on the UI thread, while
     * disconnect runs on the thread that executes this Runnable.
     */
    public Runnable uiRunner = new Runnable() {
        @Override
        public void run() {
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(DWMainActivity.instance, "Service discovery unsuccessful.  Disable, then reenable Bluetooth, and try again.", Toast.LENGTH_SHORT).show();
                    DWMainActivity.instance.hideProgress();
                }
            });
            disconnect();
        }
    };
    public boolean jb4Ready = false;
    void runOnUi(Runnable r)
    {
        getActivity().runOnUiThread(r);
    }
    String LOG_TAG = "Comms";

    /**
     * Gives connectToJb4 access to settingsFragment for the settings-match check.
     */
    com.garvilia.jb4_mobile.adapter.SectionsPagerAdapter getConnectionPanel()
    {
        return getActivity().pagerAdapter;
    }

    /**
     * Makes up to five attempts. Each one clears rxBuffer, writes the 9-byte command, then waits
     * up to about 4 s for 0x4f and after that up to about 1 s for 0x4b. The worst case is
     * therefore around 25 s. If 0x4f arrives but 0x4b does not, the attempt counts as failed and
     * the command is sent again.
     */
    boolean performUsbHandshake()
    {
        boolean success = false;

        int attemptL = 0;
        while (true) {
            showStatus("Awaiting USB Handshake");
            attemptL++;
            Log.d(LOG_TAG, "USB attempt " + attemptL);
            rxBuffer.clear();
            serialIo.writeChunked(new byte[] { (byte) 0x44, (byte) 0x52, (byte) 0x45, (byte) 0x53, (byte) 0x45, (byte) 0x54, (byte) 0x37, (byte) 0x37, (byte) 0x37 }, 9);
            Log.d(LOG_TAG, "Getting usb handshake." + "  DBSize: " + rxBuffer.available());
            double waitTime = 0;
            int circBufferRead = 0;
            while (circBufferRead != (byte) 0x4f && waitTime < 4) // 'O'
            {
                // readShort returns 0 on an empty buffer, so waiting with no data never matches.
                // The inner loop drains every byte already buffered before the next 200 ms sleep.
                circBufferRead = readShort();
                while (circBufferRead != (byte) 0x4f && rxBuffer.available() > 0) // 'O'
                    circBufferRead = readShort();
                waitTime += 0.2;
                delay(200);
            }
            if (circBufferRead == (byte) 0x4f) // 'O'
            {
                waitTime = 0;
                circBufferRead = 0;
                while (circBufferRead != (byte) 0x4b && waitTime < 1) // 'K'
                {
                    circBufferRead = readShort();
                    while (circBufferRead != (byte) 0x4b  && rxBuffer.available() > 0) // 'K'
                        circBufferRead = readShort();
                    if (circBufferRead == (byte) 0x4b) {
                        break;
                    }
                    waitTime += 0.2;
                    delay(200);
                }
                if (circBufferRead == (byte) 0x4b) {
                    success = true;
                    break;
                }
            }
            // Checked after each attempt, so the fifth failed attempt ends the loop with success
            // false.
            if (attemptL >= 5) {
                success = false;
                break;
            }
        }

        // On failure this method does its own teardown, so callers only need to return.
        if(!success)
        {
            getActivity().hideProgress();
            showError("Error connecting to JB4 (usb handshake).  Please try again.");
            disconnect();

            return false;
        }

        return true;
    }

    public boolean connectToJb4() {
        boolean success = false;

        int counter1 = 0;
        // Up to five rounds. Each sends "B", waits, and then sends "E". A reply starting with 'H'
        // or ';' counts as a successful handshake.
        while (!success && counter1 < 5) {
            rxBuffer.clear();
            sendString("B");
            delay(1000); // time to receive incoming stuff in async call

            // From this point SerialReaderThread passes USB bytes on to rxBuffer.
            handshakeSent = true;
            if (bluetoothMode == true)
            {
                if (getBoardRevision() != RevisionType.REV3 && getBoardRevision() != RevisionType.REV4 && getBoardRevision() != RevisionType.REV36) {
                    // On failure performUsbHandshake has already disconnected, so this returns at
                    // once without trying the remaining outer rounds.
                    if (!performUsbHandshake()) return false;
                }
            } else
            {
                sUSBDevice.a((byte) 0x03);
            }

            rxBuffer.clear();
            counter1++;
            showStatus("Awaiting JB4 Handshake (" + counter1 + ")");
            sendString("B");
            delay(1000);
            rxBuffer.clear();
            // sendAndReceive returns "" after about 800 ms with no reply, and that counts as a
            // failed round.
            String initAck = sendAndReceive("E");
            if (initAck.equals("") || initAck.length() <= 0) {
                success = false;
            } else {
                char ch = initAck.charAt(0);
                if (ch == 'H' || ch == ';')
                    success = true;
            }
        }

        // After five failed rounds, teardown follows the transport: disconnect for Bluetooth,
        // closeUsb for USB.
        if (success == false) {
            if (bluetoothMode == true) {
                clearStatus();
                AlertMessages.showConnectionError();
                disconnect();
            } else {
                clearStatus();
                AlertMessages.showSerialError();
                closeUsb();
            }
            return false;
        }

        // Toast thanks
        handshakeOk = true;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, "Connection to JB4 successful", Toast.LENGTH_SHORT).show();
            }
        });

        // Runs once for each successful handshake, before the session is marked connected.
        incrementLaunchCount();
        connected = true;

        // Show connected indicator
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getActivity().setFirstIndicator(true);
            }
        });

        dataLogger.firmwareWarningShown = false;
        dataLogger.logging = false;

        handshakeDone = true;

        // Fills DataLogger's ring with '.' and zeroes its indices, row count and elapsed time, so
        // the new session parses from a clean state.
        rxBuffer.clear();
        for(int circOverwrite = 0; circOverwrite < dataLogger.bufferSize; circOverwrite++) {
            dataLogger.ringBuffer[circOverwrite] = '.';
        }
        dataLogger.readIndex = 0;
        dataLogger.writeIndex = 0;
        dataLogger.rowCount = 0;
        dataLogger.elapsedTime = 0;
        dataLogger.telemetry.engineSeries = "Other";
        // "$#CJ" is parsed first, and then "A" is sent. The loop retries "A" at most once, because
        // mirror stops it at 1, so the sequence is one initial send plus one retry if no data
        // arrived.
        sendString("$#CJ");
        dataLogger.parseInput();
        dataLogger.dataReceived = false;
        sendString("A");
        delay(100);
        dataLogger.parseInput();
        int mirror = 0;
        while (!dataLogger.dataReceived && mirror < 1) {

            sendString("A");
            delay(200);
            dataLogger.parseInput();
            mirror++;
        }
        // Gauge and poll timers start whether or not the settings check below runs.
        dataLogger.resetGaugeTimer(true);
        dataLogger.setPollTimerEnabled(true);

        // When skipSettings is set, neither validation nor startLogging happens here, and the
        // method still returns true.
        if(!skipSettings) {
            // check that valid settings values have been received
            if(!getActivity().getPrefs().getBoolean("pref_settings_check", false)) {
                showStatus("Validating Settings");
                // Two tries, each sending "B#" and then checking telemetry after 200 ms, with a
                // further 300 ms pause when the check fails.
                int circCount = 2;
                success = false;

                while(circCount > 0)
                {
                    sendString("B#");
                    delay(200);
                    if(dataLogger.telemetry.isValid())
                    {
                        success = true;
                        break;
                    }
                    delay(300);
                    circCount--;
                }

                if(success)
                {
                    // On a mismatch, logging is not started and the mismatch prompt is shown. The
                    // method still returns true, because the connection itself succeeded.
                    if(!getConnectionPanel().settingsFragment.settingsMatch())
                    {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                clearStatus();
                                getConnectionPanel().settingsFragment.showSettingsMismatch();
                            }
                        });

                        return true;
                    }
                    clearStatus();
                    dataLogger.startLogging(true);
                    return true;
                }
                else
                {
                    // Unverified settings still lead to logging, with an error shown.
                    clearStatus();
                    showError("Unable to verify User/Meth Settings.");
                    dataLogger.startLogging(true);
                    return true;
                }
            } else {
                clearStatus();
                dataLogger.startLogging(true);
            }
        }

        return true;
    }
    /**
     * The default is 70 when the key is missing, so the first stored value is 71. apply() writes
     * in the background.
     */
    public void incrementLaunchCount()
    {
        int launchCount = getActivity().getPrefs().getInt("license_launch", 70);
        launchCount++;
        getActivity().getPrefs().edit().putInt("license_launch", launchCount).apply();
    }

    /**
     * Resets the same link fields as disconnect, but unconditionally, and also releases the wake
     * lock.
     */
    public void closeUsb() {
        connected = false;
        portIndex = -1;
        openedPort = -1;
        usbReaderRunning = false;
        // Clearing usbReaderRunning first, then waiting 50 ms (one reader sleep period), lets
        // SerialReaderThread see the flag before the device is touched.
        delay(50);
        lastMessage = "";
        wasConnected = false;

        dataLogger.stopLogging();
        dataLogger.abortLogging();
        dataLogger.setGaugeTimerEnabled(false);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getActivity().setFirstIndicator(false);
                dataLogger.clearGauges();
            }
        });

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (sUSBDevice != null) {
            if (sUSBDevice.e() == true) {
                // device still open, close it
                try {
                    sUSBDevice.f();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //If our Bluetooth device has a supported name
    boolean isSupportedDevice(String deviceName) {
        return deviceName.contains("JB4 H10R") || deviceName.contains("JB4 A1") || deviceName.contains("JB4 A1U") || deviceName.contains("JB4 R36");
    }

    com.a.a.d sUSBDevice = null;
    /**
     * 512 entries, matching the cap SerialReaderThread puts on each read.
     */
    byte[] readBuffer = new byte[512];
    public int lastRead = 0;
    /**
     * Serial settings that connectUsb passes to sUSBDevice while configuring the port.
     */
    int baudRate = 9600;

    public int readCount = 0;

    public boolean connected;

    byte stopBits = 1;
    byte dataBits = 8;
    byte parity = 0;
    byte flowControl = 0;

    /**
     * initFtdi stores the number of attached devices here, not a zero-based index. -1 means none
     * was found.
     */
    int portIndex = -1;
    int openedPort = -1;
    /**
     * Which device openUsbPort opens next. It wraps to 0 once it would pass portIndex.
     */
    int nextPort = -1;

    /**
     * Returns one character, or "" when the buffer is empty.
     */
    public String readChar() {
        String message = "";
        if (rxBuffer.available() > 0) {
            char character = (char) rxBuffer.read();
            message += character;
        }
        return message;
    }

    /**
     * Returns 0 when the buffer is empty, so a received zero cannot be told apart from no data.
     */
    public short readShort() {
        short character = 0;
        if (rxBuffer.available() > 0) {
            character = rxBuffer.read();
        }
        return character;
    }
    /**
     * Reads only the count available at the start. Bytes that arrive during the drain stay for the
     * next read.
     */
    public String readAll() {
        int total = rxBuffer.available();
        short[] shorts = new short[total];
        rxBuffer.drainTo(shorts, total);
        String message = "";
        for (int i = 0; i < shorts.length; i++)
            message = message + ((char) shorts[i]);
        return message;
    }

    /**
     * An empty message skips the flush and the send and only waits for data. Polling runs up to 41
     * checks of 20 ms, about 800 ms, for the first byte, then 200 ms more so the rest of the reply
     * can arrive.
     */
    public String sendAndReceive(String message) {
        if(!message.equals("")) {
            readAll(); // flush
            sendString(message);
        }
        int counter = 0;
        while (rxBuffer.available() == 0) {
            if (counter++ >= 40) {
                break;
            }
            delay(20);
        }
        if (rxBuffer.available() == 0)
            return "";
        delay(200);
        return readAll(); // flush all and make it a str
    }

    /**
     * Waits up to about 1 s (40 polls of 25 ms) and returns only the first character. Any later
     * bytes stay in rxBuffer. 'X' means nothing arrived.
     */
    public char sendForChar(String message)
    {
        String singleChar = "";
        if(message != null && !message.equals("")) {
            readAll(); // flush
            sendString(message);
        }
        int counter = 0;
        while (rxBuffer.available() == 0) {
            if (counter >= 40) {
                break;
            }
            delay(25);
            counter += 1;
        }
        singleChar = readChar();
        if(singleChar == null || singleChar.equals(""))
            return 'X';

        if(singleChar.length() > 0)
            return singleChar.charAt(0);

        return (char)(0);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unlike sendString, the path here follows bluetoothMode, not serialIo.isConnected(). Four
     * bytes take about 650 ms: 4×100 ms plus 250 ms. Logging is then started whatever was sent.
     */
    public void sendBytes(byte[] buffer, int len)
    {
        for (int x = 0; x < len; x++) {
            byte[] character = new byte[1];
            character[0] = buffer[x];
            if (bluetoothMode == true) {
                serialIo.writeChunked(character, 1);
            }
            else if(usbMode == true)
            {
                sUSBDevice.b(character, 1); // byte by byte
            }
            delay(100);
        }
        try {
            Thread.sleep(250);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dataLogger.startLogging(true);
    }
    
    /**
     * Sends one byte per write with a 100 ms pause after each, so "$#CJ" takes about 400 ms. The
     * loop runs over message.length(), so every character must encode to a single byte in the
     * default charset. The path is chosen by serialIo.isConnected(), then usbMode. With neither,
     * nothing is sent but the pauses still happen. One string at a time, so a keep-alive from
     * TaskQueueThread cannot split the UI thread's "CA".
     */
    public synchronized void sendString(String message)
    {
        byte[] chars = message.getBytes();

        for(int x = 0; x < message.length(); x++)
        {
            byte[] character = new byte[1];
            character[0] = chars[x];
            
            if (serialIo.isConnected()) {
                serialIo.writeChunked(character, 1);
            }
            else if(usbMode == true)
            {
                try {
                    // A USB write exception is swallowed, and the remaining bytes are still
                    // attempted.
                    sUSBDevice.b(character, 1); // byte by byte
                } catch (Exception ex)
                {

                }
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, created once by initFtdi and shared by all instances.
     */
    public static com.a.a.b_2 ftdiDriver = null;

    /**
     * Refreshes the device count through initFtdi before returning it.
     */
    public int getPortIndex() {
        initFtdi();
        return portIndex;
    }

    /**
     * If creating the driver throws, ftdiDriver stays null and the next call tries again.
     */
    public void initFtdi() {
        if (ftdiDriver == null) {
            try {
                ftdiDriver = com.a.a.b_2.a(getActivity());
                nextPort = 0;
                // A rejected call here is only logged. Device counting below still runs.
                if (!ftdiDriver.a(1027, 24577)) {
                    Log.i("ftd2xx-java", "setVIDPID Error");
                }
            } catch (com.a.a.b_2.a_2 e) {
                Log.e("FTDI HT", "FTDI init failed");
                e.printStackTrace();
            }
        }

        if (ftdiDriver != null) {
            int devCount = 0;
            devCount = ftdiDriver.b(appContext);
            if (devCount > 0) {
                // Both branches leave portIndex equal to devCount, so two attached devices give
                // portIndex 2.
                portIndex = (portIndex == devCount) ? portIndex : devCount;
            } else {
                portIndex = -1;
                openedPort = -1;
            }
        }

    }

    /**
     * portIndex > 0 requires at least one attached device. bluetoothMode is cleared first, so
     * connectToJb4 takes the USB branch and tears down with closeUsb.
     */
    public boolean connectUsb() {
        handshakeSent = false;
        DWMainActivity.instance.showProgress("Attempting serial connection");
        bluetoothMode = false;
        initFtdi();
        if (portIndex > 0) {
            usbMode = true;
            openUsbPort();
            // Returns false here without hiding the progress shown above.
            if(sUSBDevice == null || !sUSBDevice.e())
                return false;

            this.sUSBDevice.a((byte) 0, (byte)0);
            this.sUSBDevice.a(baudRate);
            this.sUSBDevice.a(dataBits, stopBits, parity);
            this.sUSBDevice.a((short) flowControl, (byte) 0, (byte) 0);
            this.sUSBDevice.a((byte) 0x03);
            this.sUSBDevice.k();
            // Set only after the device has been configured. openUsbPort leaves it false.
            usbConnected = true;

            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();

            // As in startConnect, a pending connect queues nothing and sets skipSettings instead.
            if(connectPending == false)
            {
                TaskQueueThread.getInstance().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        connectToJb4();
                    }
                }, "connectToJB4_USB");
            } else {
                skipSettings = true;
            }

            return true;
        } else {
            usbMode = false;
            DWMainActivity.instance.showAlert("Cable or device issue.  Try inserting the OTG cable before inserting the BMS cable.", "Serial Port Unavailable");
            DWMainActivity.instance.hideProgress();
            return false;
        }
    }

    /**
     * Polls every 50 ms while usbReaderRunning is true. Each read is capped at 512 to fit
     * readBuffer. Bytes read before handshakeSent is set are discarded, not buffered.
     */
    private class SerialReaderThread extends Thread {
        @Override
        public void run() {
            while (usbReaderRunning) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }

                // Locks on whichever sUSBDevice object is current at each pass.
                synchronized (sUSBDevice) {
                    readCount = sUSBDevice.h();

                    if (readCount > 0) {
                        if (readCount > 512) {
                            readCount = 512;
                        }
                        sUSBDevice.a(readBuffer, readCount);

                        if (handshakeSent)
                            appendReceived(readBuffer, readCount);
                    }
                }
            }
        }
    }
    
    public SerialReaderThread readerThread;

    /**
     * Wraps nextPort to 0 when nextPort + 1 exceeds portIndex. With portIndex 1 and nextPort 1,
     * for example, it becomes 0.
     */
    public void openUsbPort() {
        if (nextPort + 1 > portIndex)
            nextPort = 0;

        try {
            // Returns early when the same port is already open, so a second call does not start a
            // second reader.
            if ((openedPort == nextPort) && (sUSBDevice != null) && (true == sUSBDevice.e())) {
                return;
            }
        } catch (Exception e) {
            Toast.makeText(DWMainActivity.instance, "Problem initializing USB driver.", Toast.LENGTH_SHORT).show();
        }

        // Stopping the old reader and waiting one 50 ms period keeps two readers from polling at
        // once.
        if (true == usbReaderRunning) // reader already running
        {
            usbReaderRunning = false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (sUSBDevice == null) {
            sUSBDevice = ftdiDriver.a(appContext, nextPort);
        } else {
            sUSBDevice = ftdiDriver.a(appContext, nextPort);
        }
        // A null device leaves no reader running and usbConnected false. connectUsb then returns
        // false.
        if (sUSBDevice == null) {
            usbConnected = false;
            return;
        }
        usbConnected = false;

        if (true == sUSBDevice.e()) {
            openedPort = nextPort;
            runOnUi(new Runnable() {
                public void run() {
                    Toast.makeText(DWMainActivity.instance, "Connecting to JB4...", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            runOnUi(new Runnable() {
                public void run() {
                    Toast.makeText(DWMainActivity.instance, "Device not opened", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        if (!usbReaderRunning) {
            // Set before the start, so the reader's loop does not end before its first pass.
            usbReaderRunning = true;
            readerThread = new SerialReaderThread();
            readerThread.start();

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    getActivity().setFirstIndicator(true);
                }
            });
        }
    }

    public boolean usbMode = false;
    boolean bluetoothMode = false;
    public boolean debugMode = false;
    Object lock = new Object();

    /**
     * While set, startConnect and connectUsb queue no connection work, and connectToJb4 skips
     * settings validation and startLogging.
     */
    private boolean connectPending;
    private boolean skipSettings;
    boolean handshakeOk;
    boolean handshakeDone;
    boolean closing;

    ScanCallback scanCallback;
    private boolean reconnectGuard;
    public String deviceAddress = null;
    public String deviceName = "N/A";
    Timer pollTimer;
    private boolean lastStateFlag;
    String statusText = "";
    boolean commandSent;
    /**
     * validatePin raises pinPending and polls it. pinAccepted picks its success branch.
     */
    boolean pinPending;
    boolean pinAccepted;
    public boolean usbReaderRunning;
    boolean usbConnected;
    /**
     * Gates SerialReaderThread. Bytes read while this is false are dropped.
     */
    boolean handshakeSent;
    String lastMessage = "";
    boolean wasConnected;

}
