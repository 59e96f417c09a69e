/*
 * Keeps the app's shared state in one activity: onCreate sets the static instance first, because
 * the preference helpers and every page reach the activity through it, then builds the storage
 * paths, the JB4 connection, the code decoder, the pager and the tab buttons. Pages are switched
 * only by index with pager.setCurrentItem, so every number here has to follow
 * SectionsPagerAdapter's page order. Accelerometer and GPS listeners are added in onResume and
 * removed in onPause, and they push their readings to the Display page's gauges. The feedback
 * methods post their work with runOnUiThread, so background threads may call them.
 */
package com.garvilia.jb4_mobile;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvilia.jb4_mobile.adapter.SectionsPagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;

import licensing.LicenseService;

/**
 * The app's only activity. It holds the engine (the JB4 link), the pager with all 28 pages and
 * the helpers every page uses. Pages reach it through the static instance.
 */
public class DWMainActivity extends AppCompatActivity {

    /**
     * Set by onCreate before anything else; the static preference helpers and getOrientation
     * dereference it, so calling them before the first onCreate throws NullPointerException.
     */
    public static DWMainActivity instance;
    public static String activityTag = "JB4Mobile";
    public static String rpmGlowPrefKey = "pref_rpm_glow";
    // One row per 25 ms tick; DataLogger stops a log at 5000 rows.
    public static int maxSamples = 5000;

    /**
     * Filled in by onCreate under the app's private files directory and null until then; the three
     * folders are created at start, while the data files are only named.
     */
    public static String dataDir, firmwareDir, userSettingsDir;
    public static String codesDataFile, userDataFile, userDataDatFile, methDataFile, methDataDatFile;

    public Jb4Connection engine;
    public ToggleSwipeViewPager pager;
    public SectionsPagerAdapter pagerAdapter;
    public RelativeLayout rootLayout;
    public CodeDecoder usbConnector;
    // Traffic dump in dev mode.
    public ByteArrayOutputStream bufferedLog = new ByteArrayOutputStream();

    /**
     * devMode and autoConnect are read from preferences once in onCreate; the other flags start
     * false and are set as the app runs.
     */
    public boolean devMode = false;
    public boolean autoConnect = false;
    public boolean screenResized = false;
    public boolean returnToSettings = false;
    public boolean calibrated = false;
    // The map this app last selected.
    public int mode = -1;

    private RevisionType revision = RevisionType.REV1;
    // The accelerometer in g, and its zero point (saveCalibration).
    private double accelX, accelY, zeroX, zeroY;
    private ImageView firstIndicator, secondIndicator;
    private View progressPanel;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: getBooleanPref and the pages read the activity through this static
        // field.
        instance = this;
        Jb4Connection.appContext = getApplicationContext();

        // The folders sit in app-private storage, so no storage permission is needed; makeDir
        // creates each one on every start.
        String files = getFilesDir().getAbsolutePath();
        dataDir = makeDir(files + "/logs");
        firmwareDir = makeDir(files + "/firmware");
        userSettingsDir = makeDir(files + "/user_settings");
        codesDataFile = files + "/codes.txt";
        userDataFile = files + "/user_data.txt";
        userDataDatFile = files + "/user_data.dat";
        methDataFile = files + "/meth_data.txt";
        methDataDatFile = files + "/meth_data.dat";

        devMode = getBooleanPref("pref_dev", false);
        autoConnect = getBooleanPref("pref_auto_connect", false);

        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.root_layout);
        firstIndicator = findViewById(R.id.indicator1);
        secondIndicator = findViewById(R.id.indicator2);
        progressPanel = findViewById(R.id.progress_panel);
        progressText = findViewById(R.id.progress_text);
        MessageBanner.getInstance();

        engine = new Jb4Connection();
        usbConnector = new CodeDecoder();
        // Runs at every start; nothing is shown when all the permissions are already granted.
        requestScanPermissions();

        // Where this device is, for isUnitedStates.
        new Thread(() -> {
            // Runs on its own thread so the lookup does not hold up onCreate. A null result keeps
            // the country stored earlier, and trim lets isUnitedStates compare it exactly with
            // "US".
            String country = AccountApi.getInstance().getCountry();
            if (country != null) putStringPref("country_loc", country.trim());
        }).start();

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Every page stays created, so pages can reach each other's views.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        pager.setAdapter(pagerAdapter);

        // Swiping is off, so the titled pages are reached through the tabs.
        LinearLayout tabs = findViewById(R.id.tab_bar);
        // Only the first four pages get tab buttons: tab i shows page i's title and jumps there
        // with no animation, so the tab bar needs at least four Button children in that order.
        for (int i = 0; i < 4; i++) {
            final int page = i;
            Button tab = (Button) tabs.getChildAt(i);
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setOnClickListener(v -> pager.setCurrentItem(page, false));
        }
    }

    /** The BLE scan needs location, and from API 31 Bluetooth scan and connect, granted at run time. */
    private void requestScanPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // At the first permission not yet granted, the whole list is asked for in one request with
        // code 2 and the loop ends; when all are granted, nothing is asked.
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, needed, 2);
                return;
            }
        }
    }

    /** The G Force gauges follow the accelerometer. */
    private final SensorEventListener accelerometer = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Dividing by standard gravity gives g: 4.9 m/s² on the x axis reads about 0.5 g.
            accelX = event.values[0] / SensorManager.GRAVITY_EARTH;
            accelY = event.values[1] / SensorManager.GRAVITY_EARTH;
            for (Gauge g : shownGauges()) {
                // The saved zero is subtracted; before saveCalibration it is 0, so the raw reading
                // shows.
                if ("G Force".equals(g.getType())) g.setGForce(accelX - zeroX, accelY - zeroY);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /** The gauges showing GPS Speed (not Max Speed) follow the location's speed, in mph. */
    private final LocationListener gps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (Gauge g : shownGauges()) {
                if ("GPS Speed".equals(g.getType())) {
                    // 2.236936 turns metres per second into miles per hour: 10 m/s shows 22.37
                    // mph.
                    g.setValue(location.getSpeed() * 2.236936);
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    private java.util.List<Gauge> shownGauges() {
        // The Display page's list is null until that page has built its gauges; the empty list
        // makes both listeners do nothing until then.
        java.util.List<Gauge> gauges = pagerAdapter.displayFragment.gauges;
        return gauges == null ? java.util.Collections.<Gauge>emptyList() : gauges;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer gets no G Force updates.
        if (sensor != null) sensors.registerListener(accelerometer, sensor, SensorManager.SENSOR_DELAY_UI);
        // GPS is asked for only when fine location is granted, at most once per second and with no
        // minimum distance; otherwise the GPS Speed gauges get no updates.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gps);
        }
    }

    @Override
    protected void onPause() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(accelerometer);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gps);
        // Both listeners are removed before super.onPause, so no reading reaches the gauges while
        // the activity is paused.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MessageBanner.getInstance().release();
        // The timers of engine are stopped only while instance still points here; if another
        // activity has since set instance, they are left alone.
        if (instance == this) {
            engine.dataLogger.setGaugeTimerEnabled(false);
            engine.dataLogger.setPollTimerEnabled(false);
        }
        super.onDestroy();
    }

    /**
     * Kept across a turn of the phone. The Display page's view is rebuilt, as the pager rebuilds it,
     * so that it takes the new orientation's layout; Gauge.onSizeChanged clears screenResized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenResized = true;
        DisplayFragment display = pagerAdapter.displayFragment;
        // Rebuilding is needed only when the page has a view; commitNow runs it before this method
        // returns, and AllowingStateLoss lets it run after the state was saved.
        if (display.getView() != null) {
            getSupportFragmentManager().beginTransaction().detach(display).attach(display)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Bluetooth enable request of Jb4Connection.requestBluetooth.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            engine.serialIo.startScan();
        }
    }

    private static String makeDir(String path) {
        // mkdirs also creates missing parents and leaves an existing folder alone; returning the
        // path lets onCreate set each field in one line.
        new File(path).mkdirs();
        return path;
    }

    // Licence

    /** Asks the store's licence service; a refusal shows the unlicensed dialog. */
    public boolean checkLicense() {
        // Returns at once when licensed; otherwise the dialog cannot be dismissed with back or an
        // outside touch, and false is returned.
        if (LicenseService.isLicensed(this)) return true;
        UnlicensedDialogFragment dialog = new UnlicensedDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "unlicensed");
        return false;
    }

    public void startLicenseCheck() {
        // Posts the check to the UI thread, which showing the dialog needs, so any thread may
        // start it; the true or false result is dropped.
        runOnUiThread(this::checkLicense);
    }

    // Preferences

    public SharedPreferences getPrefs() {
        // The default shared file, the same one the Settings page reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static String getStringPref(String key, String def) {
        return instance.getPrefs().getString(key, def);
    }

    public static void putStringPref(String key, String value) {
        // apply saves in the background; a read right after already sees the new value.
        instance.getPrefs().edit().putString(key, value).apply();
    }

    public static boolean getBooleanPref(String key, boolean def) {
        return instance.getPrefs().getBoolean(key, def);
    }

    /** 2 is the theme without frames; 1 is the default. */
    public static int getThemeIndex() {
        // Any other stored value, or none, gives 1: "3" gives 1.
        return "2".equals(getStringPref("pref_theme", "1")) ? 2 : 1;
    }

    public static int getOrientation() {
        return instance.getResources().getConfiguration().orientation;
    }

    // Helpers

    public int roundToInt(double value) {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2; the long result is cast to int.
        return (int) Math.round(value);
    }

    public static int toUnsignedByte(byte b) {
        // Masks off the sign so a byte reads 0 to 255: (byte) -1 gives 255.
        return b & 0xFF;
    }

    public static void writeLogLine(String line) {
        Log.w(activityTag, line);
    }

    public boolean hasBufferedBytes() {
        // True once anything has been written to the dev-mode traffic dump.
        return bufferedLog.size() > 0;
    }

    public RevisionType getRevision() {
        return revision;
    }

    public void setRevision(RevisionType revision) {
        this.revision = revision;
    }

    public boolean isUnitedStates() {
        // False until the lookup started in onCreate has stored a country, and also when that
        // lookup found none.
        return "US".equals(getStringPref("country_loc", ""));
    }

    /** The engine series of the connected JB4's firmware, or null before it is known. */
    public String getCountry() {
        return engine.dataLogger.telemetry.engineSeries;
    }

    // Device commands

    /** Selects a map on the JB4: "M" and the map number. */
    public void sendModeCommand(byte map) {
        // The byte is written in decimal, so map 2 sends "M2"; mode keeps the map last selected
        // here, whatever the JB4 answers.
        mode = map;
        engine.sendString("M" + map);
    }

    /** Runs the methanol pump briefly: "P". */
    public void primeMethAsync() {
        // Queued on TaskQueueThread under the name "primeMeth" instead of sent directly.
        TaskQueueThread.getInstance().enqueue(() -> engine.sendString("P"), "primeMeth");
    }

    /** Confirms, then flashes; the flash panel (page 12) shows its progress. */
    public void flashFirmware(String fileName) {
        // The page switch comes first, so the flash panel is already shown when the confirmation
        // appears.
        pager.setCurrentItem(12, false);
        engine.dataLogger.showFirmwareDialog(fileName);
    }

    /** The accelerometer's present reading becomes the G Force gauges' zero. */
    public void saveCalibration() {
        // Tilted 0.1 g on x when saved, the gauge then reads 0 in that position and -0.1 g when
        // level.
        zeroX = accelX;
        zeroY = accelY;
        calibrated = true;
    }

    // Pages

    public void showDisplayPage() {
        pager.setCurrentItem(0, false);
    }

    public void showSettingsPage() {
        // Cleared on every visit; the Settings map button sets it before opening the map page.
        returnToSettings = false;
        pager.setCurrentItem(3, false);
    }

    public void showDetailPage(int gaugeNumber, String realType) {
        // gaugeIndex is stored first, so it is already in place when selectChoice runs after the
        // page switch.
        pagerAdapter.gaugeSelectorFragment.gaugeIndex = gaugeNumber;
        pager.setCurrentItem(7, false);
        pagerAdapter.gaugeSelectorFragment.selectChoice(realType);
    }

    public void showGraphPicker() {
        pager.setCurrentItem(25, false);
    }

    public void showPage18() {
        pager.setCurrentItem(18, false);
    }

    public void showPage19() {
        pager.setCurrentItem(19, false);
    }

    public void showPage20() {
        pager.setCurrentItem(20, false);
    }

    public void showPage21() {
        pager.setCurrentItem(21, false);
    }

    public void showMapPage() {
        pager.setCurrentItem(22, false);
    }

    // Feedback, callable from any thread

    public void showProgress(final String message) {
        // The text is set before the panel becomes visible, so an old message is not shown first.
        runOnUiThread(() -> {
            progressText.setText(message);
            progressPanel.setVisibility(View.VISIBLE);
        });
    }

    public void setProgressMessage(final String message) {
        runOnUiThread(() -> progressText.setText(message));
    }

    public void hideProgress() {
        // GONE also frees the panel's space in the layout.
        runOnUiThread(() -> progressPanel.setVisibility(View.GONE));
    }

    public void showError(final String message) {
        showAlert(message, "Error");
    }

    public void showAlert(final String message, final String title) {
        runOnUiThread(() -> new AlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public void showMessage(final String message) {
        runOnUiThread(() -> {
            MessageBanner.getInstance().showMessage(message);
            MessageBanner.getInstance().showBanner(false);
        });
    }

    /** The connection light; the Display page's connect button follows it. */
    public void setFirstIndicator(final boolean on) {
        runOnUiThread(() -> {
            firstIndicator.setSelected(on);
            // The Display page's button is updated only once that page has set it; the activity's
            // own indicator is always updated.
            if (pagerAdapter.displayFragment.connectButton != null) {
                pagerAdapter.displayFragment.connectButton.setSelected(on);
            }
        });
    }

    /** The logging light; the Display page's log button follows it. */
    public void setSecondIndicator(final boolean on) {
        runOnUiThread(() -> {
            secondIndicator.setSelected(on);
            if (pagerAdapter.displayFragment.logButton != null) {
                pagerAdapter.displayFragment.logButton.setSelected(on);
            }
        });
    }
}
