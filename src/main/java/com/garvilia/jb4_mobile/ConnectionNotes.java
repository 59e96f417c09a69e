/*
 * Holds a fixed user-facing notice explaining that connection and engine type are now chosen
 * automatically.
 */
package com.garvilia.jb4_mobile;

public class ConnectionNotes {
    public static String connectionNotice = "Connection type and engine type selections removed.  This is now handled automatically so just hit the Connect button and go.\n" +
            "\n" +
            "OTG connections are automatically used whenever a BMS Data Cable is detected.  This can be disabled (for those who only use a Connect Kit) in the settings page.";
}
