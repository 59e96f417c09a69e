package jb4;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a JB4 engine module, which cannot be had here. It keeps its own state and answers
 * the serial conversation the app holds with a JB4: the handshake, the telemetry stream, the
 * settings (user adjustment and methanol frames it is sent, and returns), the map select, fault
 * codes and the firmware upload. What it sends goes to its link (USB or BLE, see Jb4Usb and
 * Jb4BleKit).
 */
public class Jb4Device {

    /** Where the device's bytes go. */
    public interface Link {
        void send(byte[] data);
    }

    private Link link;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "jb4-device");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> stream;

    // Telemetry: record identifier to value, sent after "CA" and for "A".
    public final Map<Character, String> live = new LinkedHashMap<>();
    // The user adjustment frame ('R' ... '#') and methanol frame ('T' ... '$') last stored.
    public final byte[] userFrame = new byte[50];
    public final byte[] methFrame = new byte[26];
    public String firmware = "55/0/12";
    public String vin = "WBA00000000000000".substring(0, 12);
    public final List<String> codes = new ArrayList<>();
    public int map = 1;
    public int primeCount = 0;
    public boolean streaming = false;
    // Set once the device is switched off.
    public volatile boolean off = false;
    public boolean answerHandshake = true;
    public boolean answerDreset = true;
    // False: a JB4 that takes the settings frames without keeping them.
    public boolean storeFrames = true;
    public int clockCounter = 0;

    // Firmware memory and upload state.
    public final byte[] memory = new byte[0x8000];
    public boolean uploading = false;
    public int failBlocks = 0;
    public int rebootCount = 0;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private int blockIndex = 16;
    private long lastByteTime = 0;

    private final StringBuilder pending = new StringBuilder();
    private ByteArrayOutputStream frame = null;
    private int frameLength = 0;
    // The last byte was a digit of a map select.
    private boolean mapDigit = false;

    public Jb4Device() {
        live.put('A', "850");
        live.put('B', "0");
        live.put('C', "0");
        live.put('F', "1");
        live.put('G', "70");
        live.put('N', "0");
        live.put(':', "147");
        live.put('!', "0");
        live.put('l', "0");
        userFrame[0] = 'R';
        userFrame[49] = '#';
        methFrame[0] = 'T';
        methFrame[25] = '$';
        java.util.Arrays.fill(memory, (byte) 0xFF);
    }

    public void setLink(Link link) {
        this.link = link;
    }

    void send(String text) {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(byte[] data) {
        if (link != null) link.send(data);
    }

    /** A write from the app; a whole write may be one command ("DRESET777"). */
    public synchronized void receive(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (frame == null && !uploading && text.equals("DRESET777")) {
            if (answerDreset) send("OK");
            return;
        }
        for (byte b : data) receive(b);
    }

    private void receive(byte b) {
        long now = System.currentTimeMillis();
        if (uploading && now - lastByteTime > 2000 && block.size() == 0) uploading = false;
        lastByteTime = now;
        if (uploading) {
            upload(b);
            return;
        }
        if (frame != null) {
            frame.write(b);
            if (frame.size() == frameLength) {
                byte[] f = frame.toByteArray();
                frame = null;
                byte[] target = f.length == 50 ? userFrame : methFrame;
                if (storeFrames && f[f.length - 1] == target[target.length - 1]) System.arraycopy(f, 0, target, 0, f.length);
            }
            return;
        }
        char c = (char) (b & 0xFF);
        char previous = pending.length() > 0 ? pending.charAt(pending.length() - 1) : 0;
        boolean afterMapDigit = mapDigit;
        mapDigit = false;
        pending.setLength(0);
        pending.append(c);
        switch (c) {
            case 'R': frame = new ByteArrayOutputStream(); frame.write(b); frameLength = 50; break;
            case 'T': frame = new ByteArrayOutputStream(); frame.write(b); frameLength = 26; break;
            case 'B': streaming = false; stopStream(); break;
            case '#': if (previous == 'B') sendSettings(); break;
            case '$': sendSettings(); break;
            case 'A': if (previous == 'C') startStream(); else sendLive(); break;
            case 'E': if (answerHandshake) send("H" + (++clockCounter)); break;
            case 'G': sendCodes(); break;
            case 'H': codes.clear(); break;
            case 'P': primeCount++; break;
            case 'Y': if (previous == 'Z') java.util.Arrays.fill(memory, 0x400, memory.length, (byte) 0xFF); break;
            case 'X': if (previous == 'Y') rebootCount++; break;
            case 'U': send("U"); break;
            case 'V': uploading = true; blockIndex = 16; block.reset(); break;
            case 'W': send(checksum() + "W"); break;
            default:
                // A map select: "M" and the map number, a digit at a time (maps 0 to 10).
                if ((previous == 'M' || afterMapDigit) && c >= '0' && c <= '9') {
                    map = previous == 'M' ? c - '0' : map * 10 + c - '0';
                    live.put('F', "" + map);
                    mapDigit = true;
                }
        }
    }

    private void upload(byte b) {
        block.write(b);
        if (block.size() < 64) return;
        byte[] data = block.toByteArray();
        block.reset();
        if (failBlocks > 0) {
            failBlocks--;
            uploading = false;
            send("X");
            return;
        }
        if (blockIndex < 512) System.arraycopy(data, 0, memory, blockIndex * 64, 64);
        blockIndex++;
        // The last block of the memory is answered with 'V': the upload is complete.
        send(blockIndex == 512 ? "V" : "K");
    }

    /** The sum of the program area, 0x400 to 0x7FFF. */
    public int checksum() {
        int sum = 0;
        for (int i = 0x400; i < memory.length; i++) sum += memory[i] & 0xFF;
        return sum;
    }

    private void sendLive() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<Character, String> e : live.entrySet()) s.append(e.getKey()).append(e.getValue());
        send(s.toString());
    }

    private synchronized void startStream() {
        streaming = true;
        stopStream();
        stream = clock.scheduleAtFixedRate(() -> {
            synchronized (Jb4Device.this) {
                if (streaming) sendLive();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void stopStream() {
        if (stream != null) stream.cancel(false);
        stream = null;
    }

    private void sendCodes() {
        StringBuilder s = new StringBuilder();
        for (String code : codes) s.append(code);
        send(s.append(';').toString());
    }

    private static int u8(byte[] f, int i) {
        return f[i] & 0xFF;
    }

    private static int u16(byte[] f, int i) {
        return (u8(f, i) << 8) | u8(f, i + 1);
    }

    /** The settings records, from the frames the device holds. */
    void sendSettings() {
        byte[] u = userFrame;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = new byte[37];
        a[0] = 'a';
        for (int i = 1; i <= 12; i++) a[i] = u[i];
        a[13] = u[25];
        a[14] = u[26];
        for (int i = 15; i <= 24; i++) a[i] = u[i + 12];
        for (int i = 25; i <= 36; i++) a[i] = u[i + 12];
        out.write(a, 0, a.length);
        String records = "t" + u8(u, 13) + "u" + u8(u, 14) + "m" + u8(u, 15) + "v" + u8(u, 16)
                + "n" + u8(u, 17) + "s" + u8(u, 18) + "o" + u8(u, 19) + "p" + u8(u, 20)
                + "+" + u8(u, 21) + "r" + u8(u, 22) + "x" + u8(u, 23) + "`" + u8(u, 24);
        byte[] m = methFrame;
        records += "P" + u16(m, 1) + "Q" + u16(m, 3) + "R" + u8(m, 5) + "S" + u16(m, 7)
                + "T" + u16(m, 9) + "U" + u16(m, 11) + "V" + u16(m, 13) + "w" + u16(m, 15)
                + "@" + u16(m, 17) + "{" + u16(m, 19) + "}" + u16(m, 21) + "|" + u16(m, 23)
                + "q" + firmware;
        byte[] r = records.getBytes(StandardCharsets.ISO_8859_1);
        out.write(r, 0, r.length);
        byte[] z = new byte[13];
        z[0] = 'Z';
        byte[] v = vin.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 12; i++) z[i + 1] = i < v.length ? v[i] : 0;
        out.write(z, 0, z.length);
        // A record ends at the next identifier; this one closes the VIN.
        out.write('F');
        byte[] f = ("" + map).getBytes(StandardCharsets.ISO_8859_1);
        out.write(f, 0, f.length);
        send(out.toByteArray());
    }

    public void shutdown() {
        off = true;
        stopStream();
        clock.shutdownNow();
    }
}
