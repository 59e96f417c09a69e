/*
 * Talks to a remote account server through PinnedHttpRequest for registration, login, password
 * reset and kit linking, and keeps the returned API key and profile fields in the main activity's
 * SharedPreferences. Every network method first calls checkConnection, then sends form parameters
 * and parses a JSON reply whose boolean "error" decides success. Failures reach the user as
 * dialogs posted to the UI thread by showError, showAlert and showDialog, while most exceptions
 * are only logged. Kit calls need a stored API key, sent as the Authorization header, and choose
 * their endpoint by RevisionType. verifyKit ties checkKit, confirmLink and the
 * RegistrationAttempts counters together to decide whether a kit connection may go on.
 */
package com.garvilia.jb4_mobile;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi {

    /**
     * These keys serve as form parameter names, as field names read from the login reply, and as
     * the SharedPreferences entries that login writes and logout, clearCredentials and
     * isAuthorized remove.
     */
    public static String keyEmail = "email";
    public static String keyUsername = "username";
    public static String keyApiKey = "apiKey";
    public static String keyCreatedAt = "createdAt";
    public static String keyPassword = "password";




    private static String kitNotOwnedFormat = "Kit not owned (%s).  Please screenshot this error and contact support@tuneportal.example.";

    public static AccountApi instance;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static AccountApi getInstance() {
        if (instance == null) {
            instance = new AccountApi();
        }
        return instance;
    }

    /**
     * Default server root used by buildUrl when the pref_account_server setting is not set.
     */
    private static String baseUrl = "https://dev.tuneportal.example/v1/";

    /**
     * The endpoint name is appended as it is. The base, baseUrl unless the setting
     * pref_account_server names another server, ends with a slash, so names are passed without a
     * leading one.
     */
    String buildUrl(String arg) {
        return DWMainActivity.getStringPref("pref_account_server", baseUrl) + arg;
    }

    /**
     * Written by the two dialog buttons in confirmLink and read after its semaphore is acquired;
     * verifyKit sets it to false before each check.
     */
    private boolean linkConfirmed = false;

    /**
     * Returns true only when test_con answers with JSON whose "error" is false. Any exception,
     * such as a network failure, a reply that is not JSON or a missing "error" or "message" field,
     * is logged and gives false, which the callers report as no connection.
     */
    boolean checkConnection() {
        boolean ret = false;
        try {
            PinnedHttpRequest con = new PinnedHttpRequest(buildUrl("test_con"), "GET");
            String response = con.execute();
            JSONObject jsonobj = new JSONObject(response);
            Boolean error = jsonobj.getBoolean("error");
            String message = jsonobj.getString("message");
            ret = !error;
        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection " + e.toString());
        }
        return ret;
    }

    /**
     * On success shows an alert asking the user to log in; a server error shows the server's
     * message. Exceptions are only logged, so the method returns false without any dialog.
     */
    boolean register(String email, String username, String password) {
        boolean ret = false;
        if (checkConnection()) {
            try {
                PinnedHttpRequest con = new PinnedHttpRequest(buildUrl("register"), "POST");
                con.addParam(keyEmail, email);
                con.addParam(keyUsername, username);
                con.addParam(keyPassword, password);

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                if (!error) {
                    ret = true;
                    showAlert("Successfully registered.  Please login.");
                } else {
                    showError(message);
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * Returns true only after the reply's fields have been saved. A null response gets a generic
     * error dialog, and a server error shows the reply's "message".
     */
    boolean login(String email, String password) {
        boolean ret = false;
        if (checkConnection()) {
            try {
                PinnedHttpRequest con = new PinnedHttpRequest(buildUrl("login"), "POST");
                con.addParam(keyEmail, email);
                con.addParam(keyPassword, password);

                String response = con.execute();
                if (response != null) {
                    JSONObject jsonobj = new JSONObject(response);
                    Boolean error = jsonobj.getBoolean("error");

                    if (!error) {
                        // So save the preferences

                        SharedPreferences.Editor e = DWMainActivity.instance.getPrefs().edit();
                        e.putString(keyApiKey, jsonobj.getString(keyApiKey));
                        e.putString(keyUsername, jsonobj.getString(keyUsername));
                        e.putString(keyEmail, jsonobj.getString(keyEmail));
                        e.putString(keyCreatedAt, jsonobj.getString(keyCreatedAt));
                        // "elevated" is optional in the reply; if it is absent, any stored value
                        // is kept.
                        if (jsonobj.has("elevated"))
                            e.putBoolean("elevated",jsonobj.getBoolean("elevated"));
                        e.commit();
                        ret = true;
                    } else {
                        String mess = jsonobj.getString("message");
                        showError(mess);
                    }
                } else {
                    showError("Error getting data from server.");
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * Drops the API key, username and creation time but keeps the stored email and the elevated
     * flag, then refreshes the account page on the UI thread. After this, isLoggedIn returns
     * false.
     */
    public void logout() {
        SharedPreferences.Editor e = DWMainActivity.instance.getPrefs().edit();
        e.remove(keyApiKey);
        e.remove(keyUsername);
        e.remove(keyCreatedAt);
        e.commit();
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                DWMainActivity.instance.pagerAdapter.accountFragment.updateViews();
            }
        });
    }

    /**
     * Removes all five stored entries, including email and elevated, and leaves the views as they
     * are.
     */
    public void clearCredentials() {
        SharedPreferences.Editor e = DWMainActivity.instance.getPrefs().edit();
        e.remove(keyApiKey);
        e.remove(keyUsername);
        e.remove(keyEmail);
        e.remove(keyCreatedAt);
        e.remove("elevated");
        e.commit();
    }

    /**
     * Returns false without a request when no API key is stored. Otherwise it posts to check_auth
     * with the key as the Authorization header.
     */
    public boolean isAuthorized() {
        boolean ret = false;
        if (checkConnection()) {
            try {
                String apiKey = DWMainActivity.instance.getPrefs().getString(keyApiKey, null);
                if (apiKey == null) {
                    showError("Not currently logged in.");
                    return false;
                }
                PinnedHttpRequest con = new PinnedHttpRequest(buildUrl("check_auth"), "POST");
                con.addParam("blah","Dinosaurs are just");
                con.setHeader("Authorization",apiKey);
                con.setHeader("Accept","application/json");

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                if (!error) {
                    ret = true;
                } else {
                    // A rejected key removes the same entries as logout plus elevated, so the user
                    // counts as logged out before the server's message is shown.
                    SharedPreferences.Editor e = DWMainActivity.instance.getPrefs().edit();
                    e.remove(keyApiKey);
                    e.remove(keyUsername);
                    e.remove(keyCreatedAt);
                    e.remove("elevated");
                    e.commit();
                    showError(message);
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * On the main looper the dialog is shown at once. From any other thread,
     * reportKitErrorDeferred is posted to the UI thread and calls back into this method, where the
     * looper check now passes, so the dialog appears once. The kit-not-owned text is the message
     * and AlertMessages.alertMessage(rev) is the title.
     */
    private void reportKitError(String deviceAddress, RevisionType rev) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDialog(AlertMessages.kitNotOwnedMessage(deviceAddress),AlertMessages.alertMessage(rev));
        } else {
            DWMainActivity.instance.runOnUiThread(() -> reportKitErrorDeferred(deviceAddress, rev));
        }
    }

    private void reportKitErrorDeferred(String deviceAddress, RevisionType rev) {
        reportKitError(deviceAddress,rev);
    }

    /**
     * Links a device address to the logged-in account: REV3 posts to register_r3 and REV36 to
     * link_r36, and any other revision shows an alert and returns false. A plain success returns
     * true. An "Already exists" error is settled by the ownership rows in the reply, and other
     * server errors show their message and return false.
     */
    public boolean registerKit(String deviceAddress, RevisionType revision) {
        boolean ret = false;
        if (checkConnection()) {
            try {
                String apiKey = DWMainActivity.instance.getPrefs().getString(keyApiKey, null);
                if (apiKey == null) {
                    showError("Not currently logged in.");
                    return false;
                }

                PinnedHttpRequest con;
                if( revision == RevisionType.REV3) {
                    con = new PinnedHttpRequest(buildUrl("register_r3"), "POST");
                } else if( revision == RevisionType.REV36) {
                    con = new PinnedHttpRequest(buildUrl("link_r36"), "POST");
                } else {
                    showAlert(String.format("Invalid kit revision for requested action. %s",deviceAddress));
                    return false;
                }
                con.addParam("device_address", deviceAddress);
                con.setHeader("Authorization",apiKey);
                con.setHeader("Accept","application/json");

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                if (!error) {
                    ret = true;
                } else {
                    // Example with rows = 2 and objects [{enabled:0, owned:true}, {enabled:1,
                    // owned:true}]: the loop below matches at i = 1 and the method returns true.
                    // If no row matches, the kit error dialog is shown instead.
                    if( message.contains("Already exists") ) {
                        int rows = jsonobj.getInt("rows");
                        JSONArray contents = jsonobj.getJSONArray("objects");
                        // With a single row: enabled and owned returns true; enabled but not owned
                        // shows the kit error; any other enabled value shows the disabled alert.
                        // All outcomes except the first return false.
                        if( rows == 1 ) {
                            int enabled = contents.getJSONObject(0).getInt("enabled");
                            boolean owned = contents.getJSONObject(0).getBoolean("owned");

                            if (enabled == 1 && owned) {
                                return true;
                            } else if (enabled == 1) {
                               reportKitError(deviceAddress,revision);
                               return false;
                            } else {
                                showAlert(String.format("Kit disabled (%s).  Please contact support@tuneportal.example.",deviceAddress));
                                return false;
                            }
                        } else if( rows > 0 ) {
                            boolean enabled = false;
                            for (int i = 0; i < rows; i++) {
                                int e = contents.getJSONObject(i).getInt("enabled");
                                boolean owned = contents.getJSONObject(i).getBoolean("owned");
                                if (e == 1 && owned) {
                                    enabled = true;
                                    break;
                                }
                            }
                            if( !enabled )
                            {
                                reportKitError(deviceAddress,revision);
                                return false;
                            }
                            return true;
                        } else {
                            showAlert("Already exists with no rows somehow.  Please contact support@tuneportal.example.");
                            return false;
                        }
                    } else {
                        showError(message);
                    }
                }

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }

        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    // Returns true only when the device still has to be registered; the ownership result goes into the flag.
    public boolean checkKit(String deviceAddress,Flag empty,RevisionType revision) {
        boolean ret = false;
        if (checkConnection()) {
            try {
                String apiKey = DWMainActivity.instance.getPrefs().getString(keyApiKey, null);
                if (apiKey == null) {
                    showError("Not currently logged in.");
                    return false;
                }

                PinnedHttpRequest con;
                if( revision == RevisionType.REV3) {
                    con = new PinnedHttpRequest(buildUrl("check_r3"), "POST");
                } else if( revision == RevisionType.REV36) {
                    con = new PinnedHttpRequest(buildUrl("check_r36"), "POST");
                } else {
                    showAlert(String.format("Invalid kit revision for requested action. %s",deviceAddress));
                    return false;
                }
                con.addParam("device_address", deviceAddress);
                con.setHeader("Authorization",apiKey);
                con.setHeader("Accept","application/json");

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                // A successful reply always ends in false, both through the single-row return and
                // through the multi-row fall-through to ret. The flag then tells the caller
                // whether an enabled, owned row exists.
                if (!error) {
                    int rows = jsonobj.getInt("rows");
                    JSONArray contents = jsonobj.getJSONArray("objects");
                    if( rows == 1 ) {
                        int e = contents.getJSONObject(0).getInt("enabled");
                        boolean owned = contents.getJSONObject(0).getBoolean("owned");

                        if (e == 1 && owned) {
                            empty.enabled = true;
                        } else if( e == 1 ) {
                            empty.enabled = false;
                            reportKitError(deviceAddress,revision);
                        }
                        else
                        {
                            empty.enabled = false;
                            showAlert(String.format("Kit disabled (%s).  Please contact support@tuneportal.example.",deviceAddress));
                        }

                        return false;
                    } else if( rows > 0 ) {
                        // The flag starts false and is set true at the first row with enabled == 1
                        // and owned. For example, with rows = 3 and only the last row matching,
                        // the flag becomes true at i = 2 and no dialog is shown.
                        empty.enabled = false;
                        for (int i = 0; i < rows; i++) {
                            int e = contents.getJSONObject(i).getInt("enabled");
                            boolean owned = contents.getJSONObject(i).getBoolean("owned");
                            if (e == 1 && owned) {
                                empty.enabled = true;
                                break;
                            }
                        }
                        if (!empty.enabled) {
                            reportKitError(deviceAddress,revision);
                        }
                    } else {
                        showAlert("Already exists with no rows somehow.  Please contact support@tuneportal.example.");
                        return false;
                    }
                } else {
                    if( message.contains("Device needs to be registered") ) {
                        return true;
                    } else {
                        showError(message);
                    }

                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                showError("Error getting data from server.  Server error.");
            }

        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * Only checks whether an API key is stored locally; it makes no server call, so the key may
     * already be invalid on the server.
     */
    public boolean isLoggedIn() {
        return DWMainActivity.instance.getPrefs().getString(keyApiKey, null) != null;
    }

    // Asks the user on the UI thread and blocks the calling thread until a button is pressed.
    public boolean confirmLink(String deviceAddress) {
        // The semaphore starts with zero permits, so acquire below waits until one of the two
        // button handlers releases it. The method must therefore run off the main thread, because
        // blocking the main thread would stop the button clicks from ever being delivered.
        Semaphore answered = new Semaphore(0);
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialogBuilder(DWMainActivity.instance).setTitle("Alert!")
                        .setMessage("Would you like to link this kit to this account?  Kits can only be linked to 1 account at a time.  To unlink a kit visit the account page while connected.")
                        .setPositiveButton("Yes, link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        linkConfirmed = true;
                        answered.release();
                    }
                }).setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        linkConfirmed = false;
                        answered.release();
                    }
                }).create().show();
            }
        });
        try {
            // If the wait is interrupted, the exception is logged and the method goes on with the
            // current linkConfirmed value, which verifyKit has set to false.
            answered.acquire();
        } catch (Exception e) {
            Log.d("sem", "" + e);
        }
        // After a confirmed and successful link, the address's attempt counter is initialized and
        // reset and true is returned. A failed or declined link hides the progress indicator and
        // disconnects the engine on the UI thread.
        if (linkConfirmed) {
            DWMainActivity.instance.showProgress("Attempting Link...");
            if (registerKit(deviceAddress, DWMainActivity.instance.getRevision())) {
                RegistrationAttempts.getInstance().initCount(deviceAddress);
                RegistrationAttempts.getInstance().resetCount(deviceAddress);
                return true;
            }
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DWMainActivity.instance.hideProgress();
                    DWMainActivity.instance.engine.disconnect();
                }
            });
            return false;
        }
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DWMainActivity.instance.hideProgress();
                DWMainActivity.instance.engine.disconnect();
            }
        });
        return false;
    }

    /**
     * A null or empty address is rejected with a dialog before any network call. An address that
     * RegistrationAttempts does not know gets a full server check. A known address with a count of
     * zero or less is checked again. A known address with a positive count is approved without the
     * network after decrementCount, so the server is consulted only after the counter runs out.
     */
    public boolean verifyKit(String deviceAddress, RevisionType revision) {
        if (deviceAddress == null) {
            showError("Null address.");
            return false;
        }
        if ("".equals(deviceAddress)) {
            showError("Invalid address.");
            return false;
        }
        linkConfirmed = false;
        if (!RegistrationAttempts.getInstance().isRegistered(deviceAddress)) {
            Flag flag = new Flag();
            if (checkKit(deviceAddress, flag, revision)) {
                return confirmLink(deviceAddress);
            }
            // Unlike the recheck path below, a failed first check returns false without hiding the
            // progress indicator or disconnecting. checkKit has already shown why it failed.
            if (flag.enabled) {
                RegistrationAttempts.getInstance().initCount(deviceAddress);
                RegistrationAttempts.getInstance().resetCount(deviceAddress);
                return true;
            }
            return false;
        }
        if (RegistrationAttempts.getInstance().getCount(deviceAddress) <= 0) {
            Flag flag = new Flag();
            if (checkKit(deviceAddress, flag, revision)) {
                return confirmLink(deviceAddress);
            }
            // A successful recheck resets the counter without calling initCount, since the address
            // is already recorded.
            if (flag.enabled) {
                RegistrationAttempts.getInstance().resetCount(deviceAddress);
                return true;
            }
            DWMainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DWMainActivity.instance.hideProgress();
                    DWMainActivity.instance.engine.disconnect();
                }
            });
            return false;
        }
        RegistrationAttempts.getInstance().decrementCount(deviceAddress);
        return true;
    }

    /**
     * Returns null when no one is logged in.
     */
    public String getApiKey() {
        return DWMainActivity.instance.getPrefs().getString(keyApiKey, null);
    }

    /**
     * Null and empty addresses are rejected before any network call. REV3 posts to unregister_r3,
     * REV36 to unregister_r36, and other revisions alert and return false.
     */
    public boolean unregisterKit(String deviceAddress, RevisionType revision) {
        if (deviceAddress == null) {
            showError("Null address.");
            return false;
        }
        if ("".equals(deviceAddress)) {
            showError("Invalid address.");
            return false;
        }
        boolean ret = false;
        if (checkConnection()) {
            try {
                String apiKey = DWMainActivity.instance.getPrefs().getString(keyApiKey, null);
                if (apiKey == null) {
                    showError("Not currently logged in.");
                    return false;
                }

                PinnedHttpRequest con;
                if( revision == RevisionType.REV3) {
                    con = new PinnedHttpRequest(buildUrl("unregister_r3"), "POST");
                } else if( revision == RevisionType.REV36) {
                    con = new PinnedHttpRequest(buildUrl("unregister_r36"), "POST");
                } else {
                    showAlert(String.format("Invalid kit revision for requested action. %s",deviceAddress));
                    return false;
                }
                con.addParam("device_address", deviceAddress);
                con.setHeader("Authorization",apiKey);
                con.setHeader("Accept","application/json");

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                if (!error) {
                    // Removing the address from RegistrationAttempts makes the next verifyKit call
                    // for it run a full server check.
                    RegistrationAttempts.getInstance().unregister(deviceAddress);
                    ret = true;
                } else {
                    showError(message);
                }
            } catch (Exception e) {
                // Unlike register, login and forgotPassword, an exception here also shows an error
                // dialog.
                Log.e("log_tag", "Error in http connection " + e.toString());
                showError("Exception: Error in http connection.");
            }
        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * On success shows an alert saying the email was sent; a server error shows its message, and
     * exceptions are only logged, giving false.
     */
    boolean forgotPassword(String email) {
        boolean ret = false;
        if (checkConnection()) {
            try {
                PinnedHttpRequest con = new PinnedHttpRequest(buildUrl("forgot_password"), "POST");
                con.addParam(keyEmail, email);

                String response = con.execute();
                JSONObject jsonobj = new JSONObject(response);
                Boolean error = jsonobj.getBoolean("error");
                String message = jsonobj.getString("message");
                if (!error) {
                    ret = true;
                    showAlert("Email sent.  Please check your spam folder.");
                } else {
                    showError(message);
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
        } else {
            showError("Unable to connect to host.  Check internet connection.");
        }
        return ret;
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from any thread. It returns before
     * the dialog is shown, and the OK handler does nothing.
     */
    public void showError(String message) {
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialogBuilder(DWMainActivity.instance).setTitle("Error").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * Same as showDialog with the fixed title "Alert".
     */
    public void showAlert(String message) {
        showDialog(message, "Alert");
    }

    public void showDialog(String message, String title) {
        DWMainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialogBuilder(DWMainActivity.instance).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * After checkConnection passes, this sends a GET to the URL in the pref_country_server
     * setting, or to the built-in default, and returns the raw response body. It returns null when
     * offline or when the request throws.
     */
    public String getCountry() {
        if (checkConnection()) {
            try {
                return new PinnedHttpRequest(DWMainActivity.getStringPref("pref_country_server",
                        "http://ipinfo.io/country?token=YOUR_IPINFO_TOKEN"), "GET").execute();
            } catch (Exception e) {
                Log.e("Country", "Not reachable: " + e.toString());
            }
        }
        return null;
    }

}
