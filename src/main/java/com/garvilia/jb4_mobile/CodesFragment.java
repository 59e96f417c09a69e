/*
 * Drives the diagnostic codes page. The read button queues a task that sends commands to the
 * connected engine, collects the reply from its receive buffer until a ';' arrives, splits it into
 * fixed-width codes, shows one decoded line per code and appends them with a timestamp to the
 * codes file. The delete button queues a task that sends a clear command and then calls readCodes,
 * so a fresh read follows on the same queue. The show button reads the file back, newest entry
 * first. Text reaches the view through setDisplayText, which posts to the UI thread because the
 * tasks run on TaskQueueThread.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CodesFragment extends android.support.v4.app.Fragment {
    /**
     * Reassigned each time onCreateView runs, so it refers to the fragment with the most recently
     * created view.
     */
    public static CodesFragment instance;
    private TextView codesBox;
    private ImageButton readButton, deleteButton, showButton;

    /**
     * Becomes true once onCreateView has looked up the views and set the button handlers.
     */
    public boolean ready = false;

    private String pendingText;
    private int counter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;

        // If the adapter holds another instance, it is pointed at this one, so calls through
        // pagerAdapter.codesFragment reach the fragment whose views are being built.
        if (this != DWMainActivity.instance.pagerAdapter.codesFragment) {
            Log.d(DWMainActivity.activityTag, "WTF mate? CF is wrong");
            DWMainActivity.instance.pagerAdapter.codesFragment = this;
        }

        instance = this;

        // Inflate the layout for this fragment
        if (DWMainActivity.getThemeIndex() == 1) {
            // Theme index 1 selects this layout whatever the orientation; otherwise orientation 1
            // takes the next layout and any other value the landscape one.
            view = inflater.inflate(R.layout.fragment_code, container, false);
        } else if (DWMainActivity.getOrientation() == 1) {
            view = inflater.inflate(R.layout.fragment_code_nf, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_code_landscape_nf, container, false);
        }


        codesBox = (TextView) view.findViewById(R.id.codes_box);
        // Lets the text box scroll on its own when the list of codes is longer than the box.
        codesBox.setMovementMethod(new ScrollingMovementMethod());


        // Read Codes button handler
        readButton = (ImageButton) view.findViewById(R.id.codes_read);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readCodes();

            }
        });

        // Delete Codes button handler
        deleteButton = (ImageButton) view.findViewById(R.id.codes_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG!!", "Delete codes...");
                deleteCodes();

            }
        });

        // Show Codes button handler
        showButton = (ImageButton) view.findViewById(R.id.codes_show);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCodes();
            }
        });

        ready = true;
        return view;
    }

    /**
     * This does nothing when there is no connection. The work is queued on TaskQueueThread under the
     * name readCodes, so the sleeps and the polling loop stay off the caller's thread.
     */
    public void readCodes() {

        if (!DWMainActivity.instance.engine.isConnected()) return;

        TaskQueueThread.getInstance().enqueue(new Runnable() {

            @Override
            public void run() {
                // Show the progress bar
                DWMainActivity.instance.showProgress("Reading codes");

                String displayText = "";
                StringBuilder rxBuilder = new StringBuilder();
                int codeLength;

                // Codes arrive as fixed-width fields, 6 characters for the "F Series - ALL" engine
                // series and 4 for every other series.
                if (DWMainActivity.instance.engine.dataLogger.telemetry.engineSeries.equals("F Series - ALL")) {
                    codeLength = 6;
                } else {
                    codeLength = 4;
                }

                final DWMainActivity mainActivity = DWMainActivity.instance;

                setDisplayText("Reading codes...");

                // The logger state changed here is restored at the end of the task, with logging
                // turned off and polling and running turned back on.
                mainActivity.engine.dataLogger.setLogging(true);
                mainActivity.engine.dataLogger.prepare();
                mainActivity.engine.dataLogger.setPolling(false);

                // After "B" the task waits 1.2 s and then empties rxBuffer, so bytes received up
                // to that point, including any reply to "B", are never parsed as codes.
                mainActivity.engine.sendString("B");

                // Sleep for 1.2 seconds
                try {
                    Thread.sleep(1200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Purge the read buffer
                mainActivity.engine.rxBuffer.clear();

                // Issue the read codes command
                mainActivity.engine.sendString("G");

                // Polls at most 20 times, 250 ms apart (about 5 s), and stops early once a ';' has
                // been collected. Each short is cast straight to a char, so each buffered value
                // becomes one character.
                int count = 0;
                while (!rxBuilder.toString().contains(";") && count++ < 20) {
                    int sz = mainActivity.engine.rxBuffer.available();

                    if (sz > 0) {
                        short[] bytes = new short[sz];
                        int cnt = mainActivity.engine.rxBuffer.drainTo(bytes, sz);
                        for (int i = 0; i < cnt; i++) {
                            rxBuilder.append((char) bytes[i]);
                        }

                    }
                    try {
                        Thread.sleep(250);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                String response = rxBuilder.toString();

                String x = "";
                // x holds the first field, or stays empty when the reply is shorter than one code.
                if (response.length() >= codeLength) {
                    x = response.substring(0, codeLength);
                }

                // A reply of just ";", or one with ';' inside its first field, means no codes. A
                // reply without ';' means the polls ran out. Anything else is parsed. A reply
                // shorter than a code but not just ";", such as "ab;" with width 4, reaches the
                // parse branch, skips the loop, and shows and saves empty text.
                if (response.equals(";") || x.contains(";")) {
                    setDisplayText("No Codes Found");
                } else if (!response.contains(";")) {
                    setDisplayText("Invalid Read.  Please try again.");
                } else {
                    if (!response.equals("")) {
                        // Takes one field at a time while more than a field's length remains, and
                        // stops at the first field holding ';'. With width 4, "0123ABCD;" yields
                        // "0123" and "ABCD"; the remaining ";" is not longer than 4, so the loop
                        // ends.
                        while (response.length() > codeLength) {

                            x = response.substring(0, codeLength);

                            if (!x.contains(";")) {

                                // The first four characters are parsed as two hex bytes. Bits 4-5
                                // of the first byte give the digit after "P", followed by its low
                                // nibble and then both nibbles of the second byte. For "0123",
                                // first is 0x01 and second is 0x23, giving "P0123". If either
                                // parse fails, both bytes end as 0 and the result is "P0000".
                                if (mainActivity.getCountry().equals("Infiniti/Other")) {
                                    // Rebuild the code as a P-code from its two raw bytes
                                    byte first = 0, second = 0;
                                    try {
                                        first = (byte) Integer.parseInt(x.substring(0, 2), 16);
                                        second = (byte) Integer.parseInt(x.substring(2, 4), 16);
                                    } catch (Exception e) {
                                        first = 0;
                                    }

                                    String s1 = "P" + ((first & 0x30) >> 4);
                                    s1 += String.format("%X", first & 0x0F);

                                    String s2 = String.format("%X", (second & 0xF0) >> 4);
                                    s2 += String.format("%X", second & 0x0F);

                                    x = s1 + s2;
                                }

                                // Each field, rebuilt or not, goes through usbConnector.decode and
                                // becomes its own CRLF-terminated line.
                                displayText = displayText + String.format(Locale.US, "%s\r\n", mainActivity.usbConnector
                                        .decode(x));

                            } else {

                                break;

                            }
                            response = response.substring(codeLength);
                        }
                        // Set the text for UI
                        setDisplayText(displayText);
                        // Save the codes
                        saveCodes(displayText);
                    } else {
                        setDisplayText("Read Failed (no data received)");
                    }
                }

                // Resume data logger polling
                mainActivity.engine.dataLogger.setLogging(false);
                mainActivity.engine.dataLogger.setPolling(true);
                mainActivity.engine.dataLogger.setRunning(true);

                // Hide the progress bar
                DWMainActivity.instance.hideProgress();
            }


        }, "readCodes");
    }

    /**
     * Appends one entry to the codes file: a "yyyy-MM-dd HH_mm_ss:" stamp line, the decoded lines,
     * and an extra CRLF, so entries are separated by the blank line that showCodes splits on. The
     * stream opens in append mode and creates the file if its directory exists; failures are only
     * logged.
     */
    public void saveCodes(String decodedCodesOutput) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        String currentDateAndTime = sdf.format(new Date());
        String CodeContent = String.format("%s:\r\n%s", currentDateAndTime, (decodedCodesOutput + "\r\n"));

        try {
            File codesFile = new File(DWMainActivity.codesDataFile);
            try {
                FileOutputStream fos = new FileOutputStream(codesFile, true);
                fos.write(CodeContent.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.v("JB4 Mobile IO", "Exception writing code file.");
            e.printStackTrace();
        }
    }

    /**
     * Groups the saved lines into blocks separated by blank lines, and lists the blocks in reverse
     * while keeping each block's own line order. For lines A1, A2, "", B1, B2, "" the text becomes
     * B1, B2, a blank line, A1, A2, a blank line. If the file can't be read, the IOException is
     * ignored and whatever was gathered, possibly nothing, is shown.
     */
    private void showCodes() {
        File file = new File(DWMainActivity.codesDataFile);

        final StringBuilder text = new StringBuilder();

        ArrayList<String> codes = new ArrayList<String>();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                codes.add(line);
            }
            br.close();

            String temp = "";

            // Walk the saved lines backwards so the newest entries come first
            for (int i = codes.size() - 1; i >= 0; i--) {
                String s = codes.get(i);

                if ("".equals(s)) {
                    if (!temp.equals("")) {
                        text.append(temp);
                        text.append("\r\n");
                    }
                    temp = "";
                } else {
                    temp = s + "\r\n" + temp;
                }
            }

            if (!temp.equals("")) {
                text.append(temp);
                text.append("\r\n");
            }

        } catch (IOException e) {
        }

        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                codesBox.setText(text);
            }
        });
    }

    /**
     * This may be called from the TaskQueueThread thread because the view is touched only inside
     * runOnUiThread. The runnable reads pendingText when it runs, so a second call made before
     * then shows the second text.
     */
    private void setDisplayText(String sText) {
        pendingText = sText;

        if (pendingText != null) {
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    codesBox.setText(pendingText);
                }
            });


        }
    }

    /**
     * Does nothing when no engine is connected. The queued task sends "H", waits 2 s and then
     * calls readCodes. readCodes queues its own task, so the re-read runs after this one ends, and
     * that task's final step is what turns polling back on.
     */
    public void deleteCodes() {

        if (!DWMainActivity.instance.engine.isConnected()) return;

        TaskQueueThread.getInstance().enqueue(new Runnable() {

            @Override
            public void run() {
                boolean wasLogging = DWMainActivity.instance.engine.dataLogger.logging;

                // Show the progress bar
                DWMainActivity.instance.showProgress("Deleting codes");

                // Stop the data logger polling
                DWMainActivity.instance.engine.dataLogger.setPolling(false);

                setDisplayText("Deleting all codes...");

                // Issue the Clear Codes command
                DWMainActivity.instance.engine.sendString("H");

                // Sleep for 2 seconds
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Hide the progress bar
                DWMainActivity.instance.hideProgress();

                readCodes();
            }
        }, "deleteCodes");
    }
}
