/*
 * Labels fault codes with the engine series held here: decode appends it in brackets, and only
 * refresh updates it from the telemetry, using "Other" while none is known.
 */
package com.garvilia.jb4_mobile;

/**
 * Turns a fault code read from the JB4 into the line the Codes page shows. The line names the
 * engine series the code was read from, which refresh takes from the telemetry when it changes.
 */
public class CodeDecoder {

    private String series = "Other";

    public void refresh() {
        String current = DWMainActivity.instance.engine.dataLogger.telemetry.engineSeries;
        series = current != null ? current : "Other";
    }

    public String decode(String code) {
        return code + " (" + series + ")";
    }
}
