/*
 * Appends a timestamped dump of sent (Tx) or received (Rx) bytes to the activity's bufferedLog;
 * any exception, including a missing activity, is caught and only logged.
 */
package com.garvilia.jb4_mobile;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SerialLogger {

    static DWMainActivity mainActivity() { return DWMainActivity.instance; }

    public static void logBytes(byte[] bytes, boolean tx) {
        try {
            String prefix;
            if (tx) {
                prefix = "Tx";
            } else {
                prefix = "Rx";
            }

            String timestamp = String.format("%s %s: ",
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()), prefix);
            String data = timestamp + formatBytes(bytes) + " \r\n\r\n";

            mainActivity().bufferedLog.write(data.getBytes());
        } catch (Exception ex) {
            Log.d("TX", "Error writing tx to log.");
        }
    }

    /**
     * Writes one line per byte inside braces: the hex value, the character or '.', then the signed
     * decimal. Byte 0x41 gives "41", "A" and 65. Byte 0xFF gives "ff", "." and -1, because %x
     * prints a negative byte as unsigned and bytes outside 32-126 get '.'.
     */
    static String formatBytes(byte[] bytes) {
        String str = "{\r\n";
        for (int i = 0; i < bytes.length; i++) {
            // Printable ASCII bytes also show their character
            if ((bytes[i] >= 32) && (bytes[i] <= 126)) {
                str += String.format(Locale.US, "%2x\t\t*** %c\t\t*** %d\r\n", bytes[i], bytes[i],
                        (int)bytes[i]);
            } else {
                str += String.format(Locale.US, "%2x\t\t*** .\t\t*** %d\r\n", bytes[i],
                        (int)bytes[i]);
            }
        }
        str += "}";
        return str;
    }

}
