/*
 * Holds one snapshot of JB4 values together with the settings that came with it. Each settings
 * field has a Changed flag: hasSettingsA tests the thirteen user adjustment flags, hasSettingsB
 * tests the twelve methanol ones, and isValid needs both. clearValues, clearSettings and
 * clearChangedFlags each reset a separate group, so clearing one group leaves the others as they
 * were.
 */
package com.garvilia.jb4_mobile;

/**
 * One set of JB4 values: DataLogger's live telemetry, a recorded log row and a row of a loaded
 * CSV. The settings fields arrive after "B#" and "$"; each sets its Changed flag when it does.
 */
public class LogSample {

    // Live values, one per CSV column after timestamp.
    public double timestamp;
    /**
     * clearValues leaves timestamp, map, prevMap and ignCombined as they are.
     */
    public int rpm, pedal, iat, fuelEn, wgdc, throttle, meth, fpLow, gear, ff, clock, map, prevMap;
    public int oilTemp, waterTemp, transTemp, e85, mph;
    public double ecuPsi, target, boost, boost2, trims, trims2, dmeBt, avgIgn, calcTorque;
    public double afr, afr2, load, fpHigh, ign1, ign2, ign3, ign4, ign5, ign6, ignCombined;

    // Settings.
    public Integer engineType = 0;
    /**
     * clearSettings and clearValues leave the number settings as they are, so these keep the last
     * values received.
     */
    public int cylMode, pidGain, shiftRedux, fuelOpenloop, userFutureUseA, futureUseD;
    public int boostAdditive, flowScaling;
    public int fuel30, fuel35, fuel40, fuel45, fuel50, fuel55, fuel60, fuel65, fuel70;
    public int duty15, duty20, duty25, duty30, duty35, duty40, duty45, duty50, duty55, duty60,
            duty65, duty70;
    public double failsafePsi, maxboostFirst, maxboostSecond, maxboostThird;
    public double boost1500, boost2000, boost2500, boost3000, boost3500, boost4000, boost4500,
            boost5000, boost5500, boost6000, boost6500, boost7000;
    /**
     * clearSettings resets only pressure, avgIgnText, the two wastegate texts, futureUseB, E and
     * F, and vin; appVersion, firmwareVersion, engineSeries and the meth texts keep their values.
     */
    public String appVersion, firmwareVersion, engineSeries, pressure, avgIgnText, wastegate,
            wastegateAdaption, futureUseB, futureUseE, futureUseF, vin;
    public String methMinPsi, methEnabled, methSelect, methMinRpm, methMaxRpm, methMinTps,
            methShiftReduction, methMinGear, methMinAfr, methMinAdvance;

    // User adjustment settings received.
    public boolean boostTableChanged, futureUseAChanged, pidGainChanged, shiftReduxChanged,
            wastegateChanged, failsafePsiChanged, wastegateAdaptionChanged, maxboostFirstChanged,
            maxboostSecondChanged, futureUseEChanged, futureUseDChanged, fuelOpenloopChanged,
            futureUseBChanged;
    // Methanol settings received.
    public boolean methMinPsiChanged, methEnabledChanged, methSelectChanged, methMinRpmChanged,
            methMaxRpmChanged, methMinTpsChanged, methShiftReductionChanged, boostAdditiveChanged,
            flowScalingChanged, methMinGearChanged, methMinAfrChanged, methMinAdvanceChanged;

    /** True once every user adjustment setting has arrived. */
    public boolean hasSettingsA() {
        // One flag not yet set keeps this false, however many others have arrived.
        return boostTableChanged && futureUseAChanged && pidGainChanged && shiftReduxChanged
                && wastegateChanged && failsafePsiChanged && wastegateAdaptionChanged
                && maxboostFirstChanged && maxboostSecondChanged && futureUseEChanged
                && futureUseDChanged && fuelOpenloopChanged && futureUseBChanged;
    }

    /** True once every methanol setting has arrived. */
    public boolean hasSettingsB() {
        return methMinPsiChanged && methEnabledChanged && methSelectChanged && methMinRpmChanged
                && methMaxRpmChanged && methMinTpsChanged && methShiftReductionChanged
                && boostAdditiveChanged && flowScalingChanged && methMinGearChanged
                && methMinAfrChanged && methMinAdvanceChanged;
    }

    /** True once the settings reply to "B#" has been parsed. */
    public boolean isValid() {
        return hasSettingsA() && hasSettingsB();
    }

    /** Forgets the settings text of an earlier reply, so a failed request shows as Unknown. */
    public void clearSettings() {
        // Only the arrival flags decide isValid, so this text reset does not change it.
        pressure = avgIgnText = wastegate = wastegateAdaption = null;
        futureUseB = futureUseE = futureUseF = vin = null;
    }

    public void clearChangedFlags() {
        // Must clear every flag that hasSettingsA and hasSettingsB test; one left out would let
        // isValid stay true from an earlier reply.
        boostTableChanged = futureUseAChanged = pidGainChanged = shiftReduxChanged = false;
        wastegateChanged = failsafePsiChanged = wastegateAdaptionChanged = false;
        maxboostFirstChanged = maxboostSecondChanged = futureUseEChanged = false;
        futureUseDChanged = fuelOpenloopChanged = futureUseBChanged = false;
        methMinPsiChanged = methEnabledChanged = methSelectChanged = methMinRpmChanged = false;
        methMaxRpmChanged = methMinTpsChanged = methShiftReductionChanged = false;
        boostAdditiveChanged = flowScalingChanged = methMinGearChanged = false;
        methMinAfrChanged = methMinAdvanceChanged = false;
    }

    /** Zeroes the live values, as the gauges show them after a disconnect. */
    public void clearValues() {
        rpm = pedal = iat = fuelEn = wgdc = throttle = meth = fpLow = gear = ff = clock = 0;
        oilTemp = waterTemp = transTemp = e85 = mph = 0;
        ecuPsi = target = boost = boost2 = trims = trims2 = dmeBt = avgIgn = calcTorque = 0;
        afr = afr2 = load = fpHigh = ign1 = ign2 = ign3 = ign4 = ign5 = ign6 = 0;
    }

    /** The mean timing of the six cylinders. */
    public double computeIgnCombined() {
        // A plain mean, so one cylinder at 0 pulls it down: 6, 6, 6, 6, 6, 0 gives 5.0. The result
        // is returned, not stored in ignCombined.
        return (ign1 + ign2 + ign3 + ign4 + ign5 + ign6) / 6.0;
    }
}
