package com.a.a;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the FTDI D2XX FT_Device, under the short names the app calls. What the app writes
 * goes to the device behind the port (a Peer); what that device sends waits here for the app's
 * reads.
 */
public class d {

    /** The device on the far side of the serial port. */
    public interface Peer {
        void receive(d port, byte[] data);
    }

    private final Peer peer;
    private final LinkedBlockingQueue<Byte> incoming = new LinkedBlockingQueue<>();
    private boolean open = false;
    public int baudRate;

    public d(Peer peer) {
        this.peer = peer;
    }

    void open() {
        open = true;
    }

    /** Called by the device: bytes for the app to read. */
    public void send(byte[] data) {
        for (byte b : data) incoming.add(b);
    }

    /** isOpen */
    public boolean e() {
        return open;
    }

    /** close */
    public void f() {
        open = false;
    }

    /** setBitMode */
    public boolean a(byte mask, byte mode) {
        return open;
    }

    /** setBaudRate */
    public boolean a(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    /** setDataCharacteristics */
    public boolean a(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    /** setFlowControl */
    public boolean a(short flowControl, byte xon, byte xoff) {
        return open;
    }

    /** purge: 1 the receive queue, 2 the send queue. */
    public boolean a(byte flags) {
        if ((flags & 1) != 0) incoming.clear();
        return open;
    }

    /** restartInTask */
    public void k() { }

    /** getQueueStatus: bytes waiting to be read. */
    public int h() {
        return incoming.size();
    }

    /** read */
    public int a(byte[] buffer, int length) {
        // Returns at once with what is queued, maybe nothing; the real FT_Device.read waits up to
        // its read timeout for length bytes.
        int n = 0;
        while (n < length && !incoming.isEmpty()) buffer[n++] = incoming.poll();
        return n;
    }

    /** write */
    public int b(byte[] buffer, int length) {
        if (!open) return -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(buffer, 0, length);
        peer.receive(this, out.toByteArray());
        return length;
    }

    /** write, waiting until it is sent */
    public int write(byte[] buffer, int length, boolean wait) {
        // Ignores wait, unlike the real driver, which then blocks until the bytes are sent.
        return b(buffer, length);
    }
}
