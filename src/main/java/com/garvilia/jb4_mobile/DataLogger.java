/*
 * Turns the byte stream from a connected device into live telemetry, gauge updates, CSV log files
 * and a firmware upload. A gauge timer ticking every 25 ms enqueues a job on TaskQueueThread. That
 * job runs parseInput, which drains the connection into a 512-slot ring buffer and decodes tagged
 * records into the shared telemetry sample and the settings screens. When logging is on, the job
 * then copies telemetry into preallocated rows, while a one-second poll timer sends keep-alives.
 * stopLogging re-requests the settings, pauses the gauge timer and calls writeLogFile.
 * flashFirmware parses a HEX file into a 32 KB image and uploads it block by block.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.garvilia.jb4_mobile.adapter.SectionsPagerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DataLogger {
    /**
     * Set once by the constructor; every command and received byte goes through it, and
     * flashFirmware also reaches its serial and USB writers directly.
     */
    Jb4Connection connection = null;
    /**
     * Next ring slot parseInput fills from the connection; it wraps to 0 at bufferSize. prepare
     * and startLogging reset both indices to 0, which empties the ring without touching its
     * contents.
     */
    int writeIndex = 0;
    /**
     * First unparsed slot. parseInput moves it only past whole records, so a record cut off
     * mid-stream stays in place for the next call; readIndex == writeIndex means nothing is
     * waiting.
     */
    int readIndex = 0;

    /**
     * Read when the initialisers of ringBuffer and spareBuffer run, so assigning it later would
     * not resize those arrays but would change the wrap point and availableBytes.
     */
    int bufferSize = 512;

    /**
     * Filled by the constructor with DWMainActivity.maxSamples reusable LogSample objects;
     * recordSample overwrites their fields in place, so no allocation happens while logging.
     */
    private LogSample[] rows; // This stores our samples from the JB4

    /**
     * startLogging sets it to 0; writeLogFile writes rows 0 to rowCount-1, and rows past it keep
     * values from earlier runs.
     */
    int rowCount;    // This is the count of rows of the above array (so we know when to stop logging)

    /**
     * rpm seen on the previous recording tick; recordSample drops a tick whose rpm matches it
     * unless that rpm is 0.
     */
    int lastRpm = 0;

    /**
     * Seconds value stamped on each row. Every recordSample call adds (5.0*2)/40 = 0.25, including
     * ticks whose row is skipped, so skipped ticks leave gaps in the timestamps.
     */
    double elapsedTime;

    /**
     * Gates recordSample in the gauge job and the auto-log rules in parseInput; writeLogFile
     * refuses to run while it is true.
     */
    public boolean logging;

    /**
     * Receive ring of raw characters, one per short, filled by parseInput and reset to '.' by
     * startLogging.
     */
    short[] ringBuffer = new short[bufferSize];
    int sampleCount = 0;

    /**
     * Null whenever the gauge loop is stopped; a cancelled java.util.Timer cannot take new tasks,
     * so every stop also drops the reference and a later start builds a new Timer.
     */
    Timer gaugeTimer = null;
    /**
     * Same lifecycle as gaugeTimer, for the one-second keep-alive.
     */
    Timer pollTimer = null;

    /**
     * Samples per second. It sets the gauge period, (int)(1000/40) = 25 ms, the 0.25 s timestamp
     * step and the 400-slot pedal history.
     */
    double sampleRate = 40.0;

    /**
     * True while parseInput runs; the gauge job skips its own parse when it is set, so a parse
     * already under way, such as the settings loop in stopLogging, is not entered a second time
     * from that job.
     */
    public boolean parsing;

    /**
     * True only around the writeLogFile call in stopLogging.
     */
    public boolean writing = false;

    /**
     * Ring of recent pedal values used by the auto-log rules; (int)40.0*10 gives 400 slots,
     * matching the cap startLogging puts on triggerWindow so historyIndex stays in range.
     */
    int[] boostHistory = new int[(int)sampleRate*10];
    /**
     * Zero turns the auto-log rules off entirely, since the finally block of parseInput only runs
     * them when this is positive.
     */
    int triggerWindow;  // Number of pedal samples kept in boostHistory.
    /**
     * A pedal exactly equal to it neither starts nor ends a log.
     */
    int triggerThreshold;  // Auto-logging starts when the pedal value rises above this value.
    /**
     * Next boostHistory slot; wraps at triggerWindow, not at the array length.
     */
    int historyIndex = 0;
    /**
     * Set once an auto-log start has been queued so the still-raised pedal does not queue another;
     * stopLogging and abortLogging clear it, and the stop rule only acts while it is set.
     */
    boolean autoLogStarted = false;
    boolean autoLogDisabled = false; // Disables the automatic start of logging.
    /**
     * Set when the auto-log stop job is queued; only stopLogging clears it, so one stop job is
     * queued per auto-logged run.
     */
    boolean autoLogEnding = false;

    /**
     * When true, a pedal over the threshold starts a log only while gear is not 0.
     */
    boolean autoLogGearMode = false;

    /**
     * Read by the timer thread on every tick; volatile makes a change from another thread visible
     * there, so clearing it stops new jobs even before the Timer is cancelled.
     */
    volatile boolean gaugeTimerActive;

    /**
     * Same role as gaugeTimerActive, for the keep-alive timer.
     */
    volatile boolean pollTimerActive;

    /**
     * Must run after DWMainActivity.instance is set: getActivity reads it for the version name,
     * and only NameNotFoundException is caught. The mainHandler initialiser also runs here, and a
     * no-argument Handler binds to the constructing thread's Looper.
     */
    public DataLogger(Jb4Connection pConnection)
    {
        this.connection = pConnection;

        // All rows are allocated up front so recordSample can index rows[rowCount] without null
        // checks.
        rows = new LogSample[DWMainActivity.maxSamples];

        for(int c=0;c<DWMainActivity.maxSamples;c++)
        {
            rows[c]=new LogSample();
        }

        this.telemetry=new LogSample();

        // Get the app version number.
        try {
            // The version text becomes the Interface column of a new log; writeLogFile fills it
            // again if it is still null.
            telemetry.appVersion = "JB4 Android " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Starting at -1 makes the first Map gauge update in updateGauges see a change from any
        // valid map and set the map spinner.
        telemetry.prevMap = -1;

    }

    /**
     * Blocks only the automatic start; a run that auto-logging already started still ends through
     * the pedal rule in parseInput. The Boolean is unboxed, so null would throw.
     */
    public void setAutoLogDisabled(Boolean autoLogDisabled) { this.autoLogDisabled=autoLogDisabled; }

    /**
     * Drops the current Timer and, when turnOn is true, builds a new one, unlike
     * setGaugeTimerEnabled(true), which keeps an existing Timer and its schedule.
     */
    void resetGaugeTimer(boolean turnOn)
    {
        if(gaugeTimer != null) gaugeTimer.cancel();
        gaugeTimer=null;
        setGaugeTimerEnabled(turnOn);
    }

    /**
     * Stores the flag before acting so a running TimerTask sees it at once. True with no Timer
     * schedules a task at delay 0 and period 25 ms; true with a Timer changes nothing else; false
     * cancels and nulls the Timer.
     */
    void setGaugeTimerEnabled(boolean turnOn)
    {
        gaugeTimerActive=turnOn;

        if(gaugeTimerActive)
        {
            if(gaugeTimer == null) {
                gaugeTimer = new Timer();

                // The timer thread only enqueues a job; parsing, recording and UI work run
                // wherever TaskQueueThread executes it.
                gaugeTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        // A tick already running when cancel is called still completes, so this
                        // check keeps it from enqueueing after a stop.
                        if (gaugeTimerActive) {
                            TaskQueueThread.getInstance().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    if (!parsing) {
                                        parseInput();
                                    }
                                    // parseInput comes first so the row recordSample stores holds
                                    // this tick's freshly parsed values.
                                    if (logging) {
                                        recordSample();
                                    }
                                }
                            }, "timer1");
                        }
                    }
                }

                , 0, (int) (1000.0 / sampleRate));
            }

        }else if(!gaugeTimerActive && gaugeTimer != null){
            gaugeTimer.cancel();
            gaugeTimer=null;
        }
    }

    /**
     * The Codes page talks to the JB4 directly: setLogging(true) stops the gauge tick's parsing,
     * prepare empties the parse ring, and afterwards setLogging(false), setPolling(true) and
     * setRunning(true) bring back parsing, keep-alives and the stream.
     */
    public void setLogging(boolean exchange)
    {
        // The logging field itself is untouched; true only cancels the gauge timer and false
        // recreates it at the 25 ms period.
        setGaugeTimerEnabled(!exchange);
    }

    /**
     * Bytes still unparsed are discarded, not cleared.
     */
    public void prepare()
    {
        readIndex = 0;
        writeIndex = 0;
    }

    public void setPolling(boolean on)
    {
        setPollTimerEnabled(on);
    }

    /**
     * False sends nothing; only true sends the command.
     */
    public void setRunning(boolean on)
    {
        if (on) connection.sendString("CA");
    }

    /**
     * Mirrors setGaugeTimerEnabled with a 1000 ms period; each tick enqueues one send of "E".
     */
    void setPollTimerEnabled(boolean turnOn)
    {
        pollTimerActive=turnOn;

        if(pollTimerActive)
        {
            if(pollTimer == null)
            {
                pollTimer = new Timer();
                pollTimer.scheduleAtFixedRate(new TimerTask()
                {
                    public void run()
                    {
                        if(pollTimerActive) {
                            TaskQueueThread.getInstance().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    connection.sendString("E"); // Keep-alive, sent once per second
                                }
                            }, "timer2");
                        }
                    }
                }
                , 0, 1000);
            }

        }else if(!pollTimerActive && pollTimer != null){
            pollTimer.cancel();
            pollTimer=null;
        }
    }

    /**
     * Every UI and preference access in this class goes through this static instance, so it must
     * be set before any of them run.
     */
    private DWMainActivity getActivity()
    {
        return DWMainActivity.instance;
    }

    /**
     * Does its work only when connected and not already logging; otherwise it reports the current
     * logging state. With ignoreReadOnly true it resets the ring, reloads the auto-log settings
     * and starts the keep-alive but leaves logging false, which is how callers restart the stream
     * without recording. Exceptions are swallowed, leaving logging as it was.
     */
    public boolean startLogging(boolean ignoreReadOnly)
    {
        try
        {
            if(connection.isConnected())
            {
                if(logging == false)
                {
                    // Clear the buffer.
                    for(int c=0; c<bufferSize; c++)
                    {
                        // Filling with '.' and zeroing both indices means bytes received before
                        // the command below are never parsed.
                        ringBuffer[c]='.';
                    }

                    readIndex=0;
                    writeIndex=0;

                    connection.sendString("CA");

                    // Auto-logging as the Settings page sets it.
                    triggerWindow = Math.min(400, NumberParser.parseInt(DWMainActivity.getStringPref("pref_autolog_window", "0")));
                    // triggerWindow above is capped at 400, the length of boostHistory; a
                    // preference of "600" gives 400, and the default "0" leaves auto-logging off.
                    // The threshold defaults to 80.
                    triggerThreshold = NumberParser.parseInt(DWMainActivity.getStringPref("pref_autolog_threshold", "80"));
                    autoLogGearMode = DWMainActivity.getBooleanPref("pref_autolog_gear", false);

                    elapsedTime = 0;
                    rowCount = 0;

                    // logging becomes true only for a real start; startLogging(true) returns
                    // false.
                    this.logging = !ignoreReadOnly;

                    setPollTimerEnabled(true);
                }
            }
        }catch(Exception e)
        {
        }

        if(this.logging)
        {
            // The indicator goes through runOnUiThread because this method is also called from
            // queued jobs, such as the auto-log start and the restart in recordSample.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().setSecondIndicator(true);
                }
            });
        }

        return logging;
    }

    /**
     * Returns false at once when the link is down, leaving logging, the timers and auto-log flags
     * unchanged. Otherwise it stops the keep-alive, re-requests the settings for the log header,
     * writes the file if a log was running and clears the logging flags; this path also returns
     * false, which the auto-log stop job takes as the cue to call startLogging(true).
     */
    public boolean stopLogging()
    {
        if (!connection.isLinked()) return false;

        setPollTimerEnabled(false);

        // Clearing first means hasSettingsA and hasSettingsB below can only turn true from records
        // parsed after this request.
        telemetry.clearSettings();
        telemetry.clearChangedFlags();

        connection.sendString("B#");

        try {
            // The 200 ms pause separates the two commands; fetchSettings uses the same order and
            // delay.
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection.sendString("$");

        int settingsTimeout = 0;

        // Polls at most 60 times: settingsTimeout is tested before it increments, so the break
        // comes on the 61st test, after 60 sleeps of 50 ms, about 3 s. A timeout only logs; the
        // file is still written with whatever settings arrived.
        while (!telemetry.hasSettingsA() || !telemetry.hasSettingsB()) {
            if (settingsTimeout++ >= 60) break;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            parseInput();
        }

        if(telemetry.hasSettingsA() && telemetry.hasSettingsB())
        {
            Log.d("JB4 Log", "Settings retrieved.");
        }
        else
        {
            Log.d("JB4 Log", "Settings not retrieved.");
        }

        if(logging)
        {
            // Saved so the gauge timer returns to its earlier state, off or on, after the write.
            boolean threadTimerActive = gaugeTimerActive;

            // Stopping the timer keeps the 25 ms job from calling recordSample or parseInput while
            // the rows are being written.
            setGaugeTimerEnabled(false);

            // Must be cleared before writeLogFile, which returns without writing while logging is
            // true.
            this.logging=false;

            this.writing=true;
            writeLogFile();
            this.writing=false;

            setGaugeTimerEnabled(threadTimerActive);
        }

        // Also reached when no log was running, so a stop without a log still clears the auto-log
        // flags and the indicator.
        this.logging=false;
        autoLogStarted = false;
        autoLogEnding = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setSecondIndicator(false);
            }
        });

        return logging;
    }

    /**
     * Lists the set bit positions from bit 0 up, joined by '_': 0x05 gives "0_2", (byte)0x80 gives
     * "7", and 0 gives "NONE". Sign extension of a negative byte does not matter, because each
     * shift is masked with 0x01 and only bits 0 to 7 are tested.
     */
    public String formatBits(byte b)
    {
        byte c = 0;
        boolean isNone = true;
        String res="";

        for(c=0;c<8;c++)
        {
            if(((b >> c) & 0x01) == 1)
            {
                if(isNone==false) res += "_";

                res +=  String.format(Locale.US, "%d", c);
                isNone=false;
            }
        }

        if(isNone) res = "NONE";

        return res;
    }

    /**
     * Writes rows 0 to rowCount-1 as CSV in DWMainActivity.dataDir. A new file gets three header
     * pairs (device info, settings, column names) before the data; an appended file gets only data
     * rows, offset so their times follow the previous log. Any exception is printed and ends the
     * write; a failure before the stream opens skips logsFragmentDone.
     */
    private void writeLogFile()
    {
        try {
            if (this.logging) return;

            for (int c = 0; c < rowCount; c++) {
                int pedal = rows[c].pedal;
            }

            DateFormat df;
            // Without a Locale argument SimpleDateFormat uses the device default; the time part
            // uses underscores, so the name holds no ':'.
            df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
            Date date = new Date();

            String logName= df.format(date);

            double timeOffset=0;

            boolean append=false;

            // Appending is tried only with the concatenate preference on and a previous log less
            // than 24 hours old.
            if(DWMainActivity.getBooleanPref("pref_log_concat_logs_day",false))
            {
                Date lastLogDate = DWMainActivity.instance.pagerAdapter.logsFragment.getLastLogDate();

                if(lastLogDate != null)
                {
                    // Integer division truncates, so 23 hours 59 minutes counts as 23 and still
                    // qualifies.
                    long hoursBetween=(date.getTime() - lastLogDate.getTime()) / (1000*60*60);

                    if (hoursBetween < 24)
                    {
                        String lastLogName = DWMainActivity.instance.pagerAdapter.logsFragment.getLastLogName();

                        DataLogGraphFragment gfFrag=DWMainActivity.instance.pagerAdapter.dataLogGraphFragment;
                        // The previous log is loaded through the graph fragment only to read its
                        // last timestamp; if it has no samples, sampleCount-1 is -1 and the outer
                        // catch ends the write with no file.
                        gfFrag.loadCsv(DWMainActivity.dataDir + "/" + lastLogName, false);

                        // That timestamp becomes timeOffset: an old last time of 120.0 and a new
                        // row at 0.25 are written as 120.0+0.25+1 = 121.25.
                        timeOffset = gfFrag.samples[gfFrag.sampleCount-1].timestamp;
                        // Appends only if the new rows plus the old log's last timestamp stay
                        // under maxSamples. Otherwise a new file is written.
                        if(rowCount+timeOffset<DWMainActivity.maxSamples)
                        {
                            logName = lastLogName;
                            append = true;
                            DWMainActivity.instance.showProgress("Writing Log (Appending)...");
                        }
                    }
                }
            }

            if(append==false)
            {
                // A non-empty log_suffix preference is added in parentheses, e.g. "track" gives "
                // (track)" before the gear and map parts.
                String append_log_suffix = DWMainActivity.getStringPref("log_suffix", "");
                if(append_log_suffix!=null && append_log_suffix.equals("")==false) logName += " (" + append_log_suffix + ")";

                boolean log_include_gear=DWMainActivity.getBooleanPref("pref_log_suffix_gear",false);

                // Gear and map come from the first row only; with no rows the name is just the
                // date, any suffix and ".csv".
                if(rowCount > 0)
                {
                    if(log_include_gear) logName += "_Gear-" + rows[0].gear;

                    String mapName = "_Map-" + rows[0].map;

                    logName += mapName;
                }

                logName += ".csv";
            }

            File file = new File(DWMainActivity.dataDir + "/" + logName);
            // true opens the previous file for appending, false creates or truncates a new one.
            FileOutputStream fileOut = new FileOutputStream(file,append);

            for (int c = 0; c < rowCount; c++) {
                int pedal = rows[c].pedal;
            }

            try {
                if(append==false)
                {
                    // Each header block is a names line followed by a values line; every line ends
                    // in CRLF, and getBytes uses the platform default charset.
                    fileOut.write(
                            ("Firmware,Interface,Engine,TMAP_V,AvgIgn,DWP,MethTriggerMode,FF,MethSafeMode,MethAdd,MethScale,MethPSI,VIN,E85_Setup,VFF_Offset,,fuel_30,fuel_35,fuel_40,fuel_45,fuel_50,fuel_55,fuel_60,fuel_65,fuel_70"
                                    + "\r\n").getBytes());

                    // Missing strings are replaced with "Unknown" in telemetry itself, so the
                    // placeholders stay until new records overwrite them.
                    if (telemetry.firmwareVersion == null) {
                        telemetry.firmwareVersion = "Unknown";
                    }
                    if (telemetry.appVersion == null) {
                        telemetry.appVersion = "JB4 Android " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    }
                    if (telemetry.pressure == null) {
                        telemetry.pressure = "Unknown";
                    }
                    if (telemetry.avgIgnText == null) {
                        telemetry.avgIgnText = "Unknown";
                    }
                    if (telemetry.futureUseF == null) {
                        telemetry.futureUseF = "Unknown";
                    }
                    if (telemetry.wastegate == null) {
                        telemetry.wastegate = "Unknown";
                    }
                    if (telemetry.futureUseE == null) {
                        telemetry.futureUseE = "Unknown";
                    }
                    if (telemetry.wastegateAdaption == null) {
                        telemetry.wastegateAdaption = "Unknown";
                    }
                    if (telemetry.futureUseB == null) {
                        telemetry.futureUseB = "Unknown";
                    }
                    if (telemetry.vin == null) {
                        telemetry.vin = "Unknown";
                    }


                    // Fifteen values match the fifteen names, then an empty column, then the nine
                    // fuel values. methSelect is parsed as an integer and shown as bit positions
                    // through formatBits, so "5" becomes "0_2".
                    String headerString = telemetry.firmwareVersion + "," + telemetry.appVersion + "," + telemetry.engineSeries + "," + telemetry.pressure + "," + telemetry.avgIgnText + "," + telemetry.wastegate + "," + telemetry.futureUseE + "," + telemetry.wastegateAdaption + "," + telemetry.futureUseB
                            + "," + telemetry.boostAdditive + "," + telemetry.flowScaling + "," + telemetry.methMinPsi + "," + telemetry.vin + "," + formatBits((byte) NumberParser.parseInt(telemetry.methSelect)) + "," + telemetry.methShiftReduction
                            + ",," + telemetry.fuel30 + "," + telemetry.fuel35 + "," + telemetry.fuel40 + "," + telemetry.fuel45
                            + "," + telemetry.fuel50 + "," + telemetry.fuel55 + "," + telemetry.fuel60 + "," + telemetry.fuel65 + "," + telemetry.fuel70;

                    fileOut.write((headerString + "\r\n").getBytes());

                    String headerString2 = "BoostSafety,PID Gain,AutoShiftRed,Fuel_OL,FUA,1st_limiter,2nd_limiter,3rd_limiter,FUD,N20_TMAP,6CylMode,LastSafety,,duty_15,duty_20,duty_25,duty_30,duty_35,duty_40,duty_45,duty_50,duty_55,duty_60,duty_65,duty_70";

                    fileOut.write((headerString2 + "\r\n").getBytes());

                    // Twelve values, an empty column and twelve duties, matching headerString2. %d
                    // needs an integer argument and %.1f a floating one; a mismatch throws
                    // IllegalFormatConversionException inside the inner try, leaving a partial
                    // file.
                    String settingsString2 = String.format(Locale.US,
                            "%.1f,%d,%d,%d,%d,%.1f,%.1f,%.1f,%s,%d,%d,%s," +
                                    ",%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                            (float) telemetry.failsafePsi,
                            telemetry.pidGain,
                            telemetry.shiftRedux,
                            telemetry.fuelOpenloop,
                            telemetry.userFutureUseA,
                            (float) telemetry.maxboostFirst,
                            (float) telemetry.maxboostSecond,
                            (float) telemetry.maxboostThird,
                            formatBits((byte) telemetry.futureUseD),
                            telemetry.engineType,
                            telemetry.cylMode,
                            telemetry.futureUseF,
                            telemetry.duty15,
                            telemetry.duty20,
                            telemetry.duty25,
                            telemetry.duty30,
                            telemetry.duty35,
                            telemetry.duty40,
                            telemetry.duty45,
                            telemetry.duty50,
                            telemetry.duty55,
                            telemetry.duty60,
                            telemetry.duty65,
                            telemetry.duty70
                    );

                    fileOut.write((settingsString2 + "\r\n").getBytes());

                    String headerString3 = "timestamp,rpm,ecu_psi,target,boost,pedal,iat,fuelen,wgdc,throttle,fp_h,ign_1," +
                            "avg_ign,calc_torque,trims,dme_bt,meth,fp_l,afr,gear,ff,load,clock,map,afr2,ign_2,ign_3,ign_4," +
                            "ign_5,ign_6,oilf,waterf,transf,e85,boost2,trims2,mph";

                    fileOut.write((headerString3 + "\r\n").getBytes());
                }

                // One line per stored row with 37 columns in headerString3 order; the (int) casts
                // give %d the integer it requires.
                for (int c = 0; c < rowCount ; c++) {
                    String dataString = String.format(Locale.US,
                            "%.2f,%d,%.1f,%.1f,%.1f,%d,%d,%d,%d,%d,%d,%.1f,%.1f,%d,%.1f,%.1f,%d,%d,%.1f,%d,%d,%.1f,%d,%d,%.1f,%.1f,%.1f,%.1f,"
                            + "%.1f,%.1f,%d,%d,%d,%d,%.1f,%.1f,%d",
                            rows[c].timestamp+timeOffset+1, rows[c].rpm,
                            rows[c].ecuPsi, rows[c].target,
                            rows[c].boost, rows[c].pedal,
                            rows[c].iat, rows[c].fuelEn,
                            rows[c].wgdc, rows[c].throttle,
                            (int) rows[c].fpHigh, rows[c].ign1,
                            rows[c].avgIgn, (int) rows[c].calcTorque,
                            rows[c].trims, rows[c].dmeBt,
                            rows[c].meth, rows[c].fpLow,
                            rows[c].afr, rows[c].gear,
                            rows[c].ff, rows[c].load,
                            rows[c].clock, rows[c].map,
                            rows[c].afr2, rows[c].ign2,
                            rows[c].ign3, rows[c].ign4,
                            rows[c].ign5, rows[c].ign6,
                            rows[c].oilTemp, rows[c].waterTemp,
                            rows[c].transTemp, rows[c].e85,
                            rows[c].boost2, rows[c].trims2,
                            rows[c].mph);

                    fileOut.write((dataString + "\r\n").getBytes());
                }
                // Closing flushes the file; logsFragmentDone runs on both this path and the inner
                // catch.
                fileOut.close();

                getMainScreen().logsFragment.logsFragmentDone();
            } catch (Exception e) {
                fileOut.close();

                getMainScreen().logsFragment.logsFragmentDone();
                e.printStackTrace();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops a run without writing a file: the keep-alive ends, "B" is sent and logging drops,
     * while rows and rowCount keep their contents until the next startLogging. autoLogEnding is
     * left as it is.
     */
    public void abortLogging()
    {
        setPollTimerEnabled(false);
        connection.sendString("B");
        logging=false;
        autoLogStarted = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setSecondIndicator(false);
            }
        });
    }

    /**
     * Runs from the gauge job only while logging, right after parseInput, copying the current
     * telemetry into rows[rowCount].
     */
    private void recordSample()
    {
        try {
            sampleCount = 10;

            // Skip repeated samples unless the rpm is zero.
            if(telemetry.rpm!=lastRpm || telemetry.rpm==0)
            {

                // With lastRpm 3000, a tick at rpm 3000 stores nothing, one at 3010 stores a row,
                // and ticks at rpm 0 are all kept.
                rows[rowCount].timestamp = elapsedTime;
                rows[rowCount].rpm = telemetry.rpm;
                rows[rowCount].ecuPsi = telemetry.ecuPsi;
                rows[rowCount].pedal = telemetry.pedal;
                rows[rowCount].iat = telemetry.iat;
                rows[rowCount].fuelEn = telemetry.fuelEn;
                rows[rowCount].wgdc = telemetry.wgdc;
                rows[rowCount].map = telemetry.map;
                rows[rowCount].throttle = telemetry.throttle;
                rows[rowCount].fpHigh = telemetry.fpHigh;

                rows[rowCount].target = telemetry.target;
                rows[rowCount].trims = telemetry.trims;
                rows[rowCount].dmeBt = telemetry.dmeBt;
                rows[rowCount].boost = telemetry.boost;
                rows[rowCount].avgIgn = telemetry.avgIgn;
                rows[rowCount].calcTorque = telemetry.calcTorque;
                rows[rowCount].meth = telemetry.meth;
                rows[rowCount].fpLow = telemetry.fpLow;
                rows[rowCount].afr = telemetry.afr;
                rows[rowCount].gear = telemetry.gear;
                rows[rowCount].ff = telemetry.ff;
                rows[rowCount].load = telemetry.load;
                rows[rowCount].clock = telemetry.clock;
                rows[rowCount].afr2 = telemetry.afr2;
                rows[rowCount].ign1 = telemetry.ign1;
                rows[rowCount].ign2 = telemetry.ign2;
                rows[rowCount].ign3 = telemetry.ign3;
                rows[rowCount].ign4 = telemetry.ign4;
                rows[rowCount].ign5 = telemetry.ign5;
                rows[rowCount].ign6 = telemetry.ign6;
                rows[rowCount].oilTemp = telemetry.oilTemp;
                rows[rowCount].waterTemp = telemetry.waterTemp;
                rows[rowCount].transTemp = telemetry.transTemp;
                rows[rowCount].e85 = telemetry.e85;
                rows[rowCount].boost2 = telemetry.boost2;
                rows[rowCount].trims2 = telemetry.trims2;
                rows[rowCount].mph = telemetry.mph;


                rowCount++;

                // rowCount must stay below rows.length. At 5000 rows logging stops and the file is
                // written from inside this timer task; the stream then restarts, as after the Log
                // button.
                if(rowCount==5000)
                {
                    stopLogging();
                    // startLogging(true) resets rowCount but leaves logging false, so rows are
                    // recorded again only after a new real start.
                    startLogging(true);
                }

            }


            elapsedTime += (5.0 * 2) / sampleRate;
            // Updated on every tick, so the duplicate test always compares with the tick just
            // before.
            lastRpm = telemetry.rpm;
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Uses the graph fragment as the CSV reader: it loads fileName and returns measureSpan(isAvg)
     * for the loaded samples.
     */
    public double readLogValue(String fileName, boolean isAvg)
    {
        DWMainActivity.instance.pagerAdapter.dataLogGraphFragment.loadCsv(fileName, false);
        return DWMainActivity.instance.pagerAdapter.dataLogGraphFragment.measureSpan(isAvg);
    }

    /**
     * Counts waiting slots. With bufferSize 512, readIndex 500 and writeIndex 10 the data wraps:
     * (512-500)+10 = 22. Equal indices give 0, so a ring holding exactly 512 unread bytes reads as
     * empty.
     */
    private int availableBytes()
    {
        // Return the number of bytes waiting in our ring buffer.
        if(readIndex<=writeIndex)
        {
            return (writeIndex-readIndex);
        }
        else
        {
            return (bufferSize-readIndex)+writeIndex;
        }
    }

    /**
     * The major number comes from the last segment of the version string and the minor from the
     * first; flashFirmware refuses small images when the major is 5.
     */
    public int getFirmwareMajor() {
        return EngineSeries.parseLastSegment(telemetry.firmwareVersion);
    }

    public int getFirmwareMinor() {
        return EngineSeries.parseFirstSegment(telemetry.firmwareVersion);
    }

    /**
     * Run when a 'q' record sets the version. A null or shorter-than-6 version gets engine series
     * "Other" and an error message; otherwise the series is looked up and the USB connector
     * refreshed.
     */
    public void updateFirmwareName() {
        if (telemetry.firmwareVersion == null || telemetry.firmwareVersion.length() < 6) {
            // not enough info
            DWMainActivity.instance.showError("Error getting JB4 firmware version.  Defaulting to \"Other\".");
            telemetry.engineSeries = "Other";
        } else {
            telemetry.engineSeries = EngineSeries.getSeriesName(telemetry.firmwareVersion);

            DWMainActivity.instance.usbConnector.refresh();
        }
    }

    /**
     * True when the version starts with "30"; this picks safe map 1 instead of 4 and retypes the
     * Avg Ign and Duty Cycle gauges.
     */
    public boolean isFirmwareThirty() {
        String fw = telemetry.firmwareVersion;

        if (fw == null || fw.length() < 2) {
            return false;
        } else {
            return (fw.substring(0, 2).equals("30")) ? true : false;
        }
    }

    /**
     * Returns bluetoothMode; parseInput uses true to disconnect outright and false to close USB.
     */
    public boolean isSerialBusy() {
        return connection.bluetoothMode;
    }

    /**
     * Rounds half up at the given scale: multiplyBy is decimalPlaces*10, which is 10 for the value
     * 1 every caller here passes. 12.34 gives 123.4+0.5 = 123.9, truncated to 123, so 12.3; 12.36
     * gives 12.4. For negatives the int cast truncates toward zero, so -1.26 becomes -12.1, then
     * -12, then -1.2.
     */
    private double roundToTenth(double n, int decimalPlaces)
    {
        double multiplyBy=decimalPlaces*10.0;
        return ((double)((int)((n*multiplyBy)+0.5))/multiplyBy);
    }

    /**
     * Single shared sample: parseInput writes it, recordSample copies it, updateGauges and
     * writeLogFile read it, and its Changed flags mark which settings were parsed.
     */
    public LogSample telemetry;

    /**
     * Raw bytes of one 'a' record, tag included at index 0; each is masked to 0..255 when copied.
     */
    short fieldValues[] = new short[37];

    /**
     * Looks views up through the activity, so a view that is not currently in its hierarchy comes
     * back null.
     */
    View findViewById(int id)
    {
        return getActivity().findViewById(id);
    }

    void runOnUiThread(Runnable r)
    {
        getActivity().runOnUiThread(r);
    }

    /**
     * Posted to the UI thread for every 'A' record, even one whose rpm is out of range, so the
     * glow shows the last accepted rpm.
     */
    Runnable rpmUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(getMainScreen().displayFragment != null) getMainScreen().displayFragment.updateRpmGlow(telemetry.rpm);
        }
    };

    /**
     * Interruptions are printed and swallowed, so the caller continues after a shortened sleep.
     */
    private void sleepMillis(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-element holders for the current tag and value character, reused on every pass instead of
     * allocated.
     */
    short[] currentChar = new short[1];

    short[] spareBuffer=new short[bufferSize];

    short[] nextChar=new short[1];

    /**
     * The 12 VIN characters of the latest 'Z' record, with zero bytes replaced by 0x2e.
     */
    short[] nameBuffer = new short[12];

    /**
     * Requests the settings the same way stopLogging does, without touching logging or the timers;
     * it needs both a connection and a sent handshake and waits up to about 3 s for both settings
     * groups.
     */
    public void fetchSettings()
    {
        if(!connection.isConnected()) return;
        if(!connection.handshakeSent) return;

        telemetry.clearSettings();
        telemetry.clearChangedFlags();

        connection.sendString("B#");

        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection.sendString("$");

        int settingsTimeout = 0;

        while (!telemetry.hasSettingsA() || !telemetry.hasSettingsB()) {
            if (settingsTimeout++ >= 60) break;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            parseInput();
        }

        if (telemetry.hasSettingsA() && telemetry.hasSettingsB()) {
            Log.d("JB4 Log", "Settings retrieved.");
        } else {
            Log.d("JB4 Log", "Settings not retrieved.");
        }
    }

    boolean dataReceived = false;  // Set once any data has been parsed.

    /**
     * Limits the no-firmware dialog of a 'Y' record to one showing per DataLogger.
     */
    public boolean firmwareWarningShown = false;

    public int getEngineType() {
        return telemetry.engineType;
    }

    /**
     * Each call first copies every available byte into the ring, then decodes records from
     * readIndex. A record is a tag character and a value: 'a' is the tag plus 36 raw bytes, 'Z'
     * the tag plus 12 VIN bytes, and any other tag takes the run of characters 0x2e to 0x39 ('.',
     * '/' and digits) after it. An incomplete record returns at once, leaving readIndex on its tag
     * for the next call; every return still passes through the finally block.
     */
    public void parseInput() {
        if(isDebugEnabled())  Log.d("parseD","Begin");

        this.parsing = true;

        // Divisor that converts raw pressure values: engineType 1 uses 7.045, 2 uses 5.909,
        // anything else 10. It reflects the settings known at the start of the call and is
        // recomputed when an 'a' record updates engineType.
        double pressureRatio = 10;

        if (telemetry.engineType == 1)
        {
            pressureRatio = 7.045;
        }
        else if(telemetry.engineType == 2)
        {
            pressureRatio = 5.909;
        }

        // Set by any consumed record, even one whose value is rejected, so updateGauges runs after
        // the loop.
        boolean screenUpdate = false;  // Flag to trigger gauge update.

        try {
            // Read all available characters into our receive ring buffer.
            while (connection.rxBuffer.available() > 0) {
                ringBuffer[writeIndex] = connection.readShort();
                writeIndex++;
                if (writeIndex == bufferSize) writeIndex = 0;
            }

            int len = availableBytes();

            while (readIndex != writeIndex) {
                int iterator = readIndex;

                currentChar[0] = ringBuffer[iterator];

                String firstChar = "" + (char) currentChar[0];

                String valueString ="";

                int nextIndex = iterator + 1;

                len--;

                if (nextIndex >= bufferSize) nextIndex = 0;

                // The value loop below is skipped for 'a' and 'Z', so valueString stays empty for
                // them.
                if (firstChar.equals("a")) {
                    // Wait until the whole settings record, the 'a' and its 36 bytes, has arrived.
                    if (availableBytes() < 37) return;

                    // Copies from the tag itself, so fieldValues[0] is 'a' and fieldValues[1] to
                    // [36] are the payload; iterator ends one past the record.
                    for (int index = 0; index < 37; index++) {
                        int cur = ringBuffer[iterator] & 0xFF;
                        fieldValues[index] = (short) cur;
                        iterator++;
                        if (iterator >= bufferSize) iterator = 0;
                    }
                } else if (firstChar.equals("Z")) {
                    // Wait until the whole VIN, the 'Z' and its 12 bytes, has arrived.
                    if (availableBytes() < 13) return;

                    // The VIN is the 12 bytes that follow.
                    iterator = nextIndex;

                    for (int index = 0; index < 12; index++) {
                        nameBuffer[index] = (ringBuffer[iterator]);
                        // A zero byte becomes 0x2e, so the VIN string holds no NUL characters.
                        if (nameBuffer[index] == 0) nameBuffer[index] = 0x2e;
                        iterator++;
                        if (iterator >= bufferSize) iterator = 0;
                    }
                } else {
                    boolean valueComplete = false;

                    // The terminator is not consumed: readIndex stops on it, so it becomes the
                    // next record's tag. In "A3000B150C7" the value "3000" ends at 'B', "150" ends
                    // at 'C', and "7" waits for the next tag to arrive.
                    iterator = nextIndex;

                    while (iterator != writeIndex) {

                        if (ringBuffer[iterator] < 0x2e || ringBuffer[iterator] > 0x39) {
                            valueComplete = true;
                            break;
                        }

                        nextChar[0] = ringBuffer[iterator];

                        valueString = valueString + (char) nextChar[0];

                        iterator++;
                        len--;
                        if (iterator == bufferSize) iterator = 0;
                    }

                    // The value runs up to the end of the received data; wait for the rest.
                    if (!valueComplete) return;
                }

                // Committing readIndex here, before the value is parsed, means a value that throws
                // below is dropped rather than retried.
                readIndex = iterator;

                dataReceived = true; // Global flag to see if we've ever received data during the run.
                screenUpdate = true;

                // Reads as null || (empty && not Z && not a). A tag with no value, such as a stray
                // byte directly before the next tag, is consumed and ignored.
                if (valueString == null || valueString.equals("") && !("Z".equals(firstChar)) && !("a".equals(firstChar)))
                    continue;

                // parse it

                if (firstChar.equals("A")) {
                    if (isDebugEnabled()) Log.d("parseD", "RPM");
                    // Out-of-range values go to reportBadValue, whose body is empty, so the
                    // previous rpm stays.
                    double temp = NumberParser.parseInt(valueString);
                    if (temp >= 0 && temp <= 8500) {
                        telemetry.rpm = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                    runOnUiThread(rpmUpdater);
                } else if (firstChar.equals("B")) {
                    float temp;
                    // Float.parseFloat throws on text like "1.2.3"; the catch below then ends this
                    // call and the remaining records wait for the next one. Raw 150 with ratio 10
                    // gives 15.0; with 7.045 it gives 21.3.
                    temp = Float.parseFloat(valueString);
                    double boost = roundToTenth(temp / pressureRatio, 1);
                    if (boost >= 0.00 && boost <= 50.00) {
                        telemetry.boost = boost;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("j")) {
                    float temp;
                    temp = Float.parseFloat(valueString);
                    double boost = roundToTenth(temp / pressureRatio, 1);
                    if (boost >= 0.00 && boost <= 50.00) {
                        telemetry.boost2 = boost;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("C")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0 && temp <= 200) {
                        telemetry.pedal = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("F")) {
                    // -1 means keep the current map, so the old value is saved first.
                    int mapTemp = telemetry.map;  // keep old map value
                    telemetry.map = NumberParser.parseInt(valueString);
                    if (telemetry.map == -1) {
                        telemetry.map = mapTemp;  // if -1, keep old map value
                    }

                    // set safe map
                    int safeMap = 4;
                    if (isFirmwareThirty()) {
                        safeMap = 1;
                    }

                    // The banner appears only when the map has changed to the safe map and that
                    // map differs from the activity's mode.
                    if (telemetry.map != mapTemp && telemetry.map != DWMainActivity.instance.mode && telemetry.map == safeMap) {
                        MessageBanner.getInstance().showMessage("JB4 switched to safety map");
                        MessageBanner.getInstance().showBanner(false);
                    }

                    // Valid maps are 0 to 10, plus 20. For repeated invalid reports: with retries
                    // at 0 the error shows and a reset to 0 is scheduled in 10 s, and each report
                    // with retries at 3 or below increments it and sends mode command 1; the fifth
                    // consecutive report, with retries at 4, drops the connection instead. A valid
                    // map resets the count to 0.
                    if ((telemetry.map > 10 || telemetry.map < 0) && telemetry.map != 20) {
                        if (this.mapRetries == 0) {
                            // don't broadcast too many errors
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DWMainActivity.instance.showError("Tried to use an invalid map.  Please check your map selection.");

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapRetries = 0;
                                        }
                                    }, 10000);
                                }
                            });
                        }
                        // Past three retries the connection is dropped only while isConnected is
                        // true.
                        if (this.mapRetries > 3 && connection.isConnected()) {
                            // The map could not be reset, drop the connection.
                            if (isSerialBusy()) {
                                // forcibly disconnect
                                connection.disconnect();
                            } else {
                                // close USB and deselect the display button
                                connection.closeUsb();
                                getMainScreen().displayFragment.connectButton.setSelected(false);
                            }

                            // stop data sending
                            setGaugeTimerEnabled(false);
                            setPollTimerEnabled(false);

                            DWMainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DWMainActivity.instance.showError("Unable to switch to usable map.  Please reconnect and try again or switch maps with the steering wheel controls.");
                                }
                            });
                            // This return still runs the finally block, so the auto-log rules and
                            // the gauge update happen once more.
                            return;
                        }
                        mapRetries++;
                        DWMainActivity.instance.sendModeCommand((byte) 1);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageBanner.getInstance().showMessage("Reset map selection");
                                MessageBanner.getInstance().showBanner(false);
                            }
                        });
                    } else {
                        mapRetries = 0;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Map 20 is accepted but never selected in the spinner.
                                if (telemetry.map != 20 && getMainScreen().mapSpinnerFragment != null && getMainScreen().mapSpinnerFragment.spinner != null) {
                                    getMainScreen().mapSpinnerFragment.spinner.setSelection(telemetry.map, false);
                                }
                            }
                        });
                    }
                } else if (firstChar.equals("G")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0 && temp <= 400) {
                        telemetry.iat = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("H")) {

                    // A lastDistance of 0, or a value lower than it, only sets the baseline and
                    // leaves clock unchanged; otherwise clock is the rise, capped at 500. 1000
                    // then 1320 gives 320; 1000 then 2000 gives 500.
                    if (lastDistance == 0 || NumberParser.parseInt(valueString) < lastDistance) {
                        lastDistance = NumberParser.parseInt(valueString);
                    } else {

                        double temp = NumberParser.parseInt(valueString) - lastDistance;

                        if (temp > 500) temp = 500;
                        telemetry.clock = (int) temp;
                        lastDistance = NumberParser.parseInt(valueString);
                    }
                } else if (firstChar.equals("D")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Scales before the range check and truncates: raw 255 gives 99.99..., stored
                    // as 99; raw 128 gives 50.19..., stored as 50.
                    temp = temp * 0.3921568;
                    if (temp >= 0 && temp <= 200) {
                        telemetry.wgdc = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }

                } else if (firstChar.equals("E")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0 && temp <= 140) {
                        telemetry.fuelEn = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("&")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp, 1);

                    if (temp >= 0.0 && temp <= 80.0) {
                        telemetry.trims = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("k")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp, 1);
                    if (temp >= 0 && temp <= 80) {
                        telemetry.trims2 = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("!")) {
                    double temp = NumberParser.parseInt(valueString) / 1;
                    if (temp >= 0 && temp <= 10) {
                        telemetry.gear = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("l")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Raw 161 gives 100.0; raw 100 gives 62.1..., stored as 62.
                    temp = temp / 1.61;
                    if (temp >= 0 && temp <= 500) {
                        telemetry.mph = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("^")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0.0 && temp <= 10000.0) {
                        telemetry.calcTorque = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("%")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0 && temp <= 200) {
                        telemetry.meth = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("$")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0.0 && temp <= 400.0) {
                        telemetry.fpLow = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("-")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Raw 255 gives 100; raw 128 gives 50.19..., stored as 50.
                    temp = temp / 2.55;
                    if (temp >= 0 && temp <= 200) {
                        telemetry.ff = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals(":")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Raw 147 becomes 14.7; raw values above 1000 fall outside the 0 to 100 check
                    // and are not stored.
                    temp = roundToTenth(temp / 10, 1);
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.afr = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("Y")) {
                    // A 'Y' record stops the keep-alive and ends logging without writing a file or
                    // clearing the auto-log flags.
                    setPollTimerEnabled(false);
                    this.logging = false;
                    if (!firmwareWarningShown) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                                        .setTitle("*** ERROR ***")
                                        .setMessage("JB4 is currently without firmware. Starting the motor will result in a long crank, multiple check engine lights, and will not operate properly. You must upload firmware before attempting to operate the vehicle.")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });

                        firmwareWarningShown = true;
                    }
                } else if (firstChar.equals("L")) {
                    double pressureDouble = NumberParser.parseDouble(valueString);
                    // Values under 10 are kept as sent; larger ones are scaled by 5/1023 and shown
                    // with one decimal, so 512 gives "2.5".
                    if (pressureDouble < 10) {
                        telemetry.pressure = valueString;
                    } else {
                        pressureDouble = (pressureDouble / 1023.0) * 5.0;
                        telemetry.pressure = String.format(Locale.US, "%.1f", (pressureDouble));
                    }
                    setEditText(R.id.readonly_pressure, telemetry.pressure);
                } else if (firstChar.equals("M")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp / 10, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.ecuPsi = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals(")")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Raw values above 500 store a fixed 50.0; others are divided by 10, so 255
                    // gives 25.5.
                    if (temp > 500) {
                        telemetry.ign1 = 50.0;
                    } else {
                        temp = roundToTenth(temp / 10.0, 1);
                        if (temp >= 0.0 && temp <= 80.0) {
                            telemetry.ign1 = temp;
                        } else {
                            reportBadValue(firstChar, valueString);
                        }
                    }
                } else if (firstChar.equals("(")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Same rule as ')', applied to avgIgn.
                    if (temp > 500) {
                        telemetry.avgIgn = 50.0;
                    } else {
                        temp = roundToTenth(temp / 10.0, 1);
                        if (temp >= 0.0 && temp <= 80.0) {
                            telemetry.avgIgn = temp;
                        } else {
                            reportBadValue(firstChar, valueString);
                        }
                    }
                } else if (firstChar.equals("z")) {
                    // 'z' sets both the read-only text and avgIgn, with the same over-500 rule but
                    // no range check.
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp > 500) {
                        telemetry.avgIgnText = "50.0";
                    } else {
                        temp = roundToTenth(temp / 10, 1);
                        telemetry.avgIgnText = String.format(Locale.US, "%.1f", temp);
                        telemetry.avgIgn = NumberParser.parseDouble(telemetry.avgIgnText);
                    }
                    setEditText(R.id.readonly_avgign, telemetry.avgIgnText);
                } else if (firstChar.equals("*")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp / 10, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.dmeBt = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("N")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Target uses the same divisor as boost, so Boost, Target and O/U Target share
                    // one scale.
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.target = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("<")) {
                    // Temperatures are truncated and stored with no range check.
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.waterTemp = (int) temp;
                } else if (firstChar.equals(">")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.oilTemp = (int) temp;
                } else if (firstChar.equals("f")) {
                    telemetry.e85 = NumberParser.parseInt(valueString);
                } else if (firstChar.equals("a")) {
                    // engineType is read first because the boost table in this same record is
                    // divided by the ratio it selects. A byte above 100 leaves the old engineType
                    // and ratio.
                    double temp = fieldValues[13];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.engineType = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }

                    if (telemetry.engineType == 1) {
                        pressureRatio = 7.045;
                    } else if (telemetry.engineType == 2) {
                        pressureRatio = 5.909;
                    } else {
                        pressureRatio = 10;
                    }

                    // boost tables (pressureRatio has been set up by now)
                    short fieldValue;
                    // Payload bytes 1 to 12 are the boost table, each 0 to 255 divided by the
                    // ratio: 150 with ratio 7.045 gives 21.3, and the largest result, 255/5.909,
                    // is 43.2.
                    fieldValue = fieldValues[1];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost1500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[2];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost2000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[3];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost2500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[4];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost3000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[5];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost3500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[6];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost4000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[7];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost4500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[8];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost5000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[9];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost5500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[10];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost6000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[11];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost6500 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    fieldValue = fieldValues[12];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 50.0) {
                        telemetry.boost7000 = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    // Byte 14 is maxboostThird, also divided by the ratio; bytes 15 to 24 are
                    // stored when 0 to 100, and bytes 25 to 36 go to the duties unchecked.
                    fieldValue = fieldValues[14];
                    temp = fieldValue;
                    temp = roundToTenth(temp / pressureRatio, 1);
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.maxboostThird = temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[15];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel30 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[16];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel35 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[17];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel40 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[18];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel45 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[19];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel50 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[20];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel55 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[21];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel60 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[22];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel65 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[23];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fuel70 = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    temp = fieldValues[24];
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.cylMode = (int) temp;
                    } else {
                        reportBadValue(firstChar, null);
                    }
                    telemetry.duty15 = (int) fieldValues[25];
                    telemetry.duty20 = (int) fieldValues[26];
                    telemetry.duty25 = (int) fieldValues[27];
                    telemetry.duty30 = (int) fieldValues[28];
                    telemetry.duty35 = (int) fieldValues[29];
                    telemetry.duty40 = (int) fieldValues[30];
                    telemetry.duty45 = (int) fieldValues[31];
                    telemetry.duty50 = (int) fieldValues[32];
                    telemetry.duty55 = (int) fieldValues[33];
                    telemetry.duty60 = (int) fieldValues[34];
                    telemetry.duty65 = (int) fieldValues[35];
                    telemetry.duty70 = (int) fieldValues[36];
                    setEditText(R.id.user_boost_1500, String.format(Locale.US, "%.1f", (float) telemetry.boost1500));
                    setEditText(R.id.user_boost_2000, String.format(Locale.US, "%.1f", (float) telemetry.boost2000));
                    setEditText(R.id.user_boost_2500, String.format(Locale.US, "%.1f", (float) telemetry.boost2500));
                    setEditText(R.id.user_boost_3000, String.format(Locale.US, "%.1f", (float) telemetry.boost3000));
                    setEditText(R.id.user_boost_3500, String.format(Locale.US, "%.1f", (float) telemetry.boost3500));
                    setEditText(R.id.user_boost_4000, String.format(Locale.US, "%.1f", (float) telemetry.boost4000));
                    setEditText(R.id.user_boost_4500, String.format(Locale.US, "%.1f", (float) telemetry.boost4500));
                    setEditText(R.id.user_boost_5000, String.format(Locale.US, "%.1f", (float) telemetry.boost5000));
                    setEditText(R.id.user_boost_5500, String.format(Locale.US, "%.1f", (float) telemetry.boost5500));
                    setEditText(R.id.user_boost_6000, String.format(Locale.US, "%.1f", (float) telemetry.boost6000));
                    setEditText(R.id.user_boost_6500, String.format(Locale.US, "%.1f", (float) telemetry.boost6500));
                    setEditText(R.id.user_boost_7000, String.format(Locale.US, "%.1f", (float) telemetry.boost7000));
                    // The settings screen reuses its user_afr_* fields for engine type,
                    // maxboostThird, the nine fuel values and cylinder mode, and its user_cps_*
                    // fields for the duties.
                    setEditText(R.id.user_afr_1500, String.format(Locale.US, "%d", telemetry.engineType));
                    setEditText(R.id.user_afr_2000, String.format(Locale.US, "%.1f", telemetry.maxboostThird));
                    setEditText(R.id.user_afr_2500, String.format(Locale.US, "%d", telemetry.fuel30));
                    setEditText(R.id.user_afr_3000, String.format(Locale.US, "%d", telemetry.fuel35));
                    setEditText(R.id.user_afr_3500, String.format(Locale.US, "%d", telemetry.fuel40));
                    setEditText(R.id.user_afr_4000, String.format(Locale.US, "%d", telemetry.fuel45));
                    setEditText(R.id.user_afr_4500, String.format(Locale.US, "%d", telemetry.fuel50));
                    setEditText(R.id.user_afr_5000, String.format(Locale.US, "%d", telemetry.fuel55));
                    setEditText(R.id.user_afr_5500, String.format(Locale.US, "%d", telemetry.fuel60));
                    setEditText(R.id.user_afr_6000, String.format(Locale.US, "%d", telemetry.fuel65));
                    setEditText(R.id.user_afr_6500, String.format(Locale.US, "%d", telemetry.fuel70));
                    setEditText(R.id.user_afr_7000, String.format(Locale.US, "%d", telemetry.cylMode));
                    setEditText(R.id.user_cps_1500, String.format(Locale.US, "%d", telemetry.duty15));
                    setEditText(R.id.user_cps_2000, String.format(Locale.US, "%d", telemetry.duty20));
                    setEditText(R.id.user_cps_2500, String.format(Locale.US, "%d", telemetry.duty25));
                    setEditText(R.id.user_cps_3000, String.format(Locale.US, "%d", telemetry.duty30));
                    setEditText(R.id.user_cps_3500, String.format(Locale.US, "%d", telemetry.duty35));
                    setEditText(R.id.user_cps_4000, String.format(Locale.US, "%d", telemetry.duty40));
                    setEditText(R.id.user_cps_4500, String.format(Locale.US, "%d", telemetry.duty45));
                    setEditText(R.id.user_cps_5000, String.format(Locale.US, "%d", telemetry.duty50));
                    setEditText(R.id.user_cps_5500, String.format(Locale.US, "%d", telemetry.duty55));
                    setEditText(R.id.user_cps_6000, String.format(Locale.US, "%d", telemetry.duty60));
                    setEditText(R.id.user_cps_6500, String.format(Locale.US, "%d", telemetry.duty65));
                    setEditText(R.id.user_cps_7000, String.format(Locale.US, "%d", telemetry.duty70));
                    // One flag marks the whole table, unlike the per-setting flags below.
                    telemetry.boostTableChanged = true;
                } else if (firstChar.equals("Z")) {
                    // Built from all 12 bytes, so a short VIN ends in 0x2e padding.
                    telemetry.vin = "";
                    for (int index = 0; index < 12; index++) {
                        telemetry.vin += (char) nameBuffer[index];
                    }
                } else if (firstChar.equals("e")) {
                    double temp = NumberParser.parseInt(valueString);
                    // Raw 100 gives (int)180.0 - 40 = 140; raw 0 gives -40.
                    telemetry.transTemp = (int) (temp * 1.8) - 40;
                } else if (firstChar.equals("n")) {
                    // Setting records from here on store the value, mirror it into its screen
                    // field and set a Changed flag for it.
                    telemetry.userFutureUseA = NumberParser.parseInt(valueString);
                    setEditText(R.id.user_future_use_a, String.format(Locale.US, "%d", telemetry.userFutureUseA));
                    telemetry.futureUseAChanged = true;
                } else if (firstChar.equals("p")) {
                    telemetry.pidGain = NumberParser.parseInt(valueString);
                    setEditText(R.id.user_pid_gain, String.format(Locale.US, "%d", telemetry.pidGain));
                    telemetry.pidGainChanged = true;
                } else if (firstChar.equals("r")) {
                    telemetry.shiftRedux = NumberParser.parseInt(valueString);
                    setEditText(R.id.user_shift_redux, String.format(Locale.US, "%d", telemetry.shiftRedux));
                    telemetry.shiftReduxChanged = true;
                } else if (firstChar.equals("s")) {
                    telemetry.wastegate = valueString;
                    setEditText(R.id.user_default_wastegate, telemetry.wastegate);
                    telemetry.wastegateChanged = true;
                } else if (firstChar.equals("t")) {
                    // The failsafe and the first two maxboost limits share the boost scale: raw
                    // 150 with ratio 10 stores 15.0.
                    telemetry.failsafePsi = NumberParser.parseDouble(valueString) / pressureRatio;
                    telemetry.failsafePsi = roundToTenth(telemetry.failsafePsi, 1);
                    setEditText(R.id.user_failsafe_psi, String.format(Locale.US, "%.1f", (float) telemetry.failsafePsi));
                    telemetry.failsafePsiChanged = true;
                } else if (firstChar.equals("u")) {
                    telemetry.wastegateAdaption = valueString;
                    setEditText(R.id.user_wastegate_adaption, telemetry.wastegateAdaption);
                    telemetry.wastegateAdaptionChanged = true;
                } else if (firstChar.equals("v")) {
                    telemetry.maxboostFirst = NumberParser.parseDouble(valueString) / pressureRatio;
                    telemetry.maxboostFirst = roundToTenth(telemetry.maxboostFirst, 1);
                    setEditText(R.id.user_maxboost_first, String.format(Locale.US, "%.1f", (float) telemetry.maxboostFirst));
                    telemetry.maxboostFirstChanged = true;
                } else if (firstChar.equals("x")) {
                    telemetry.maxboostSecond = NumberParser.parseDouble(valueString) / pressureRatio;
                    telemetry.maxboostSecond = roundToTenth(telemetry.maxboostSecond, 1);
                    setEditText(R.id.user_maxboost_second, String.format(Locale.US, "%.1f", (float) telemetry.maxboostSecond));
                    telemetry.maxboostSecondChanged = true;
                } else if (firstChar.equals("w")) {
                    telemetry.boostAdditive = NumberParser.parseInt(valueString);
                    setEditText(R.id.meth_boost_additive, "" + telemetry.boostAdditive);
                    telemetry.boostAdditiveChanged = true;
                } else if (firstChar.equals("@")) {
                    telemetry.flowScaling = NumberParser.parseInt(valueString);
                    setEditText(R.id.meth_flow_scaling, "" + telemetry.flowScaling);
                    telemetry.flowScalingChanged = true;
                } else if (firstChar.equals("m")) {
                    telemetry.futureUseE = valueString;
                    setEditText(R.id.user_future_use_e, telemetry.futureUseE);
                    telemetry.futureUseEChanged = true;
                } else if (firstChar.equals("o")) {
                    telemetry.futureUseD = NumberParser.parseInt(valueString);
                    setEditText(R.id.user_future_use_d, String.format(Locale.US, "%d", telemetry.futureUseD));
                    telemetry.futureUseDChanged = true;
                } else if (firstChar.equals("X")) {
                    double temp = NumberParser.parseDouble(valueString);
                    if (temp >= 0.0 && temp <= 100.0) {
                        telemetry.fpHigh = temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("q")) {
                    // Stored before updateFirmwareName, which reads it; the screen update and
                    // gauge retyping are posted to the UI thread.
                    telemetry.firmwareVersion = valueString;
                    updateFirmwareName();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEditText(R.id.readonly_firmware, telemetry.firmwareVersion);

                            // Only gauges whose real type is Avg Ign or Duty Cycle are retyped; a
                            // missing display fragment raises NullPointerException, which is
                            // logged.
                            if (isFirmwareThirty()) {

                                try {
                                    for (Gauge g : getMainScreen().displayFragment.gauges) {


                                        if (g.getRealType().equals("Avg Ign")) {
                                            g.setType(g.getRealType());
                                        } else if (g.getRealType().equals("Duty Cycle")) {
                                            g.setType(g.getRealType());
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    Log.d("NPE", "q - NPE: ");
                                }
                            }
                        }
                    });
                } else if (firstChar.equals("P")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp / pressureRatio, 1);
                    telemetry.methMinPsi = String.format(Locale.US, "%.1f", temp);
                    setEditText(R.id.meth_min_psi, telemetry.methMinPsi);
                    telemetry.methMinPsiChanged = true;
                } else if (firstChar.equals("Q")) {
                    telemetry.methEnabled = valueString;
                    setEditText(R.id.meth_enabled, telemetry.methEnabled);
                    telemetry.methEnabledChanged = true;
                } else if (firstChar.equals("R")) {
                    // The mask is parsed and applied on the UI thread, and methSelectChanged is
                    // set there, after this call has moved on.
                    telemetry.methSelect = valueString;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMainScreen().methanolFragment.mask = NumberParser.parseInt(telemetry.methSelect);
                            getMainScreen().methanolFragment.updateSwitches();
                            telemetry.methSelectChanged = true;
                        }
                    });
                } else if (firstChar.equals("S")) {
                    telemetry.methMinRpm = valueString;
                    setEditText(R.id.meth_min_rpm, telemetry.methMinRpm);
                    telemetry.methMinRpmChanged = true;
                } else if (firstChar.equals("T")) {
                    telemetry.methMaxRpm = valueString;
                    setEditText(R.id.meth_max_rpm, telemetry.methMaxRpm);
                    telemetry.methMaxRpmChanged = true;
                } else if (firstChar.equals("U")) {
                    telemetry.methMinTps = valueString;
                    setEditText(R.id.meth_min_tps, telemetry.methMinTps);
                    telemetry.methMinTpsChanged = true;
                } else if (firstChar.equals("V")) {
                    telemetry.methShiftReduction = valueString;
                    telemetry.methShiftReductionChanged = true;
                    setEditText(R.id.meth_shift_reduction, telemetry.methShiftReduction);
                } else if (firstChar.equals("+")) {
                    telemetry.fuelOpenloop = NumberParser.parseInt(valueString);
                    setEditText(R.id.user_fuel_openloop, "" + telemetry.fuelOpenloop);
                    telemetry.fuelOpenloopChanged = true;
                } else if (firstChar.equals("`")) {
                    telemetry.futureUseB = valueString;
                    setEditText(R.id.user_future_use_b, telemetry.futureUseB);
                    telemetry.futureUseBChanged = true;
                } else if (firstChar.equals("=")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // Raw 853 gives 85.3, with no range check.
                    temp = roundToTenth(temp / 10, 1);
                    telemetry.load = temp;
                } else if (firstChar.equals("#")) {
                    telemetry.futureUseF = valueString;
                    setEditText(R.id.readonly_future_use_f, telemetry.futureUseF);
                } else if (firstChar.equals("W")) {
                    double temp = NumberParser.parseInt(valueString);
                    if (temp >= 0 && temp <= 200) {
                        telemetry.throttle = (int) temp;
                    } else {
                        reportBadValue(firstChar, valueString);
                    }
                } else if (firstChar.equals("{")) {
                    telemetry.methMinGear = valueString;
                    setEditText(R.id.meth_min_gear, telemetry.methMinGear);
                    telemetry.methMinGearChanged = true;
                } else if (firstChar.equals("}")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp / 10.0f, 1);
                    telemetry.methMinAfr = String.format(Locale.US, "%.1f", temp);
                    setEditText(R.id.meth_min_afr, telemetry.methMinAfr);
                    telemetry.methMinAfrChanged = true;
                } else if (firstChar.equals("|")) {
                    double temp = NumberParser.parseDouble(valueString);
                    temp = roundToTenth(temp / 10.0f, 1);
                    telemetry.methMinAdvance = String.format(Locale.US, "%.1f", temp);
                    setEditText(R.id.meth_min_advance, telemetry.methMinAdvance);
                    telemetry.methMinAdvanceChanged = true;
                } else if (firstChar.equals("~")) {
                    double temp = NumberParser.parseDouble(valueString);
                    // The second AFR and ignition channels 2 to 6 share the divide-by-10 rule with
                    // no range check; raw 142 gives 14.2.
                    telemetry.afr2 = roundToTenth(temp / 10.0f, 1);
                } else if (firstChar.equals("I")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.ign2 = roundToTenth(temp / 10.0f, 1);
                } else if (firstChar.equals("J")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.ign3 = roundToTenth(temp / 10.0f, 1);
                } else if (firstChar.equals("O")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.ign4 = roundToTenth(temp / 10.0f, 1);
                } else if (firstChar.equals("K")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.ign5 = roundToTenth(temp / 10.0f, 1);
                } else if (firstChar.equals("y")) {
                    double temp = NumberParser.parseDouble(valueString);
                    telemetry.ign6 = roundToTenth(temp / 10.0f, 1);
                }
            }
        } catch (Exception e) {
            // A throw from any record ends the loop for this call; readIndex was already moved
            // past that record, so the next call resumes after it.
            if(isDebugEnabled())  Log.d("parseD","Exception");
            e.printStackTrace();
            this.parsing = false;
            return;
        } finally {
            // Runs after every call, including early returns and exceptions, and stores one pedal
            // sample per call rather than per record; with triggerWindow 0 nothing here runs.
            if (triggerWindow > 0) {
                boostHistory[historyIndex] = telemetry.pedal;
                historyIndex++;
                if (historyIndex >= triggerWindow) historyIndex = 0;

                // A pedal above the threshold starts a log once, when none is running and
                // auto-start is allowed; in gear mode it waits until gear is not 0. The start is
                // posted to the UI thread, which enqueues startLogging(false) and lights the
                // indicator.
                if (telemetry.pedal > triggerThreshold) {
                    if (!logging && autoLogStarted == false && autoLogDisabled == false) {
                        if (autoLogGearMode && telemetry.gear != 0) {
                            autoLogStarted = true;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TaskQueueThread.getInstance().enqueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLogging(false);
                                        }
                                    }, "Begin Auto-Logging");

                                    DWMainActivity.instance.setSecondIndicator(true);
                                }
                            });
                        } else if (autoLogGearMode == false) {
                            autoLogStarted = true;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TaskQueueThread.getInstance().enqueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLogging(false);
                                        }
                                    }, "Begin Auto-Logging");

                                    DWMainActivity.instance.setSecondIndicator(true);
                                }
                            });
                        }
                    }
                } else if (telemetry.pedal < triggerThreshold && logging && autoLogStarted) {
                    // The stop rule needs the current pedal below the threshold and no value above
                    // it in the last triggerWindow samples. With a window of 40, the log ends only
                    // once 40 calls in a row have seen the pedal at or below the threshold.
                    boolean stopLog = true;

                    for (int c = 0; c < triggerWindow; c++) {
                        if (boostHistory[c] > triggerThreshold) {
                            stopLog = false;
                        }
                    }

                    // autoLogEnding keeps a second stop from being queued while the first waits on
                    // the task queue.
                    if (stopLog && autoLogEnding == false) {
                        autoLogEnding = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                TaskQueueThread.getInstance().enqueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        DWMainActivity.instance.showProgress("Writing Log...");
                                        // Both of stopLogging's return paths give false, so the
                                        // stream is restarted with startLogging(true), which
                                        // leaves logging off until the pedal triggers again.
                                        if (!stopLogging()) {
                                            startLogging(true);
                                        }

                                        DWMainActivity.instance.hideProgress();
                                    }
                                }, "End Auto-Logging");

                                DWMainActivity.instance.setSecondIndicator(false);
                            }
                        });
                    }
                }
            }

            this.parsing = false;

            // Gauges refresh only when this call consumed a record; an empty ring leaves them
            // untouched.
            if (screenUpdate) {
                if (isDebugEnabled()) Log.d("parseD", "Update");
                updateGauges(false);
            }
        }

        this.parsing = false;

        if (isDebugEnabled()) Log.d("parseD", "End");
    }

    /**
     * No-argument Handler, bound to the Looper of the thread constructing this DataLogger; it
     * serves only the 10 s reset of mapRetries.
     */
    private Handler mainHandler = new Handler();

    /**
     * Counts consecutive invalid map reports; see the 'F' record in parseInput.
     */
    int mapRetries;

    /**
     * Last futureUseD seen by updateGauges; -1 makes the first comparison differ.
     */
    private int lastMap = -1;

    /**
     * Previous raw 'H' value; 0 means no baseline yet.
     */
    int lastDistance;

    /**
     * The body is empty, so a rejected value is dropped and the telemetry field keeps its last
     * accepted value.
     */
    private void reportBadValue(String pId,String pVal)
    {
    }

    /**
     * Off the main thread it re-posts itself, so the setText always runs on the main thread. A
     * missing view is ignored, and a view that is not an EditText raises ClassCastException, which
     * is printed.
     */
    private void setEditText(final int resource, final String text) {
        // Views are only updated on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setEditText(resource, text);
                }
            });
        } else {
            try {
                EditText editText = (EditText) findViewById(resource);
                if (editText != null) editText.setText(text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds connection.lock, the lock updateGauges also takes, so a reset cannot interleave with
     * an update. O/U Target shows boost minus target and is set to 0; every other gauge goes to
     * its minimum before the telemetry values are cleared.
     */
    public void clearGauges()
    {
        synchronized(connection.lock)
        {
            Gauge g;

            if (getMainScreen().displayFragment != null && getMainScreen().displayFragment.gauges != null) {
                for (int c = 0; c < getMainScreen().displayFragment.gauges.size(); c++) {
                    g = getMainScreen().displayFragment.gauges.get(c);

                    if (g.getType().equals("O/U Target")) {
                        g.setValueInternal(0, true);
                    } else {
                        g.setValueInternal(g.getMinValue(), true);
                    }
                }
            }

            telemetry.clearValues();
        }
    }

    boolean isDebugEnabled()
    {
        return getActivity().devMode;
    }

    SectionsPagerAdapter getMainScreen()
    {
        return getActivity().pagerAdapter;
    }

    /**
     * Skipped entirely while the activity reports a resize. Otherwise, under connection.lock, each
     * gauge gets the telemetry value its type names; when the display fragment, its gauge list or
     * its views are not ready, it only logs why. The loop stops at the first gauge with a null
     * type, leaving later gauges untouched.
     */
    public void updateGauges(boolean forceit) {

        if(isDebugEnabled())Log.d("updateG","Begin");

        if(getActivity().screenResized)
        {
            if(isDebugEnabled())Log.d("updateG","End, early return.");
            return;
        }

        synchronized (connection.lock) {
            try {
                if (getMainScreen().displayFragment == null || getMainScreen().displayFragment.gauges == null || getMainScreen().displayFragment.viewsReady == false)
                {
                    if(getMainScreen().displayFragment == null) Log.d("updateG","null dF");
                    if(getMainScreen().displayFragment.gauges == null) Log.d("updateG","null gL  " + getMainScreen().displayFragment.toString());
                    if(getMainScreen().displayFragment.viewsReady == false) Log.d("updateG","dF not available");
                }
                else
                {
                    if(isDebugEnabled())Log.d("updateG","Iterating");

                    for (int c = 0; c < getMainScreen().displayFragment.gauges.size(); c++) {
                        Gauge g = getMainScreen().displayFragment.gauges.get(c);

                        if (g.getType() == null) {
                            break;
                        }

                        // MPH and the oil, water, trans and E85 gauges are matched by getRealType,
                        // the rest by getType.
                        if (g.getType().equals("IAT")) {
                            g.setValueInternal(telemetry.iat, forceit);
                        } else if (g.getType().equals("RPM")) {
                            if(isDebugEnabled())Log.d("updateG","RPM");
                            g.setValueInternal(telemetry.rpm, forceit);
                        } else if (g.getType().equals("ECU PSI")) {
                            g.setValueInternal(telemetry.ecuPsi, forceit);
                        } else if (g.getType().equals("Target")) {
                            g.setValueInternal(telemetry.target, forceit);
                        } else if (g.getType().equals("O/U Target")) {
                            // A difference, not a reading: boost 18.5 and target 20.0 show -1.5.
                            g.setValueInternal(telemetry.boost - telemetry.target, forceit);
                        } else if (g.getType().equals("Boost")) {
                            g.setValueInternal(telemetry.boost, forceit);
                        } else if (g.getType().equals("Boost 2")) {
                            g.setValueInternal(telemetry.boost2, forceit);
                        } else if (g.getType().equals("DME BT")) {
                            g.setValueInternal(telemetry.dmeBt, forceit);
                        } else if (g.getType().equals("Pedal")) {
                            g.setValueInternal(telemetry.pedal, forceit);
                        } else if (g.getType().equals("PWM") || g.getType().equals("WGDC")) {
                            g.setValueInternal(telemetry.wgdc, forceit);
                        } else if (g.getType().equals("Ign Adv") || g.getType().equals("Ign 1")) {
                            g.setValueInternal(telemetry.ign1, forceit);
                        } else if (g.getType().equals("Ign 2")) {
                            g.setValueInternal(telemetry.ign2, forceit);
                        } else if (g.getType().equals("Ign 3")) {
                            g.setValueInternal(telemetry.ign3, forceit);
                        } else if (g.getType().equals("Ign 4")) {
                            g.setValueInternal(telemetry.ign4, forceit);
                        } else if (g.getType().equals("Ign 5")) {
                            g.setValueInternal(telemetry.ign5, forceit);
                        } else if (g.getType().equals("Ign 6")) {
                            g.setValueInternal(telemetry.ign6, forceit);
                        } else if (g.getType().equals("Fuel En")) {
                            g.setValueInternal(telemetry.fuelEn, forceit);
                        } else if (g.getType().equals("Throttle")) {
                            g.setValueInternal(telemetry.throttle, forceit);
                        } else if (g.getType().equals("Trims")) {
                            g.setValueInternal(telemetry.trims, forceit);
                        } else if (g.getType().equals("Meth") || g.getType().equals("E Content")) {
                            g.setValueInternal(telemetry.meth, forceit);
                        } else if (g.getType().equals("Gear")) {
                            g.setValueInternal(telemetry.gear, forceit);
                        } else if (g.getType().equals("AFR")) {
                            g.setValueInternal(telemetry.afr, forceit);
                        } else if (g.getType().equals("AFR2")) {
                            g.setValueInternal(telemetry.afr2, forceit);
                        } else if (g.getType().equals("FF")) {
                            g.setValueInternal(telemetry.ff, forceit);
                        } else if (g.getType().equals("Load")) {
                            g.setValueInternal(telemetry.load, forceit);
                        } else if (g.getType().equals("FP_L")) {
                            // A changed futureUseD makes each FP_L gauge reapply its type; FP_L,
                            // Trims 2 and MPH use setValue, so forceit does not reach them.
                            if (telemetry.futureUseD != lastMap) {
                                g.setType("FP_L");
                            }
                            g.setValue(telemetry.fpLow);
                        } else if (g.getType().equals("Map")) {
                            g.setValueInternal(telemetry.map, forceit);

                            // The spinner moves only when map differs from prevMap, so repeated
                            // updates at the same map leave it alone.
                            if (telemetry.prevMap != telemetry.map) {
                                telemetry.prevMap = telemetry.map;
                                getMainScreen().mapSpinnerFragment.setSpinnerSelection(telemetry.map);
                            }
                        } else if (g.getType().equals("FP_H")) {
                            g.setValueInternal(telemetry.fpHigh, forceit);
                        } else if (g.getType().equals("Trims 2")) {
                            g.setValue(telemetry.trims2);
                        } else if (g.getRealType().equals("MPH")) {
                            g.setValue(telemetry.mph);
                        } else if (g.getType().equals("Avg Ign")) {
                            g.setValueInternal(telemetry.avgIgn, forceit);
                        } else if (g.getType().equals("Duty Cycle") || g.getType().equals("Obs Trq")) {
                            g.setValueInternal(telemetry.calcTorque, forceit);
                        } else if (g.getType().equals("Clock")) {
                            g.setValueInternal(telemetry.clock, forceit);
                        } else if (g.getRealType().equals("Oil Temp")) {
                            g.setValueInternal(telemetry.oilTemp, forceit);
                        } else if (g.getRealType().equals("Water Temp")) {
                            g.setValueInternal(telemetry.waterTemp, forceit);
                        } else if (g.getRealType().equals("Trans Temp")) {
                            g.setValueInternal(telemetry.transTemp, forceit);
                        } else if (g.getRealType().equals("E85")) {
                            g.setValueInternal(telemetry.e85, forceit);
                        }
                    }
                }
            } catch (Exception e) {
                if(isDebugEnabled())Log.d("updateG","Exception");
                e.printStackTrace();
            }
        }

        // lastMap is updated after the loop, so every FP_L gauge in one pass sees the same change.
        if (telemetry.futureUseD != lastMap) {
            lastMap = telemetry.futureUseD;
        }

        if(isDebugEnabled()) Log.d("updateG","End");

    }

    /**
     * Status and error text of the firmware upload reach the user through showError.
     */
    private void writeLogLineForActivity(String pLog)
    {
        getActivity().showError(pLog);
    }

    //======================= ECU Reflash Code =====================

    public int parseHex(String hex)
    {
        // Radix 16; non-hex text throws NumberFormatException, which propagates out of
        // flashFirmware.
        return Integer.parseInt(hex,16);
    }

    /**
     * Validates a HEX file into a 32 KB image, erases the device, uploads from block 16 in 64-byte
     * blocks with up to five passes, compares the device's checksum and reboots it. Logging and
     * the gauge timer are stopped first; only a completed run turns the gauge timer back on, so
     * every return after that point leaves it off. Runtime exceptions, such as a non-number in the
     * timeout field, propagate to the caller.
     */
    public void flashFirmware(String pFileName) throws IOException {
        DWMainActivity.instance.showProgress("Checking Firmware");

        if (!connection.handshakeSent) {
            writeLogLineForActivity("Not connected to JB4.");
            return;
        }

        // check firmware version
        if (connection.dataLogger.telemetry.firmwareVersion != null) {
            // A version containing "27/5" within its first 100 characters ends the attempt before
            // anything is sent.
            int pos = connection.dataLogger.telemetry.firmwareVersion.indexOf("27/5");
            if (pos >= 0 && pos < 100) {
                // this JB4 has firmware that cannot be updated remotely
                writeLogLineForActivity("*** WARNING *** THIS JB4 HAS FIRMWARE THAT CAN NOT BE REMOTELY UPDATED. BOARD MUST BE SENT IN TO BMS TO BE FLASHED.");
                return;
            }
        }

        // Each 16-byte chunk is followed by a sleep of 8 times this value in ms, so 5 gives 40 ms.
        int timeoutPerWrite = Integer.parseInt(getActivity().pagerAdapter.toolsFragment.timeoutField.getText().toString());

        // Firmware image; bytes not in the HEX file stay 0xFF.
        byte[] ROM=new byte[0x8000];

        for(int c=0;c<0x8000;c++)
        {
            ROM[c]=(byte)0xFF;
        }

        int checksum;

        int checksumA;
        int checksumB;

        int byteCount;

        String dataString;

        long timeSinceLastWrite;
        long currentTime;

        // abortLogging drops any running log without a file, so stopLogging skips its write step
        // but still re-requests the settings.
        abortLogging();

        stopLogging();

        // Kill the gauge timer.
        setGaugeTimerEnabled(false);

        BufferedReader reader=new BufferedReader(new FileReader(DWMainActivity.firmwareDir + "/" + pFileName));
        String line;

        byteCount=0;

        checksum=0;
        int totalBytes=0;
        int maxAddress=0;
        int extendedAddressBlocks=0;

        // Set when the ":020000000000FE" record follows the first address segment.
        boolean foundEOF=false;

        // The reader is closed however the parse ends, a malformed line included.
        try {
            while(true)
            {
                line=reader.readLine();

                if(line==null) break;

                // Only one trailing CR or LF is removed; an empty line throws here and ends the
                // method after the reader closes.
                if(line.charAt(line.length()-1)=='\r' || line.charAt(line.length()-1)=='\n') line=line.substring(0,line.length()-1);

                // Read the byte count from the line that was just read in.
                byteCount=parseHex(line.substring(1,3));

                // Fixed columns of a HEX record: byte count at 1-2, address at 3-6, type at 7-8
                // and data from 9.
                int address = parseHex(line.substring(3,7));

                // 04 = Extended address record
                int recordType = parseHex(line.substring(7,9));
                // Type 4 records are counted; from the second one onward every line is skipped, so
                // only the first address segment is loaded, but the record ":020000000000FE" in
                // that skipped region still sets foundEOF.
                if(recordType==4) extendedAddressBlocks++;

                if(extendedAddressBlocks>1 && line.equals(":020000000000FE"))
                {
                    foundEOF=true;
                }

                if(extendedAddressBlocks>1 ) continue;

                if(byteCount>0)
                {
                    dataString=line.substring(9,9+(byteCount*2));
                }
                else
                {
                    dataString="";
                }

                // Only type 0 data records fill ROM. Bytes above address 1023 are summed into
                // checksum, while totalBytes counts every data byte; maxAddress tracks record
                // start addresses. An address past 0x7FFF throws and ends the method.
                if(recordType==0)
                {
                    for(int c=0;c<byteCount;c++)
                    {
                        ROM[address+c]= (byte)parseHex(dataString.substring(c*2,(c*2)+2));
                        if((address+c)>1023) checksum+=DWMainActivity.toUnsignedByte(ROM[address+c]);
                        if(address>maxAddress) maxAddress=address;
                        totalBytes++;
                    }
                }

            }
        } finally {
            reader.close();
        }

        // Counts 64-byte blocks, less the first 16 (bytes 0 to 1023), which are never sent;
        // maxAddress 0x4FC0 gives 0x13F = 319, minus 16 = 303.
        int recordCount = (short)(maxAddress / 0x40) - 0x10;

        // The expected sums count every unfilled byte as 0xFF. With totalBytes 15000, checksumA =
        // (15360-15000)*255 + checksum = 91800 + checksum, taken mod 65536, and checksumB =
        // (31744-15000)*255 + checksum = 4269720 + checksum, with no modulus. A reply matching
        // either passes.
        checksumA = (16384 - 1024) - totalBytes;
        checksumB = (32768 - 1024) - totalBytes;
        checksumA *= 0xFF;
        checksumB *= 0xFF;
        checksumA = (checksumA + checksum) % 65536;
        checksumB += checksum;

        int addressCheck=0;
        int y=0;

        // Each byte is at most 255, so the sum reaches 1024*255 = 0x3FC00 only when all of them
        // are 0xFF.
        for(y=0;y<1024;y++)
        {
            addressCheck+=(DWMainActivity.toUnsignedByte(ROM[y]));
        }

        if(addressCheck!=0x3FC00) // the first 0x400 bytes must all be 0xFF
        {
            writeLogLineForActivity(String.format("Invalid HEX. Error %d.",addressCheck));
            return;
        }

        // Without that record the file is refused only when isUnitedStates is true.
        if(foundEOF==false && getActivity().isUnitedStates())
        {
            writeLogLineForActivity("Firmware is not USA compliant, unable to load.");
            return;
        }

        // Fewer than 125 blocks is refused only when the firmware major number is 5.
        if(recordCount<125 && getFirmwareMajor()==5)
        {
            writeLogLineForActivity("Stage1 firmware may not be loaded to a JB4 (" + recordCount + " blocks).");
            return;
        }

        DWMainActivity.instance.showProgress("Updating Firmware");
        getActivity().pagerAdapter.toolsFragment.setStatus("Loading HEX");

        // Delete all blocks from the JB4
        connection.sendString("ZY");

        sleepMillis(1500);

        char blockIndex;

        int recordIndex;

        // sendForChar returns one reply character: 'X' is treated as a timeout and anything else
        // but 'U' as a failed erase.
        blockIndex=connection.sendForChar("U");

        if(blockIndex=='X')
        {
            writeLogLineForActivity("Delete Time Out. Firmware not erased on JB4.");
            return;
        }

        if(blockIndex!='U')
        {
            writeLogLineForActivity(String.format("Delete Failed.  Status %d",(int)blockIndex));
            return;
        }

        boolean uploadFailed = true;

        int attempts = 0;

        // Each pass sends "V" and restarts from block 16; the reply after each block decides
        // whether the pass continues, ends or fails.
        while (uploadFailed) {
            // Switch to upload mode.
            connection.sendForChar("V");

            byte[] data = null;

            long lastWriteTime = System.currentTimeMillis();

            int actualTimeout=8*timeoutPerWrite;

            getActivity().pagerAdapter.toolsFragment.setBlockCount(recordCount);

            // recordIndex counts 64-byte blocks of ROM, starting at 16 (byte 1024) and bounded by
            // 512 (byte 32768).
            recordIndex = 16;
            while (recordIndex < 512) {
                // Each block goes out as four 16-byte chunks with a sleep after each;
                // timeoutPerWrite 5 gives 4*40 + 100 = 260 ms per block.
                for (int c = 0; c < 64; c += 16) {
                    data = new byte[16];

                    for (int x = 0; x < 16; x++) {
                        data[x] = ROM[(recordIndex * 64) + c + x];
                    }

                    if(connection.bluetoothMode) {
                        connection.serialIo.writeChunked(data, 16);
                    }else{
                        connection.sUSBDevice.write(data, 16, true);
                    }

                    currentTime = System.currentTimeMillis();

                    timeSinceLastWrite = currentTime - lastWriteTime;

                    // Only logged; a slow write does not stop the upload.
                    if (timeSinceLastWrite > 1000) {
                        Log.v("JB4 Mobile Update", String.format("%f seconds since last write.  Update might fail.", ((double) timeSinceLastWrite) / 1000.0f));
                    }

                    sleepMillis(actualTimeout);

                    lastWriteTime = currentTime;
                }

                sleepMillis(100);  // shorter sleep time

                blockIndex = connection.sendForChar("");  // Get response

                // If the ECU crashed handle this correctly
                if (blockIndex == 'X') break;

                // Any reply other than 'V' or 'X' advances while writtenBlock is at most
                // recordCount. Once past it, or on 'V', recordIndex-16 is compared: with
                // recordCount 300, index 317 gives writtenBlock 301, so recordIndex becomes 301
                // and the pass succeeds.
                if (blockIndex != 'V') {
                    int writtenBlock = recordIndex - 16;
                    if (writtenBlock <= recordCount) {
                        getActivity().pagerAdapter.toolsFragment.setStatus(String.format("Writing Block %d/%d", writtenBlock, recordCount));
                        getActivity().pagerAdapter.toolsFragment.setBlockIndex(writtenBlock);
                        recordIndex++;
                        continue;
                    }
                }

                // A 'V' response or running past the last block ends the pass.
                recordIndex -= 16;
                if (recordIndex >= recordCount) uploadFailed = false;
                break;
            }

            // An 'X' reply, or a pass that ended short of recordCount, uses one of five attempts.
            if (uploadFailed) {
                attempts++;
                if (attempts >= 5) {
                    // only attempt reflash 5 times
                    writeLogLineForActivity("Unable to update firmware after 5 attempts.  Please try again.");
                    return;
                } else {
                    getActivity().pagerAdapter.toolsFragment.setStatus("Upload failed. Restarting and increasing timeout.");

                    // increase timeout on failure
                    sleepMillis(2000);
                    // Each retry adds 1 to timeoutPerWrite, 8 ms more per chunk, until it passes
                    // 30; 31 drops back to 12.
                    if (timeoutPerWrite > 30) timeoutPerWrite = 12;
                    else timeoutPerWrite++;
                }
            }
        }

        getActivity().pagerAdapter.toolsFragment.setStatus("Verifying Checksum");

        sleepMillis(5000);

        int currentBit=0;

        // The reply is the number followed by 'W'; text before the last 'W' is parsed. A 'W' at
        // position 0 or none leaves currentBit 0, and a non-numeric prefix throws
        // NumberFormatException out of the method.
        String response=connection.sendAndReceive("W");
        if (response.lastIndexOf("W") > 0) {
            response = response.substring(0,response.lastIndexOf("W"));
            currentBit = Integer.parseInt(response);
        }

        // A result of 0 gets exactly one more request.
        if(currentBit==0)
        {
            response=connection.sendAndReceive("W");
            if (response.lastIndexOf("W") > 0) {
                response = response.substring(0,response.lastIndexOf("W"));
                currentBit = Integer.parseInt(response);
            }
        }

        // A mismatch with both expected sums stops before the reboot command.
        if(checksumA!=currentBit && checksumB!=currentBit)
        {
            writeLogLineForActivity(String.format("Failed Checksum Testing File: %d File2: %d Read: %d",checksumA,checksumB,currentBit));
            return;
        }

        getActivity().pagerAdapter.toolsFragment.setStatus("Rebooting JB4");

        sleepMillis(5000);

        // The reboot is sent only after a matching checksum; afterwards the gauge timer resumes at
        // 25 ms.
        connection.sendString("YX");

        getActivity().pagerAdapter.toolsFragment.setStatus("Update Complete!");

        setGaugeTimerEnabled(true);
    }

    /**
     * Asks for confirmation; on yes, flashFirmware runs as a queued job, its exceptions are
     * printed, and hideProgress runs after it however it ended. The dialog closes right after
     * queueing, without waiting for the upload.
     */
    public void showFirmwareDialog(final String fileName) {

        try {
            new AlertDialogBuilder(DWMainActivity.instance, R.style.AlertDialogCustom)
                    .setTitle("Alert")
                    .setMessage("To upload firmware ignition/dash lights should be on but engine off. In some cases it may be necessary to use the AC power cord with your laptop to maintain connection throughout the upload process. If the upload process fails your JB4 will be without firmware so do not attempt to operate the vehcile until you complete the firmware upload process.")
                    .setPositiveButton("Yes, update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final String path = fileName;

                            // Queue on a separate thread.
                            TaskQueueThread.getInstance().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        flashFirmware(path);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    DWMainActivity.instance.hideProgress();
                                }
                            }, "updateJB4Firmware");

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
