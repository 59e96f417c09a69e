/*
 * Keeps a per-id counter in the activity's shared preferences under "reg_" plus the id, and an id
 * counts as registered while that key exists. Counts are seeded or reset to a random 40 to 54,
 * decremented to a floor of 0 and removed on unregister, with each write committed synchronously.
 */
package com.garvilia.jb4_mobile;

import android.content.SharedPreferences;

import java.util.Random;

public class RegistrationAttempts {

    public static RegistrationAttempts getInstance() {
        if (instance == null) {
            instance = new RegistrationAttempts();
        }
        return instance;
    }
    public static RegistrationAttempts instance;

    public void clearRegistrations() {
        SharedPreferences.Editor ed = DWMainActivity.instance.getPrefs().edit();
        for (String key: DWMainActivity.instance.getPrefs().getAll().keySet()) {
            // Removes only keys of exactly 16 characters that contain "reg_", such as "reg_"
            // followed by a 12-character id.
            if (key.contains("reg_") && key.length() == 16) {
                ed.remove(key);
            }
        }
        ed.commit();
    }

    public boolean isRegistered(String id) {
        return DWMainActivity.instance.getPrefs().contains("reg_" + id);
    }

    void initCount(String id) {

        Random r = new Random();
        // nextInt(15) yields 0 to 14, so the count lands between 40 and 54.
        int c = 40 + r.nextInt(15);
        id = "reg_" + id;
        SharedPreferences prefs = DWMainActivity.instance.getPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(id, c);
        ed.commit();
    }

    void unregister(String id) {

        SharedPreferences prefs = DWMainActivity.instance.getPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        id = "reg_" + id;
        ed.remove(id);
        ed.commit();
    }

    void resetCount(String id) {

        id = "reg_" + id;
        Random r = new Random();
        int c = 40 + r.nextInt(15);
        SharedPreferences prefs = DWMainActivity.instance.getPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(id, c);
        ed.commit();
    }

    int getCount(String id) {
        id = "reg_" + id;
        int value = 0;
        try {
            SharedPreferences prefs = DWMainActivity.instance.getPrefs();
            // A missing key gives 0. The catch keeps 0 when getInt throws, for example when the
            // key holds a non-int value.
            value = prefs.getInt(id, 0);
        } catch (Exception e) {
            // Keep the default.
        }
        return value;
    }

    void decrementCount(String id) {

        // getCount adds the prefix itself, so it gets the raw id. For an id with no entry this
        // writes 0, and the key then exists.
        int f = getCount(id);
        id = "reg_" + id;
        f--;
        if (f < 0) {
            f = 0;
        }
        SharedPreferences prefs = DWMainActivity.instance.getPrefs();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(id, f);
        ed.commit();
    }

}
