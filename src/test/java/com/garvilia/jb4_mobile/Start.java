/*
 * Runs the app's start once under Robolectric with native graphics, so the window is really drawn.
 * Permissions, the Bluetooth adapter, the account server's addresses in the default shared
 * preferences and the kit's advertisement are all set before the activity is built, so they are in
 * place when it starts. The activity then runs through its lifecycle and queued main-looper work
 * is run. Finally the current page is printed and the decor view is saved as a PNG.
 */
package com.garvilia.jb4_mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import accountserver.AccountServer;
import jb4.Jb4BleKit;
import jb4.Jb4Device;

/**
 * The app's start (README): Robolectric hosts DWMainActivity as Android would create it, with the
 * stand-ins running (the account server, and a JB4 Connect Kit in Bluetooth range); this prints
 * the page shown and saves a picture of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Granting these four through the application's shadow means the activity finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccountServer server = new AccountServer().start();
        // commit writes synchronously, so both addresses are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_account_server", server.baseUrl())
                .putString("pref_country_server", server.countryUrl()).commit();
        new Jb4BleKit(new Jb4Device(), "REV2", "JB4 BLE", "00:11:22:33:44:55", new byte[6]).advertise(-60);

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has a size to draw at.
        DWMainActivity activity = Robolectric.buildActivity(DWMainActivity.class).setup().get();
        // Runs the tasks that the start posted to the main looper, so the page printed is the one
        // left after them.
        ShadowLooper.idleMainLooper();
        int page = activity.pager.getCurrentItem();
        System.out.println("Shown: page " + page + " (" + activity.pagerAdapter.getPageTitle(page) + ")");

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // A relative path is resolved against the working directory; the target folder must exist
        // or FileOutputStream throws.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window saved to " + out.getPath());
        server.stop();
    }
}
