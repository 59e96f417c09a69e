/*
 * Holds the Bluetooth LE service and characteristic identifiers used to talk to the hardware. The
 * text forms stay private, and each one is parsed once into a public UUID constant when the class
 * is initialized. The identifiers form four groups, main, bond, kit and status, each with one
 * service and its characteristics.
 */
package com.garvilia.jb4_mobile;

import java.util.UUID;

public class BleUuids {

    /**
     * The main group shares its trailing part with the bond and status groups; only the leading
     * block tells them apart.
     */
    private static String mainNotifyText = "73FA0003-75EE-7F52-A281-1793BE7C4B88";
    private static String mainWriteText = "73FA0002-75EE-7F52-A281-1793BE7C4B88";
    private static String mainServiceText = "73FA0000-75EE-7F52-A281-1793BE7C4B88";
    private static String mainStatusText = "73FA0009-75EE-7F52-A281-1793BE7C4B88";

    private static String bondReadText = "DEADFF01-75EE-7F52-A281-1793BE7C4B88";
    private static String bondWriteText = "DEADFF02-75EE-7F52-A281-1793BE7C4B88";
    private static String bondServiceText = "DEADFF00-75EE-7F52-A281-1793BE7C4B88";

    /* Descriptors */
    public static String descriptorText = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The kit group uses a different trailing part from every other group in this class.
     */
    private static String kitNotifyText = "713d0003-503e-4c75-ba94-3148f18d941e";
    private static String kitWriteText = "713d0002-503e-4c75-ba94-3148f18d941e";
    private static String kitServiceText = "713d0000-503e-4c75-ba94-3148f18d941e";

    private static String statusServiceText ="73ED0000-75EE-7F52-A281-1793BE7C4B88";
    private static String statusNotifyText ="73ED0003-75EE-7F52-A281-1793BE7C4B88";
    private static String statusWriteText = "73ED0002-75EE-7F52-A281-1793BE7C4B88";

    /**
     * Read, control and aux characteristics belong to the status group alongside its notify and
     * write pair.
     */
    private static String statusReadText = "73ED0007-75EE-7F52-A281-1793BE7C4B88";
    private static String statusControlText = "73ED0008-75EE-7F52-A281-1793BE7C4B88";
    private static String statusAuxText = "73ED0009-75EE-7F52-A281-1793BE7C4B88";

    /**
     * These are parsed when the class is initialized. A malformed string would make
     * UUID.fromString throw IllegalArgumentException, and the first use of BleUuids would then
     * fail.
     */
    public static final UUID mainNotifyUuid = UUID.fromString(mainNotifyText);
    public static final UUID mainWriteUuid = UUID.fromString(mainWriteText);
    public static final UUID mainServiceUuid = UUID.fromString(mainServiceText);
    public static final UUID mainStatusUuid = UUID.fromString(mainStatusText);

    public static final UUID bondReadUuid = UUID.fromString(bondReadText);
    public static final UUID bondServiceUuid = UUID.fromString(bondServiceText);
    public static final UUID bondWriteUuid = UUID.fromString(bondWriteText);

    public static final UUID kitNotifyUuid = UUID.fromString(kitNotifyText);
    public static final UUID kitWriteUuid = UUID.fromString(kitWriteText);
    public static final UUID kitServiceUuid = UUID.fromString(kitServiceText);

    public static final UUID statusAuxUuid = UUID.fromString(statusAuxText);
    public static final UUID statusControlUuid = UUID.fromString(statusControlText);
    public static final UUID statusReadUuid = UUID.fromString(statusReadText);
    public static final UUID statusNotifyUuid = UUID.fromString(statusNotifyText);
    public static final UUID statusWriteUuid = UUID.fromString(statusWriteText);
    public static final UUID statusServiceUuid = UUID.fromString(statusServiceText);

}
